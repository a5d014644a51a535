/*
 * Drives CertManager as a Unity game does, with no listener set. Each event must arrive as a
 * "CertObject OnCertEvent code|message" line captured from System.out, while a local licence
 * server refuses every request it gets. Setup starts that server on a free port, puts its address
 * in the cert.server property, starts capturing, builds an activity and sets it as
 * UnityPlayer.currentActivity before init. Teardown restores System.out, releases the singleton
 * and stops the server.
 */
package com.syrodor.eyecastprov2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syrodor.eyecastprov2.MainLooper;
import com.syrodor.eyecastprov2.UnityMessages;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

import licenseserver.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence manager as a Unity game drives it: no listener, events go to UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class UnityCertManagerTest {
    private static final String SERIAL = "VT01-55E9-F267-4576";
    /**
     * The event the game receives when the server refuses: code 0 followed by the text.
     */
    private static final String REFUSED = "CertObject OnCertEvent 0|License information is incorrect.";

    private LicenseServer server;
    private UnityMessages unity;
    private Activity game;
    private CertManager certManager;

    @Before
    public void startGame() throws Exception {
        server = new LicenseServer(0);
        System.setProperty("cert.server", server.address());
        // Installed before the activity is built and init runs, so every message is caught.
        unity = UnityMessages.install();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init, as the running game would have it.
        UnityPlayer.currentActivity = game;

        certManager = CertManager.getInstance();
        certManager.init(game.getApplicationContext(), game);
        certManager.setUnitySendMessageObjectName("CertObject");
        certManager.setUnitySendMessageMethodName("OnCertEvent");
    }

    @After
    public void stop() {
        unity.uninstall();
        CertManager.releaseInstance();
        server.stop();
    }

    private void authenticate(String userCode, String serial) {
        certManager.setUserID(userCode);
        certManager.setUserPW(serial);
        certManager.startAuthentication();
    }

    @Test
    public void authenticationEventsReachTheGame() throws Exception {
        assertFalse(certManager.checkAuthentication());

        // Three attempts in order. A 2-character user code gets code 15 (the username message), a
        // serial with a changed last character gets code 14 (the password message), and a valid
        // pair is refused by the server.
        authenticate("ab", SERIAL);
        authenticate("TEST1", "VT01-55E9-F267-4577");
        authenticate("TEST1", SERIAL);
        // Events are delivered on the main looper, so it is run until all three messages are in,
        // in the order of the calls.
        MainLooper.idleUntil(() -> unity.messages.size() == 3);

        assertEquals(Arrays.asList(
                "CertObject OnCertEvent 15|The username is incorrect.\nPlease check and try again.",
                "CertObject OnCertEvent 14|The password is incorrect.\nPlease check and try again.",
                REFUSED), unity.messages);
        // The auth form names the field sale_id, while the renewal form below uses saleID.
        assertEquals("TEST1", server.lastForm().get("sale_id"));
    }

    @Test
    public void renewalPostsSavedAndCurrentDeviceIdsAndItsRefusalReachesTheGame() throws Exception {
        certManager.setUserID("TEST1");
        certManager.setUserPW(SERIAL);
        // Passing a status "1" reply with a 2099 period straight to the handler marks the licence
        // as authenticated without contacting the server.
        certManager.receivedRequestCertVer2("{\"result\":{\"status\":\"1\",\"period\":\"2099-01-01\",\"msg\":\"\"}}");
        assertTrue(certManager.checkAuthentication());

        certManager.sendRequestChangeCert();
        // The expected list is two formal-licence success events followed by the server's refusal.
        MainLooper.idleUntil(() -> unity.messages.size() == 3);

        String success = "CertObject OnCertEvent 5|Certification success with FORMAL LICENSE.";
        assertEquals(Arrays.asList(success, success, REFUSED), unity.messages);
        String deviceId = new DeviceUuidFactory(game).getStringDeviceUuid();
        Map<String, String> form = server.lastForm();
        assertEquals("TEST1", form.get("saleID"));
        assertEquals(SERIAL, form.get("serial"));
        // Saved and current device IDs are the same here, so adid1 and adid2 both equal this
        // device's UUID.
        assertEquals(deviceId, form.get("adid1"));
        assertEquals(deviceId, form.get("adid2"));
    }
}
