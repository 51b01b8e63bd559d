/*
 * Checks UserActivity's home screen for one profile: header, weather panel, risk arrow and label,
 * the bottom tabs with their markers, and the current-risk popup. Each test sets up through the
 * Home helper in a fixed order: weather(), then profile(), then any measure, then open(), so the
 * screen opens on stored data. tab() finds the fragment tagged tab_fragment and marker() the index
 * of the visible tab marker. close() runs after every test.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisavel.uvpatch.mainscreen.alarm.AlarmFragment;
import com.brisavel.uvpatch.mainscreen.graph.GraphFragment;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;
import com.brisavel.uvpatch.mainscreen.popups.PostScanQuestion;
import com.brisavel.uvpatch.mainscreen.profile.ProfileFragment;
import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The home screen of a profile with measures: header, weather panel, status, tabs and the current risk popup. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @After
    public void close() {
        Home.close();
    }

    /**
     * Set by each test from Home.open().
     */
    private UserActivity home;

    private Fragment tab() {
        // Home.run(1000) is called before the lookup, so the tab switched to by the last click is
        // the one found.
        Home.run(1000);
        return home.getFragmentManager().findFragmentByTag("tab_fragment");
    }

    private int marker() {
        ViewGroup markers = (ViewGroup) home.findViewById(R.id.bottom_bar_parent_ll_tabs);
        // Returns the index of the first visible marker, or -1 if none is visible: 3 for the alarm
        // tab, 0 for the curve, 4 for the profile, as the first test checks.
        for (int i = 0; i < markers.getChildCount(); i++) if (markers.getChildAt(i).getVisibility() == View.VISIBLE) return i;
        return -1;
    }

    /** Alice, with one measure, on the home screen. */
    private UserProfile openAliceWithAMeasure() throws Exception {
        Home.weather();
        UserProfile alice = Home.profile(0, "Alice", 1, 40);
        // The measure is saved before open(), so the screen opens with one measure.
        alice.setMeasure(new UserProfile.Measure(0.4f, 0.1f, 6, 0.001f, 0.4f, 1), RuntimeEnvironment.getApplication());
        home = Home.open().get();
        return alice;
    }

    @Test
    public void aProfileWithMeasuresSeesItsWeatherStatusTabsAndCurrentRisk() throws Exception {
        UserProfile alice = openAliceWithAMeasure();

        assertEquals("ALICE", Home.text(home, R.id.name_TV));
        assertEquals("PARIS", Home.text(home, R.id.city_TV));
        // Built from the activity's own getUvIndex, so the check holds for whatever index the
        // weather gave.
        assertEquals("UV INDEX " + home.getUvIndex(), Home.text(home, R.id.uv_TV));
        // An optional minus sign, digits, then ºC, e.g. "21ºC" or "-3ºC".
        assertTrue(Home.text(home, R.id.temperature_TV).matches("-?\\d+ºC"));
        // MEDIUM with the arrow at 90°, the same label and angle the risk table below gives for
        // risk 1.
        assertEquals("MEDIUM", Home.text(home, R.id.risk_indicator_TV));
        assertEquals(90f, home.findViewById(R.id.arrow_sunrisk).getRotation(), 0);

        // The alarm tab is shown first, with marker 3 visible.
        assertTrue(tab() instanceof AlarmFragment);
        assertEquals(3, marker());
        home.findViewById(R.id.bar_curve).performClick();
        assertTrue(tab() instanceof GraphFragment);
        assertEquals(0, marker());
        Home.run(500);
        home.findViewById(R.id.bar_profile).performClick();
        assertTrue(tab() instanceof ProfileFragment);
        assertEquals(4, marker());

        home.findViewById(R.id.heart_container).performClick();
        Home.run(1000);
        Dialog risk = ShadowDialog.getLatestDialog();
        assertEquals("Be sun aware!", ((TextView) risk.findViewById(R.id.title)).getText().toString());
        // The popup's curve button switches the home to the graph tab.
        risk.findViewById(R.id.check_prog_curve).performClick();
        assertTrue(tab() instanceof GraphFragment);
    }

    @Test
    public void theCurveOfThePostScanQuestionsRiskPopupTellsItsCaller() throws Exception {
        UserProfile alice = openAliceWithAMeasure();
        // A one-element array, since a lambda can only capture effectively final locals but may
        // change an element.
        boolean[] clicked = {false};
        // The finish listener does nothing; only the current-risk listener is checked.
        new PostScanQuestion().build(alice, 6).setCurrentRiskListener(() -> clicked[0] = true).onFinished(new IPopupCreator.OnFinishedListener() {
            public void onFinishing(String tag) {}
            public void onClosed(String tag) {}
        }).start(home);
        Home.run(1000);
        // Next then yes move the question popup on to its risk popup.
        ShadowDialog.getLatestDialog().findViewById(R.id.next_TV).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_TV).performClick();
        Home.run(1000);
        // Here the curve button reports to the listener given to setCurrentRiskListener.
        ShadowDialog.getLatestDialog().findViewById(R.id.check_prog_curve).performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void theRiskArrowAndLabelFollowTheLastRiskOfToday() throws Exception {
        Home.weather();
        // This profile is saved with no measure.
        UserProfile alice = Home.profile(0, "Alice", 0, 40);
        home = Home.open().get();
        Context app = RuntimeEnvironment.getApplication();
        // Each row is {last risk, arrow angle, label}; -1 and -2 both give -90° and READY SOON.
        Object[][] cases = {{0, 0f, "LOW"}, {1, 90f, "MEDIUM"}, {-1, -90f, "READY SOON"}, {2, 180f, "HIGH"}, {-2, -90f, "READY SOON"}};
        for (Object[] c : cases) {
            alice.setLastRisk(new UserProfile.RiskZone((Integer) c[0]), app);
            home.updateStatus();
            Home.run(1100);
            // Delta 0: the angle must match exactly.
            assertEquals("risk " + c[0], (Float) c[1], home.findViewById(R.id.arrow_sunrisk).getRotation(), 0);
            assertEquals("risk " + c[0], c[2], Home.text(home, R.id.risk_indicator_TV));
        }
        // a risk of an earlier day reads as ready soon, and with two measures and no risk the heart opens no popup
        alice.setMeasure(new UserProfile.Measure(0.4f, 0.1f, 6, 0.001f, 0.4f, 1), app);
        alice.setLastRisk(new UserProfile.RiskZone(-1), app);
        home.findViewById(R.id.heart_container).performClick();
        Home.run(1000);
        // No fragment tagged TEST was added by the heart.
        assertNull(home.getFragmentManager().findFragmentByTag("TEST"));
        // One day past Home.NOON: 24 × 3600 × 1000 = 86,400,000 ms.
        android.os.SystemClock.setCurrentTimeMillis(Home.NOON + 24 * 3600 * 1000L);
        alice.setLastRisk(new UserProfile.RiskZone(2), app);
        home.updateStatus();
        Home.run(1100);
        assertEquals(-90f, home.findViewById(R.id.arrow_sunrisk).getRotation(), 0);
        assertEquals("READY SOON", Home.text(home, R.id.risk_indicator_TV));
    }
}
