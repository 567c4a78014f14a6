/*
 * Stand-in for the native library's side of Capture: a Robolectric shadow that implements the
 * native methods, registered in robolectric.properties. It keeps what the native code receives:
 * the reported preview configuration and the frames' bytes.
 */
package org.alrofen.nativestub;

import android.hardware.Camera;

import org.alrofen.mini.Capture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Capture.class)
public class ShadowCapture {
    public int width, height, fpsMax, frameCount;
    public boolean autoFocus;
    /** Copy of the last frame's bytes; null before the first frame and after clean-up. */
    public byte[] lastFrame;

    @Implementation
    protected void onPreviewChange(int width, int height, int fpsMax, boolean autoFocus) {
        this.width = width;
        this.height = height;
        this.fpsMax = fpsMax;
        this.autoFocus = autoFocus;
    }

    @Implementation
    protected void onPreviewFrame(byte[] data, Camera camera) {
        lastFrame = data.clone();
        frameCount++;
    }

    @Implementation
    protected void nativeCleanUp() {
        lastFrame = null;
        frameCount = 0;
    }
}
