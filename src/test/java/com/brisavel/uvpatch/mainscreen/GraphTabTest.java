/*
 * Tests the growth curve tab by saving measures at chosen fake-clock times, opening the home
 * screen and tapping the curve tab. GraphView's private point list is read by reflection and
 * turned into one comparable string. The first two tests check the hourly points and the points
 * after zooming to days. The third checks that the graph tutorial flag stays unset when the screen
 * is left before the tutorial appears.
 */
package com.brisavel.uvpatch.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.mainscreen.graph.GraphFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** J12: the growth curve tab draws the patch's measures, a point an hour, and its zoom groups them by day. */
@RunWith(RobolectricTestRunner.class)
public class GraphTabTest {

    /**
     * The risk zone sets the drawn level. In the first test, risk 1 at 15:00 on the 20th gives
     * 0.50, risk 0 at 10:00 gives 1.00, and risk 2 at 13:30 gives 0.00.
     */
    private static void measure(UserProfile profile, int day, int hour, int minute, int risk) {
        HomeScreen.clock(day, hour, minute);
        UserProfile.Measure measure = new UserProfile.Measure(0.1f, 0.01f, 5, 0, 0.1f, 0.1f);
        measure.setRiskSuffered(new UserProfile.RiskZone(risk));
        profile.setMeasure(measure, RuntimeEnvironment.getApplication());
    }

    /** Each point as "hour-or-day:level@slot". */
    private static String points(GraphView graph, int field) {
        List<String> points = new ArrayList<>();
        // x divided by 70 and truncated gives the slot index; for example, an x of 140 is slot 2.
        int gap = 70;
        // The GraphView fields graphPoints, hour, yPercentage and x are read by name, so renaming
        // any of them breaks this helper.
        for (Object point : ReflectionHelpers.<List<?>>getField(graph, "graphPoints")) {
            Calendar when = ReflectionHelpers.getField(point, "hour");
            double level = ReflectionHelpers.getField(point, "yPercentage");
            double x = ReflectionHelpers.getField(point, "x");
            points.add(String.format(Locale.ROOT, "%d:%.2f@%d", when.get(field), level, (int) x / gap));
        }
        return String.join(" ", points);
    }

    @Test
    public void theCurveShowsEachMeasureWithHoursBetweenFilledAndTheZoomShowsDays() {
        UserProfile profile = HomeScreen.profile(0);
        measure(profile, 20, 15, 0, 1);
        measure(profile, 21, 10, 0, 0);
        measure(profile, 21, 13, 30, 2);
        UserActivity activity = HomeScreen.open(profile);

        assertTrue(HomeScreen.tap(activity, R.id.bar_curve) instanceof GraphFragment);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TUTO_GRAPH"));
        assertTrue(UserProfile.getCurrentUserProfile(activity).hasSeenGraphTutorial());
        GraphView graph = (GraphView) ((ViewGroup) activity.findViewById(R.id.frameLayout)).getChildAt(0);
        // level 1 is safe, 0.5 medium, 0 high; 11h and 12h are drawn between the morning's two scans
        assertEquals("15:0.50@1 10:1.00@2 11:0.67@3 12:0.33@4 13:0.00@5", points(graph, Calendar.HOUR_OF_DAY));

        // The zoom button switches the graph to one point per day, checked next through getUnit.
        activity.findViewById(R.id.zoom).performClick();
        assertEquals(GraphView.Unit.DAY, graph.getUnit());
        // the 21st's two measures give their average
        assertEquals("20:0.50@1 21:0.50@2", points(graph, Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theZoomShowsADayWithoutMeasuresOnce() {
        UserProfile profile = HomeScreen.profile(0);
        measure(profile, 20, 8, 0, 1);
        measure(profile, 22, 20, 0, 1);
        UserActivity activity = HomeScreen.open(profile);
        HomeScreen.tap(activity, R.id.bar_curve);
        GraphView graph = (GraphView) ((ViewGroup) activity.findViewById(R.id.frameLayout)).getChildAt(0);
        activity.findViewById(R.id.zoom).performClick();
        // The 21st has no measure but still gets exactly one point, in its own slot between the
        // 20th and the 22nd.
        assertEquals("20:0.50@1 21:0.50@2 22:0.50@3", points(graph, Calendar.DAY_OF_MONTH));
    }

    @Test
    public void leavingBeforeItsTutorialShowsKeepsItForTheNextVisit() {
        HomeScreen.profile(0);
        ActivityController<UserActivity> home = Robolectric.buildActivity(UserActivity.class).setup();
        // Starting on the alarm tab makes the switch to the curve a real tab change, with its card
        // flip.
        HomeScreen.tap(home.get(), R.id.bar_alarms);
        home.get().findViewById(R.id.bar_curve).performClick();
        // the curve is laid out and its tutorial waits for the card flip, when the user leaves
        do shadowOf(Looper.getMainLooper()).runOneTask();
        while (!(home.get().getFragmentManager().findFragmentByTag("tab_fragment") instanceof GraphFragment)
                || !home.get().getFragmentManager().findFragmentByTag("tab_fragment").getView().isLaidOut());
        // Destroying the activity and then idling a second lets any delayed tutorial task run
        // after the activity is gone, which must not mark the tutorial as seen.
        home.pause().stop().destroy();
        HomeScreen.idle(1);
        assertFalse(UserProfile.getCurrentUserProfile(RuntimeEnvironment.getApplication()).hasSeenGraphTutorial());
    }
}
