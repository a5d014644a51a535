package com.calvirel.flashlight.lib;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Robolectric's camera device posts the session callback to the handler given, and fails on null;
 * a device takes null as the calling thread's looper, as FlashLight expects. This does the same.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class NullHandlerCameraDevice extends ShadowCameraDeviceImpl {
    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
