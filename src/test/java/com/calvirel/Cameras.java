/*
 * Registers a fake camera with Robolectric's camera-manager shadow, so code under test can list it
 * and read its characteristics. Each call builds a fresh characteristics object. It fills in the
 * facing, flash, pixel array, active and pre-correction areas, focal lengths and physical sensor
 * size, then adds the camera under the given id.
 */
package com.calvirel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Describes a camera to Robolectric's camera shadows, as a device's camera service would. */
public final class Cameras {
    private Cameras() {}

    public static void add(Context context, String id, int facing, boolean flash, int width, int height,
            float focalLength, float sensorWidth, float sensorHeight) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(width, height));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, width, height));
        // The pre-correction area is inset by 8 pixels on every side, so 4000 by 3000 gives
        // 8,8,3992,2992.
        shadow.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, new Rect(8, 8, width - 8, height - 8));
        // Two focal lengths are listed: the given one first and its double second.
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength, focalLength * 2});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(sensorWidth, sensorHeight));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }
}
