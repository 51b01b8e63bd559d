/*
 * Resolves the device location for weather lookups, preferring a location the user saved in the
 * "weather" shared preferences and falling back to the last fix the LocationManager holds. A saved
 * location is stored as Gson JSON under a single key. Listeners can be registered for periodic
 * updates from both GPS and network providers and removed again later.
 */
package com.brisavel.uvpatch.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.gson.Gson;

public class LocationAccess
{
    public static final String WEATHER_SHARED_PREFS = "weather";
    public static final String LOCATION_KEY = ".location";

    public android.location.Location getLastKnownAndroidLocation(Context context)
    {
        android.location.Location androidLocation = null;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location lastLocationNetwork = null;
        android.location.Location lastLocationGPS = null;
        // Both lookups share one try, so an exception on the network lookup also skips the GPS
        // lookup; the failure is logged and whatever was read is used.
        try
        {
            lastLocationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            lastLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A network fix wins whenever present, whatever its age or accuracy; GPS is used only when
        // network gave null, and null is returned if both are null.
        if (lastLocationNetwork != null)
        {
            androidLocation = lastLocationNetwork;
        } else
        {
            androidLocation = lastLocationGPS;
        }
        return androidLocation;
    }

    /* get stored or last known location */
    public Location getLocation(Context context)
    {
        Location location = null;
        // A stored user choice takes priority over the device fix; null is returned when neither
        // exists.
        location = getStoredLocation(context);

        if (location == null)
        {
            android.location.Location androidLocation = getLastKnownAndroidLocation(context);
            if (androidLocation == null)
            {
                location = null;
            } else
            {
                location = new Location(androidLocation.getLatitude(), androidLocation.getLongitude());
            }
        }

        return location;
    }

    /* get location stored by the user */
    public Location getStoredLocation(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(WEATHER_SHARED_PREFS, Context.MODE_PRIVATE);
        // A missing key gives a null string, which Gson turns into a null Location.
        return new Gson().fromJson(sharedPreferences.getString(LOCATION_KEY, null), Location.class);
    }

    public void storeLocation(Context context, Location location)
    {
        final SharedPreferences preferences = context.getSharedPreferences(WEATHER_SHARED_PREFS, Context.MODE_PRIVATE);
        // commit writes synchronously and its boolean result is ignored.
        preferences.edit().putString(LOCATION_KEY, new Gson().toJson(location)).commit();
    }

    public void clearStoredLocation(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(WEATHER_SHARED_PREFS, Context.MODE_PRIVATE);
        // Writing null for a key removes it, so getStoredLocation then returns null and
        // getLocation falls back to the device fix.
        preferences.edit().putString(LOCATION_KEY, null).commit();
    }

    public void setupLocationListener(Context context, LocationListener mLocationListener)
    {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (mLocationListener != null)
        {
            // Both providers are asked for updates with a 180000 ms (three minute) minimum time
            // and zero minimum distance; a null listener registers nothing.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 180000, 0, mLocationListener);
        }
    }

    public void removeListeners(Context context, LocationListener listener)
    {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocationManager.removeUpdates(listener);
    }

    /* verifies if the location is enabled */
    public boolean isLocationEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is checked in its own try so a failure on one still lets the other count;
        // a failed check counts as disabled.
        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex)
        {
        }

        try
        {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex)
        {
        }

        // True when at least one of the two providers is enabled.
        return gps_enabled || network_enabled;
    }
}
