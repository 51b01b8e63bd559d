/*
 * Drives the home screen in a simulated device and checks which popup holds it back. The
 * WeatherServer and the location providers are set up before UserActivity starts, the app is then
 * run through Home.run, and popups are looked up in the fragment manager by tag. Home.close runs
 * after every test, whichever way it ends.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.brisavel.uvpatch.Home;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.weather.LocationCheckPopup2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import host.WeatherServer;

/** Without weather the home screen waits behind the no-network popup, without location behind the location popup. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPopupsTest {

    @After
    public void close() {
        Home.close();
    }

    private WeatherServer weather;
    private UserActivity home;

    /**
     * Switches the GPS and the network provider together, so with off neither provider is left to
     * give a location fix.
     */
    private void location(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Popups are looked up in the framework fragment manager, not the support one, by the tag each
     * popup class exposes; a null result means it is not shown.
     */
    private boolean shows(String popup) {
        return home.getFragmentManager().findFragmentByTag(popup) != null;
    }

    /**
     * The home screen counts as shown when the profile button and the content are visible and the
     * city line reads PARIS in capitals, the city the weather tests also expect for the default
     * fix.
     */
    private void assertHomeShown() {
        assertEquals(View.VISIBLE, home.findViewById(R.id.manage_profile).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.content_parent).getVisibility());
        assertEquals("PARIS", ((android.widget.TextView) home.findViewById(R.id.city_TV)).getText().toString());
    }

    @Test
    public void aWeatherFailureShowsTheNetworkPopupUntilTheServerIsBack() throws Exception {
        weather = Home.weather();
        Home.profile(0, "Alice", 1, 40);
        // The weather server is marked down before the activity starts, so the very first weather
        // request fails.
        weather.up = false;
        home = Home.start(UserActivity.class, null).get();
        Home.run(() -> shows(ConnectToNetworkPopup.TAG));
        assertNotNull(home.findViewById(R.id.network_settings));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.manage_profile).getVisibility());
        // Back must not close the activity while the popup waits for the network.
        home.onBackPressed();
        assertFalse(home.isFinishing());

        // the connection check runs every 5 s and asks for the weather again
        Home.run(6000);
        assertNotNull(home.findViewById(R.id.network_settings));
        weather.up = true;
        // Once the server answers again, a later check removes the popup without any user action.
        Home.run(() -> !shows(ConnectToNetworkPopup.TAG));
        assertHomeShown();
    }

    @Test
    public void locationOffShowsTheLocationPopupUntilItsSettingsTurnItOn() throws Exception {
        weather = Home.weather();
        Home.profile(0, "Alice", 1, 40);
        // Both providers are off before the start, so the location check fails at once.
        location(false);
        home = Home.start(UserActivity.class, null).get();
        Home.run(500);
        assertNotNull(home.findViewById(R.id.location_settings));
        // The settings button must open the system location settings for a result, with the
        // popup's own request code, so the result comes back to it.
        home.findViewById(R.id.location_settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(LocationCheckPopup2.LOCATION_SETTINGS, settings.requestCode);

        // Coming back while location is still off keeps the popup up.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Home.run(1000);
        assertNotNull(home.findViewById(R.id.location_settings));

        location(true);
        // The settings screen reports cancelled both times, so what takes the popup down is the
        // providers now being on, not the result code.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Home.run(() -> !shows(LocationCheckPopup2.TAG));
        // Extra time lets the weather for the fix load before the home screen is checked.
        Home.run(2000);
        assertHomeShown();
    }
}
