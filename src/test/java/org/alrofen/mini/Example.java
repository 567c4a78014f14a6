/*
 * Example: the app's and the native caller's part, with the real classes and the native stand-in
 * of stubs/. Run with `mvn -B test -Dtest=Example`; it prints what each step gives.
 */
package org.alrofen.mini;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.alrofen.nativestub.ShadowCapture;
import org.alrofen.nativestub.ShadowPlatform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric routes the Activity, permission, package manager and camera calls to its shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // The app's part: context, native init, permissions, folders and package info
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Platform.context has to be set before the folder and package calls below, which read it.
        Platform.context = activity;
        // Hands the AssetManager to the native side; the next line checks that the same instance
        // arrived.
        Platform.init(activity.getAssets());
        System.out.println("native init got the app's AssetManager: " + (ShadowPlatform.assetManager == activity.getAssets()));

        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.INTERNET);
        // Only permissions not yet granted are requested, under request code 1.
        PermissionRequester.requestPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("requested " + String.join(", ", request.requestedPermissions) + " with code " + request.requestCode);

        System.out.println("dataDir " + FileManager.dataDir());
        System.out.println("cacheDir " + FileManager.cacheDir());
        System.out.println("package " + Platform.getPackageName() + ", deployed " + Platform.getPackageDeploymentDate());

        // The native caller's part: camera 0, start, three frames, stop
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Capture capture = new Capture();
        // A 30 fps goal with autofocus requested, on camera 0 as added just above.
        capture.start(0, 640, 480, 30, true);
        // Reuses the reflection helper from CaptureTest to reach the camera this Capture opened.
        Camera camera = CaptureTest.cameraOf(capture);
        // Three frames, each starting with its index, so the printed frame count is 3.
        for (int i = 0; i < 3; i++) shadowOf(camera).invokePreviewCallback(new byte[]{(byte) i, 1, 2});
        ShadowCapture nativeSide = Shadow.extract(capture);
        System.out.println("native got " + nativeSide.width + "x" + nativeSide.height + ", fps max " + nativeSide.fpsMax
                + ", autoFocus " + nativeSide.autoFocus + ", frames " + nativeSide.frameCount);
        capture.stop();

        // A plain name is read from the app's assets.
        Bitmap bitmap = Platform.loadBitmap("dot.png");
        System.out.println("asset dot.png: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig());
    }
}
