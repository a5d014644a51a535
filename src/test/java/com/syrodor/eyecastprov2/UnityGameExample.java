/*
 * The example (not a test): mvn -q test-compile exec:java@example. It does what the Unity game does
 * with this project's plug-ins, under Robolectric with a plain Activity as the game's activity, and
 * prints each result: the licence manager against the licence-server stand-in, renewal, camera info
 * on a back camera with a flash and a front camera, and the torch.
 */
package com.syrodor.eyecastprov2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;

import com.calvirel.Cameras;
import com.calvirel.camera.camerainfo.CameraInfoBinding;
import com.calvirel.flashlight.lib.FlashLight;
import com.calvirel.flashlight.lib.NullHandlerCameraDevice;
import com.syrodor.eyecastprov2.manager.CertManager;
import com.unity3d.player.UnityPlayer;

import licenseserver.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Uses the same null-handler camera shadow as the torch tests, so the capture session can be made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullHandlerCameraDevice.class)
public class UnityGameExample {

    /**
     * Runs this class through the same host runner as StartApp.
     */
    public static void main(String[] args) throws Exception {
        StartApp.runOnHost(UnityGameExample.class);
    }

    /**
     * Collects the messages the plug-ins send towards Unity; it is installed at the start of
     * game() and removed in finally.
     */
    private UnityMessages unity;

    /**
     * Waits on the main looper until at least count messages have arrived; the counts add up
     * across sections.
     */
    private void awaitMessages(int count) throws InterruptedException {
        MainLooper.idleUntil(() -> unity.messages.size() >= count);
    }

    @Test
    public void game() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, as the camera-info test does before getInstance().
        UnityPlayer.currentActivity = game;
        LicenseServer server = new LicenseServer(0);
        System.setProperty("cert.server", server.address());
        unity = UnityMessages.install();
        try {
            System.out.println("== Licence manager");
            // The manager gets both contexts and the object and method names its messages are
            // addressed to.
            CertManager certManager = CertManager.getInstance();
            certManager.init(game.getApplicationContext(), game);
            certManager.setUnitySendMessageObjectName("CertObject");
            certManager.setUnitySendMessageMethodName("OnCertEvent");
            System.out.println("checkAuthentication() = " + certManager.checkAuthentication());

            // Three tries: a bad user code, a serial that differs only in its last character, and
            // then the valid pair, which reaches the server.
            String[][] tries = {{"ab", "VT01-55E9-F267-4576"}, {"TEST1", "VT01-55E9-F267-4577"}, {"TEST1", "VT01-55E9-F267-4576"}};
            for (int i = 0; i < tries.length; i++) {
                String[] pair = tries[i];
                System.out.println("startAuthentication() with " + pair[0] + " / " + pair[1]);
                certManager.setUserID(pair[0]);
                certManager.setUserPW(pair[1]);
                certManager.startAuthentication();
                // Each try is expected to add one message, so try i waits for i+1 messages in
                // total.
                awaitMessages(i + 1);
                certManager.hideIndicator();
            }
            System.out.println("getID() = " + certManager.getID() + ", getSavedID() = '" + certManager.getSavedID() + "'");

            System.out.println("== Renewal");
            certManager.sendRequestChangeCert();
            // Renewal is expected to add a fourth message.
            awaitMessages(4);
            // The cleared licence information is printed to show the deletion.
            certManager.deleteLicInfo();
            System.out.println("deleteLicInfo(): getSavedLicenseInformation() = '" + certManager.getSavedLicenseInformation() + "'");
            CertManager.releaseInstance();

            System.out.println("== Camera info");
            // A back camera with a flash serves slot 0 and the torch; a front camera without a
            // flash fills slot 1.
            Cameras.add(game, "0", CameraCharacteristics.LENS_FACING_BACK, true, 4032, 3024, 4.25f, 5.64f, 4.23f);
            Cameras.add(game, "1", CameraCharacteristics.LENS_FACING_FRONT, false, 2592, 1944, 2.2f, 3.6f, 2.7f);
            CameraInfoBinding binding = CameraInfoBinding.getInstance();
            System.out.println("getCameraInfos() = " + binding.getCameraInfos());
            // Only slots 0 and 1 are filled, so the loop stops at 2.
            for (int slot = 0; slot < 2; slot++) {
                System.out.println(String.format("slot %d: ready %b, pixel array %s, active %s, pre-correction %s,"
                        + " sensor %s mm, focal length %.2f mm, field of view %.1f x %.1f degrees",
                        slot, binding.getDataInfoReady(slot), binding.getPixelArraySizeToString(slot),
                        binding.getActiveArraySizeToString(slot), binding.getPreCorrectionActiveArraySizeToString(slot),
                        binding.getSensorPhysicalSizeToString(slot), binding.getAvailableFocalLength(slot),
                        binding.getHorizontalFOV(slot), binding.getVerticalFOV(slot)));
            }
            // Released before the torch section, as the tests release it after each run.
            CameraInfoBinding.releaseInstance();

            System.out.println("== Torch");
            shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
            FlashLight.receiveContextInstance(game);
            // Printed before the looper runs, while the session cannot be ready yet, so false is
            // expected, as in the torch test.
            System.out.println("enableFlash() before the session is ready = " + FlashLight.enableFlash());
            shadowOf(getMainLooper()).idle();
            // Shows any toast the helper raised about a missing flash.
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("enableFlash() = " + FlashLight.enableFlash());
            System.out.println("stopFlash() = " + FlashLight.stopFlash());
        } finally {
            // Removes the message hook and stops the server even when a step fails.
            unity.uninstall();
            server.stop();
        }
    }
}
