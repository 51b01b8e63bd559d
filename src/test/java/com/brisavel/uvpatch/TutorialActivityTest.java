/*
 * Drives TutorialActivity's ViewPager page by page and checks which pages show the scan button and
 * what its continue link does.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older tutorial: five pages, the scan button only on the last, whose continue returns OK. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void theLastPageShowsTheScanButtonAndReturnsOk() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        // Pages 1 to 4 are checked, with index 4 the fifth and last page. Setting the page without
        // smooth scrolling, then idling, lets the page-change handling run before each check.
        for (int page = 1; page <= 4; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page == 4 ? View.VISIBLE : View.GONE, tutorial.findViewById(R.id.scan_button_tutorial).getVisibility());
        }
        // continue_TV is looked up through the pager, so the click reaches the view on the page in
        // the pager.
        pager.findViewById(R.id.continue_TV).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }
}
