/*
 * Stand-in for the native library's side of Platform: a Robolectric shadow that implements the
 * native init, registered in robolectric.properties. It keeps the AssetManager that the app hands
 * to the native code.
 */
package org.alrofen.nativestub;

import android.content.res.AssetManager;

import org.alrofen.mini.Platform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Platform.class)
public class ShadowPlatform {
    public static AssetManager assetManager;

    @Implementation
    protected static void init(AssetManager assetManager) {
        ShadowPlatform.assetManager = assetManager;
    }
}
