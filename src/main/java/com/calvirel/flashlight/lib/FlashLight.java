/*
 * Turns the device's back-facing camera flash on and off as a torch through the camera2 API.
 * receiveContextInstance must be called first. It picks the first back camera that reports a
 * flash, opens it, and then asynchronously builds a capture session whose only output is an
 * offscreen SurfaceTexture. The static previewRequestBuilder and captureSession fields are both
 * non-null only after that session is configured. enableFlash and stopFlash then change the flash
 * mode on that shared builder and resubmit it as the repeating request. All state is static, so
 * every caller shares one camera and one session, and failures are reported with toasts.
 */
package com.calvirel.flashlight.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FlashLight
{
    static CameraManager camManager;
    static CameraCaptureSession captureSession;
    static CameraDevice camDevice;
    static CaptureRequest.Builder previewRequestBuilder;
    static SurfaceTexture texture;
    /**
     * Stays at its initial value when no back-facing camera reports a flash, and then no camera is
     * opened.
     */
    static String cameraId = "";
    static Context myContext;

    public static void receiveContextInstance(Context context) {
        myContext = context;
        // Without the flash feature nothing is opened, so both fields checked by the toggles stay
        // null and they keep returning false.
        if (myContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            camManager = (CameraManager) myContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String camId : camManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = camManager.getCameraCharacteristics(camId);
                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // Both characteristics may be absent, so the null checks come before unboxing;
                    // the break makes the first matching camera win.
                    if (available != null && available && lensFacing != null && lensFacing == CameraMetadata.LENS_FACING_BACK) {
                        cameraId = camId;
                        Toast.makeText(myContext.getApplicationContext(), "camera id = " + cameraId, Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                if (cameraId.isEmpty()) {
                    Toast.makeText(myContext.getApplicationContext(), "There is no camera flash.", Toast.LENGTH_LONG).show();
                    return;
                }
                // A second call closes the camera, and with it the session, of the first.
                if (camDevice != null) {
                    camDevice.close();
                    camDevice = null;
                    captureSession = null;
                }

                // With a null handler, the device callbacks arrive on the looper of the calling
                // thread.
                camManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        camDevice = camera;
                        Toast.makeText(myContext.getApplicationContext(), "A camera opened.", Toast.LENGTH_LONG).show();

                        try {
                            List<Surface> surfaces = new ArrayList<>();
                            // Releases the texture from an earlier open, so calling
                            // receiveContextInstance again does not keep the old one alive.
                            if (texture != null)
                                texture.release();
                            texture = new SurfaceTexture(1);
                            // A session needs at least one output surface, and this offscreen
                            // texture provides one without showing a preview.
                            Surface surface = new Surface(texture);
                            surfaces.add(surface);
                            // The builder is kept static so the toggles can later change its flash
                            // mode and rebuild the same request.
                            previewRequestBuilder = camDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            previewRequestBuilder.addTarget(surface);

                            camDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
                            {
                                @Override
                                public void onConfigured(CameraCaptureSession session)
                                {
                                    // camDevice is cleared by onError or onDisconnected, so a
                                    // session that finishes configuring after the device has gone
                                    // is ignored and captureSession stays null.
                                    if (camDevice == null)
                                        return;

                                    try {
                                        captureSession = session;
                                        // Starts the repeating request that enableFlash and
                                        // stopFlash later replace.
                                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                                    } catch (CameraAccessException e) {
                                        Toast.makeText(myContext.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    Toast.makeText(myContext.getApplicationContext(), "onConfigureFailed", Toast.LENGTH_LONG).show();
                                }
                            }, null);
                        } catch (CameraAccessException e) {
                            Toast.makeText(myContext.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(CameraDevice camera, int error)
                    {
                        // Closes the device and clears camDevice so that a later onConfigured
                        // returns early, and captureSession so that the toggles return false.
                        camera.close();
                        camDevice = null;
                        captureSession = null;
                        Toast.makeText(myContext.getApplicationContext(), "A camera error has occurred.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera)
                    {
                        camera.close();
                        camDevice = null;
                        captureSession = null;
                        Toast.makeText(myContext.getApplicationContext(), "A camera disconnectd.", Toast.LENGTH_LONG).show();
                    }
                }, null);
            } catch (CameraAccessException e) {
                Toast.makeText(myContext.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            Toast.makeText(myContext.getApplicationContext(), "There is no camera flash.", Toast.LENGTH_LONG).show();
        }
    }

    /*
     * enable the flash
     * @return true when the torch request was sent to the capture session
     * @return false when the capture session is not ready yet
     */
    public static boolean enableFlash() {
        // Both fields are set only once onConfigured has run. The return value reflects only this
        // readiness check, so it is true even when setRepeatingRequest throws.
        if (previewRequestBuilder != null && captureSession != null) {
            // Replacing the repeating request keeps the torch lit on every frame rather than for a
            // single capture.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            try {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                Toast.makeText(myContext.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /*
     * stop the flash
     * @return true when the flash-off request was sent to the capture session
     * @return false when the capture session is not ready yet
     */
    public static boolean stopFlash()
    {
        // Applies the same readiness check as enableFlash, so calling stopFlash before setup
        // finishes does nothing and returns false.
        if (previewRequestBuilder != null && captureSession != null) {
            // The builder is shared, so this mode persists in every later build until enableFlash
            // sets the torch again.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            try {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                Toast.makeText(myContext.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
}
