/*
 * Base activity for the app's screens. On create it loads the native UVTagReader library and
 * rescans the private files folder, resending stored event files according to their name prefix.
 * On each resume it takes at most one permission step. Between onStart and onStop it marks itself
 * as launched and keeps at most one NetworkCheckThread referenced, starting it again on start when
 * checking was requested. It also holds a static location shared by the app's screens, a queue of
 * dialogs whose show call failed, and click handlers that open fixed web pages.
 */
package com.brisavel.uvpatch;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.network.NetworkCheckThread;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatchlib.NFCUtils;
import com.brisavel.uvpatchlib.UVTagReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements NetworkCheckThread.OnChecked {

	/**
	 * Text that handleOpenAppFromBackground compares with an NFC tag's text to tell this app's
	 * tags apart from tags written by other apps.
	 */
	public static final String codeLoreal = "com.brisavel.uvpatch:XYZ";

	/**
	 * Static, so every activity sees the same value; initLocationWithListener sets it, and it
	 * stays null until a provider has a last-known fix.
	 */
	public static Location lastLocation;

	public static RequestQueue queue;

	/**
	 * Created once when the class loads, so every activity in the process shares the same value
	 * until the process ends.
	 */
	public static String sessionId = UUID.randomUUID().toString();

	public static HashMap<String, String> localisations = new HashMap<String, String>();

	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult tells results apart
	 * by permission name, not by these codes.
	 */
	public static int STORAGE_PERMISSION_ID = 2;
	public static int CAMERA_PERMISSION_ID = 3;

	public static int LOCATION_PERMISSION_ID = 4;

	NFCUtils nfcUtils;

	/**
	 * True from onStart to onStop; handleOpenAppFromBackground inspects NFC intents only while it
	 * is false.
	 */
	private boolean isLaunched;

	LocationManager mLocationManager;

	/**
	 * Holds each dialog whose show call threw, with its tag, in order, until onResumeFragments
	 * shows it.
	 */
	List<Pair<DialogFragment, String>> dialogsToLoad = new ArrayList<>();

	/**
	 * Prefers the network provider's last-known fix over the GPS fix, stores the choice in
	 * lastLocation, subscribes the listener to both providers, and returns the stored fix, which
	 * may be null.
	 */
	@Nullable
	public Location initLocationWithListener(LocationListener mLocationListener) {

		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		Location lastLocationNetwork = null;
		Location lastLocationGPS = null;

		// Both reads share one try, so if the network read throws, the GPS read is skipped and
		// both values stay null.
		try {
			lastLocationNetwork = mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			lastLocationGPS = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (lastLocationNetwork != null) {
			lastLocation = lastLocationNetwork;
		} else {
			lastLocation = lastLocationGPS;
		}

		// Each subscription has its own try, so a failure on one provider, such as a missing
		// permission, still lets the other register. Updates are requested with at least 5000 ms
		// and 50 m between them.
		try {
			mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 5000L, 50.0F, mLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 50.0F, mLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return lastLocation;
		}


		return lastLocation;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every created activity runs this call; loading a library that is already loaded has no
		// effect.
		System.loadLibrary("UVTagReader");

		// Every activity start retries the stored event files found in the private files folder.
		checkQueue();
	}

	/**
	 * Volley calls this listener only on success, so the file goes to Utils.deleteFile and the
	 * folder is rescanned only after a send works; after a failed send the file stays for the next
	 * scan.
	 */
	void sendForgotEvent(final String filename) {
		EventTracker.sendForgotEvent(this, filename, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				//remove file finally
				Utils.deleteFile(BaseActivity.this, filename);
				checkQueue();
			}
		});
	}

	/**
	 * Sends the part of the name after the first underscore, so event11_abc.jpg is sent as
	 * abc.jpg. A name with no underscore sends nothing.
	 */
	void sendForgotPicture(final String filename) {

		int underscoreIndex = filename.indexOf("_");
		if (underscoreIndex != -1) {
			String filenameWithoutPrefix = filename.substring(underscoreIndex + 1);
			EventTracker.sendForgotPicture(this, filenameWithoutPrefix);
		}
	}

	/**
	 * Returns the text before the first underscore, or the whole name when there is none:
	 * event10_x gives event10, and event gives event.
	 */
	private String getFilenamePrefixByUnderscore(String filename) {
		return filename.split("_")[0];
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so each return from a permission prompt or from the settings
		// screen moves on to the next missing permission.
		warningPermissions();
	}

	/**
	 * Sends each file in getFilesDir to a handler chosen by its name prefix, compared without
	 * regard to case: event goes to sendForgotEvent, event11 to sendForgotPicture and event10 to
	 * sendForgotEventWithPicture. Files with any other prefix are left alone.
	 */
	public void checkQueue() {

		File fileFolder = getFilesDir();

		File[] files = fileFolder.listFiles();
		System.out.println("");
		for (int i = 0; i < files.length; i++) {

			File file = files[i];

			try {
				// The last path segment is the bare file name; a path ending in /event_42 gives
				// event_42.
				String[] splitted = file.getPath().split("/");

				String filename = splitted[splitted.length - 1];

				String prefix = getFilenamePrefixByUnderscore(filename);
				if (prefix.equalsIgnoreCase("event")) {
					sendForgotEvent(filename);
				} else if (prefix.equalsIgnoreCase("event11")) {
					sendForgotPicture(filename);
				} else if (prefix.equalsIgnoreCase("event10")) {
					sendForgotEventWithPicture(filename);
				}

				if (filename.endsWith(".jpg")) {

				}
			} catch (Exception e) {
				// A failure on one file is only logged, so the loop still reaches the remaining
				// files.
				e.printStackTrace();

			}
		}
	}

	private void sendForgotEventWithPicture(final String filename) {
		EventTracker.sendForgotEvent10(this, filename);
	}

	/**
	 * Starts a download when the last successful one was never made or is at least a day old: 0
	 * days skips it, while 1 or more days, or NEVER_DOWNLOADED, starts it.
	 */
	public void downloadFilesIfNeeded() {
		int daysSinceLastDownload = UVTagReader.Utils.daysSinceLastDownload();
		if (daysSinceLastDownload == UVTagReader.Utils.NEVER_DOWNLOADED || daysSinceLastDownload >= 1) {
			new BackgroundDownloader(daysSinceLastDownload).execute();
		}
	}

	/**
	 * Each of these button handlers opens WebActivity on a fixed page, passed under
	 * WebActivity.URI_KEY.
	 */
	public void showTAndC(View v) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra(WebActivity.URI_KEY, "http://www.brand.example/article/terms-of-use/a448.aspx");
		startActivity(i);
	}

	public void showHowToUseApp(View v) {

	}

	public void showStoreLocator(View v) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra(WebActivity.URI_KEY, "http://www.brand-fr.example/points-de-vente/france/store-locator-sl.aspx");
		startActivity(i);
	}

	public void showAntheliosSunscreen(View v) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra(WebActivity.URI_KEY, "http://www.brand-fr.example/produits-soins/anthelios/le-soleil-pour-tous-r93.aspx");
		startActivity(i);
	}

	public void showTips(View v) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra(WebActivity.URI_KEY, "http://www.brand.example/article/Save-Your-Skin-Landing/a25211.aspx#safe");
		startActivity(i);
	}

	public void showSaveYourSkin(View v) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra(WebActivity.URI_KEY, "http://www.brand.example/article/Save-Your-Skin-Landing/a25211.aspx");
		startActivity(i);
	}

	public void showSunProtection(View v) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra(WebActivity.URI_KEY, "http://www.brand-fr.example/points-de-vente/france/store-locator-sl.aspx");
		startActivity(i);
	}


	/**
	 * Only the first entry of a result is read, which fits warningPermissions asking for one
	 * permission at a time. A denied storage or fine-location request shows a toast; a denied
	 * camera request shows nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The arrays come back empty when a request is interrupted, and then there is nothing to
		// read.
		if (permissions.length == 0 || grantResults.length == 0) {
			return;
		}

		if (permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getString(R.string.please_allow_storage), Toast.LENGTH_LONG).show();
			}
		} else if (permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getString(R.string.please_allow_location), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * At most one branch runs per call, in this order: storage settings dialog, location settings
	 * dialog, storage request, location request, camera request. A settings dialog appears when
	 * the permission is missing and a rationale is due; a direct request is made when it is
	 * missing and no rationale is due. Below Android M nothing happens.
	 */
	void warningPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
					shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getString(R.string.message_storage_permission));
				// The dialog can't be cancelled and has only one button, so the user leaves it
				// only by going to the app's settings screen.
				dialog.setCancelable(false);
				dialog.setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Utils.startInstalledAppDetailsActivity(BaseActivity.this);
					}
				});
				dialog.show();
			} else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.message_location_permission));
				dialog.setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Utils.startInstalledAppDetailsActivity(BaseActivity.this);
					}
				});
				dialog.show();

			} else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
					!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				ActivityCompat.requestPermissions(this, new String[]{
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, STORAGE_PERMISSION_ID);

			} else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

				ActivityCompat.requestPermissions(this, new String[]{
						android.Manifest.permission.ACCESS_FINE_LOCATION
				}, LOCATION_PERMISSION_ID);
			} else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
					!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this, new String[]{
						android.Manifest.permission.CAMERA
				}, CAMERA_PERMISSION_ID);
			}
		}
	}

	public boolean shouldContinueApp() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Turns the FakeActivity component on or off; DONT_KILL_APP keeps the app's process running
	 * while the change takes effect.
	 */
	private void overrideDefaultNFCApp(boolean override) {
		PackageManager pm = getPackageManager();
		ComponentName componentName = new ComponentName(this, FakeActivity.class);
		if (override)
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		else
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * The body is empty, so an intent delivered to a running instance is ignored unless a subclass
	 * overrides this, as HomeActivity does.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	/**
	 * Returns true only when the activity is not started, the intent is a tag or tech discovery,
	 * and the tag is unreadable, invalid, or holds text other than this class's own tag text. A
	 * tag with the app's own text, any other response type, or a started activity gives false.
	 */
	boolean handleOpenAppFromBackground(Intent intent) {
		boolean openApp = false;
		if (!isLaunched &&
				(intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
						|| intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED))) {

			NFCUtils.NFCResponse response = NFCUtils.readIntentFromNFC(intent);

			switch (response.type) {
				case UNSUPORTED_ENCODING:
				case NOT_VALID:
					openApp = true;
					break;

				case NEVER_WRITTEN:
				case VALID:

					if (response.text.equals(codeLoreal)) {
						openApp = false;
					} else {//Another NFC App
						openApp = true;
					}
					break;

				default:
					break;
			}
		}

		return openApp;

	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; returns its size in pixels, or
	 * 0 when the platform has no such resource.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * The body is empty here; a subclass overrides it to act on the connected value.
	 */
	@Override
	public void onChecked(boolean connected) {

	}

	private NetworkCheckThread networkCheckThread;

	/**
	 * Records that checking was requested, so onStart can start a new thread after onStop has
	 * stopped the old one.
	 */
	private boolean shouldKeepCheckingInternetConnection;

	/**
	 * Any thread already referenced is stopped before a new one is made, so only one stays
	 * referenced. Being synchronized, this method shares the activity's lock with onStart and
	 * onStop.
	 */
	public synchronized void startInternetConnectionThread() {
		shouldKeepCheckingInternetConnection = true;
		if (networkCheckThread != null) {
			networkCheckThread.finish();
			networkCheckThread.interrupt();
		}
		networkCheckThread = new NetworkCheckThread(this);
		networkCheckThread.start();

	}

	/**
	 * Clears the flag as well as stopping the thread, so later onStart calls don't start a new
	 * one.
	 */
	public synchronized void stopInternetConnectionThread() {
		shouldKeepCheckingInternetConnection = false;
		if (networkCheckThread != null) {
			networkCheckThread.finish();
			networkCheckThread.interrupt();
			networkCheckThread = null;
		}
	}

	/**
	 * Any thread still referenced is stopped first. A new one starts only if
	 * startInternetConnectionThread was called and stopInternetConnectionThread was not called
	 * after it.
	 */
	@Override
	protected synchronized void onStart() {
		super.onStart();
		isLaunched = true;
		//restart thread if needed
		if (networkCheckThread != null) {
			networkCheckThread.finish();
			networkCheckThread.interrupt();
		}

		if (shouldKeepCheckingInternetConnection) {
			networkCheckThread = new NetworkCheckThread(this);
			networkCheckThread.start();
		}

	}

	/**
	 * The flag is left set, so the next onStart brings the thread back.
	 */
	@Override
	protected synchronized void onStop() {
		super.onStop();
		isLaunched = false;

		//close thread
		if (networkCheckThread != null) {
			networkCheckThread.finish();
			networkCheckThread.interrupt();
			networkCheckThread = null;
		}

	}

	/**
	 * If showing throws, for example after the activity's state has been saved, the dialog and its
	 * tag are queued for onResumeFragments.
	 */
	public synchronized void showDialogFragment(DialogFragment dialogFragment, String tag) {
		try {
			dialogFragment.show(getFragmentManager(), tag);
		} catch (Exception e) {
			dialogsToLoad.add(new Pair<>(dialogFragment, tag));
		}
	}

	/**
	 * Shows queued dialogs first in, first out, taking each one off the list before showing it.
	 */
	@Override
	protected synchronized void onResumeFragments() {
		super.onResumeFragments();

		while (!dialogsToLoad.isEmpty()) {
			Pair<DialogFragment, String> queued = dialogsToLoad.remove(0);
			queued.first.show(getFragmentManager(), queued.second);
		}
	}


	/**
	 * Runs UVTagReader.Utils.downloadOzoneFiles off the main thread and saves the download time
	 * only on success, so after a failure the next call to downloadFilesIfNeeded tries again.
	 */
	class BackgroundDownloader extends AsyncTask<Object, Object, Object> {

		LinearLayout linearLayout;
		long daysSinceLastDownload;

		public BackgroundDownloader(long daysSinceLastDownload) {
			this.daysSinceLastDownload = daysSinceLastDownload;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean success = UVTagReader.Utils.downloadOzoneFiles();
			if (success) {
				UVTagReader.Utils.saveLastDownload();
			}

			return success;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			// doInBackground always returns a Boolean, so this cast holds.
			boolean success = (Boolean) o;
			if (!success) {
				Log.w(getClass().getName(), "Some important files were not downloaded. Ensure you have internet connection at least once to download them.");
			}
		}
	}


}
