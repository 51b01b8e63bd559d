package com.fenbenor.pritatix.appstate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the listeners when the application comes to the foreground (its first started activity) and goes
 * to the background (its last started activity stopped), from the activity starts and stops it is given.
 */
public class AppStateAnalyzer {

	private static final String PREFERENCES_NAME = "pritatix_app_state";
	private static final String LAUNCHES_KEY = "launches";

	private static final List<AppStateListener> listeners = new ArrayList<AppStateListener>();
	private static final Set<Activity> startedActivities = new HashSet<Activity>();
	private static boolean awake = false;
	private static boolean changingConfigurations = false;

	public static void addAppStateListener(AppStateListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void onStartActivity(Activity activity) {
		if (startedActivities.add(activity) && startedActivities.size() == 1) {
			// An activity recreated for a configuration change continues the same foreground.
			if (changingConfigurations) {
				changingConfigurations = false;
				return;
			}
			SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			int launches = preferences.getInt(LAUNCHES_KEY, 0) + 1;
			preferences.edit().putInt(LAUNCHES_KEY, launches).apply();
			for (AppStateListener listener : new ArrayList<AppStateListener>(listeners))
				listener.onApplicationDidEnterForeground(awake, launches);
			awake = true;
		}
	}

	/**
	 * Stops of activities whose start was not seen (started before the SDK was initialised) are ignored.
	 */
	public static void onStopActivity(Activity activity) {
		if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
			if (activity.isChangingConfigurations()) {
				changingConfigurations = true;
			} else {
				for (AppStateListener listener : new ArrayList<AppStateListener>(listeners))
					listener.onApplicationDidEnterBackground();
			}
		}
	}
}
