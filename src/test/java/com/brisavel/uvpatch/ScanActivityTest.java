package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAccess;
import com.brisavel.uvpatchlib.UVTagReader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.ContentServer;
import host.Device;

/**
 * A scan through the camera view: the reading is clamped against the last measure, UVB follows the model with the
 * day's ozone. The scan screen counts the time since the last measure on the machine's clock (Date), so Robolectric's
 * clock is set to the machine's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private JsonObject model;
    private ScanActivity activity;
    private boolean located = true;

    /** A scan in Paris (or with no location) a minute after a measure of lastUVA. */
    private Bundle scan(float lastUVA, String image) {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now - 60000);
        if (located) new LocationAccess().storeLocation(app, new Location(48.85, 2.35));
        new UserProfile(0).setMeasure(new UserProfile.Measure(lastUVA, 0, 5, 0, lastUVA, 1), app);
        SystemClock.setCurrentTimeMillis(now);
        Device.install();

        activity = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra(ScanActivity.UV_INDEX_KEY, 6)).setup().get();
        // what closing the opening alert does; the patch images hold the heart at mid-height
        activity.uvTagReaderView.resumeScan();
        activity.uvTagReaderView.setHeightCenter(0.5f);
        Device.frame(activity, new File("stubs/data/scan", image + ".png"));
        Device.frame(activity, new File("stubs/data/scan", image + ".png"));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        model = model(ozone());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    /** The ozone the scan screen takes: that of the day's file, else 252 DU. */
    private static float ozone() {
        try {
            float ozone = UVTagReader.getOzoneValue(48.85f, 2.35f);
            return Float.isNaN(ozone) ? 252 : ozone;
        } catch (Exception e) {
            return 252;
        }
    }

    private JsonObject model(float ozone) {
        return JsonParser.parseString(UVTagReader.getUVAParameters(0, 48.85f, 2.35f, ozone, activity.copyAssets())).getAsJsonObject();
    }

    private float model(String key) {
        return model.get(key).getAsFloat();
    }

    @After
    public void deleteOzoneFiles() {
        for (String folder : new String[]{"mainFolder", "folderInfo"}) {
            File[] files = ReflectionHelpers.<File>getStaticField(UVTagReader.Utils.class, folder).listFiles();
            for (File file : files == null ? new File[0] : files) file.delete();
        }
    }

    @Test
    public void aReadingAboveWhatTheTimeAllowsIsCutAndUVBFollowsTheRawReading() {
        Bundle result = scan(0.2f, "patch_darker");
        float allowance = 6 / model("UVI") * model("UVA") / 1000000;
        assertEquals(allowance, result.getFloat("UVAAllowance"), allowance * 1e-5);
        float bound = result.getFloat("maxboundary");
        assertEquals(bound, result.getFloat("measured"), 0);
        // the minute since the measure, and the few seconds the scan took
        float seconds = (bound - 0.2f) / allowance;
        assertTrue(String.valueOf(seconds), seconds >= 59.9 && seconds < 300);
        float raw = result.getFloat("OriginalUVA");
        assertEquals(0.66f, raw, 0.05);
        // the larger of the clamped and the raw reading's UVB
        assertEquals(raw * model("UVB") / model("UVA"), result.getFloat("UVB"), 1e-6);
    }

    @Test
    public void aReadingBelowTheLastMeasureKeepsItAndUVBStillFollowsTheRawReading() {
        Bundle result = scan(0.4f, "patch_lighter");
        float raw = result.getFloat("OriginalUVA");
        assertEquals(0.17f, raw, 0.05);
        assertEquals(0.4f, result.getFloat("measured"), 0);
        assertEquals(raw * model("UVB") / model("UVA"), result.getFloat("UVB"), 1e-6);
    }

    /** Without a location there is no allowance: the reading is only kept from falling below the last measure. */
    @Test
    public void withoutALocationTheReadingIsOnlyKeptFromFallingBelowTheLastMeasure() {
        located = false;
        Bundle result = scan(0.2f, "patch_darker");
        assertEquals(result.getFloat("OriginalUVA"), result.getFloat("measured"), 0);
    }

    /** Each resume hangs the scan frame's layout listener on the window once more; each pause takes it off. */
    @Test
    public void pausesAndResumesLeaveTheWindowsLayoutListenersAsTheyWere() {
        Device.install();
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        View window = scan.get().getWindow().getDecorView();
        int count = -1;
        for (int i = 0; i < 3; i++) {
            scan.pause().resume();
            window.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (i == 0) count = layoutListeners(window);
        }
        assertEquals(count, layoutListeners(window));
    }

    private static int layoutListeners(View window) {
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(window.getViewTreeObserver(), "mOnGlobalLayoutListeners"), "size");
    }

    /** The ozone files are fetched at most once a day, and the scan's UVB takes the day's ozone. */
    @Test
    public void theOzoneFetchedOnceADayIsWhatTheScanUses() throws Exception {
        ContentServer content = new ContentServer(new File("stubs/data/content"));
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit().putString("content_url", content.start()).commit();
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).create().get();
        try {
            home.downloadFilesIfNeeded();
            assertEquals(now, downloaded(-1));
            SystemClock.setCurrentTimeMillis(now + 23 * 3600000L);
            home.downloadFilesIfNeeded();
            Thread.sleep(1000);
            assertEquals(now, downloaded(now));
            SystemClock.setCurrentTimeMillis(now + 24 * 3600000L);
            home.downloadFilesIfNeeded();
            assertEquals(now + 24 * 3600000L, downloaded(now));
        } finally {
            content.stop();
        }
        // Paris is nearest to the 60N 0E point of the first day's file
        Bundle result = scan(0.4f, "patch_lighter");
        assertEquals(341f, ozone(), 0);
        JsonObject day = model(341f);
        assertEquals(result.getFloat("OriginalUVA") * day.get("UVB").getAsFloat() / day.get("UVA").getAsFloat(),
                result.getFloat("UVB"), 1e-6);
    }

    /** Waits for the time of the last download to move on from the one given. */
    private static long downloaded(long before) throws InterruptedException {
        for (int i = 0; i < 200 && UVTagReader.Utils.readLastDownload(-1) == before; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return UVTagReader.Utils.readLastDownload(-1);
    }
}
