package com.brisavel.uvpatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.weather.LocationAccess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.WeatherServer;

/** The home screen for the tests: the weather server on this machine, a location fix in Paris, profiles, the activity. */
public class Home {

    /** 21 June 2024, 12:00 UTC. */
    public static final long NOON = 1718971200000L;

    private static WeatherServer weather;

    /** Starts the weather server (stopping the previous test's) and gives the device its fix; the clock is at NOON. */
    public static WeatherServer weather() throws Exception {
        if (weather != null) weather.stop();
        Context app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(NOON);
        UVApplication.localisations.clear();
        BaseActivity.queue = null;
        weather = new WeatherServer(new File("stubs/data/weather/cities.csv"));
        String url = weather.start();
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit().putString("weather_url", url).putString("search_url", url).commit();
        new LocationAccess().clearStoredLocation(app);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(48.8566);
            fix.setLongitude(2.3522);
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(fix);
        }
        return weather;
    }

    /** A profile that has scanned, with one measure today at that risk and heart, or none when risk is null. */
    public static UserProfile profile(int index, String name, Integer risk, float heart) {
        Context app = RuntimeEnvironment.getApplication();
        UserProfile profile = new UserProfile(index);
        profile.setName(name);
        profile.setUserScanned(true);
        profile.setHasPostScanTutorialBeenSeen(true);
        if (risk != null) {
            profile.setMeasure(new UserProfile.Measure(0.3f, 0.1f, 6, 0.001f, 0.3f, 1), app);
            profile.setLastRisk(new UserProfile.RiskZone(risk), app);
            profile.setLastPercentageHeart(heart, app);
        }
        profile.saveProfile(app);
        return profile;
    }

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Starts the activity as Android does (created, started, resumed). */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        started.add(activity);
        return activity;
    }

    /** Stops the activities the test started: statics count the started ones (the marketing SDK's app state). */
    public static void close() {
        for (ActivityController<? extends Activity> activity : started) activity.pause().stop().destroy();
        started.clear();
    }

    /** The home screen of the current profile, once its weather request is answered. */
    public static ActivityController<UserActivity> open() {
        ActivityController<UserActivity> home = start(UserActivity.class, null);
        run(() -> home.get().findViewById(R.id.home_progress).getVisibility() != android.view.View.VISIBLE);
        run(2000);
        return home;
    }

    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, and real time for the threads the app started, until the condition holds (at most 10 s). */
    public static void run(BooleanSupplier until) {
        for (int i = 0; i < 500 && !until.getAsBoolean(); i++) run(20);
    }

    public static void run(long millis) {
        for (long spent = 0; spent < millis; spent += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
