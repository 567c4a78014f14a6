/*
 * Collects Android permission names in a shared static set and later asks the user, in one system
 * dialog, for those not yet granted. Callers add permissions first and then call
 * requestPermissions with an activity.
 */
package org.alrofen.mini;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class is for asking permissions from the user explicitly, which is needed
 * with Android >= Marshmallow (version 23). Permissions are collected first and then
 * requested together for anything that is not yet granted.
 */
public class PermissionRequester {
    public static final String TAG = "PermissionRequester";

    /**
     * A set, so adding the same permission twice requests it once; nothing clears it,
     * so every call asks again for anything still denied.
     */
    private static HashSet<String> permissions = new HashSet<String>();

    private PermissionRequester() {}

    public static void addPermissionToRequest(String p) {
        permissions.add(p);
    }

    /**
     * Check which of the given permissions is missing and ask it from the user.
     */
    public static void requestPermissions(Activity activity) {
        // Below API 23 the method does nothing, since runtime permission checks do not exist
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Look for missing permissions
            List<String> permissionsRequested = new ArrayList<String>();
            for (String p : permissions) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    permissionsRequested.add(p);
                }
            }
            // Ask for anything missing
            if (!permissionsRequested.isEmpty()) {
                String[] requested = new String[permissionsRequested.size()];
                requested = permissionsRequested.toArray(requested);
                Log.d(TAG, "Requesting permissions:");
                for (String r : requested) Log.d(TAG, r);
                // Request code 1 is what the activity's onRequestPermissionsResult receives along
                // with the outcome.
                activity.requestPermissions(requested, 1); // dummy request id
            }
        }
    }
}
