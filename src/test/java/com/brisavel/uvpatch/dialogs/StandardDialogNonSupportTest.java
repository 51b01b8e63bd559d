/*
 * Checks how the popup base class behaves in its two uses, using a subclass that keeps the view
 * given to setupView and counts back presses. In the first test the popup is shown as a dialog
 * after the activity has saved its state and then resumes. The test checks that the popup is
 * attached under its tag, is showing, was built with the activity as context, and passes a back
 * press to consumeBackPressed without closing. In the second test it is added into a layout
 * container and acts as an ordinary fragment with no dialog.
 */
package com.brisavel.uvpatch.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandardDialogNonSupportTest {

    /**
     * A minimal subclass so that the base class's own behaviour can be watched: the view it builds
     * is kept in setUp, and backPresses counts calls to consumeBackPressed.
     */
    public static class Popup extends StandardDialogNonSupport {
        View setUp;
        int backPresses;

        @Override
        public int getLayoutID() {
            // A framework layout, so the test needs no app resources to inflate.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public boolean setupView(View v) {
            setUp = v;
            return true;
        }

        @Override
        public boolean consumeBackPressed() {
            backPresses++;
            // Returning true reports the press as handled, and the test then expects the dialog to
            // stay open.
            return true;
        }
    }

    @Test
    public void showsAfterTheStateIsSavedAndHandsBackToThePopup() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Pause, save and stop leave the fragment manager with its state saved, so show is called
        // at a moment when an ordinary commit is refused; the test passes only if show copes with
        // that.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Popup popup = new Popup();

        popup.show(activity.getFragmentManager(), "POPUP");
        activity.getFragmentManager().executePendingTransactions();
        // Restarting and resuming, then draining the main looper, lets the dialog actually appear
        // before anything is checked.
        controller.start().resume();
        ShadowLooper.idleMainLooper();

        assertSame(popup, activity.getFragmentManager().findFragmentByTag("POPUP"));
        assertTrue(popup.getDialog().isShowing());
        // Views that need the activity as their context (CutOutCircleView) get it.
        assertSame(activity, popup.setUp.getContext());

        // Dialog handles back across a key down and key up pair, so both events are sent;
        // backPresses ending at 1 shows the pair counts as a single press.
        popup.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, popup.backPresses);
        assertTrue(popup.getDialog().isShowing());
    }

    @Test
    public void addedIntoAContainerItIsAPlainFragment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        Popup popup = new Popup();

        activity.getFragmentManager().beginTransaction().add(container.getId(), popup, "POPUP").commit();
        activity.getFragmentManager().executePendingTransactions();

        // Added with a container id, the base class builds no dialog, and its view becomes the
        // container's first child.
        assertNull(popup.getDialog());
        assertSame(popup.setUp, container.getChildAt(0));
        assertSame(activity, popup.setUp.getContext());
    }
}
