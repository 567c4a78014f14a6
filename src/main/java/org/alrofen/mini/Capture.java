/*
 * Opens an Android camera, negotiates a preview size, frame-rate range and focus mode, and streams
 * preview frames to native code. start picks a supported size through SizeComparator and
 * findBestPreviewSize, and picks the widest fps range that contains the goal. It then applies the
 * parameters, reports the final configuration through onPreviewChange, binds a SurfaceTexture and
 * registers this object as the preview callback, so each frame reaches the native onPreviewFrame.
 * stop detaches the callback and releases the camera; nativeCleanUp runs when the object is
 * finalized.
 */
package org.alrofen.mini;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Encapsulates Android Camera object handling and callback from Java to native code.
 * @ingroup vlSDK
 */
public class Capture implements Camera.PreviewCallback {
    public static final String TAG = "vlSDK_Capture";
    /** native camera object */
    private Camera camera;
    /** Texture the camera preview is bound to **/
    private SurfaceTexture surfaceTexture;
    /**
     * Texture name handed to the SurfaceTexture created in start; the preview is attached to
     * whatever texture this value names.
     */
    int textureId = 10;

    /** Native buffer that is provided with camera data **/
    public long frame_buffer = 0;
    /** Parameters of the image that is currently inside frame_buffer **/
    public long parameter_buffer = 0;

    /**
     * Orders preview sizes by how close their aspect ratio is to a target, breaking ties by how
     * close their pixel area is to a target area, so the best candidate sorts to the front.
     */
    private static class SizeComparator implements Comparator {
        private double targetAspect;
        private int targetArea;

        private SizeComparator (double aspect, int targetArea) {
            this.targetArea = targetArea;
            targetAspect = aspect;
        }
        /**
         * Example with target aspect 4/3: 640x480 has difference 0 and 1280x720 about 0.444, so
         * 640x480 compares as -1 and comes first. With equal aspect and target area 307200,
         * 640x480 has area difference 0 and 800x600 has 172800, so the result is -172800 and
         * 640x480 still comes first.
         */
        public int compareSizes(Camera.Size a, Camera.Size b) {
            int result = 0;
            double d1 = Math.abs(aspectRatio(a) - targetAspect);
            double d2 = Math.abs(aspectRatio(b) - targetAspect);
            if (d1 < d2)  result = -1;
            else if (d1 > d2) result = 1;
            else {
                // If the aspect fit is the same, we compare sizes with the area measurement
                d1 = Math.abs(a.height * a.width - targetArea);
                d2 = Math.abs(b.height * b.width - targetArea);
                result = (int) (d1 - d2);
            }
            return result;
        }
        /**
         * Raw Comparator entry point used by Collections.sort; every element must be a Camera.Size
         * or the cast throws ClassCastException.
         */
        public int compare(Object a, Object b) { return compareSizes((Camera.Size) a, (Camera.Size) b); }
    }

    /**
     * Width over height as a double; a null size is logged and treated as roughly 4:3 so sorting
     * can continue.
     */
    private static double aspectRatio (Camera.Size s) {
        if (s == null) { Log.e(TAG, "aspectRatio on null size"); return 1.333333; }
        return (double) s.width / s.height;
    }

    /**
     * Linear scan with String.equals, used to test whether a focus mode appears in the supported
     * list.
     */
    public static boolean isInList(List<String> haystack, String key) {
        for (String option : haystack) {
            if (option.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares arrays by content with Arrays.equals, so two distinct arrays holding the same
     * values match.
     */
    public static boolean isInList(List<int[]> haystack, int[] key) {
        for (int[] option : haystack) {
            if (Arrays.equals(option, key)) {
                return true;
            }
        }
        return false;
    }

    /** Finds the best fitting preview size whose area is at least the requested area */
    private Camera.Size findBestPreviewSize(List<Camera.Size> availableSizes, Camera.Size optfor, Camera.Size requested) {
        // Sorts availableSizes in place, so the caller's list is reordered. Example: requested
        // 640x480 (area 307200), a 4:3 optimized aspect and supported sizes 320x240, 640x480 and
        // 1280x720 sort to 640x480, 320x240, 1280x720, and the first with area at least 307200 is
        // 640x480.
        int targetArea = requested.width * requested.height;
        // we sort on aspect difference to the optimized size, then on area difference to the requested size,
        // then we select the first that is not smaller than the requested area
        Collections.sort(availableSizes, new SizeComparator(aspectRatio(optfor), targetArea));
        for (Camera.Size s : availableSizes) {
            Log.d(TAG, String.format("getBestPreviewSize: %d %d %f", s.width, s.height, aspectRatio(s)));
            if (s.width*s.height >= targetArea) return s;
        }
        // Reached only when no supported size is as large as the requested area; the head of the
        // sorted list is the closest aspect match.
        return availableSizes.get(0); // return the best fitting one
    }

    /**
     * Prefers the camera's recommended video preview size and falls back to the given size when
     * the camera reports none.
     */
    private static Camera.Size preferredVideoSize (final Camera.Parameters parameters, Camera.Size preferred) {
        final Camera.Size cameraRequest = parameters.getPreferredPreviewSizeForVideo();
        return cameraRequest != null ? cameraRequest : preferred;
    }

    /**
     * Starts the capturing with Android Camera API.
     *
     * @param deviceID           id of the camera to open, falls back to 0 if it does not exist
     * @param width              requested capture image width
     * @param height             requested capture image height
     * @param fpsgoal            FPS target as an integer, no guarantees about if camera will follow
     * @param autoFocus          camera is asked to do autofocus
     */
    public void start(int deviceID, int width, int height, int fpsgoal, boolean autoFocus) {
        // Out-of-range ids, including negative ones, are replaced by camera 0 rather than failing.
        if (deviceID < 0 || deviceID >= Camera.getNumberOfCameras()) {
            Log.e(TAG, String.format("Requested device %d does not exist, falling back to device 0 ", deviceID));
            deviceID = 0;
        }
        camera = Camera.open(deviceID);
        // The camera is opened first because Size is an inner class and needs a Camera instance to
        // be constructed.
        Camera.Size size = camera.new Size(width, height);
        // The camera reports its fps ranges scaled by 1000, so the goal is scaled the same way.
        fpsgoal *= 1000;
        // Used unchanged only if no supported range contains fpsgoal.
        int frameRange[] = new int[]{fpsgoal, fpsgoal}; // requested only one value so both must be this

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> availableSizes = parameters.getSupportedPreviewSizes();
        Log.d(TAG, String.format("start: availableSizes contains %d elements", availableSizes.size()));
        // Camera.Size equality compares width and height, so an exact supported match skips the
        // search entirely.
        if(!availableSizes.contains(size)) {
            Log.d(TAG, String.format("Requested image was: %d %d", size.width, size.height));
            // fall back to defaults when width or height is not set
            if (size.width < 1) size.width = 640;
            if (size.height < 1) size.height = 480;
            // Find the best size by looking for the nearest size on the sorted list
            // of supported sizes, optimizing for the preferred video aspect ratio
            size = findBestPreviewSize(availableSizes, preferredVideoSize(parameters, size), size);
            Log.d(TAG, String.format("Requested image size not available falling back to: %d %d", size.width, size.height));
        }

        // Determine desired fps range
        int[] bestRange = null;
        // Starts at -1 so that even a zero-width range such as goal-to-goal qualifies.
        int bestRangeWidth = -1;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            // Example: goal 30000 with supported ranges 15000-30000, 30000-30000 and 10000-30000
            // gives widths 15000, 0 and 20000, so 10000-30000 is chosen; the strict greater-than
            // keeps the first of equally wide ranges.
            if (range[0] <= fpsgoal && range[1] >= fpsgoal) { // found a possible one
                int rangeWidth = Math.abs(range[1] - range[0]);
                // Prefer the widest range that contains the fps goal
                if (rangeWidth > bestRangeWidth) {
                    bestRangeWidth = rangeWidth;
                    bestRange = range;
                }
            }
        }
        if (bestRange != null) frameRange = bestRange;

        // Set focus cycle mode
        final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Continuous video focus is tried before plain auto, and fixed before infinity; autoFocus
        // is rewritten when neither mode of the requested kind exists, and the rewritten value is
        // what onPreviewChange receives.
        if (autoFocus) {
            if (isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if (isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            else {
                Log.d(TAG, "Camera does not support autofocus in videos");
                autoFocus = false;
            }
        } else {
            if (isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_FIXED))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            else if (isInList(supportedFocusModes, Camera.Parameters.FOCUS_MODE_INFINITY))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            else {
                Log.d(TAG, "Camera does not support fixed autofocus in videos");
                // No fixed-style mode exists, so the focus mode is left at the camera default and
                // autoFocus is reported as true.
                autoFocus = true;
            }
        }

        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFpsRange(frameRange[0], frameRange[1]);
        Log.d(TAG, String.format("Camera setting FPS range:%d,%d", frameRange[0], frameRange[1]));

        // Parameters are applied before the native side is notified and before preview starts, so
        // the reported size and rate match what was set.
        camera.setParameters(parameters);

        // Notify the native side about the preview configuration
        this.onPreviewChange(size.width, size.height, frameRange[1], autoFocus);

        // Connect Capture to Android Camera native object
        surfaceTexture = new SurfaceTexture(textureId);
        // A preview texture must be attached before startPreview; failure is rethrown as an
        // unchecked RuntimeException carrying the IOException.
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Log.w(TAG, "setPreviewTexture failed");
            throw new RuntimeException("setPreviewTexture failed", e);
        }

        // Start getting frames
        camera.setPreviewCallback(this);
        // The callback is registered before preview starts so no early frame is missed; each frame
        // then arrives in the native onPreviewFrame.
        camera.startPreview();
        Log.d(TAG, "Camera started.");
    }

    /**
     * Called once per start with the chosen preview size, the upper bound of the fps range and the
     * effective focus flag.
     */
    public native void onPreviewChange(int width, int height, int fpsMax, boolean autoFocus);
    /**
     * Implements Camera.PreviewCallback natively and receives the raw preview bytes for each
     * frame.
     */
    public native void onPreviewFrame(byte[] data, Camera camera);

    /**
     * The callback is cleared before stopPreview and release so no frame is delivered for a
     * released camera; nulling camera makes a repeated stop, or a stop before start, only log.
     */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (surfaceTexture != null) surfaceTexture.release();
            surfaceTexture = null;
        }
        Log.d(TAG, "Camera stopped.");
    }
    /**
     * Native cleanup runs at garbage collection, and super.finalize runs even if nativeCleanUp
     * throws.
     */
    protected void finalize() throws Throwable {try {nativeCleanUp();} finally {super.finalize();}}
    public native void nativeCleanUp();
}
