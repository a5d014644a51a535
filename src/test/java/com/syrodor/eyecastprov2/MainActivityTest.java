/*
 * Runs the sign-in activity against a local licence server started for each test, whose address
 * goes into the cert.server system property before the activity starts. Helpers start or restart
 * the activity and read its fields, panels and result line. Another helper feeds an accepted
 * answer straight into the licence manager, so acceptance, expiry and clock checks need no
 * network. Stored state lives in shared preferences, which survive a restart within a test; the
 * manager singleton is released and the server stopped after each test.
 */
package com.syrodor.eyecastprov2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodor.digifit.R;
import com.syrodor.eyecastprov2.manager.CertManager;
import com.syrodor.eyecastprov2.manager.CheckDateMoveBack;
import com.syrodor.eyecastprov2.manager.DemoMasterKey;
import com.syrodor.eyecastprov2.manager.DeviceUuidFactory;
import com.syrodor.eyecastprov2.manager.ProgressDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import licenseserver.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A serial the tests treat as valid for user code TEST1.
     */
    private static final String SERIAL = "VT01-55E9-F267-4576";
    /**
     * Result colours compared against the text colour: red for errors, blue for success and
     * warnings.
     */
    private static final int RED = Color.parseColor("#FF0000");
    private static final int BLUE = Color.parseColor("#0000FF");

    private LicenseServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startLicenseServer() throws IOException {
        // Created before any activity, so the property already holds the server's address when
        // start() builds the activity.
        server = new LicenseServer(0);
        System.setProperty("cert.server", server.address());
    }

    @After
    public void stop() {
        CertManager.releaseInstance();
        server.stop();
    }

    private MainActivity start() {
        // setup() runs create, start and resume; idling the looper afterwards lets posted work
        // finish before the checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity restart() {
        // The old activity goes through pause, stop and destroy first, so the new one starts only
        // from what was stored.
        controller.pause().stop().destroy();
        return start();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks both the message and its colour.
     */
    private static void assertResult(Activity activity, int color, String message) {
        TextView result = activity.findViewById(R.id.tvResult);
        assertEquals(message, result.getText().toString());
        assertEquals(color, result.getCurrentTextColor());
    }

    private static void assertSignInPanel(Activity activity) {
        assertTrue(shows(activity, R.id.rlSignDialog));
        assertFalse(shows(activity, R.id.rlMainUI));
    }

    private static void assertMainPanel(Activity activity) {
        assertTrue(shows(activity, R.id.rlMainUI));
        assertFalse(shows(activity, R.id.rlSignDialog));
    }

    private static void assertInputs(Activity activity, boolean enabled) {
        assertEquals(enabled, activity.findViewById(R.id.etUserCode).isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.etSerialNumber).isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.btnEnter).isEnabled());
    }

    private static void enter(Activity activity, String userCode, String serial) {
        ((EditText) activity.findViewById(R.id.etUserCode)).setText(userCode);
        ((EditText) activity.findViewById(R.id.etSerialNumber)).setText(serial);
        activity.findViewById(R.id.btnEnter).performClick();
    }

    private void waitForRefusal() throws InterruptedException {
        // Done when the server has received a form and the progress dialog has closed, meaning the
        // reply has been handled.
        MainLooper.idleUntil(() -> server.lastForm() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static SharedPreferences certPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CertManager.PREFS_NAME, 0);
    }

    /**
     * Gives a GMT date as year-month-day, offset by the given number of days from today; Calendar
     * months start at 0, hence the +1, and -1 gives yesterday.
     */
    private static String period(int daysFromToday) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        day.add(Calendar.DATE, daysFromToday);
        return String.format("%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
    }

    /** Behind the licence server: the user code and serial were entered and the server accepted them. */
    private static void accepted(String period) {
        // The singleton is given the credentials and a reply with status 1, then the looper runs
        // so the activity shows the outcome.
        CertManager certManager = CertManager.getInstance();
        certManager.setUserID("TEST1");
        certManager.setUserPW(SERIAL);
        certManager.receivedRequestCertVer2("{\"result\":{\"status\":\"1\",\"period\":\"" + period + "\",\"msg\":\"\"}}");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsSignInPanelWithTestValues() {
        MainActivity activity = start();

        assertSignInPanel(activity);
        // The fields start out filled with sample values.
        assertEquals("TEST1", text(activity, R.id.etUserCode));
        assertEquals("XXXX-XXXX-XXXX-XXXX", text(activity, R.id.etSerialNumber));
    }

    @Test
    public void doneUpperCasesFieldsAndFocusChangeShowsHelp() {
        MainActivity activity = start();
        EditText userCode = activity.findViewById(R.id.etUserCode);
        EditText serial = activity.findViewById(R.id.etSerialNumber);

        userCode.setText("ab-1");
        // Pressing Done on each field upper-cases what was typed.
        userCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        serial.setText("vt01-55e9");
        serial.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("AB-1", text(activity, R.id.etUserCode));
        assertEquals("VT01-55E9", text(activity, R.id.etSerialNumber));

        ((TextView) activity.findViewById(R.id.tvResult)).setText("");
        // The result line was cleared just before, so the help text can only come from this focus
        // change.
        serial.requestFocus();
        assertResult(activity, Color.BLACK,
                "Visit your Hoyanet website or contact your local area sales manager for further information.");
    }

    @Test
    public void enterRejectsBadUserCodeThenBadSerial() {
        MainActivity activity = start();

        // A bad user code is rejected locally and the field is emptied; the serial check comes
        // next.
        enter(activity, "ab", SERIAL);
        assertResult(activity, RED, "The username is incorrect.\nPlease check and try again.");
        assertEquals("", text(activity, R.id.etUserCode));

        // This serial differs from SERIAL only in its last character and is rejected without
        // contacting the server, since lastForm() stays null.
        enter(activity, "TEST1", "VT01-55E9-F267-4577");
        assertResult(activity, RED, "The password is incorrect.\nPlease check and try again.");
        assertSignInPanel(activity);
        assertNull(server.lastForm());
    }

    @Test
    public void enterSendsValidPairToLicenseServerAndShowsItsRefusal() throws Exception {
        MainActivity activity = start();

        enter(activity, "test1", SERIAL);
        // A progress dialog shows while the request is out.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForRefusal();

        Map<String, String> form = server.lastForm();
        assertEquals("TEST1", form.get("sale_id"));
        assertEquals(SERIAL, form.get("serial_number"));
        // The form carries the device id from DeviceUuidFactory, 32 upper-case hex characters,
        // plus type json.
        assertEquals(new DeviceUuidFactory(activity).getStringDeviceUuid(), form.get("uuid"));
        assertTrue(form.get("uuid").matches("[0-9A-F]{32}"));
        assertEquals("json", form.get("type"));
        // The local server refuses, and the refusal shows in red while the sign-in panel stays.
        assertResult(activity, RED, "License information is incorrect.");
        assertSignInPanel(activity);
    }

    @Test
    public void httpErrorGives987AndLocksInputs() throws Exception {
        // A path the server does not serve makes the request fail at the HTTP level.
        System.setProperty("cert.server", server.address() + "/missing");
        MainActivity activity = start();

        enter(activity, "TEST1", SERIAL);
        MainLooper.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertResult(activity, RED, "Internal network error has occurred.\nPlease try again later.");
        assertInputs(activity, false);
    }

    @Test
    public void noNetworkLocksInputsAndResumeSendsAgain() throws Exception {
        MainActivity activity = start();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With no mobile network info, the check fails before any request is made, so the server
        // sees no form.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        enter(activity, "TEST1", SERIAL);
        assertResult(activity, RED, "The network connection error has occurred.\nPlease check the Network.");
        assertInputs(activity, false);
        assertEquals("TEST1", text(activity, R.id.etUserCode));
        assertNull(server.lastForm());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Resuming after the network returns sends the stored pair again without another press of
        // Enter.
        controller.pause().resume();
        waitForRefusal();

        assertEquals("TEST1", server.lastForm().get("sale_id"));
        assertEquals(SERIAL, server.lastForm().get("serial_number"));
        assertResult(activity, RED, "License information is incorrect.");
    }

    @Test
    public void acceptedLicenceIsStoredAndOpensMainPanel() {
        MainActivity activity = start();

        accepted(period(90));

        assertEquals(1, certPrefs().getInt(CertManager.PREFS_KEY_AUTH_STATUS, 0));
        // The stored licence string is expected to be 110 characters long.
        assertEquals(110, certPrefs().getString(CertManager.PREFS_KEY_LICENSE_INFORMATION, "").length());
        assertEquals("TEST1", certPrefs().getString(CertManager.PREFS_KEY_AUTH_ID, ""));
        assertResult(activity, BLUE, "Certification success with FORMAL LICENSE.");
        assertMainPanel(activity);
    }

    @Test
    public void periodEndingSoonWarnsFirstAndPastPeriodGives899() {
        MainActivity activity = start();

        // A period ten days out first shows a warning and keeps the sign-in panel; after 3000 ms
        // of looper time, the main panel opens.
        accepted(period(10));
        assertResult(activity, BLUE, "This certification period remained 30 days.");
        assertSignInPanel(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertMainPanel(activity);

        // A period that ended yesterday gives the expired message in red.
        accepted(period(-1));
        String expired = CertManager.getInstance().getStringErrorStatus(CertManager.CERT_TRIAL_EXPIRED);
        assertTrue(expired.startsWith("The license has expired on "));
        assertResult(activity, RED, expired);
        assertSignInPanel(activity);

        // Expiry survives a restart: the manager's event type is still the expired code.
        assertSignInPanel(restart());
        assertEquals(CertManager.CERT_TRIAL_EXPIRED, CertManager.getInstance().mIntEventType);
    }

    @Test
    public void restartWithStoredLicenceOpensMainPanel() {
        start();
        accepted(period(90));

        MainActivity activity = restart();

        assertMainPanel(activity);
        assertResult(activity, BLUE, "Certification success with FORMAL LICENSE.");
    }

    @Test
    public void restartWithClockMovedBackGivesMinus100() {
        start();
        accepted(period(90));
        // The default zone is global to the JVM, so it is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            // The current date is stored while the clock reads GMT+14; at GMT-12 the same instant
            // is 26 hours earlier, so on restart the local date lies before the stored one.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            new CheckDateMoveBack(RuntimeEnvironment.getApplication()).SetCurrentDate();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));

            MainActivity activity = restart();

            assertResult(activity, RED, "The license is no longer valid.");
            assertInputs(activity, false);
            assertSignInPanel(activity);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void resetClearsLicenceAndReturnsToSignIn() {
        MainActivity activity = start();
        accepted(period(90));
        // After acceptance the inputs are locked; reset must unlock them.
        assertInputs(activity, false);

        activity.findViewById(R.id.btnReset).performClick();
        shadowOf(getMainLooper()).idle();

        // The defaults "x" and -1 prove the values were written as empty and 0, not just removed.
        assertEquals("", certPrefs().getString(CertManager.PREFS_KEY_LICENSE_INFORMATION, "x"));
        assertEquals(0, certPrefs().getInt(CertManager.PREFS_KEY_AUTH_STATUS, -1));
        assertInputs(activity, true);
        assertSignInPanel(activity);
        assertSignInPanel(restart());
    }

    @Test
    public void storedDemoKeyDoesNotOpenTheApp() {
        start();
        // Stores today's date for the clock check first, so only the demo values decide what the
        // restart shows.
        CertManager.getInstance().getInstanceForCheckDateMoveBack().SetCurrentDate();
        certPrefs().edit()
                .putInt(CertManager.PREFS_KEY_AUTH_STATUS, 999)
                .putString(CertManager.PREFS_KEY_AUTH_MESSAGE, "DEMO LICENSE")
                .putInt(DemoMasterKey.PREFS_KEY_DEMOLICENSE_DATE, 20151001)
                .putInt(DemoMasterKey.PREFS_KEY_DEMOLICENSE_TIME, 0)
                .commit();

        MainActivity activity = restart();

        assertSignInPanel(activity);
        // The demo entry leaves the licence unchecked and the sign-in panel showing.
        assertFalse(CertManager.getInstance().mIsCheckLicense);
    }
}
