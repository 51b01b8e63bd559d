package com.brisavel.uvpatch.mainscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.objects.UserProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

/** The home screen of a saved profile, opened as the app opens it, with location off so that no weather is asked for. */
class HomeScreen {

    /** Sets the clock (it only goes forward) to that time of June 2026, local time. */
    static void clock(int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2026, Calendar.JUNE, day, hour, minute);
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
    }

    /** A registered profile: light skin (phototype 2), cream, normal skin, 30 to 34 years old; the tabs' tutorials unseen. */
    static UserProfile profile(int index) {
        UserProfile profile = new UserProfile(index);
        profile.setName("Alice");
        profile.setSkinColor(1);
        profile.setHairColor(1);
        profile.setEyesColor(1);
        profile.setFavourite_protection_texture(0);
        profile.setSkinType(UserProfile.NORMAL);
        profile.setAgeIndex(6);
        profile.saveProfile(RuntimeEnvironment.getApplication());
        return profile;
    }

    static UserActivity open(UserProfile profile) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        UserProfile.setCurrentUserProfileIndex(app, profile.getIndex());
        return Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    /** Taps a bottom-bar tab and lets the card flip run; returns the tab shown. */
    static Fragment tap(UserActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        idle(1);
        return activity.getFragmentManager().findFragmentByTag("tab_fragment");
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
