/*
 * Checks that PermissionRequester asks the activity only for listed permissions not yet granted,
 * using request code 1, and makes no request at all when every listed permission is already
 * granted. The list is filled through the static addPermissionToRequest in setUp.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.INTERNET);
        // With INTERNET granted, CAMERA is the only listed permission still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void requestsOnlyWhatIsNotGrantedWithCodeOne() {
        PermissionRequester.requestPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    @Test
    public void requestsNothingWhenAllAreGranted() {
        // Granting CAMERA as well leaves nothing to ask, so no request is recorded and the last
        // request stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequester.requestPermissions(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
