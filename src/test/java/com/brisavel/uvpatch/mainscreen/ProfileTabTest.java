/*
 * Tests the profile tab and its popups on a profile from HomeScreen.profile. The tab shows
 * phototype "2" and skin type "NORMAL". info() opens the info popup for a button, closes it with
 * its close icon, and returns its view so the texts can be read afterwards. Other tests check the
 * order of ProfileInfoPopup's listener calls, and that the disclaimer appears only at a 100% heart
 * and opens DialogSunstockWarning.
 */
package com.brisavel.uvpatch.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.dialogs.DialogSunstockWarning;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;
import com.brisavel.uvpatch.mainscreen.popups.ProfileInfoPopup;
import com.brisavel.uvpatch.mainscreen.profile.ProfileFragment;
import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J14: the profile tab shows the phototype and skin type with their info popups; a full heart offers the sunstock warning. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

    private static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    /**
     * The close click is made and its effect checked before returning. The returned decor view
     * still holds the popup's texts after the dialog has closed.
     */
    private static View info(UserActivity activity, int button) {
        activity.findViewById(button).performClick();
        HomeScreen.idle(1);
        // The info popup is a DialogFragment added under the "PROFILE_INFO" tag.
        Dialog popup = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("PROFILE_INFO")).getDialog();
        View content = popup.getWindow().getDecorView();
        content.findViewById(R.id.close_IV).performClick();
        HomeScreen.idle(1);
        assertFalse(popup.isShowing());
        return content;
    }

    @Test
    public void theTabShowsThePhototypeAndSkinTypeAndExplainsEach() {
        UserActivity activity = HomeScreen.open(HomeScreen.profile(0));

        assertTrue(HomeScreen.tap(activity, R.id.bar_profile) instanceof ProfileFragment);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TUTO_PROFILE"));
        assertTrue(UserProfile.getCurrentUserProfile(activity).hasSeenProfileTutorial());
        // The values come from the profile HomeScreen.profile saves: a light skin colour gives
        // phototype 2, and UserProfile.NORMAL gives "NORMAL".
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.phototype_TV));
        assertEquals("NORMAL", text(activity.getWindow().getDecorView(), R.id.skintype_TV));

        View phototype = info(activity, R.id.phototype_info);
        assertEquals("Fair", text(phototype, R.id.title));
        assertEquals("Burns easily\nTans minimally", text(phototype, R.id.desc));
        View skinType = info(activity, R.id.skintype_info);
        assertEquals("About your skin type", text(skinType, R.id.title));
        assertEquals("Smooth, problem-free skin.", text(skinType, R.id.desc));
    }

    @Test
    public void theInfoPopupTellsItsListenerWhenItCloses() {
        UserActivity activity = HomeScreen.open(HomeScreen.profile(0));
        List<String> told = new ArrayList<>();
        // The popup is built, given a listener and started on the activity in one chain, so the
        // listener is in place before it shows.
        new ProfileInfoPopup().build(ProfileInfoPopup.ProfileInfoType.SKINTYPE, UserProfile.getCurrentUserProfile(activity))
                .onFinished(new IPopupCreator.OnFinishedListener() {
                    @Override
                    public void onFinishing(String tag) {
                        told.add("finishing " + tag);
                    }

                    @Override
                    public void onClosed(String tag) {
                        told.add("closed " + tag);
                    }
                }).start(activity);
        HomeScreen.idle(1);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("PROFILE_INFO")).getDialog().findViewById(R.id.close_IV).performClick();
        HomeScreen.idle(1);
        // Closing calls onFinishing before onClosed, and passes the popup's tag to both.
        assertEquals("[finishing PROFILE_INFO, closed PROFILE_INFO]", told.toString());
    }

    /**
     * Each call saves profile 0 again with one measure and the given heart percentage, then opens
     * a new home screen for it.
     */
    private static View disclaimer(float heart) {
        UserProfile profile = HomeScreen.profile(0);
        profile.setMeasure(new UserProfile.Measure(0.1f, 0.01f, 5, 0, 0.1f, 0.1f), RuntimeEnvironment.getApplication());
        profile.setLastPercentageHeart(heart, RuntimeEnvironment.getApplication());
        UserActivity activity = HomeScreen.open(profile);
        HomeScreen.idle(1);
        return activity.findViewById(R.id.disclaimer);
    }

    @Test
    public void onlyAFullHeartShowsTheDisclaimerWhichOpensTheSunstockWarning() {
        // The clock is set once, before both calls, because it only moves forward.
        HomeScreen.clock(21, 12, 0);
        // 99.5 is just under full, so the disclaimer stays hidden.
        assertEquals(View.INVISIBLE, disclaimer(99.5f).getVisibility());

        View disclaimer = disclaimer(100);
        assertEquals(View.VISIBLE, disclaimer.getVisibility());
        disclaimer.performClick();
        // The warning is checked straight after the click, with no idling, so it must be shown
        // synchronously.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof DialogSunstockWarning && warning.isShowing());
        warning.findViewById(R.id.close_IV).performClick();
        assertFalse(warning.isShowing());
    }
}
