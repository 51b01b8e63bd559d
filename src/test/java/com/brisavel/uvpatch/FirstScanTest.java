/*
 * Robolectric tests, with native graphics, of a profile's first scans against local stub servers.
 * Before each test, registeredProfile starts the weather and event servers and stores their URLs
 * in the servers preferences. It also grants every permission, gives a network fix and saves a
 * current profile. Tests move from the home screen through popups found by tag and through
 * ScanActivity, whose result is handed back to the home screen by hand. run advances the main
 * looper in step with real time, so the servers and the app's threads can answer.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import host.Device;
import host.EventServer;
import host.WeatherServer;

/** A registered profile's first visit: the first-use tutorial leads to the scan, whose result the home screen records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone is global to the JVM and localTime changes it, so it is kept here and put
     * back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private WeatherServer weather;
    private EventServer events;
    private UserActivity home;

    @Before
    public void registeredProfile() throws Exception {
        weather = new WeatherServer(new File("stubs/data/weather/cities.csv"));
        events = new EventServer(null);
        // commit writes synchronously, so the URLs are stored before any activity is built.
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit()
                .putString("weather_url", weather.start()).putString("events_url", events.start()).commit();
        // A static field, cleared here so no value carries over from an earlier test in the same
        // JVM.
        BaseActivity.queue = null;
        // All three granted up front, so no permission request from BaseActivity stands in the
        // flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A network-provider fix with coordinates in central Paris.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // Index 0 is saved and made current before any activity opens.
        UserProfile profile = new UserProfile(0);
        profile.setName("Alice");
        profile.saveProfile(app);
        UserProfile.setCurrentUserProfileIndex(app, 0);
        Device.install();
        // Robolectric's clock starts from the machine's time, which localTime then reads to pick
        // the zone.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void stopServers() {
        weather.stop();
        events.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * The app reads the clock through System.currentTimeMillis (Robolectric's clock, set to the machine's time before
     * each test) and through Calendar and Date (the machine's): the zone makes the local time read that hour.
     */
    private static void localTime(int hour) {
        // The hour of the day in UTC, from epoch milliseconds.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // The offset lies in -12..+11, and the +36 keeps the dividend positive. For hour 20 at 03
        // UTC, (20 - 3 + 36) % 24 - 12 = -7, so GMT-07:00 reads 20:00 on the previous day. %+03d
        // writes it as -07 or +05, and minutes are unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
    }

    /** Runs the main looper, with the servers and the app's threads, for about that long. */
    private static void run(long millis) throws InterruptedException {
        // Each 50 ms step sleeps for real, so server and app threads progress, then moves the main
        // looper's clock by the same amount; 3000 ms is 60 steps.
        for (long spent = 0; spent < millis; spent += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    private void openHome() throws InterruptedException {
        home = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Three seconds of looper and thread time for the home screen's start-up work.
        run(3000);
    }

    private android.app.DialogFragment popup(String tag) {
        // Null when no fragment with that tag is attached, which the tests use to tell whether a
        // popup is shown.
        return (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
    }

    private void tap(String popup, int id) throws InterruptedException {
        // Clicks inside the fragment's dialog, then lets half a second of the work it started run.
        popup(popup).getDialog().findViewById(id).performClick();
        run(500);
    }

    /** The first-use tutorial to its end: the scan it asks for. */
    private ShadowActivity.IntentForResult tutorial() throws InterruptedException {
        openHome();
        assertNotNull(popup("InitialTutorial"));
        // Two taps on next end the tutorial with a startActivityForResult, which the shadow
        // records.
        tap("InitialTutorial", R.id.next_TV);
        tap("InitialTutorial", R.id.next_TV);
        // Null if the home screen started nothing for a result.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** The scan screen reads two frames of the image and hands its result back to the home screen. */
    private Bundle scan(ShadowActivity.IntentForResult request, String image) throws InterruptedException {
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, request.intent).setup();
        scan.get().uvTagReaderView.resumeScan();
        scan.get().uvTagReaderView.setHeightCenter(0.5f);
        Device.frame(scan.get(), new File("stubs/data/scan", image + ".png"));
        Device.frame(scan.get(), new File("stubs/data/scan", image + ".png"));
        // Read before the scan activity is destroyed; the result code is read from the same shadow
        // afterwards.
        Intent result = shadowOf(scan.get()).getResultIntent();
        scan.pause().stop().destroy();
        // Delivers the result as onActivityResult would, with the request's own intent; the 2 s
        // run then lets the saving and sending it starts finish.
        shadowOf(home).receiveResult(request.intent, shadowOf(scan.get()).getResultCode(), result);
        run(2000);
        return result.getExtras();
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // Keeps each event up to and including its first '>', e.g. <event name="EV11">, whatever
        // follows; an event without '>' gives the empty string.
        for (String event : events.events()) names.add(event.substring(0, event.indexOf('>') + 1));
        return names;
    }

    @Test
    public void theTutorialLeadsToTheScanOfANewPatch() throws Exception {
        localTime(12);
        ShadowActivity.IntentForResult scan = tutorial();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A scan asked for by the first-use tutorial carries both flags, new patch and new
        // profile.
        assertTrue(scan.intent.getBooleanExtra(ScanActivity.NEW_PATCH_KEY, false));
        assertTrue(scan.intent.getBooleanExtra(ScanActivity.NEW_PROFILE_KEY, false));
    }

    @Test
    public void theFirstScanIsRecordedSentAndFollowedByThePostScanTutorial() throws Exception {
        localTime(12);
        Bundle result = scan(tutorial(), "patch_darker");

        UserProfile profile = UserProfile.getCurrentUserProfile(app);
        assertTrue(profile.hasUserScannedYet());
        assertEquals(result.getString("patch_id"), profile.getCurrentPatchId());
        UserProfile.Measure measure = profile.getLastMeasure();
        assertEquals(1, profile.getMeasures().size());
        // a new patch is not clamped: the reading is the measure
        assertEquals(result.getFloat("OriginalUVA"), measure.getUVA(), 0);
        // A tolerance of 0.05 either side of 0.66, since the value is read from an image.
        assertEquals(0.66f, measure.getUVA(), 0.05);
        // the first scan of the day, at noon: the next scan in 30 minutes
        assertEquals(measure.getTimestamp() + 1800000, Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(profile), app));
        assertNull(popup("InitialTutorial"));
        assertNotNull(popup("PostScanTutorial"));
        // Each name is looked up in the trimmed list, which the failure message prints.
        for (String name : new String[]{"EV11", "EV12", "EV13", "EV20", "EV21", "EV31"}) {
            assertTrue(name + " in " + eventNames(), eventNames().contains("<event name=\"" + name + "\">"));
        }
        // Exactly one picture reached the event server.
        assertEquals(1, events.pictures().size());
    }

    /** A scan of the current patch counts only more than 3 minutes after the last one, and between 08:00 and 18:59. */
    @Test
    public void aScanOfTheSamePatchCountsAfterThreeMinutesInTheDay() throws Exception {
        localTime(20);
        UserProfile profile = UserProfile.getCurrentUserProfile(app);
        // The profile starts with one measure and both tutorials marked seen.
        profile.setMeasure(new UserProfile.Measure(0.2f, 0, 5, 0, 0.2f, 1), app);
        profile.setUserScanned(true);
        profile.setHasPostScanTutorialBeenSeen(true);
        profile.saveProfile(app);
        openHome();
        // Read after openHome, whose run has already moved the clock on.
        long now = System.currentTimeMillis();
        Intent again = new Intent().putExtra("patch_id", profile.getCurrentPatchId()).putExtra("measured", 0.3f);

        // Two minutes on, the same patch is refused.
        SystemClock.setCurrentTimeMillis(now + 120000);
        home.handleScan(again);
        assertEquals(1, UserProfile.getCurrentUserProfile(app).getMeasures().size());
        // Four minutes on, the same patch at 20:00 local time is still refused.
        SystemClock.setCurrentTimeMillis(now + 240000);
        home.handleScan(again);
        assertEquals(1, UserProfile.getCurrentUserProfile(app).getMeasures().size());
        // A different patch counts even at 20:00.
        home.handleScan(new Intent().putExtra("patch_id", "another patch").putExtra("measured", 0.3f));
        assertEquals(2, UserProfile.getCurrentUserProfile(app).getMeasures().size());
        // Back to noon; the zone is picked while the clock still reads +4 min.
        localTime(12);
        SystemClock.setCurrentTimeMillis(now + 480000);
        // putExtra replaces patch_id in the same intent; that patch was counted at +4 min, so this
        // scan comes four minutes later, at noon, and counts.
        home.handleScan(again.putExtra("patch_id", "another patch"));
        assertEquals(3, UserProfile.getCurrentUserProfile(app).getMeasures().size());
    }

    @Test
    public void aSpentPatchEndsAndItsRecapStartsANewOne() throws Exception {
        localTime(12);
        scan(tutorial(), "patch_spent");
        // The spent patch's reading makes the app call for a new patch.
        assertTrue(Utils.doIHaveToScanANewPatch(app, UserProfile.getCurrentUserProfile(app)));
        home.onScanClicked();
        run(1000);
        // The see button of the NEW_SCAN popup leads to the END_OF_PATCH recap, whose graph is
        // checked next.
        tap("NEW_SCAN", R.id.see);
        assertNotNull(((android.app.DialogFragment) popup("END_OF_PATCH")).getDialog().findViewById(R.id.graph_container));
        // Starting a new patch must request a scan flagged as a new patch.
        tap("END_OF_PATCH", R.id.start_a_new_patch);
        run(1000);
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), next.intent.getComponent().getClassName());
        assertTrue(next.intent.getBooleanExtra(ScanActivity.NEW_PATCH_KEY, false));
    }
}
