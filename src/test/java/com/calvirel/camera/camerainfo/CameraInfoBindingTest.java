/*
 * Checks that the camera-info binding puts the fake cameras into two slots, back in slot 0 and
 * front in slot 1, and reports their sizes, focal length and fields of view. Each test opens a
 * plain Activity and sets it as UnityPlayer's current activity. The binding's singleton is
 * released after each test, so the next test sees fresh cameras.
 */
package com.calvirel.camera.camerainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.util.SizeF;

import com.calvirel.Cameras;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoBindingTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    @After
    public void release() {
        CameraInfoBinding.releaseInstance();
    }

    /**
     * Gives the field of view in degrees from one sensor side and the focal length, as 2·atan(size
     * / 2f); 6.4 mm at 4.0 mm gives 2·atan(0.8), about 77.32.
     */
    private static float degrees(float size, float focalLength) {
        return (float) Math.toDegrees(2 * Math.atan(size / (2 * focalLength)));
    }

    @Test
    public void backAndFrontCamerasFillTheirSlots() {
        Cameras.add(game, "0", CameraCharacteristics.LENS_FACING_BACK, false, 4000, 3000, 4.0f, 6.4f, 4.8f);
        Cameras.add(game, "1", CameraCharacteristics.LENS_FACING_FRONT, false, 2000, 1500, 2.0f, 3.2f, 2.4f);

        CameraInfoBinding binding = CameraInfoBinding.getInstance();
        // Before getCameraInfos() runs, no slot has data.
        assertFalse(binding.getDataInfoReady(0));
        assertTrue(binding.getCameraInfos());

        assertTrue(binding.getDataInfoReady(0));
        assertEquals(new Size(4000, 3000), binding.getPixelArraySize(0));
        assertEquals("4000,3000", binding.getPixelArraySizeToString(0));
        assertEquals("0,0,4000,3000", binding.getActiveArraySizeToString(0));
        assertEquals("8,8,3992,2992", binding.getPreCorrectionActiveArraySizeToString(0));
        assertEquals("6.4,4.8", binding.getSensorPhysicalSizeToString(0));
        // Of the two listed focal lengths, the first one is expected.
        assertEquals(4.0f, binding.getAvailableFocalLength(0), 0);
        // The horizontal angle uses the sensor width and the vertical one uses the height.
        assertEquals(77.32f, binding.getHorizontalFOV(0), 0.01f);
        assertEquals(degrees(4.8f, 4.0f), binding.getVerticalFOV(0), 0.001f);

        assertTrue(binding.getDataInfoReady(1));
        assertEquals("2000,1500", binding.getPixelArraySizeToString(1));
        assertEquals(new SizeF(3.2f, 2.4f), binding.getSensorPhysicalSize(1));
        assertEquals(degrees(3.2f, 2.0f), binding.getHorizontalFOV(1), 0.001f);
        assertEquals(degrees(2.4f, 2.0f), binding.getVerticalFOV(1), 0.001f);

        // Slots outside 0 and 1 are expected to give false, null or zero instead of throwing.
        assertFalse(binding.getDataInfoReady(2));
        assertNull(binding.getPixelArraySizeToString(-1));
        assertNull(binding.getActiveArraySize(2));
        assertEquals(0, binding.getHorizontalFOV(2), 0);

        // The instance stays the same until it is released; after that a new one is made.
        assertSame(binding, CameraInfoBinding.getInstance());
        CameraInfoBinding.releaseInstance();
        assertNotSame(binding, CameraInfoBinding.getInstance(game, null));
    }

    @Test
    public void firstCameraOfEachFacingWinsAndOtherFacingsShareTheBackSlot() {
        // An external camera listed first takes the back slot, so the later back camera does not
        // replace it; of the two front cameras, the first one wins.
        Cameras.add(game, "0", CameraCharacteristics.LENS_FACING_EXTERNAL, false, 640, 480, 3.0f, 3.0f, 2.0f);
        Cameras.add(game, "1", CameraCharacteristics.LENS_FACING_BACK, false, 4000, 3000, 4.0f, 6.4f, 4.8f);
        Cameras.add(game, "2", CameraCharacteristics.LENS_FACING_FRONT, false, 2000, 1500, 2.0f, 3.2f, 2.4f);
        Cameras.add(game, "3", CameraCharacteristics.LENS_FACING_FRONT, false, 1000, 750, 1.0f, 1.6f, 1.2f);

        CameraInfoBinding binding = CameraInfoBinding.getInstance(game, game);
        assertTrue(binding.getCameraInfos());

        assertEquals("640,480", binding.getPixelArraySizeToString(0));
        assertEquals("2000,1500", binding.getPixelArraySizeToString(1));
    }
}
