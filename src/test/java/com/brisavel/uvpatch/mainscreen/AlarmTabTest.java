/*
 * Drives the reminder tab through the HomeScreen helpers. For a given profile, switchOn sets the
 * fake clock to a time on 21 June 2026, opens the home screen, taps the alarm tab, turns the
 * switch on, and returns the next alarm time stored under that profile's key. The checks compare
 * that time with the formatted date, the time label and the AlarmManager shadow's scheduled
 * alarms. activity is the state the helpers share, and the latest switchOn replaces it.
 */
package com.brisavel.uvpatch.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.mainscreen.alarm.AlarmFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** J9: the reminder tab's switch arms the profile's scan alarm and shows its time; off cancels it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTabTest {

    /**
     * Set by switchOn; alarms() reads the alarm service from it, so switchOn must have run first.
     */
    private UserActivity activity;

    private long switchOn(UserProfile profile, int hour, int minute) {
        // HomeScreen.clock only moves the clock forward, so within one test each switchOn needs a
        // later time than the one before.
        HomeScreen.clock(21, hour, minute);
        activity = HomeScreen.open(profile);
        assertTrue(HomeScreen.tap(activity, R.id.bar_alarms) instanceof AlarmFragment);
        SwitchButton reminder = (SwitchButton) activity.findViewById(R.id.alarm_switch);
        // Precondition: a newly saved profile starts with its reminder off, so the click turns it
        // on.
        assertFalse(reminder.isChecked());
        reminder.performClick();
        HomeScreen.idle(1);
        // The stored epoch milliseconds of the next alarm; 0-style defaults would fail the date
        // checks below.
        return Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(profile), activity);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void theSwitchArmsAnAlarmTwoHoursAheadShowsItsTimeAndOffCancelsIt() {
        UserProfile profile = HomeScreen.profile(0);
        // At 10:00 on the 21st the alarm lands two hours later, at 12:00 on the same day.
        long next = switchOn(profile, 10, 0);
        // the tutorial, once
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TUTO_ALARM"));
        assertTrue(UserProfile.getCurrentUserProfile(activity).hasSeenAlarmTutorial());

        assertEquals("2026-06-21 12:00", String.format("%tF %<tR", next));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(next)),
                ((TextView) activity.findViewById(R.id.time_TV)).getText().toString());
        assertEquals(next, alarms().get(0).getTriggerAtMs());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("NEW_SCAN"));

        ((SwitchButton) activity.findViewById(R.id.alarm_switch)).performClick();
        // After the second click the stored flag is false even though the read defaults to true,
        // and the shadow shows no alarm left.
        assertFalse(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(profile), activity, true));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void beforeNineAndFromFiveInTheAfternoonTheReminderWaitsForNine() {
        // 06:30 gives 09:00 on the same day. 15:30 plus two hours would be 17:30, and the expected
        // result there is 09:00 on the 22nd.
        long next = switchOn(HomeScreen.profile(0), 6, 30);
        assertEquals("2026-06-21 09:00", String.format("%tF %<tR", next));
        // A second profile is used because profile 0's switch is already on. The later time also
        // respects the forward-only clock.
        next = switchOn(HomeScreen.profile(1), 15, 30);
        assertEquals("2026-06-22 09:00", String.format("%tF %<tR", next));
    }

    @Test
    public void eachProfileHasItsOwnSwitchAndAlarm() {
        UserProfile first = HomeScreen.profile(0);
        switchOn(first, 10, 0);
        activity.finish();

        switchOn(HomeScreen.profile(1), 11, 0);
        // Turning on the second profile's reminder leaves the first one's alarm in place, so two
        // are scheduled.
        assertEquals(2, alarms().size());
        // The default is false here, so true proves that the first profile's flag was actually
        // stored.
        assertTrue(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(first), activity, false));
    }
}
