package com.fenbenor.pritatix.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Keeps the GCM registration token (with the sender id and app version it was made for) and the icon of
 * the SDK's notifications.
 */
public class GcmUtils {

	private static final String PREFERENCES_NAME = "pritatix_gcm";
	private static final String REGISTRATION_ID_KEY = "registration_id";
	private static final String SENDER_ID_KEY = "sender_id";
	private static final String APP_VERSION_KEY = "app_version";

	private static int notificationIconId = 0;

	/**
	 * GCM comes with the application here (GoogleCloudMessaging), so there is no Play Services APK to
	 * look for.
	 */
	public static boolean checkPlayServices(Context appContext) {
		return true;
	}

	public static void setNotificationIconId(int resId) {
		notificationIconId = resId;
	}

	/**
	 * @return the icon of the notifications; 0 or less stands for the application icon
	 */
	public static int getNotificationIconId() {
		return notificationIconId;
	}

	/**
	 * @return the stored token, or "" when there is none or it was made for another sender id or
	 *         application version
	 */
	public static String getRegistrationId(Context appContext, String senderId) {
		SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (!senderId.equals(preferences.getString(SENDER_ID_KEY, null))
				|| preferences.getInt(APP_VERSION_KEY, Integer.MIN_VALUE) != getAppVersion(appContext)) {
			return "";
		}
		return preferences.getString(REGISTRATION_ID_KEY, "");
	}

	public static void storeRegistrationId(Context context, String regId, String senderId) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID_KEY, regId)
				.putString(SENDER_ID_KEY, senderId).putInt(APP_VERSION_KEY, getAppVersion(context)).apply();
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
