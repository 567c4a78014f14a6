/*
 * Holds the application Context shared by the package and offers helpers for package metadata,
 * HTTP download into the cache folder and bitmap loading. context must be assigned before any
 * helper except getPackageName is used. loadBitmap sends http names through downloadFile and then
 * decodes from either the asset folder or the file system.
 */
package org.alrofen.mini;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Common properties and functions while running Android.
 */
public class Platform {
    public static final String TAG = "Platform";

    /**
     * Assigned from outside this class; FileManager and every helper here read it.
     */
    static public Context context = null;

    static public native void init(AssetManager assetManager);

    /**
     * Returns PackageInfo.lastUpdateTime, milliseconds since the epoch of the last install or
     * update, or -1 when the package name cannot be resolved.
     */
    static public long getPackageDeploymentDate() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }

        return packageInfo.lastUpdateTime;
    }

    static public String downloadFile(String src, String dstFolderAndFile) {
        // dstFolderAndFile is resolved under the app's internal cache directory, so a nested name
        // needs its folders to exist already.
        File dstFileInternal = new File(context.getCacheDir(), dstFolderAndFile);

        try {
            URL url = new URL(src);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try (InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                 OutputStream output = new FileOutputStream(dstFileInternal)) {
                byte data[] = new byte[4096];
                int count;
                // Copies in 4096-byte chunks until read reports the end of the stream.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // An IOException is printed and not rethrown; null tells the caller the download failed.
            e.printStackTrace();
            return null;
        }
        Log.v(TAG, src + " downloaded to " + dstFileInternal.toString());
        return dstFileInternal.toString();
    }

    static public String getPackageName() {
        if (context != null) {
            return context.getPackageName();
        } else {
            return "";
        }
    }

    static public Bitmap loadBitmap(String filename) {
        // Remote images go to tempBitmap plus the name's extension in the cache folder, so each
        // download overwrites the previous one. Example: a name ending in a.jpg yields .jpg, and a
        // name whose last path segment has no dot keeps .png.
        if(filename.startsWith("http://")) {
            int extPos = filename.lastIndexOf(".");
            String extension = ".png";
            if(extPos > filename.lastIndexOf("/"))
                extension = filename.substring(extPos);
            Log.v(TAG, filename + " Loading Bitmap with ext:" + extension);
            filename = downloadFile(filename, "tempBitmap" + extension);
        }

        if (filename == null) return null;
        Bitmap bitmap = null;

        try {
            final String internalPrefix = "file://asset/";
            if(filename.startsWith(internalPrefix)) {
                String assetName = filename.substring(internalPrefix.length());
                AssetManager am = Platform.context.getAssets();
                try (InputStream in = am.open(assetName, AssetManager.ACCESS_RANDOM)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else if(filename.startsWith("file://") || filename.startsWith("/")) {
                String path = filename;
                if(path.startsWith("file://"))
                    path = path.substring("file://".length());
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                // Assume its an asset
                AssetManager am = Platform.context.getAssets();
                try (InputStream in = am.open(filename, AssetManager.ACCESS_RANDOM)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "could not open " + filename);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if(bitmap == null)
            return null;

        // The decoded bitmap is copied to an immutable ARGB_8888 bitmap, so callers always receive
        // that pixel format.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Log.v(TAG, filename + " Local bitmap decoded:" + out.getWidth() + "x" + out.getHeight() + " Bytes:" + out.getByteCount());
        return out;
    }
}
