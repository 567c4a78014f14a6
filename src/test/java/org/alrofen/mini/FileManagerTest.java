/*
 * Checks that FileManager gives the app's external files and cache folders as strings and creates
 * them when they are absent.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Test
    public void foldersAreTheAppsExternalOnesAndExist() {
        Context context = RuntimeEnvironment.getApplication();
        Platform.context = context;
        File data = context.getExternalFilesDir(null);
        File cache = context.getExternalCacheDir();
        // The folders are deleted first so the directory checks prove the calls create them;
        // delete only removes an empty folder.
        data.delete();
        cache.delete();
        assertEquals(data.toString(), FileManager.dataDir());
        assertEquals(cache.toString(), FileManager.cacheDir());
        assertTrue(data.isDirectory());
        assertTrue(cache.isDirectory());
    }
}
