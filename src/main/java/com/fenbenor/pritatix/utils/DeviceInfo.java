/*
 * Keeps a static, process-wide cache of device and app facts used by the rest of the library.
 * retrieveInfo fills most of it in one pass: a persistent device id (created on first run), the
 * stored Pritatix id, OS and model strings, package name and version, and a last-known location.
 * getLocation reads the last-known GPS, network and passive fixes, picks the newest, and, if given
 * a listener, also requests one live update with a 15-second timeout. Locale and time-zone values
 * are computed fresh on each call; the remaining setters simply overwrite the cache.
 */
package com.fenbenor.pritatix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.fenbenor.pritatix.Pritatix;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {

	
	/**
	 * Keys under which the ids are kept in PersistentStorage; changing them would lose ids already
	 * saved on devices.
	 */
	private static final String PRITATIX_ID_KEY = "facoticsIdKey";
	private static final String DEVICE_ID_KEY = "deviceIdKey";
	private static String deviceId = null;
	private static boolean hasNewDeviceId = false;
	private static String pritatixId = null;
	private static String androidVersion = null;
	private static String deviceDetails = null;
	private static String packageName = null;
	private static String applicationVersion = null;
	private static Location location = null;
	private static String gcmRegistrationId = null;
	private static String timeZone = null;
	private static String devicePublicId = null;

	
	/**
	 * Fifteen seconds, in milliseconds as postDelayed expects.
	 */
	private static final long LOCATION_TIME_OUT = 15 * 1000;
	

	@SuppressWarnings("unused")
	private Context context;
	private final static boolean DEBUG_CAMPAIGN = false;

	/**
	 * Nothing creates an instance outside this class; all state and accessors are static.
	 */
	private DeviceInfo(final Context context) {
		this.context = context;
		
	}
	
	public static void retrieveInfo(final Context context) {
			// An id found in storage is reused, so the same device keeps one id across launches.
			PersistentStorage.PersistentStorageResult result = PersistentStorage.getPropertyWithKey(context, DEVICE_ID_KEY);
			if (result != null) {
				deviceId = result.getProperty();
				// An id found only on external storage is reused but still flagged as new.
				if (result.getOrigin() == PersistentStorage.Origin.EXTERNAL_ONLY) {
					PritatixLog.d("An existing device id has been found on external storage only.");
					hasNewDeviceId = true;
				}
			} else {
				PritatixLog.d("No existing device id found. Generating new one.");
				// With no stored id, a random UUID is created, saved at once and flagged as new.
				deviceId = UUID.randomUUID().toString();
				hasNewDeviceId = true;
				PersistentStorage.saveProperty(context, deviceId, DEVICE_ID_KEY);
			}
			
			
			PersistentStorage.PersistentStorageResult idPritatixResult = PersistentStorage
					.getPropertyWithKey(context, PRITATIX_ID_KEY);
			
			// pritatixId stays null until one has been stored or setPritatixId is called.
			if (idPritatixResult != null) {
				
				pritatixId = idPritatixResult.getProperty();
			} 

			
			 androidVersion= android.os.Build.VERSION.RELEASE;
			 deviceDetails= android.os.Build.MANUFACTURER+ " - " + android.os.Build.MODEL;

			 // Application version
			 packageName = context.getPackageName();
			 // If the package lookup fails, applicationVersion keeps its earlier value, null on a
			 // first run.
			 try {
				 PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
						 packageName, 0);
				 applicationVersion = packageInfo.versionName;
			 } catch (PackageManager.NameNotFoundException e) {
				 PritatixLog.e("Can't read application version!", e);
			 }
			 
			 // With no listener, no update is requested; only cached fixes are read.
			 location = getLocation(context, null);
	}
	
	/**
	 * Get the user location from the GPS, network and passive providers.
	 * If a listener is given, a single update is requested and the listener
	 * is notified, at the latest after a time out.
	 */
	public static Location getLocation(Context context,
			final LocationListener locationListener) {
		final LocationManager locationManager;
		Location gpsLocation = null;
		Location networkLocation = null;
		Location passiveLocation = null;
		Location location = null;

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// These flags record which provider got a single-update request; the network request is
		// skipped once GPS was asked, so at most one request is made per call.
		boolean useGPS = false;
		boolean useNetwork = false;

		// GPS
		if (context
				.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Ask for GPS location
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
					&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// The update and its timeout both run on the calling thread's looper.
				if (locationListener != null && !useNetwork) {
					useGPS = true;
					final Looper myLooper = Looper.myLooper();
					locationManager.requestSingleUpdate(
							LocationManager.GPS_PROVIDER,
							locationListener, myLooper);
					Handler myHandler = new Handler(myLooper);
					// After the timeout the listener is given the network provider's last-known
					// fix, and the updates are removed.
					myHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							PritatixLog.v("time out location gps");
							locationListener.onLocationChanged(
									locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
							locationManager.removeUpdates(locationListener);                                                                                                                              
						}
					}, LOCATION_TIME_OUT);
				}
				// The last GPS fix is read whether or not a listener was given, but only when the
				// provider exists and is enabled.
				gpsLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			networkLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			passiveLocation = locationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}

		// Network
		if (((networkLocation == null) && (context
				.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				|| (context
						.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// Ask for NETWORK location
			if (locationListener != null && !useGPS) {
				// This block runs when fine permission is held, or when only coarse permission is
				// held and no network fix was read above; a request is made only if GPS was not
				// asked.
				useNetwork = true;
				final Looper myLooper = Looper.myLooper();
				locationManager.requestSingleUpdate(
						LocationManager.NETWORK_PROVIDER, locationListener,
						myLooper);
				
				
			
				Handler myHandler = new Handler(myLooper);
				myHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						PritatixLog.v("time out location network");
						locationListener
								.onLocationChanged(locationManager
										.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
						locationManager.removeUpdates(locationListener);                                                                                                                              
					}
				}, LOCATION_TIME_OUT);
			}
			// The network fix is read again here, which covers the coarse-only case that skipped
			// the first read.
			networkLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// Set the most relevant location: the most recent of GPS and network
		if (gpsLocation != null) {
			// The newer fix wins and a tie goes to GPS: GPS at 1000 and network at 2000 picks
			// network, and equal times pick GPS.
			if (networkLocation != null) {
				if (gpsLocation.getTime() < networkLocation.getTime())
					location = networkLocation;
				else
					location = gpsLocation;
			} else
				location = gpsLocation;

		} else if (networkLocation != null)
			location = networkLocation;

		// PASSIVE
		if (location == null) {
			// The passive fix is used only when neither GPS nor network gave one, and it may be
			// null as well.
			location = passiveLocation;
		}

		// The cache is updated even when the result is null.
		setLocation(location);
		
		if (locationListener != null) {
			
			// When no live update was requested, the listener is called at once with the chosen
			// fix, which may be null.
			if (!useGPS && !useNetwork){
				locationListener.onLocationChanged(location);
			}
		}

		return location;
	}


	public static String getDeviceId() {
		return deviceId;
	}

	// Whether the device id was newly generated or only found on external storage.
	public static boolean hasNewDeviceId() {
		return hasNewDeviceId;
	}
	

	public static String getAndroidVersion() {
		return androidVersion;
	}

	public static String getDeviceDetails() {
		return deviceDetails;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getApplicationVersion() {
		return applicationVersion;
	}
	
	public static String getPritatixVersion() {
		return Pritatix.PRITATIX_VERSION;
	}

	public static String getCountryCode() {
		Locale locale = Locale.getDefault();
		// Returns the three-letter code, such as "USA" for Locale.US; Locale throws
		// MissingResourceException when no such code exists.
		return locale.getISO3Country();
	}

	public static String getVariant() {
		Locale locale = Locale.getDefault();
		return locale.getVariant();
	}

	public static String getLanguageCode() {
		Locale locale = Locale.getDefault();
		return locale.getISO3Language();
	}

	public static Location getLocation() {
		return location;
	}

	public static void setLocation(Location location) {
		DeviceInfo.location = location;
	}

	public static String getPritatixId() {
		return pritatixId;
	}

	@SuppressLint("NewApi")
	public static void setPritatixId(Context context, String pritatixId) {
		
		// Storage is written only when the value changes, so repeating the same id costs no write.
		if (DeviceInfo.pritatixId == null || !DeviceInfo.pritatixId.equals(pritatixId)) {
			DeviceInfo.pritatixId = pritatixId;
			PersistentStorage.saveProperty(context, pritatixId, PRITATIX_ID_KEY);
		}
	}

	public static String getGcmRegistrationId() {
		return gcmRegistrationId;
	}

	public static void setGcmRegistrationId(String gcmRegistrationId) {
		DeviceInfo.gcmRegistrationId = gcmRegistrationId;
	}

	public static int getTimeZone() {
		TimeZone z = TimeZone.getDefault();
		// Raw offset in seconds, without daylight saving: a +1 hour zone gives 3,600,000 ms, so
		// 3600.
		return z.getRawOffset()/1000;
	}

	public static String getDevicePublicId() {
		return devicePublicId;
	}

	public static void setDevicePublicId(String devicePublicId) {
		DeviceInfo.devicePublicId = devicePublicId;
	}

}
