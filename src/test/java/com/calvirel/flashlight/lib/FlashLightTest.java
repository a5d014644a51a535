/*
 * Drives the torch helper through Robolectric's camera shadows. The helper picks a back camera
 * with a flash, opens it and a capture session, and toggles the torch by changing the preview
 * request's flash mode. Opening and the session callback finish only when the main looper runs, so
 * each test idles the looper before checking state. The shadow class in the config lets a session
 * be created with a null handler.
 */
package com.calvirel.flashlight.lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;

import com.calvirel.Cameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullHandlerCameraDevice.class)
public class FlashLightTest {
    private Activity game;

    @Before
    public void startGame() {
        // FlashLight keeps one camera and session in static fields, across games
        FlashLight.captureSession = null;
        FlashLight.previewRequestBuilder = null;
        FlashLight.camDevice = null;
        FlashLight.cameraId = "";
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void torchGoesOnAndOffOnTheFirstBackCameraWithAFlash() {
        // Both the flash feature and a camera with a flash are needed; the third test takes each
        // away in turn.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Cameras 0 and 1 are decoys: a front camera with a flash and a back camera without one.
        Cameras.add(game, "0", CameraCharacteristics.LENS_FACING_FRONT, true, 640, 480, 4.0f, 3.2f, 2.4f);
        Cameras.add(game, "1", CameraCharacteristics.LENS_FACING_BACK, false, 640, 480, 4.0f, 3.2f, 2.4f);
        Cameras.add(game, "2", CameraCharacteristics.LENS_FACING_BACK, true, 640, 480, 4.0f, 3.2f, 2.4f);
        Cameras.add(game, "3", CameraCharacteristics.LENS_FACING_BACK, true, 640, 480, 4.0f, 3.2f, 2.4f);

        FlashLight.receiveContextInstance(game);
        // Before the looper runs, the device and session are not ready, so the torch cannot go on
        // yet.
        assertFalse(FlashLight.enableFlash());
        shadowOf(getMainLooper()).idle();

        // The first back camera with a flash is picked: 2, not 3.
        assertEquals("2", FlashLight.cameraId);
        assertTrue(FlashLight.enableFlash());
        // Turning the torch on or off shows up as the flash mode of the kept preview request.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) FlashLight.previewRequestBuilder.get(CaptureRequest.FLASH_MODE));
        assertTrue(FlashLight.stopFlash());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) FlashLight.previewRequestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void aSecondCallOrADisconnectLeavesNoStaleCameraOrSession() {
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Cameras.add(game, "0", CameraCharacteristics.LENS_FACING_BACK, true, 640, 480, 4.0f, 3.2f, 2.4f);
        FlashLight.receiveContextInstance(game);
        shadowOf(getMainLooper()).idle();
        // Kept so the test can check that the second call closed this device.
        CameraDevice first = FlashLight.camDevice;

        FlashLight.receiveContextInstance(game);
        shadowOf(getMainLooper()).idle();

        assertNotSame(first, FlashLight.camDevice);
        // A closed device throws IllegalStateException when asked for a request, which shows the
        // first device was closed rather than left open.
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertTrue(FlashLight.enableFlash());

        // A camera-service disconnect should clear the kept device, after which both torch calls
        // report failure.
        shadowOf((CameraManager) game.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        shadowOf(getMainLooper()).idle();

        assertNull(FlashLight.camDevice);
        assertFalse(FlashLight.enableFlash());
        assertFalse(FlashLight.stopFlash());
    }

    @Test
    public void withoutFlashNothingOpensAndTheToastSaysSo() {
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Cameras.add(game, "0", CameraCharacteristics.LENS_FACING_FRONT, true, 640, 480, 4.0f, 3.2f, 2.4f);
        Cameras.add(game, "1", CameraCharacteristics.LENS_FACING_BACK, false, 640, 480, 4.0f, 3.2f, 2.4f);
        FlashLight.receiveContextInstance(game);
        shadowOf(getMainLooper()).idle();
        // With only a front flash, no back camera qualifies, so a toast is shown and no device
        // opens.
        assertEquals("There is no camera flash.", ShadowToast.getTextOfLatestToast());
        assertNull(FlashLight.camDevice);

        // Now a back camera with a flash exists, but the device reports no flash feature, and that
        // alone is enough to refuse.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        Cameras.add(game, "2", CameraCharacteristics.LENS_FACING_BACK, true, 640, 480, 4.0f, 3.2f, 2.4f);
        FlashLight.receiveContextInstance(game);
        shadowOf(getMainLooper()).idle();

        assertEquals("There is no camera flash.", ShadowToast.getTextOfLatestToast());
        assertNull(FlashLight.camDevice);
        assertFalse(FlashLight.enableFlash());
        assertFalse(FlashLight.stopFlash());
    }
}
