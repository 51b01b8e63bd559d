/*
 * Drives MainActivity's registration pages to a saved profile and the first scan. The setup wipes
 * the profile files, starts the weather server through Home.weather() and a local EventServer,
 * grants camera, storage and location, and writes both servers' URLs into the servers preferences.
 * Tests tap swatches through choose(), which scrolls the recycler view and clicks a row, read
 * fields from the page on top, feed a scan result through onActivityResult, and check the stored
 * profile and the started intents. Both servers are stopped after each test.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import host.EventServer;
import host.WeatherServer;

/** The older registration: its pages make a profile, the first scan saves its measure and opens the older home. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private WeatherServer weather;
    private EventServer events;
    private MainActivity main;

    /** A fresh install in Paris at noon (UTC) on 21 June, with the camera allowed and the weather and event servers here. */
    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File[] old = new File(app.getFilesDir(), "PROFILES_DIR").listFiles();
        for (File file : old == null ? new File[0] : old) file.delete();
        weather = Home.weather();
        events = new EventServer(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SharedPreferences servers = app.getSharedPreferences("servers", Context.MODE_PRIVATE);
        // The legacy weather URL is the stored weather_url, empty if absent, plus a path with two
        // %s for latitude and longitude.
        servers.edit()
                .putString("legacy_weather_url", servers.getString("weather_url", "") + "/api/conditions?lat=%s&lon=%s")
                .putString("events_url", events.start()).commit();
    }

    @After
    public void stopServers() {
        weather.stop();
        events.stop();
    }

    private void idle() {
        // Runs main-looper tasks due within the next second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a swatch of the page on top, as the user does. */
    private void choose(int position) {
        // Scrolling first makes a view holder exist for the position, since
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        main.recyclerView.scrollToPosition(position);
        idle();
        main.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private View onTop(int id) {
        // The last view in viewsAdded is the page on top.
        return main.viewsAdded.get(main.viewsAdded.size() - 1).findViewById(id);
    }

    @Test
    public void itsPagesMakeAProfileAndTheFirstScanOpensTheHome() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 50 × 100 ms until the city label is filled from the weather server.
        for (int i = 0; i < 50 && ((TextView) main.findViewById(R.id.city_TV)).getText().length() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("PARIS", ((TextView) main.findViewById(R.id.city_TV)).getText().toString());
        assertEquals(String.format("%s %s", main.getString(R.string.UV_INDEX), main.last_UV_index_seen),
                ((TextView) main.findViewById(R.id.uv_TV)).getText().toString());

        choose(1);  // skin
        choose(0);  // eyes
        choose(2);  // hair
        // Continue moves on to the second page of swatches and fields.
        onTop(R.id.continue_TV).performClick();
        idle();
        choose(1);  // skin type
        choose(0);  // texture
        ((TextView) onTop(R.id.name_ET)).setText("Bob");
        ((TextView) onTop(R.id.age_ET)).setText("18 - 24");
        // The city is filled in as Paris before the user edits it.
        assertEquals("Paris", ((TextView) onTop(R.id.city)).getText().toString());
        // the city is edited
        onTop(R.id.edit_TV).performClick();
        ((TextView) onTop(R.id.city)).setText("Lyon");
        onTop(R.id.validate_data_TV).performClick();
        idle();
        UserProfile bob = UserProfile.getUserProfileByIndex(app, 0);
        assertEquals("Bob", bob.getName());
        // Stored upper-cased: Lyon becomes LYON.
        assertEquals("LYON", bob.getCityChoosen());
        assertEquals(1, bob.getSkinType());
        assertEquals(2, bob.getPhototype());
        assertEquals(2, bob.getAgeIndex());

        // 8 × 6 × 3 / 2 = 72 bytes: NV21 holds a full-size Y plane of 48 bytes and an interleaved
        // VU plane of 24.
        ScanActivity.last_buff_result = new byte[8 * 6 * 3 / 2];  // the NV21 preview frame
        // Width and height must match the 8 × 6 frame set above.
        shadowOf(main).callOnActivityResult(MainActivity.SCAN_ID, Activity.RESULT_OK, new Intent().putExtra("width", 8).putExtra("height", 6)
                .putExtra("measured", 0.2f).putExtra("UVB", 0.02f).putExtra("colours", new float[48]));
        // The measured extra becomes the stored measure's UVA.
        assertEquals(0.2f, UserProfile.getUserProfileByIndex(app, 0).getLastMeasure().getUVA(), 0);
        // Polls up to 5 s until the event server has a picture.
        for (int i = 0; i < 50 && events.pictures().isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // The first picture decodes to the frame's size, 8 × 6.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(events.pictures().values().iterator().next()));
        assertEquals(8, picture.getWidth());
        assertEquals(6, picture.getHeight());
        // After the scan the registration starts HomeActivity with comingFromRegister set and
        // finishes.
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("comingFromRegister", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnTheEyesPageGoesBackToTheSkinPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(1);  // skin
        // Back on the eyes page leaves one page and step 1.
        main.onBackPressed();
        idle();
        assertEquals(1, main.viewsAdded.size());
        assertEquals(1, main.stepPhototype);
    }

    @Test
    public void aStoredProfileOpensTheHomeUnlessANewOneIsAskedAndAnUnnamedOneIsDropped() {
        new UserProfile(0).saveProfile(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A profile with no name opens no home, and the directory still holds one file.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, new File(app.getFilesDir(), "PROFILES_DIR").list().length);

        UserProfile alice = UserProfile.getUserProfileByIndex(app, 0);
        alice.setName("alice");
        alice.saveProfile(app);
        // Once named and saved, the profile makes the registration start HomeActivity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With NEW_PROFILE_KEY the registration stays and makes a profile at index 1, after
        // alice's 0.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.NEW_PROFILE_KEY, true)).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, MainActivity.userProfile.getIndex());
    }

    @Test
    public void aStoredProfileWithAnEmptyNameIsDroppedToo() {
        UserProfile unnamed = new UserProfile(0);
        unnamed.setName("");
        unnamed.saveProfile(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty name, like no name, opens no home.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
