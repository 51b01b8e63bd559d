/*
 * Checks that ScanActivity started for a new patch first starts NFCCheckActivity for a result, and
 * how that activity answers tags. check() builds the scan with the camera and other permissions
 * granted, takes its pending request, and builds NFCCheckActivity from that very intent so its
 * result can be handed back to the scan. Tags reach the running activity through newIntent. A tag
 * of the app's own type returns RESULT_OK and names the tag to the scan; another type or the skip
 * button finishes with RESULT_CANCELED.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import host.Device;

/** A new patch's scan first asks for the patch's NFC tag. */
@RunWith(RobolectricTestRunner.class)
public class NFCCheckActivityTest {

    private ScanActivity scan;
    /**
     * Kept so receiveResult answers the very request the scan made.
     */
    private ShadowActivity.IntentForResult request;

    private ActivityController<NFCCheckActivity> check() {
        Device.install();
        // the user has let the app use the camera, so the scan screen asks for nothing else
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are granted before the scan is built, so it asks for none.
        scan = Robolectric.buildActivity(ScanActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)
                .putExtra(ScanActivity.NEW_PATCH_KEY, true)).setup().get();
        request = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(NFCCheckActivity.class.getName(), request.intent.getComponent().getClassName());
        // Built from the request's intent, so NFCCheckActivity gets the extras the scan sent.
        return Robolectric.buildActivity(NFCCheckActivity.class, request.intent).setup();
    }

    @Test
    public void thePatchTagIsAcceptedAndNamedToTheScan() {
        ActivityController<NFCCheckActivity> check = check();
        // A tag of the app's own type is accepted with RESULT_OK.
        check.newIntent(Device.tag(check.get(), "application/com.brisavel.uvpatch"));
        assertEquals(Activity.RESULT_OK, shadowOf(check.get()).getResultCode());
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(check.get()).getResultIntent());
        // The scan keeps the tag's type string as NFC_id.
        assertEquals("application/com.brisavel.uvpatch", scan.NFC_id);
    }

    @Test
    public void anotherTagOrSkipCancels() {
        ActivityController<NFCCheckActivity> check = check();
        // A tag of another type finishes the check as cancelled.
        check.newIntent(Device.tag(check.get(), "application/vnd.other.app"));
        assertTrue(check.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check.get()).getResultCode());

        // A fresh check() builds a new scan and request.
        check = check();
        // Skip finishes as cancelled too.
        check.get().findViewById(R.id.skip_TV).performClick();
        assertTrue(check.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check.get()).getResultCode());
    }
}
