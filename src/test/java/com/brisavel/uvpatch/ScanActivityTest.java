package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAccess;
import com.brisavel.uvpatchlib.UVTagReader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import host.Device;

/** A scan through the camera view: the reading is clamped against the last measure, and UVB follows the model. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {

    private JsonObject model;

    /** A scan a minute after a measure of lastUVA, in Paris at noon on 21 June (UTC). */
    private Bundle scan(float lastUVA, String image) {
        Context app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(1718971200000L);
        new LocationAccess().storeLocation(app, new Location(48.85, 2.35));
        UserProfile profile = new UserProfile(0);
        profile.setMeasure(new UserProfile.Measure(lastUVA, 0, 5, 0, lastUVA, 1), app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.install();

        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra(ScanActivity.UV_INDEX_KEY, 6)).setup().get();
        // what closing the opening alert does; the patch images hold the heart at mid-height
        activity.uvTagReaderView.resumeScan();
        activity.uvTagReaderView.setHeightCenter(0.5f);
        Device.frame(activity, new File("stubs/data/scan", image + ".png"));
        Device.frame(activity, new File("stubs/data/scan", image + ".png"));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // no ozone file yet: the code's 252 DU
        model = JsonParser.parseString(UVTagReader.getUVAParameters(0, 48.85f, 2.35f, 252, activity.copyAssets())).getAsJsonObject();
        return shadowOf(activity).getResultIntent().getExtras();
    }

    private float model(String key) {
        return model.get(key).getAsFloat();
    }

    @Test
    public void aReadingAboveWhatAMinuteAllowsIsCutAndUVBFollowsTheRawReading() {
        Bundle result = scan(0.2f, "patch_darker");
        float allowance = 6 / model("UVI") * model("UVA") / 1000000;
        assertEquals(allowance, result.getFloat("UVAAllowance"), 1e-9);
        assertEquals(0.2f + allowance * 60, result.getFloat("measured"), 1e-6);
        assertEquals(0.2f + allowance * 60, result.getFloat("maxboundary"), 1e-6);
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
}
