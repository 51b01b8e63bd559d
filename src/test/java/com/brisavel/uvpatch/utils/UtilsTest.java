/*
 * Checks the Utils helpers for per-profile settings, alarms, temperature conversion and profile
 * files, on a plain Application context. Profiles are written with saveProfile and read back by
 * index. Each setting is keyed by the profile through Alarm's key builders, so the tests check
 * that one profile's value never shows up for the other.
 */
package com.brisavel.uvpatch.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Saves a fresh profile under that index so the helpers that look profiles up by index find
     * it.
     */
    private UserProfile savedProfile(int index) {
        UserProfile profile = new UserProfile(index);
        profile.saveProfile(context);
        return profile;
    }

    @Test
    public void theAlarmIsSwitchedOnAndOffPerProfile() {
        UserProfile first = savedProfile(0);
        UserProfile second = savedProfile(1);
        // One hour ahead of now, in milliseconds.
        long when = System.currentTimeMillis() + 3600000L;
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // setAlarmTo returns the time it scheduled; the switch and the next time are stored under
        // the first profile's keys only, and the second profile reads the default long.
        assertEquals(when, Utils.setAlarmTo(when, context, first));
        assertTrue(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(first), context, false));
        assertEquals(when, Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(first), context));
        assertFalse(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(second), context, false));
        assertEquals(Utils.defaultLong, Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(second), context));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(when, alarms.get(0).triggerAtTime);
        // The scheduled PendingIntent carries the first profile's new-scan extra set to true.
        assertTrue(shadowOf(alarms.get(0).operation).getSavedIntent().getBooleanExtra(Alarm.getKEY_NEW_SCAN(first), false));

        // Switching off cancels the alarm and stores false; reading with default true proves a
        // stored false rather than a missing key.
        Utils.switchOffAlarm(context, first);
        assertFalse(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(first), context, true));
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        // The alarm panel still shows the last time.
        assertEquals(when, Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(first), context));
    }

    @Test
    public void reminderAndNewPatchFlagsArePerProfileAndSurviveReloading() {
        UserProfile first = savedProfile(0);
        UserProfile second = savedProfile(1);

        UserProfile loadedBefore = UserProfile.getUserProfileByIndex(context, 0);
        Utils.toggleReminder(true, context, first);
        Utils.toggleObbligationNewScan(first, true, context);
        // UserActivity later saves another copy of the profile, loaded before the flags changed.
        loadedBefore.saveProfile(context);
        UserProfile reloaded = UserProfile.getUserProfileByIndex(context, 0);
        assertTrue(Utils.checkReminderStatus(context, reloaded));
        assertTrue(Utils.doIHaveToScanANewPatch(context, reloaded));
        assertFalse(Utils.checkReminderStatus(context, second));
        assertFalse(Utils.doIHaveToScanANewPatch(context, second));
        // The reminder is not the alarm switch.
        assertFalse(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(first), context, false));

        Utils.toggleReminder(false, context, first);
        Utils.toggleObbligationNewScan(first, false, context);
        assertFalse(Utils.checkReminderStatus(context, first));
        assertFalse(Utils.doIHaveToScanANewPatch(context, first));
    }

    @Test
    public void temperaturesInFahrenheit() {
        // 21 ºC is 69.8 ºF, which the integer version rounds to 70; -40 is the same on both
        // scales.
        assertEquals(70, Utils.getTemperatureInFahrenheiht(21));
        assertEquals(-40, Utils.getTemperatureInFahrenheiht(-40));
        // The float version keeps 69.8 unrounded.
        assertEquals("69.8", String.valueOf(Utils.convertCelciusToFahrenheit(21f)));
    }

    @Test
    public void oldProfilesAreMovedOnceAtStart() throws IOException {
        // A profile is written straight to the file for index 0, in its old place, before the move
        // runs.
        FileOutputStream out = context.openFileOutput(UserProfile.getProfileFile(0), Context.MODE_PRIVATE);
        out.write("{\"name\":\"Ann\",\"index\":0,\"userID\":\"ann\"}".getBytes("UTF-8"));
        out.close();

        UserProfile.backwardsCompatibilityMethod(context);
        // Running the move twice must leave exactly one profile: the old file is gone and Ann
        // reads back at index 0.
        UserProfile.backwardsCompatibilityMethod(context);

        assertNull(Utils.readFromFile(UserProfile.getProfileFile(0), context));
        assertEquals(1, Utils.howManyProfilesAreThere(context));
        assertEquals("Ann", UserProfile.getUserProfileByIndex(context, 0).getName());
    }

    @Test
    public void homePagesFollowTheStoredProfiles() {
        savedProfile(0);
        UserProfile second = savedProfile(1);

        assertEquals(2, Utils.howManyProfilesAreThere(context));
        // A profile's new-scan key gives its position, 1 for the second profile; the general
        // action key gives page 0.
        assertEquals(1, Utils.getPageFromUserId(Alarm.getKEY_NEW_SCAN(second), context));
        assertEquals(0, Utils.getPageFromUserId(Alarm.KEY_ACTION, context));
    }

    @Test
    public void theScanWaitsForTheCameraPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Without the camera permission canGoToScan returns false and requests it under the camera
        // permission id; once the permission is granted it returns true.
        assertFalse(Utils.canGoToScan(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(BaseActivity.CAMERA_PERMISSION_ID, request.requestCode);

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Utils.canGoToScan(activity));
    }
}
