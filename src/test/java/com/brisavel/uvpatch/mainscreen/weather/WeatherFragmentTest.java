/*
 * Opens the home screen against the WeatherServer and checks the weather panel against what that
 * same server returns for a position. The city search goes through the picker dialog opened from
 * the city container. The row picked there decides which location LocationAccess stores and the
 * panel then shows. The temperature unit is toggled by tapping the temperature and kept in shared
 * preferences, so a reopened screen shows the last choice unless the localisation asks for
 * Fahrenheit.
 */
package com.brisavel.uvpatch.mainscreen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brisavel.uvpatch.Home;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAccess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import host.WeatherServer;


/** The weather panel: city, temperature and UV index of the location, the city search, Celsius or Fahrenheit. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

    @After
    public void close() {
        Home.close();
    }

    private UserActivity home;

    /** What the weather server says for that place now: temperature in Celsius and UV index. */
    private int[] observation(double lat, double lon) throws Exception {
        String url = home.getSharedPreferences("servers", Context.MODE_PRIVATE).getString("weather_url", "") + "/api/weather?lat=" + lat + "&long=" + lon;
        JSONObject observation = new JSONObject(new Scanner(new URL(url).openStream()).useDelimiter("\\A").next())
                .getJSONObject("result").getJSONObject("weather").getJSONObject("observation");
        return new int[]{observation.getJSONObject("metric").getInt("temp"), observation.getInt("uv_index")};
    }

    /**
     * Both values are compared as the panel formats them: the temperature followed by ºC, and the
     * UV index after the words UV INDEX. This only holds while Celsius is shown.
     */
    private void assertWeather(String city, double lat, double lon) throws Exception {
        int[] now = observation(lat, lon);
        assertEquals(city, Home.text(home, R.id.city_TV));
        assertEquals(now[0] + "ºC", Home.text(home, R.id.temperature_TV));
        assertEquals("UV INDEX " + now[1], Home.text(home, R.id.uv_TV));
    }

    private RecyclerView search(String city) {
        // Tapping the city opens the picker dialog; one second lets it appear before it is taken
        // as the latest dialog.
        home.findViewById(R.id.city_container).performClick();
        Home.run(1000);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.search)).setText(city);
        RecyclerView results = picker.findViewById(R.id.recycler);
        // The first row is there before any result, so a count above one means results arrived; an
        // empty query ends the wait at once. The extra 100 ms lets the rows be laid out so
        // getChildAt can find them.
        Home.run(() -> results.getAdapter().getItemCount() > 1 || city.isEmpty());
        Home.run(100);
        return results;
    }

    @Test
    public void theWeatherOfTheLocationFixThenOfACityFoundBySearch() throws Exception {
        Home.weather();
        Home.profile(0, "Alice", 1, 40);
        home = Home.open().get();
        assertWeather("PARIS", 48.8566, 2.3522);

        RecyclerView results = search("ly");
        // For ly the server finds only Lyon: two rows, the first row plus Lyon at position 1.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals("Lyon, France", ((TextView) results.getChildAt(1).findViewById(R.id.text)).getText().toString());
        results.getChildAt(1).performClick();
        Home.run(2000);
        // Picking a result stores it as the chosen location under the full name the row showed,
        // while the panel shows only the city in capitals.
        Location picked = new LocationAccess().getStoredLocation(home);
        assertEquals("Lyon, France", picked.getCity());
        assertEquals(45.764, picked.getLatitude(), 0);
        assertWeather("LYON", 45.764, 4.8357);

        // the first row goes back to the location fix
        search("").getChildAt(0).performClick();
        Home.run(2000);
        // Going back to the fix clears the stored location instead of storing the fix.
        assertNull(new LocationAccess().getStoredLocation(home));
        assertWeather("PARIS", 48.8566, 2.3522);
    }

    @Test
    public void aSearchThatFailsHidesItsProgress() throws Exception {
        WeatherServer server = Home.weather();
        Home.profile(0, "Alice", 1, 40);
        home = Home.open().get();
        home.findViewById(R.id.city_container).performClick();
        Home.run(1000);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The server stops only after the dialog is open, so it is the search request that fails,
        // not the screen's first weather load.
        server.stop();
        ((EditText) picker.findViewById(R.id.search)).setText("ly");
        Home.run(3000);
        // Three seconds lets the failing request end; the progress indicator must then be hidden
        // rather than left showing.
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void fahrenheitIsShownOnceChosenOrWhereTheTranslationSaysF() throws Exception {
        Home.weather();
        Home.profile(0, "Alice", 1, 40);
        home = Home.open().get();
        String celsius = Home.text(home, R.id.temperature_TV);
        // The Celsius number is parsed from the label, so the expected Fahrenheit text can be
        // computed with the app's own conversion.
        int c = Integer.parseInt(celsius.replace("ºC", ""));
        home.findViewById(R.id.temperature_TV).performClick();
        assertEquals(Utils.getTemperatureInFahrenheiht(c) + "ºF", Home.text(home, R.id.temperature_TV));
        // The choice lands in the preferences named after the package.
        assertTrue(home.getSharedPreferences(home.getPackageName(), 0).getBoolean("use_fahrenheit", false));

        // A fresh home screen reads the choice back, and a second tap turns Celsius on again.
        home = Home.open().get();
        assertTrue(Home.text(home, R.id.temperature_TV).endsWith("ºF"));
        home.findViewById(R.id.temperature_TV).performClick();
        assertTrue(Home.text(home, R.id.temperature_TV).endsWith("ºC"));

        // With the localisation's unit key set to F, a fresh screen shows Fahrenheit even though
        // the last tap chose Celsius.
        UVApplication.localisations.put("C_FOR_CELSIUS_OR_F_FOR_FARENHEIT", "F");
        home = Home.open().get();
        assertTrue(Home.text(home, R.id.temperature_TV).endsWith("ºF"));
    }
}
