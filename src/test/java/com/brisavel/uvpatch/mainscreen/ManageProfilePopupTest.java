/*
 * Tests the home screen's profile popup with the Home and Start helpers. open() clicks the manage
 * profile button and takes the latest dialog and its RecyclerView. finger() drags across a view by
 * fractions of its width and then runs Home.run(1000). The single test, in order, deletes another
 * profile by swiping, finds that the current profile's row will not swipe, switches profile with a
 * tap, and creates a profile.
 */
package com.brisavel.uvpatch.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brisavel.uvpatch.Home;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.register.RegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Start;

/** The profile popup of the home screen: switch to a profile, create one, delete one by swiping its row. */
@RunWith(RobolectricTestRunner.class)
public class ManageProfilePopupTest {

    @After
    public void close() {
        // @After runs this after each test, even a failing one.
        Home.close();
    }

    /**
     * Both are set again by each open(), because a tap that closes the popup leaves them pointing
     * at a dismissed dialog.
     */
    private RecyclerView list;
    private Dialog popup;

    private void open(UserActivity home) {
        home.findViewById(R.id.manage_profile).performClick();
        Home.run(1000);
        popup = ShadowDialog.getLatestDialog();
        list = popup.findViewById(R.id.recycler);
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the name shown. null means no visible row has that name, and
            // finger would then fail on it.
            if (((TextView) row.findViewById(R.id.username)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private void finger(View view, float fromX, float toX) {
        // The fractions are of the view's width, at half its height. A drag from 0.9 to 0.1 on a
        // 200-wide row goes from x 180 to x 20, and equal fractions make a tap.
        Start.finger(view, view.getWidth() * fromX, view.getHeight() / 2f, view.getWidth() * toX);
        Home.run(1000);
    }

    @Test
    public void anotherProfileIsDeletedBySwipeNotTheCurrentOneAndATapSwitches() throws Exception {
        Home.weather();
        Home.profile(0, "Alice", 1, 40);
        Home.profile(1, "Bob", null, 0);
        Home.profile(2, "Carol", null, 0);
        UserProfile.setCurrentUserProfileIndex(RuntimeEnvironment.getApplication(), 0);
        UserActivity home = Home.open().get();

        open(home);
        View delete = popup.findViewById(R.id.swipe_view);
        assertEquals(3, list.getChildCount());
        // A right-to-left drag on another profile's row reveals the delete view.
        finger(row("Bob"), 0.9f, 0.1f);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Tapping the revealed delete view removes profile 1, and the adapter drops to two rows.
        finger(delete, 0.5f, 0.5f);
        assertNull(UserProfile.getUserProfileByIndex(home, 1));
        assertEquals(2, list.getAdapter().getItemCount());

        // the current profile's row does not slide: the finger lifted on it is a tap, which closes the popup
        finger(row("Alice"), 0.9f, 0.1f);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertNotNull(UserProfile.getUserProfileByIndex(home, 0));
        assertFalse(popup.isShowing());

        // The popup is opened again, since the tap on Alice closed it.
        open(home);
        finger(row("Carol"), 0.5f, 0.5f);
        // Tapping Carol's row makes index 2 the current profile.
        assertEquals(2, UserProfile.getCurrentUserProfileIndex(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        // Both flags together clear the task, so the home screen restarts fresh for the new
        // profile.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());

        // The create button in the same popup starts RegisterActivity.
        popup.findViewById(R.id.create_profile).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
