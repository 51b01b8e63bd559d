/*
 * Robolectric tests of the permission flow seen through WebActivity: one request per resume,
 * storage then location then camera, each under its BaseActivity request code. answer plays the
 * system prompt by pausing, granting or refusing, delivering the result and resuming, and that
 * resume is when the next request appears. Refusing storage or location brings a toast and a
 * dialog whose positive button opens the app's settings page.
 */
package com.brisavel.uvpatch;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J22: every screen asks for storage, location and camera, and says why when they are refused. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup creates, starts and resumes the activity, so the storage request is already made when
     * each test begins; about:blank gives the web view an empty page.
     */
    private final ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
            new Intent().putExtra(WebActivity.URI_KEY, "about:blank")).setup();

    private PermissionsRequest asked() {
        // The latest request the shadow recorded; the same object stays until a new request
        // replaces it, which the assertSame checks rely on.
        return shadowOf(controller.get()).getLastRequestedPermission();
    }

    /** The user answers the prompt, which covered the activity: Android resumes it after the answer. */
    private void answer(boolean allow) {
        PermissionsRequest request = asked();
        controller.pause();
        // A refusal marks the first permission as one whose rationale should be shown, the state
        // Android reports after a plain denial.
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true);
        // Delivers the answer through the internal result key and extras the framework uses for
        // permission prompts, so the activity's permission callback runs; 0 and -1 are
        // PERMISSION_GRANTED and PERMISSION_DENIED, one result since each request holds one
        // permission.
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{allow ? 0 : -1}));
        controller.resume();
    }

    private void assertAsked(String permission, int requestCode) {
        // Only the first permission is compared, as each request here asks for one.
        assertEquals(permission, asked().requestedPermissions[0]);
        assertEquals(requestCode, asked().requestCode);
    }

    private void assertRationale(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the click queued on the main looper run before the started activities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Skips any other activities started meanwhile until the app details settings screen; if
        // none was started, getNextStartedActivity yields null and the loop fails on it.
        do next = shadowOf(app).getNextStartedActivity(); while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction()));
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }

    @Test
    public void storageLocationAndCameraAreAskedOneAResume() {
        assertAsked(WRITE_EXTERNAL_STORAGE, BaseActivity.STORAGE_PERMISSION_ID);
        answer(true);
        assertAsked(ACCESS_FINE_LOCATION, BaseActivity.LOCATION_PERMISSION_ID);
        answer(true);
        assertAsked(CAMERA, BaseActivity.CAMERA_PERMISSION_ID);
        answer(true);
        PermissionsRequest last = asked();
        // With all three granted, a further resume must ask for nothing new.
        controller.pause().resume();
        assertSame(last, asked());
    }

    @Test
    public void aRefusalIsToldThenExplainedWithTheWayToTheSettings() {
        // Refuses the storage request made at setup.
        answer(false);
        assertEquals(app.getString(R.string.please_allow_storage), ShadowToast.getTextOfLatestToast());
        assertRationale(R.string.message_storage_permission);

        // storage allowed in the settings, location refused
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Coming back from the settings is a pause and resume; with storage now granted, location
        // is next.
        controller.pause().resume();
        assertAsked(ACCESS_FINE_LOCATION, BaseActivity.LOCATION_PERMISSION_ID);
        answer(false);
        assertEquals(app.getString(R.string.please_allow_location), ShadowToast.getTextOfLatestToast());
        assertRationale(R.string.message_location_permission);

        // a refused camera is neither told nor asked again
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        controller.pause().resume();
        assertAsked(CAMERA, BaseActivity.CAMERA_PERMISSION_ID);
        answer(false);
        PermissionsRequest last = asked();
        controller.pause().resume();
        // The count covers the whole test, so 2 means only the storage and location toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        assertSame(last, asked());
    }
}
