/*
 * Stores a picked city with its coordinates through LocationAccess on a plain Application context
 * and reads it back, then clears it and expects no stored location.
 */
package com.brisavel.uvpatch.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationAccessTest {

    @Test
    public void aPickedCityIsStoredAndReadBackUntilCleared() {
        Application context = RuntimeEnvironment.getApplication();
        LocationAccess locationAccess = new LocationAccess();

        locationAccess.storeLocation(context, new Location(48.8566, 2.3522).setCity("Paris, France"));
        Location stored = locationAccess.getLocation(context);
        // With zero tolerance, the coordinates must come back exactly as stored.
        assertEquals(48.8566, stored.getLatitude(), 0);
        assertEquals(2.3522, stored.getLongitude(), 0);
        assertEquals("Paris, France", stored.getCity());

        // After clearing, the stored location reads as null.
        locationAccess.clearStoredLocation(context);
        assertNull(locationAccess.getStoredLocation(context));
    }
}
