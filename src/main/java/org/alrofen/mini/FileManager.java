/*
 * Returns app-specific external storage paths as strings and creates each directory on demand;
 * both lookups depend on Platform.context being set.
 */
package org.alrofen.mini;

import android.util.Log;

import java.io.File;

public class FileManager {
    public static final String TAG = "Platform::FileManager";
    /**
     * Returns false only when the directory is absent and mkdirs fails; both callers ignore the
     * result.
     */
    private static boolean ensureDirectory(File dirpath) {
        if(!dirpath.exists()) {
            if(!dirpath.mkdirs()) {
                Log.e(TAG, "Problem creating folder");
                return false;
            }
        }
        return true;
    }

    /** Gets the external files folder of the app, creating it if needed.
     */
    public static String dataDir() {
        final File ext = Platform.context.getExternalFilesDir(null);
        ensureDirectory(ext);
        return ext.toString();
    }

    /** Gets folder that is safe to use for temporary files.
     */
    public static String cacheDir() {
        final File ext = Platform.context.getExternalCacheDir();
        ensureDirectory(ext);
        return ext.toString();
    }
}
