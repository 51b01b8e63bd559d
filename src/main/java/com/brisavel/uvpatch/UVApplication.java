/*
 * Supplies term-to-text translations from a static map and adds user details to URLs that Pritatix
 * is about to open. The map is filled either by putLocalisation or, while it is still empty when
 * getTranslationObject is called, by reading the translations JSON file from app storage,
 * re-decoding it with fixEncoding and parsing it with Gson in parseTranslations. Translation
 * objects hand out the live map itself, so entries added later are visible through objects created
 * earlier. onCreate enables push handling and registers a locale-change receiver; the push
 * callbacks have empty bodies, and onPritatixMessageReceived returns false.
 */
package com.brisavel.uvpatch;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.gson.Translations;
import com.brisavel.uvpatch.objects.UserProfile;
import com.fenbenor.pritatix.Pritatix;
import com.fenbenor.pritatix.campaign.PritatixInterface;
import com.fenbenor.pritatix.gcm.GcmListener;
import com.fenbenor.pritatix.utils.PritatixUtils;

import jack.advancedwidgets.AdvancedHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Application object that supplies the translation map to AdvancedHelper and adds user parameters
 * to URLs that Pritatix is about to open.
 */
public class UVApplication extends Application implements GcmListener,
		AdvancedHelper.TranslationObjectAccess, PritatixInterface {
	private BroadcastReceiver mLangaugeChangedReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		//fix users coming from old version with old user profiles
		UserProfile.backwardsCompatibilityMethod(this);

		Pritatix.enablePushWithSenderId(this, "YOUR_GCM_SENDER_ID", R.mipmap.ic_launcher, this);

		// restart the app from the splash screen when the system locale changes
		mLangaugeChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// NEW_TASK is needed to start an activity from the application context, and
				// CLEAR_TASK drops the existing back stack so every screen is rebuilt in the new
				// language.
				startActivity(new Intent(UVApplication.this,SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		};
		registerReceiver(mLangaugeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

		Pritatix.enablePushWithSenderId(this, "YOUR_GCM_SENDER_ID", R.mipmap.ic_launcher, this);

	}

	private boolean pritatixInitialised;


	/**
	 * Synchronized together with the flag, so Pritatix.init runs at most once per process.
	 * Campaign notifications are still re-enabled on every call.
	 */
	public synchronized void initialisePritatix() {
		if(!pritatixInitialised) {
			Pritatix.init(this);
			pritatixInitialised = true;
		}
		Pritatix.enableCampaignNotifications(getApplicationContext());
	}

	@Override
	public void onMessageReceived(Intent pushIntent)
	{
	}

	@Override
	public boolean onPritatixMessageReceived(Intent intent, String message, String pri, String lid) {
		return false;
	}

	@Override
	public void onDeleteMessageReceived(Intent pushIntent) {

	}

	@Override
	public void onSendErrorMessageReceived(Intent pushIntent) {

	}

	@Override
	public void onGcmRegistrationIdReceived(String id) {

	}

	/**
	 * Shared by every translation object and filled by putLocalisation; a repeated key overwrites
	 * the earlier definition.
	 */
	public static HashMap<String, String> localisations = new HashMap<>();

	public static void putLocalisation(String key, String value) {
		localisations.put(key, value);
	}

	@Override
	public AdvancedHelper.TranslationObject getTranslationObject() {
		AdvancedHelper.TranslationObject translationObject;
		// A non-empty map is used as is; the file below is read only while the map is still empty,
		// for example on the first call after the process starts.
		if (localisations!=null && !localisations.isEmpty()) {
			translationObject = new AdvancedHelper.TranslationObject() {

				@Override
				public Map<String, String> getTranslations() {
					return localisations;
				}

				public boolean treatEmptyStringsAsNull() {
					return true;
				}

				public String getTranslationFor(String pTerm) {
					// Turns "%@" placeholders into "%s" so callers can pass the result to
					// String.format, e.g. "Hello %@" becomes "Hello %s".
					return super.getTranslationFor(pTerm).replaceAll("%@", "%s");
				}
			};
		}else {
			File infoFile = new File(getFilesDir(), SplashActivity.JSON_DIR + SplashActivity.TRANSLATIONS_FILE);
			try {
				String translations = SplashActivity.readFileAsString(infoFile.getAbsolutePath());
				parseTranslations(translations);
			} catch (IOException e) {
				// On a read failure the object is still returned, backed by whatever the map
				// holds, possibly nothing.
				e.printStackTrace();
			}
			translationObject = new AdvancedHelper.TranslationObject() {

				@Override
				public Map<String, String> getTranslations() {
					return localisations;
				}

				public boolean treatEmptyStringsAsNull() {
					return true;
				}

				public String getTranslationFor(String pTerm) {
					return super.getTranslationFor(pTerm).replaceAll("%@", "%s");
				}
			};
		}
		return translationObject;
	}

	public void parseTranslations(String pTranslations) {
		String transaltionString = fixEncoding(pTranslations);
		Gson gson = new Gson();
		Type type = new TypeToken<List<Translations>>() {
		}.getType();
		// Each element supplies one term and its definition; a later element with the same term
		// replaces the earlier one in the map.
		List<Translations> translations = gson.fromJson(transaltionString, type);
		for (int i = 0; i < translations.size(); i++) {
			Translations translation = translations.get(i);
			UVApplication.putLocalisation(translation.getTerm(), translation.getDefinition());
		}
	}

	// Re-decodes text that was read as ISO-8859-1 as UTF-8
	public String fixEncoding(String response) {
		String text = null;
		try {
			// Example: "é" stored as the UTF-8 bytes C3 A9 but read as ISO-8859-1 arrives as "Ã©";
			// turning the text back into those two bytes and decoding them as UTF-8 restores "é".
			// If either charset is rejected, the catch leaves the result null.
			byte[] bytes = response.toString().getBytes("ISO-8859-1");
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}

	@Override
	public String pritatixWillOpenURL(String url) {
		try {
			Map<String, String> parameters = new HashMap<>();
			if (UserProfile.getNumberOfProfiles(this) > 0) {
					parameters.put("uv_device_id", EventTracker.getDeviceID(this));
					parameters.put("uv_user_id", UserProfile.getCurrentUserProfile(this).getUserID());
				// Language and country are upper-cased and joined, e.g. a default locale of en-US
				// gives "EN_US".
				parameters.put("uv_language", Locale.getDefault().getLanguage().toUpperCase() + "_" + Locale.getDefault().getCountry().toUpperCase());
			}else {
				// Without any profile the three keys are still sent, with empty values.
				parameters.put("uv_device_id", "");
				parameters.put("uv_user_id", "");
				parameters.put("uv_language", "");
			}
			url = PritatixUtils.addOrUpdateUrlParameters(url, parameters);
		} catch (Exception e) {
			// Any failure, including one inside addOrUpdateUrlParameters, leaves url unassigned,
			// so the original URL is returned.
			android.util.Log.w(getClass().getName(), "pritatixWillOpenURL ERROR");
		}
		return url;
	}
}
