package com.brisavel.uvpatch.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.SplashActivity;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.objects.UserProfile;

import java.io.File;
import java.io.IOException;

/**
 * Settings, files, alarms and small helpers shared by the screens. Settings live in the
 * SharedPreferences file named after the package, keyed per profile by the Alarm.get*_KEY names.
 */
public final class Utils {

	/**
	 * What readLongSettings gives when nothing is stored under the key.
	 */
	public static final long defaultLong = -1;

	private static final String OBLIGATION_NEW_SCAN_KEY = "obligationNewScan";

	private Utils() {
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static boolean readBooleanSettings(String key, Context context, boolean defaultValue) {
		return getSettings(context).getBoolean(key, defaultValue);
	}

	public static long readLongSettings(String key, Context context) {
		return getSettings(context).getLong(key, defaultLong);
	}

	public static void writeIntSettings(String key, int value, Context context) {
		getSettings(context).edit().putInt(key, value).commit();
	}

	/**
	 * Stores the time, switches the profile's alarm on and schedules it. Returns the time set.
	 */
	public static long setAlarmTo(long timeMillis, Context context, UserProfile userProfile) {
		getSettings(context).edit()
				.putLong(Alarm.getLONG_NEXT_ALARM_KEY(userProfile), timeMillis)
				.putBoolean(Alarm.getBOOL_ALARM_KEY(userProfile), true)
				.commit();
		new Alarm().setAlarm(context, userProfile);
		return timeMillis;
	}

	/**
	 * The stored time stays, so the alarm panel still shows it.
	 */
	public static void switchOffAlarm(Context context, UserProfile userProfile) {
		getSettings(context).edit().putBoolean(Alarm.getBOOL_ALARM_KEY(userProfile), false).commit();
		new Alarm().cancelAlarm(context, userProfile.getIndex());
	}

	public static void toggleReminder(boolean on, Context context, UserProfile userProfile) {
		getSettings(context).edit().putBoolean(Alarm.getREMINDER_ALARM_KEY(userProfile), on).commit();
	}

	public static boolean checkReminderStatus(Context context, UserProfile userProfile) {
		return readBooleanSettings(Alarm.getREMINDER_ALARM_KEY(userProfile), context, false);
	}

	/**
	 * On when the patch is full: the next scan must then be of a new patch.
	 */
	public static void toggleObbligationNewScan(UserProfile userProfile, boolean on, Context context) {
		getSettings(context).edit().putBoolean(userProfile.getUserID() + OBLIGATION_NEW_SCAN_KEY, on).commit();
	}

	public static boolean doIHaveToScanANewPatch(Context context, UserProfile userProfile) {
		return readBooleanSettings(userProfile.getUserID() + OBLIGATION_NEW_SCAN_KEY, context, false);
	}

	/**
	 * True when the camera may be used. Otherwise an activity asks for it and false is returned.
	 */
	public static boolean canGoToScan(Context context) {
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (context instanceof Activity) {
			ActivityCompat.requestPermissions((Activity) context, new String[]{
					android.Manifest.permission.CAMERA
			}, BaseActivity.CAMERA_PERMISSION_ID);
		}
		return false;
	}

	/**
	 * Reads a file at the root of the app's files folder. Returns null when it can't be read.
	 */
	public static String readFromFile(String fileName, Context context) {
		try {
			return SplashActivity.readFileAsString(new File(context.getFilesDir(), fileName).getAbsolutePath());
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean deleteFile(Context context, String fileName) {
		return context.deleteFile(fileName);
	}

	/**
	 * Opens the system screen of this app, where permissions can be granted.
	 */
	public static void startInstalledAppDetailsActivity(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static float convertCelciusToFahrenheit(float celsius) {
		return celsius * 9 / 5 + 32;
	}

	/**
	 * Rounded to the nearest degree, e.g. 21 gives 70.
	 */
	public static int getTemperatureInFahrenheiht(int celsius) {
		return Math.round(convertCelciusToFahrenheit(celsius));
	}

	public static int howManyProfilesAreThere(Context context) {
		return UserProfile.getNumberOfProfiles(context);
	}

	/**
	 * The index of the profile whose user ID starts the key, e.g. "42newScan" gives the index of
	 * profile "42". Page 0 when no profile matches.
	 */
	public static int getPageFromUserId(String key, Context context) {
		for (UserProfile userProfile : UserProfile.getAllProfiles(context)) {
			if (!userProfile.getUserID().isEmpty() && key.startsWith(userProfile.getUserID())) {
				return userProfile.getIndex();
			}
		}
		return 0;
	}

	public static void showKeyboardForEditText(EditText editText, boolean show) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves the image in the device's pictures, then offers it with the text to a sharing app.
	 */
	public static void shareImage(Activity activity, Bitmap bitmap, String text) {
		String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, text, text);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (path != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
		}
		activity.startActivity(Intent.createChooser(intent, text));
	}
}
