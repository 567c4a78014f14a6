/*
 * Checks Capture under Robolectric's camera shadow. Each test sets what camera 0 advertises,
 * starts a Capture, and then compares two things: the parameters Capture applied to the camera,
 * and what ShadowCapture recorded through onPreviewChange and onPreviewFrame. The helpers reach
 * state from both sides. cameraOf gets the opened Camera by reflection so frames can be pushed
 * into it. applied reopens camera 0 to read what the last start left. run does a full start and
 * stop and returns the recorded report. setUp resets the camera info and parameters before every
 * test.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.alrofen.nativestub.ShadowCapture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Two 4:3 preview sizes; the size test appends more sizes to this list.
     */
    private static final String SIZES = "320x240,640x480";
    /**
     * Ranges are in thousandths of a frame per second, so a goal of 15 fps (15000) lies in all
     * three, and the first test expects the (10000,30000) range to be applied.
     */
    private static final String FPS_RANGES = "(15000,15000),(10000,30000),(15000,30000)";
    /**
     * JUnit builds a new test instance per test, so each test starts with an unstarted Capture.
     */
    private final Capture capture = new Capture();

    /** The camera that a started Capture opened, to deliver frames through it. */
    static Camera cameraOf(Capture capture) {
        try {
            // Reads the private field by name; if that field is renamed, every test using this
            // helper fails with the AssertionError below.
            Field field = Capture.class.getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(capture);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric keeps camera parameters across tests: each test states what camera 0 supports. */
    private static void camera(String sizes, String fpsRanges, String focusModes, String preferredVideoSize) {
        // The parameters are written back and the camera released, so that a later Capture.start
        // can open camera 0 again and find these values.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", sizes);
        parameters.set("preview-fps-range-values", fpsRanges);
        parameters.set("focus-mode-values", focusModes);
        // A null argument removes the preferred video size, so the size choice falls back to the
        // advertised list.
        if (preferredVideoSize == null) parameters.remove("preferred-preview-size-for-video");
        else parameters.set("preferred-preview-size-for-video", preferredVideoSize);
        camera.setParameters(parameters);
        camera.release();
    }

    /** Parameters that the last start applied to camera 0. */
    private static Camera.Parameters applied() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Released before returning so the next run can open camera 0 again.
        camera.release();
        return parameters;
    }

    /** Starts and stops camera 0 and gives what the native side was told. */
    private static ShadowCapture run(int width, int height, int fpsGoal, boolean autoFocus) {
        // A fresh Capture per run keeps each report apart from the test's own field.
        Capture capture = new Capture();
        capture.start(0, width, height, fpsGoal, autoFocus);
        capture.stop();
        // The shadow's width, height, fpsMax and autoFocus are only set by onPreviewChange, so
        // they can still be read after stop.
        return Shadow.extract(capture);
    }

    private static int[] fpsRange(Camera.Parameters parameters) {
        int[] range = new int[2];
        // Fills the array as {min, max}.
        parameters.getPreviewFpsRange(range);
        return range;
    }

    private static String size(ShadowCapture reported) {
        return reported.width + "x" + reported.height;
    }

    @Before
    public void setUp() {
        // Clearing first drops any camera 1 added by another test, leaving only camera 0 known.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The default camera has two sizes, three ranges, only "auto" focus and no preferred video
        // size.
        camera(SIZES, FPS_RANGES, "auto", null);
    }

    @Test
    public void startNegotiatesAppliesReportsAndPreviews() {
        capture.start(0, 640, 480, 15, true);
        ShadowCapture reported = Shadow.extract(capture);
        assertEquals("640x480", size(reported));
        assertEquals(30000, reported.fpsMax);
        assertTrue(reported.autoFocus);
        Camera.Parameters parameters = cameraOf(capture).getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertArrayEquals(new int[]{10000, 30000}, fpsRange(parameters));
        assertEquals("auto", parameters.getFocusMode());
        // start leaves the preview running.
        assertTrue(shadowOf(cameraOf(capture)).isPreviewing());
    }

    @Test
    public void framesReachNative() {
        capture.start(0, 640, 480, 15, true);
        shadowOf(cameraOf(capture)).invokePreviewCallback(new byte[]{1, 2, 3});
        shadowOf(cameraOf(capture)).invokePreviewCallback(new byte[]{4, 5});
        ShadowCapture nativeSide = Shadow.extract(capture);
        // Both frames were counted, and the shadow keeps a copy of the last one only.
        assertEquals(2, nativeSide.frameCount);
        assertArrayEquals(new byte[]{4, 5}, nativeSide.lastFrame);
    }

    @Test
    public void stopDetachesAndReleasesAndRepeatsHarmlessly() {
        // stop on a Capture that never started must not throw.
        new Capture().stop();
        capture.start(0, 640, 480, 15, true);
        ShadowCamera camera = shadowOf(cameraOf(capture));
        capture.stop();
        capture.stop();
        assertTrue(camera.isReleased());
        assertFalse(camera.isPreviewing());
        // After stop, a frame sent through the camera's callback must not reach the shadow, so
        // frameCount stays 0.
        camera.invokePreviewCallback(new byte[]{1});
        assertEquals(0, ((ShadowCapture) Shadow.extract(capture)).frameCount);
    }

    @Test
    public void finalizeCleansUpNative() throws Throwable {
        capture.start(0, 640, 480, 15, true);
        shadowOf(cameraOf(capture)).invokePreviewCallback(new byte[]{1});
        capture.stop();
        // finalize runs the clean-up, which nulls the kept frame.
        capture.finalize();
        assertNull(((ShadowCapture) Shadow.extract(capture)).lastFrame);
    }

    @Test
    public void sizeSortsOnAspectThenAreaAndTakesFirstLargeEnough() {
        // The list now holds 4:3 sizes 320x240, 640x480, 800x600 and 1600x1200, plus 16:9 size
        // 1280x720.
        String sizes = SIZES + ",1280x720,1600x1200,800x600";
        camera(sizes, FPS_RANGES, "auto", null);
        // 700x525 is 4:3, and among 4:3 sizes by area 640x480 is too small, so the first large
        // enough is 800x600.
        assertEquals("800x600", size(run(700, 525, 15, true)));
        assertEquals("640x480", size(run(0, 0, 15, true)));
        // 4000x2250 is 16:9 and no size is that large, yet the result is the only 16:9 size.
        assertEquals("1280x720", size(run(4000, 2250, 15, true)));
        camera(sizes, FPS_RANGES, "auto", "1280x720");
        // With a preferred video size set, the same 700x525 request gives 1280x720 instead of
        // 800x600.
        assertEquals("1280x720", size(run(700, 525, 15, true)));
    }

    @Test
    public void fpsGoalOutsideEveryRangeIsUsedAlone() {
        // 60 fps becomes 60000, above every listed maximum of 30000, so the applied range is
        // {60000,60000} and that is what gets reported.
        assertEquals(60000, run(640, 480, 60, true).fpsMax);
        assertArrayEquals(new int[]{60000, 60000}, fpsRange(applied()));
    }

    @Test
    public void focusPrefersContinuousAndFixedElseRewritesAutoFocus() {
        // With continuous-video and fixed both present, a true request maps to continuous-video
        // and a false one to fixed.
        camera(SIZES, FPS_RANGES, "auto,continuous-video,fixed,infinity", null);
        assertTrue(run(640, 480, 15, true).autoFocus);
        assertEquals("continuous-video", applied().getFocusMode());
        assertFalse(run(640, 480, 15, false).autoFocus);
        assertEquals("fixed", applied().getFocusMode());
        // Without them, the request falls back to "auto" or "infinity".
        camera(SIZES, FPS_RANGES, "auto,infinity", null);
        run(640, 480, 15, true);
        assertEquals("auto", applied().getFocusMode());
        assertFalse(run(640, 480, 15, false).autoFocus);
        assertEquals("infinity", applied().getFocusMode());
        // With only "macro", the reported flag is the reverse of the request in both cases.
        camera(SIZES, FPS_RANGES, "macro", null);
        assertFalse(run(640, 480, 15, true).autoFocus);
        assertTrue(run(640, 480, 15, false).autoFocus);
    }

    /**
     * Starts on the given id without stopping and returns the id Robolectric last opened.
     */
    private static int opened(int deviceId) {
        new Capture().start(deviceId, 640, 480, 15, true);
        return ShadowCamera.getLastOpenedCameraId();
    }

    @Test
    public void missingDeviceFallsBackToCameraZero() {
        // Cameras 0 and 1 now exist, so ids -1 and 2 have no info and open camera 0, while id 1
        // still opens 1 after a fallback.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        assertEquals(1, opened(1));
        assertEquals(0, opened(-1));
        assertEquals(1, opened(1));
        assertEquals(0, opened(2));
    }
}
