/*
 * Tests the scan reminders and the daily recap from alarm to notification to the screen a tap
 * opens. clockAt() fixes the local time of day by choosing the default time zone, leaving the
 * machine's clock as the real time. Alarms are found in the shadow AlarmManager by their pending
 * intent's request code, which is the profile index or Alarm.DAILY_RECAP_ID. They are fired by
 * sending that pending intent, and the resulting notifications are read by their id. tap() replays
 * a notification's intent into a running UserActivity. The original default time zone is restored
 * after each test.
 */
package com.brisavel.uvpatch.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.mainscreen.popups.Snooze;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The scan reminders (J10) and the daily recap (J11): alarms, their notifications and what a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * These fields are set up for each test instance. zone is read before any test changes the
     * default time zone.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The device's clock is the machine's (the app's Calendar and Date read it; Robolectric's clock is set to it)
     * in a time zone where it is now HH:MM.
     */
    static void clockAt(int hour, int minute) {
        long now = new Date().getTime();
        // Robolectric's clock is set to the machine's time, so ShadowSystem and java.util.Date
        // agree.
        SystemClock.setCurrentTimeMillis(now);
        // now / 60000 % 1440 is the UTC minute of the day. The difference to the target is wrapped
        // into -720..719 minutes. For example, UTC 03:00 with target 10:00 gives (600 - 180 + 720)
        // mod 1440 - 720 = 420, which is GMT+07:00. UTC 22:00 with target 10:00 gives 0 - 720 =
        // -720, which is GMT-12:00.
        int offset = Math.floorMod(hour * 60 + minute - (int) (now / 60000 % 1440) + 720, 1440) - 720;
        // Locale.ROOT keeps the digits ASCII, so the custom zone ID parses whatever the default
        // locale is.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private UserProfile profile(int index, String name) {
        UserProfile profile = new UserProfile(index);
        profile.setName(name);
        profile.saveProfile(app);
        return profile;
    }

    private void measure(UserProfile profile, boolean sunscreenNeededNotUsed) {
        UserProfile.Measure measure = new UserProfile.Measure(0.2f, 0.1f, 5, 0.5f, 0.2f, 1);
        measure.setRiskSuffered(new UserProfile.RiskZone(1));
        // Sunscreen use is set to false only when asked; otherwise it stays as the constructor
        // left it.
        if (sunscreenNeededNotUsed) measure.setUsedSunscreen(false);
        profile.setMeasure(measure, app);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Returns the first alarm whose request code matches, or null if none does.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    private static String local(long time) {
        // The day name and 24-hour time in the default zone, which follow the last clockAt().
        return new SimpleDateFormat("EEE HH:mm", Locale.ROOT).format(time);
    }

    private static void idle() {
        // Advances the main looper by 2 seconds, running the tasks that become due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens the home screen with the intent that the notification's pending intent started. */
    private ActivityController<UserActivity> tap(android.app.PendingIntent pendingIntent) throws Exception {
        // The activity is already running when the pending intent is sent, so the started intent
        // is delivered through newIntent, as for an app in the foreground.
        ActivityController<UserActivity> home = Robolectric.buildActivity(UserActivity.class).setup();
        pendingIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
        home.newIntent(started);
        idle();
        return home;
    }

    @Test
    public void eachProfilesReminderPostsItsNotificationWhoseSnoozeReArmsIt() throws Exception {
        clockAt(10, 0);
        UserProfile bob = profile(0, "Bob"), alice = profile(1, "Alice");
        // Alice, at index 1, is made the current profile, while Bob's reminder is armed and fires
        // as well.
        UserProfile.setCurrentUserProfileIndex(app, 1);
        long now = ShadowSystem.currentTimeMillis();
        // 1,800,000 ms is 30 minutes. Each profile's alarm takes the profile's index as its
        // request code, so Bob is 0 and Alice is 1.
        Utils.setAlarmTo(now + 1800000, app, bob);
        Utils.setAlarmTo(now + 1800000, app, alice);
        alarm(0).operation.send();
        alarm(1).operation.send();
        idle();

        // one notification per profile, under its index, with the Scan and Snooze actions
        assertNotNull(shadowOf(notifications).getNotification(0));
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals("Alice, it's time for your next scan!", shadowOf(reminder).getContentText().toString());
        assertEquals("SCAN", reminder.actions[0].title.toString());
        assertEquals("SNOOZE", reminder.actions[1].title.toString());

        // a tap shows it is time for a scan, whose Snooze opens the snooze popup
        ActivityController<UserActivity> home = tap(reminder.contentIntent);
        DialogFragment timeForAScan = (DialogFragment) home.get().getFragmentManager().findFragmentByTag("NEW_SCAN");
        timeForAScan.getDialog().findViewById(R.id.snooze).performClick();
        idle();
        assertNull(home.get().getFragmentManager().findFragmentByTag("NEW_SCAN"));
        ((DialogFragment) home.get().getFragmentManager().findFragmentByTag("snooze")).getDialog().findViewById(R.id.close).performClick();
        idle();

        // the notification's Snooze opens the snooze popup alone; three hours re-arms Alice's reminder and takes her
        // notification away
        reminder.actions[1].actionIntent.send();
        home.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertNull(home.get().getFragmentManager().findFragmentByTag("NEW_SCAN"));
        DialogFragment snooze = (DialogFragment) home.get().getFragmentManager().findFragmentByTag("snooze");
        ((ViewPager) snooze.getDialog().findViewById(R.id.pager_minutes)).setCurrentItem(2);
        long snoozed = ShadowSystem.currentTimeMillis();
        snooze.getDialog().findViewById(R.id.snooze_hours).performClick();
        // 3 × 3,600,000 = 10,800,000 ms after the click. Bob's alarm keeps its original trigger
        // time.
        assertEquals("snoozed three hours", snoozed + 3 * 3600000, alarm(1).getTriggerAtMs());
        assertEquals(now + 1800000, alarm(0).getTriggerAtMs());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(0));

        // a reminder switched off after it was armed posts nothing
        notifications.cancelAll();
        Utils.switchOffAlarm(app, bob);
        // Builds by hand the broadcast that Bob's reminder would carry, so the check runs after
        // the alarm has been switched off.
        Intent bobsAlarm = new Intent(app, Alarm.class).putExtra(Alarm.getKEY_NEW_SCAN(bob), true);
        app.sendBroadcast(bobsAlarm);
        idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** The snooze pager loops over its eight hours: a page past the eighth snoozes the hour it shows. */
    @Test
    public void aSnoozePastTheEighthPageTakesTheHourShown() throws Exception {
        clockAt(10, 0);
        UserProfile alice = profile(0, "Alice");
        ActivityController<UserActivity> home = Robolectric.buildActivity(UserActivity.class).setup();
        new Snooze().build(alice).start(home.get());
        idle();
        DialogFragment snooze = (DialogFragment) home.get().getFragmentManager().findFragmentByTag("snooze");
        ((ViewPager) snooze.getDialog().findViewById(R.id.pager_minutes)).setCurrentItem(8 + 2);
        long snoozed = ShadowSystem.currentTimeMillis();
        snooze.getDialog().findViewById(R.id.snooze_hours).performClick();
        assertEquals(snoozed + 3 * 3600000, alarm(0).getTriggerAtMs());
    }

    @Test
    public void theNextReminderFollowsTheHourAndTheDaysMeasures() {
        UserProfile alice = profile(0, "Alice");
        UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
        String key = Alarm.getLONG_NEXT_ALARM_KEY(alice);

        clockAt(10, 0);
        home.setNextAlarm();
        // With no measure yet today, the reminder is 1,800,000 ms (30 minutes) away.
        assertEquals("no measure today: in 30 minutes", ShadowSystem.currentTimeMillis() + 1800000, Utils.readLongSettings(key, app));
        clockAt(17, 45);
        // The day name is computed after clockAt(), so it uses the new zone's date.
        String tomorrow = new SimpleDateFormat("EEE", Locale.ROOT).format(new Date().getTime() + 86400000L);
        home.setNextAlarm();
        // 17:45 is past 17:30, so the reminder moves to 09:00 on the next day.
        assertEquals("from 17:30: tomorrow at 9", tomorrow + " 09:00", local(Utils.readLongSettings(key, app)));
        clockAt(7, 0);
        String today = new SimpleDateFormat("EEE", Locale.ROOT).format(new Date());
        home.setNextAlarm();
        assertEquals("before 9: at 9", today + " 09:00", local(Utils.readLongSettings(key, app)));

        clockAt(10, 0);
        measure(alice, false);
        home.setNextAlarm();
        // After a measure the reminder is 5,400,000 ms (90 minutes) away.
        assertEquals("after a measure: in 90 minutes", ShadowSystem.currentTimeMillis() + 5400000, Utils.readLongSettings(key, app));
        clockAt(17, 45);
        measure(alice, true);
        home.setNextAlarm();
        assertEquals("sunscreen needed and not used: in 30 minutes, whatever the hour",
                ShadowSystem.currentTimeMillis() + 1800000, Utils.readLongSettings(key, app));
    }

    @Test
    public void aRebootReArmsTheRemindersSwitchedOnAndTheRecapOfAProfileMeasuredToday() {
        // Alice measured yesterday, Bob today
        SystemClock.setCurrentTimeMillis(new Date().getTime() - 86400000L);
        UserProfile bob = profile(0, "Bob"), alice = profile(1, "Alice");
        measure(alice, false);
        clockAt(12, 0);
        measure(bob, false);
        // One hour, 3,600,000 ms, after the time set at noon.
        long at = ShadowSystem.currentTimeMillis() + 3600000;
        Utils.setAlarmTo(at, app, bob);
        Utils.setAlarmTo(at, app, alice);
        Utils.switchOffAlarm(app, alice);
        // Every scheduled alarm is cancelled, so anything found afterwards was armed by the boot
        // handling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(at, alarm(0).getTriggerAtMs());
        // Alice's reminder was switched off, so boot does not re-arm it.
        assertNull(alarm(1));
        // The recap at 19:00 today follows Bob, who measured today. After Alice becomes the
        // current profile, the second boot arms no recap.
        assertEquals(new SimpleDateFormat("EEE", Locale.ROOT).format(new Date()) + " 19:00", local(alarm(Alarm.DAILY_RECAP_ID).getTriggerAtMs()));

        alarms.cancel(alarm(0).operation);
        alarms.cancel(alarm(Alarm.DAILY_RECAP_ID).operation);
        UserProfile.setCurrentUserProfileIndex(app, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull("no recap for a profile that did not measure today", alarm(Alarm.DAILY_RECAP_ID));
    }

    @Test
    public void theRecapAlarmPostsTheRecapWhichItsTapOpensInTheEvening() throws Exception {
        // At 19:05 the recap is still set for 19:00 today, five minutes in the past.
        clockAt(19, 5);
        UserProfile alice = profile(0, "Alice");
        measure(alice, false);
        new Alarm().setAlarmForDailyRecap(app, alice);
        // No other alarm was armed, so the next scheduled alarm is the recap.
        ShadowAlarmManager.ScheduledAlarm recap = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(new SimpleDateFormat("EEE", Locale.ROOT).format(new Date()) + " 19:00", local(recap.getTriggerAtMs()));
        recap.operation.send();
        idle();
        Notification notification = shadowOf(notifications).getNotification(Alarm.DAILY_RECAP_ID);
        assertEquals("Alice, your daily recap is ready", shadowOf(notification).getContentText().toString());

        // did you burn? no, then the day's recap: the risk of the patch's measures
        ActivityController<UserActivity> home = tap(notification.contentIntent);
        assertNull(shadowOf(notifications).getNotification(Alarm.DAILY_RECAP_ID));
        DialogFragment burn = (DialogFragment) home.get().getFragmentManager().findFragmentByTag("DailyRecap");
        burn.getDialog().findViewById(R.id.no_TV).performClick();
        burn.getDialog().findViewById(R.id.dismiss_tv).performClick();
        idle();
        // The same "DailyRecap" tag now belongs to the day's recap dialog that follows the burn
        // question.
        DialogFragment day = (DialogFragment) home.get().getFragmentManager().findFragmentByTag("DailyRecap");
        assertEquals("MEDIUM", ((TextView) day.getDialog().findViewById(R.id.risk_text)).getText().toString());

        // before 19:00 the tap opens the home screen only
        clockAt(18, 30);
        home = tap(notification.contentIntent);
        assertNull(home.get().getFragmentManager().findFragmentByTag("DailyRecap"));
    }
}
