/*
 * Keeps one shared Pritatix instance that ties the host app's activity lifecycle to a
 * SessionManager and shows the marketing campaigns that manager reports. init registers lifecycle
 * callbacks that feed each started or stopped activity to AppStateAnalyzer, and this instance is
 * registered as its listener, so foreground and background callbacks open and close the current
 * Session. Campaigns and push links arrive through onNewCampaign and onNewPushLink, are stored in
 * one reusable DisplayCampaign runnable, and are posted on the Handler, which either shows a popup
 * dialog or opens a URL through displayCampaign. currentActivity, currentSession, displayCampaign
 * and showDialogOnStart are shared by all of these paths. The static tracking and push methods
 * rely on sessionManager, which exists only after initialization found the INTERNET permission,
 * and they pass whatever currentSession holds, which is null outside a foreground session.
 */
package com.fenbenor.pritatix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenbenor.pritatix.appstate.AppStateAnalyzer;
import com.fenbenor.pritatix.appstate.AppStateListener;
import com.fenbenor.pritatix.campaign.CampaignListener;
import com.fenbenor.pritatix.campaign.CampaignWebViewActivity;
import com.fenbenor.pritatix.campaign.PritatixInterface;
import com.fenbenor.pritatix.gcm.GcmListener;
import com.fenbenor.pritatix.gcm.GcmUtils;
import com.fenbenor.pritatix.handshake.Link;
import com.fenbenor.pritatix.handshake.PopupButton;
import com.fenbenor.pritatix.handshake.TCampaign;
import com.fenbenor.pritatix.session.Session;
import com.fenbenor.pritatix.session.SessionManager;
import com.fenbenor.pritatix.session.SessionState;
import com.fenbenor.pritatix.utils.DeviceInfo;
import com.fenbenor.pritatix.utils.PritatixLog;
import com.fenbenor.pritatix.utils.PropertiesReader;
import com.fenbenor.pritatix.visit.VisitReport;

import pritatix.orm.SugarApp;
import pritatix.orm.SugarConfig;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class Pritatix implements AppStateListener, CampaignListener, CampaignWebViewActivity.TCampaignWebViewListener {

	/**
	 * Pairs a page id with its parameters.
	 */
	private class Tag {
		String pageId;
		String[] parameters;

		public Tag(String pageId, String[] parameters) {
			this.pageId = pageId;
			this.parameters = parameters;
		}
	}

	/**
	 * One listener instance serves all three button slots of the campaign popup. It maps the
	 * clicked slot to the PopupButton stored for it, reports a PRESSED_BUTTON visit for that
	 * button and then runs the button's action and url.
	 */
	private class CampaignButtonClickListener implements DialogInterface.OnClickListener {
		private PopupButton positiveButton = null;
		private PopupButton neutralButton = null;
		private PopupButton negativeButton = null;
		public boolean alreadyClicked = false;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the first click after each display counts; DisplayCampaign.run resets
			// alreadyClicked every time it shows a popup.
			if (!alreadyClicked) {
				alreadyClicked = true;
				// Clearing showDialogOnStart and the stored dialog means a later activity stop
				// will not bring this answered popup back, and the next campaign is not refused as
				// "already displayed".
				showDialogOnStart = false;
				displayCampaign.setDialog(null);
				PopupButton button = null;
				long id = -1;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					PritatixLog.d("Positive button clicked");
					button = positiveButton;
					id = positiveButton.getId();
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					PritatixLog.d("Neutral button clicked");
					button = neutralButton;
					id = neutralButton.getId();
				} else if (which == DialogInterface.BUTTON_NEGATIVE && negativeButton != null) {
					PritatixLog.d("Negative button clicked");
					button = negativeButton;
					id = negativeButton.getId();
				}
				if (button != null) {
					// The long id is narrowed with intValue, and -1 is passed as the scenario id
					// because a button press has no scenario.
					sessionManager.onTrackCampaignOrButton(currentSession, Long.valueOf(id).intValue(), -1, VisitReport.TypeReport.PRESSED_BUTTON, false);
					displayCampaign(button.getAction(), button.getUrl());
				}
			}
		}
	}

	/**
	 * A single runnable is reused for every campaign: setCampaign stores what to show and the
	 * Handler runs it later. A non-null dialog marks a popup on screen. activityOwner holds the
	 * hashCode of the activity the popup was shown over, so a stop of that activity can dismiss
	 * it.
	 */
	private class DisplayCampaign implements Runnable {

		private TCampaign campaign;
		private int scenarioId;
		private int activityOwner;
		private boolean isLaunch;
		private String action;
		private Dialog dialog = null;

		/**
		 * The default action "internal" sends a url to the in-app CampaignWebViewActivity when
		 * displayCampaign runs.
		 */
		private DisplayCampaign() {
			this.campaign = null;
			this.isLaunch = false;
			this.scenarioId = -1;
			this.action = "internal";
		}

		@Override
		public void run() {
			// Running with no stored campaign does nothing, and a campaign with neither url nor
			// popup is only logged.
			if (campaign != null) {
				if (campaign.getUrl() == null && campaign.getPopup() == null) {
					PritatixLog.v("No url nor Popup for this campaign.");
				} else {
					PritatixLog.v("Will display campaign: " + campaign);
					// Campaigns built from push links carry the link flag and are not reported as
					// displayed.
					if (!campaign.isLink()) {
						sessionManager.onTrackCampaignOrButton(currentSession, campaign.getId().intValue(), scenarioId, VisitReport.TypeReport.DISPLAYED_CAMPAIGN, isLaunch);
					}
					// A url equal to the text "null" or to the empty string counts as no url, so
					// such a campaign takes the popup branch.
					if (campaign.getUrl() != null && !"null".equals(campaign.getUrl()) && !"".equals(campaign.getUrl())) {
						PritatixLog.v("Campaign is url: " + campaign.getUrl());

						displayCampaign(action, campaign.getUrl());

					} else {
						PritatixLog.v("Campaign is popup: " + campaign.getPopup());
						if (campaignButtonClickListener == null) {
							campaignButtonClickListener = new CampaignButtonClickListener();
						}
						campaignButtonClickListener.alreadyClicked = false;
						try {
							// Only one popup is shown at a time, and never over the campaign web
							// view activity.
							if (dialog == null && !CampaignWebViewActivity.class.equals(currentActivity.getClass())) {
								AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity).setTitle(campaign.getPopup().getTitle()).setMessage(campaign.getPopup().getText()).setCancelable(false);

								boolean oneAdded = false;
								for (PopupButton button : campaign.getPopup().getButtons()) {
									// Button types map to dialog slots: "confirm" to positive,
									// "dismiss" or "close" to negative, and "default" to neutral.
									// A dialog has one button per slot, so a later button of the
									// same type replaces both the label and the listener's stored
									// button.
									if ("confirm".equals(button.getType())) {
										campaignButtonClickListener.positiveButton = button;
										builder.setPositiveButton(button.getText(), campaignButtonClickListener);
										oneAdded = true;
									} else if ("dismiss".equals(button.getType()) || "close".equals(button.getType())) {
										campaignButtonClickListener.negativeButton = button;
										builder.setNegativeButton(button.getText(), campaignButtonClickListener);
										oneAdded = true;
									} else if ("default".equals(button.getType())) {
										campaignButtonClickListener.neutralButton = button;
										builder.setNeutralButton(button.getText(), campaignButtonClickListener);
										oneAdded = true;
									} else {
										PritatixLog.v("Ignoring button:\n   " + button + "\n   => Unknown type.");
									}
								}
								// The dialog is not cancelable, so a plain OK button is added to
								// give the user a way to close it; it reports no button.
								if (!oneAdded) {
									campaignButtonClickListener.negativeButton = null;
									builder.setNegativeButton("OK", campaignButtonClickListener);
								}
								PritatixLog.v("Showing dialog");
								// show() both builds and displays the dialog. The returned Dialog
								// is kept so that internalOnStopActivity can dismiss it and run
								// can refuse a second popup.
								dialog = builder.show();
								setActivityOwner(currentActivity);
							} else {
								PritatixLog.v("A campaign is already displayed, ignoring this one.");
							}
						} catch (Exception e) {
							PritatixLog.w("Unable to display campaign dialog", e);
						}
					}
				}
			}
		}

		/**
		 * Uses the "internal" action, which opens urls in the in-app web view.
		 */
		public void setCampaign(TCampaign c, int scenarioId, boolean isLaunch) {
			setCampaign(c, scenarioId, isLaunch, "internal");
		}

		/**
		 * Only stores the values. The campaign is shown when the Handler runs this runnable, and
		 * each later call overwrites a campaign that has not yet run.
		 */
		public void setCampaign(TCampaign c, int scenarioId, boolean isLaunch, String action) {
			this.campaign = c;
			this.isLaunch = isLaunch;
			this.scenarioId = scenarioId;
			this.action = action;
		}

		public Dialog getDialog() {
			return dialog;
		}

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		public void setActivityOwner(Activity owner) {
			// The hashCode stands for the activity's identity, and 0 means no owner.
			this.activityOwner = owner == null ? 0 : owner.hashCode();
		}

		public boolean isActivityOwner(Activity a) {
			return activityOwner == a.hashCode();
		}

	}

	// this is the Java model of a push notification.
	public static class PritatixPushNotification {
		/**
		 * Filled from the "data", "pri" and "lid" extras of a push intent by
		 * getPritatixPushNotification.
		 */
		private String message = null;
		private String pri;
		private String lid;

		public String getPri() {
			return pri;
		}

		public void setPri(String pri) {
			this.pri = pri;
		}

		public String getLid() {
			return lid;
		}

		public void setLid(String lid) {
			this.lid = lid;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	// these are the constant keys used to parse the GCM payload.
	private static final String GCM_PRITATIX_MESSAGE_KEY = "data";
	private static final String GCM_PRITATIX_PRI_KEY = "pri";
	private static final String GCM_PRITATIX_LID_KEY = "lid";

	/**
	 * Becomes false when the INTERNET permission is denied. sessionManager then stays null, and
	 * the activity start hook does nothing.
	 */
	private boolean canUsePritatix = true;
	/**
	 * Set at the very start of initialize, so the singleton initializes at most once until reset
	 * replaces it.
	 */
	private boolean initialized = false;

	private Session currentSession = null;
	private SessionManager sessionManager = null;
	private Activity currentActivity = null;
	private DisplayCampaign displayCampaign = null;
	private CampaignButtonClickListener campaignButtonClickListener = null;
	/**
	 * Handler() binds to the Looper of the thread that constructs the instance, and every campaign
	 * display runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Uptime in milliseconds of the last activity start; launch campaigns count their delay from
	 * it.
	 */
	private long startTime = 0;
	private ArrayList<Tag> trackedPages = new ArrayList<Pritatix.Tag>();
	/**
	 * Set when stopping the owning activity dismissed a popup, so the next activity start posts
	 * the same campaign again.
	 */
	private boolean showDialogOnStart = false;
	public final static String PRITATIX_VERSION = "2.3.6";
	private GcmListener gcmListener = null;

	Pritatix() {
		initialized = false;
	}

	/**
	 * Initializes lazily with the first non-null context. A null context returns the instance as
	 * it is, which may not yet be initialized.
	 */
	static Pritatix getInstance(Context context) {
		Pritatix sInstance = PritatixSingleton.INSTANCE;
		if (!sInstance.initialized && context != null) {
			sInstance.initialize(context);
		}
		return sInstance;
	}

	/**
	 * Null until internalEnablePushWithSenderId has passed the Play Services check.
	 */
	public static GcmListener getGcmListener(Context context) {
		return getInstance(context).gcmListener;
	}

	/**
	 * Returns the values pushed on your notification intent.
	 *
	 * @param intent the intent of the push notification.
	 * @return the {@link PritatixPushNotification} built from the intent or null if this is not a Pritatix push notification.
	 */
	public static PritatixPushNotification getPritatixPushNotification(Intent intent) {
		// Returns null when the intent has no "pri" extra.
		PritatixPushNotification notification = null;
		if (isPritatixPushNotification(intent)) {
			notification = new PritatixPushNotification();
			notification.message = intent.getStringExtra(GCM_PRITATIX_MESSAGE_KEY);
			notification.pri = intent.getStringExtra(GCM_PRITATIX_PRI_KEY);
			notification.lid = intent.getStringExtra(GCM_PRITATIX_LID_KEY);
		}
		return notification;
	}

	/**
	 * Returns the device identifier that is given to the server
	 *
	 * @return the device identifier
	 */
	public static String getDevicePublicId() {
		return DeviceInfo.getDevicePublicId();
	}

	/**
	 * Initializes pritatix with your Application.
	 *
	 * @param application your application
	 */
	public static void init(Application application) {
		// getInstance runs first so that the instance is initialized before any lifecycle callback
		// can reach it.
		getInstance(application);
		// ActivityLifecycleCallbacks exist from API 14. Below that no callbacks are registered,
		// and starts and stops reach this class only through onStartActivity and onStopActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityStopped(Activity activity) {
					onStopActivity(activity);
				}

				@Override
				public void onActivityStarted(Activity activity) {
					onStartActivity(activity);
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});
		}
		// Looks up the optional url hook on the application's class.
		initInterface(application);
	}

	/**
	 * Initializes pritatix with your Application. In addition, this method enables push notifications with your GCM sender id.
	 *
	 * @param application            your application
	 * @param senderId               the GCM sender id
	 * @param notificationIconResId  the notification icon you want to display on the status bar
	 * @param gcmListener            the listener notified of the GCM registration id.
	 * @see GoogleCloudMessaging
	 */
	public static void init(Application application, String senderId, int notificationIconResId, GcmListener gcmListener) {
		init(application);
		// Runs after init so that sessionManager exists when the registration id is sent.
		getInstance(application).internalEnablePushWithSenderId(application, senderId, notificationIconResId, gcmListener);
	}

	/**
	 * Reflection target for getModifiedUrl: the application object and its public
	 * pritatixWillOpenURL(String) method. The method stays null when the application does not
	 * declare one.
	 */
	private static Object appApplication;
	private static Method pritatixWillOpenURL;

	private static void initInterface(Application application) {
		try {
			appApplication = application;
			// getMethod finds only public methods, including inherited ones. A failed lookup is
			// swallowed, which leaves the method null while appApplication stays set.
			pritatixWillOpenURL = application.getClass().getMethod("pritatixWillOpenURL", new Class<?>[] { String.class });
		} catch (Exception e) {
		}
	}

	protected static void onStartActivity(Activity activity) {
		getInstance(activity).internalOnStartActivity(activity);
	}

	protected static void onStopActivity(Activity activity) {
		getInstance(activity).internalOnStopActivity(activity);
	}

	/**
	 * Sends the GCM registration id of the device.
	 *
	 * @param context the android context
	 * @param registrationId the GCM registration id
	 */
	public static void setGcmRegistrationId(Context context, String registrationId) {
		// Passes currentSession, which is null when no foreground session is open.
		getInstance(context).internalSetGcmRegistrationId(registrationId);
	}

	/**
	 * To track a push notification read.
	 *
	 * @param context the android context
	 * @param pri the pri present in the push notification
	 * @param lid the lid present in the push notification
	 */
	public static void onPushNotificationRead(Context context, String pri, String lid) {
		getInstance(context).onPushNotificationRead(pri, lid);
	}

	/**
	 * To track a push notification received only. No other action is performed.
	 *
	 * @param context the android context
	 * @param pri the pri present in the push notification
	 * @param lid the lid present in the push notification
	 */
	public static void onPushNotificationReceived(Context context, String pri, String lid) {
		getInstance(context).onPushNotificationReceived(pri, lid);
	}

	/**
	 * Returns true if this notification is a Pritatix push notification
	 *
	 * @param intent the intent of the push notification.
	 * @return true if it is a pritatix push notification, false otherwise.
	 */
	public static boolean isPritatixPushNotification(Intent intent) {
		// The presence of the pri extra alone decides whether a push belongs to Pritatix.
		return intent.hasExtra(GCM_PRITATIX_PRI_KEY);
	}

	/**
	 * Checks if the device is involved in a session.
	 *
	 * @param context the android context.
	 * @return true if the device is involved in a session, false otherwise.
	 */
	public static boolean isActive(Context context) {
		// Relies on sessionManager, which exists only when initialization had the INTERNET
		// permission.
		return getInstance(context).sessionManager.isActive();
	}

	@Override
	public void onApplicationDidEnterForeground(boolean awakeFromBackground, int launchesNumber) {
		PritatixLog.v("\n===============================================================================\nonApplicationDidEnterForeground"
				+ " - awakeFromBackground: " + awakeFromBackground + " - launchNumber: " + launchesNumber + "\n===============================================================================");
		// The session records the location only when DeviceInfo has one.
		Location l = DeviceInfo.getLocation();
		if (l == null) {
			currentSession = new Session(launchesNumber);
		} else {
			currentSession = new Session(launchesNumber, l.getLatitude(), l.getLongitude());
		}
		sessionManager.newSession(currentSession);
	}

	@Override
	public void onApplicationDidEnterBackground() {
		PritatixLog.v("\n===============================\nonApplicationDidEnterBackground" + "\n===============================");
		// Reaching the background counts as a normal end, so the crash flag is cleared. A
		// low-memory crash state is downgraded to OK_WITH_LOW_MEMORY, which keeps the low-memory
		// information.
		currentSession.has_crashed = false;
		if (currentSession.state == SessionState.CRASHED_WITH_LOW_MEMORY) {
			currentSession.state = SessionState.OK_WITH_LOW_MEMORY;
		} else {
			currentSession.state = SessionState.OK;
		}
		currentSession.close();
		sessionManager.closeSession(currentSession);
		// A campaign that is still pending must not appear after the app has left the foreground.
		if (displayCampaign != null)
			handler.removeCallbacks(displayCampaign);

		// Until the next foreground callback, tracking calls pass a null session.
		currentSession = null;
	}

	@Override
	public void onNewCampaign(final TCampaign c, int scenarioId, int delay, boolean isLaunch) {
		PritatixLog.v("campaign: " + c);
		// Only url campaigns are refused while the web view activity is in front; popups reach
		// run, which refuses them there.
		if (c.getUrl() != null && CampaignWebViewActivity.class.equals(currentActivity.getClass())) {
			PritatixLog.v("A campaign is already displayed, ignoring this one.");
		} else {
			if (displayCampaign == null) {
				displayCampaign = new DisplayCampaign();
			}
			displayCampaign.setCampaign(c, scenarioId, isLaunch);
			if (displayCampaign != null)
				handler.removeCallbacks(displayCampaign);
			// Launch campaigns are timed from the last activity start and others from now. For
			// example, with startTime 10000 and delay 3000 a launch campaign runs at uptime 13000;
			// if that time has already passed, the Handler runs it as soon as it can.
			handler.postAtTime(displayCampaign, isLaunch ? (startTime + delay) : (SystemClock.uptimeMillis() + delay));
		}
	}

	@Override
	public void onNewPushLink(Link link) {
		PritatixLog.v("link: " + link);
		if (link.getUrl() != null && CampaignWebViewActivity.class.equals(currentActivity.getClass())) {
			PritatixLog.v("A campaign is already displayed, ignoring this one.");
		} else {
			// Urls that are not http or https, such as a custom app scheme, are opened straight
			// away with ACTION_VIEW. getModifiedUrl leaves such urls unchanged.
			if (link.getUrl() != null && !link.getUrl().toLowerCase().matches("^(http|https)://.*$")) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getModifiedUrl(link.getUrl())));
					currentActivity.startActivity(browserIntent);
				} catch (Exception e) {
					PritatixLog.w("Unable to open url \"" + link.getUrl() + "\" internally, the application does not manage this url", e);
				}
			} else {
				if (displayCampaign == null) {
					displayCampaign = new DisplayCampaign();
				}
				// An http(s) link is wrapped in a temporary campaign with the link flag set, so
				// run opens it with the push's action and does not report a display.
				TCampaign c = new TCampaign();
				c.setUrl(link.getUrl());
				c.setId((long) link.getPridId());
				c.setLink(true);
				displayCampaign.setCampaign(c, -1, false, link.getAction());
				if (displayCampaign != null)
					handler.removeCallbacks(displayCampaign);
				// Posting at the current uptime shows the link as soon as the Handler gets to it.
				handler.postAtTime(displayCampaign, SystemClock.uptimeMillis());
			}

		}
	}

	@Override
	public void onCampaignWebViewActivityClosed() {
		// Reports a CLOSED_CAMPAIGN for whichever campaign DisplayCampaign last stored, with no
		// scenario.
		if (currentSession != null && sessionManager != null && displayCampaign != null && displayCampaign.campaign != null) {
			PritatixLog.v("WebCampaignClosed");
			sessionManager.onTrackCampaignOrButton(currentSession, displayCampaign.campaign.getId().intValue(), -1, VisitReport.TypeReport.CLOSED_CAMPAIGN, displayCampaign.isLaunch);
		}
	}

	private void initialize(Context context) {
		initialized = true;
		// Sets up the ORM before the session manager and logging use it.
		SugarConfig.configure("com.fenbenor.pritatix", "pritatix", 1);
		SugarApp.init(context);

		PritatixLog.init(context, new PritatixLog.LogConfig() {

			@Override
			public byte getLogLevel() {
				return 31;
			}

			@Override
			public HashSet<String> getPackagesToMute() {
				return null;
			}

			@Override
			public HashSet<Class<?>> getClassesToMute() {
				return null;
			}
		});
		// Without the INTERNET permission the rest of setup is skipped.
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			canUsePritatix = false;
			PritatixLog.w("\n======================  WARNING  ======================\n" + "==  Don't have access to internet! Can't use Pritatix.  ==\n"
					+ "=======================================================");
		}
		if (canUsePritatix) {
			// The configured target selects the preproduction or demo mode of the SessionManager.
			PropertiesReader.Target target = PropertiesReader.retrieveTarget(context);
			boolean usePreprod = target == PropertiesReader.Target.PREPROD;
			boolean useDemo = target == PropertiesReader.Target.DEMO;
			// Registers this instance to receive the foreground and background callbacks that open
			// and close sessions.
			AppStateAnalyzer.addAppStateListener(this);
			DeviceInfo.retrieveInfo(context);
			// The stored identifiers are passed on only when the device id is new and a Pritatix
			// id exists.
			if (DeviceInfo.hasNewDeviceId() && DeviceInfo.getPritatixId() != null) {
				sessionManager = new SessionManager(context, usePreprod, useDemo, DeviceInfo.getDeviceId(), DeviceInfo.getPritatixId());
			} else {
				sessionManager = new SessionManager(context, usePreprod, useDemo);
			}
			sessionManager.setCampaignListener(this);
			try {
				// Only checks that the web view activity is declared in the manifest, and warns if
				// it is not. Url campaigns with the "internal" action then fail to start and are
				// logged in displayCampaign.
				context.getPackageManager().getActivityInfo(new ComponentName(context, CampaignWebViewActivity.class), 0);
			} catch (PackageManager.NameNotFoundException e) {
				PritatixLog.w("\n=============\n== WARNING ==\n=============\nYou have not declared the activity \"" + CampaignWebViewActivity.class.getName()
						+ "\" in your Manifest file.\nYou won't be able to display some campaigns.");
			}
		}
	}

	/**
	 * Routes a url by action. "internal" opens CampaignWebViewActivity with the url as an extra.
	 * "external" and "webview" both send the filtered url to ACTION_VIEW. "close" reports the
	 * stored campaign as closed. Any other action is logged as an error, and a null url does
	 * nothing.
	 */
	private void displayCampaign(String action, String url) {
		if (url == null)
			return;
		if ("internal".equals(action)) {
			try {
				Intent webViewIntent = new Intent(currentActivity, CampaignWebViewActivity.class);
				webViewIntent.putExtra(CampaignWebViewActivity.CAMPAIGN_URL_KEY, url);
				currentActivity.startActivity(webViewIntent);
				// Registers this instance as the web view activity's listener, so
				// onCampaignWebViewActivityClosed can report the close.
				CampaignWebViewActivity.setCampaignWebViewListener(this);
			} catch (Exception e) {
				PritatixLog.w("Unable to open url \"" + url + "\" internally", e);
			}
		} else if ("external".equals(action)) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getModifiedUrl(url)));
				currentActivity.startActivity(browserIntent);
			} catch (Exception e) {
				PritatixLog.w("Unable to open url \"" + getModifiedUrl(url) + "\"", e);
			}
		} else if ("webview".equals(action)) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getModifiedUrl(url)));
				currentActivity.startActivity(browserIntent);
			} catch (Exception e) {
				PritatixLog.w("Unable to open url \"" + getModifiedUrl(url) + "\"", e);
			}
		} else if ("close".equals(action)) {
			sessionManager.onTrackCampaignOrButton(currentSession, displayCampaign.campaign.getId().intValue(), -1, VisitReport.TypeReport.CLOSED_CAMPAIGN, false);
		} else {
			PritatixLog.e("Unable to recognize PopupButton type\"" + action + "\"");
		}
	}

	/**
	 * Records the activity that later popups and url intents use, and restarts the launch-delay
	 * clock.
	 */
	private void internalOnStartActivity(Activity activity) {
		if (canUsePritatix) {
			this.currentActivity = activity;
			startTime = SystemClock.uptimeMillis();
			AppStateAnalyzer.onStartActivity(activity);
			if (showDialogOnStart) {
				showDialogOnStart = false;
				// Sets the new activity as owner and posts the stored campaign again. run shows it
				// once more because the stored dialog was cleared, and a campaign that is not a
				// link is reported as displayed a second time.
				displayCampaign.setActivityOwner(activity);
				handler.post(displayCampaign);
			}
		}
	}

	private void internalOnStopActivity(Activity activity) {
		if (canUsePritatix) {
			if (displayCampaign != null) {
				Dialog dialog = displayCampaign.getDialog();
				// Only the activity the popup was shown over can dismiss it. Opening another
				// activity on top therefore moves the popup onto that activity when it starts.
				if (dialog != null && displayCampaign.isActivityOwner(activity)) {
					dialog.dismiss();
					displayCampaign.setDialog(null);
					displayCampaign.setActivityOwner(null);
					showDialogOnStart = true;
				}
			}
		}
		// Runs even when Pritatix is unusable, unlike the start hook, which does nothing in that
		// case.
		AppStateAnalyzer.onStopActivity(activity);
	}

	private void internalSetGcmRegistrationId(String registrationId) {
		// Passes currentSession, which is null when this runs outside a foreground session, for
		// example after background registration completes.
		sessionManager.onGcmRegistrationTokenReceived(currentSession, registrationId);
	}

	private void onPushNotificationRead(String pri, String lid) {
		trackPushRead(pri, lid);
	}

	private void onPushNotificationReceived(String pri, String lid) {
		trackPushReceived(pri, lid);
	}

	/**
	 * Tracks an event.
	 *
	 * @param context the android context
	 * @param event the id of the event
	 * @param data the data related to the event
	 */
	public static void trackEvent(Context context, String event, JSONObject data) {
		getInstance(context).trackEvent(event, data);
	}

	private void trackEvent(String event, JSONObject data) {
		sessionManager.onTrackEvent(currentSession, event, data);
	}

	/**
	 * Tracks a page.
	 *
	 * @param context the android context
	 * @param id the page id
	 * @param campaignVisitReportData the visit report data
	 */
	public static void trackPage(Context context, String id, JSONObject campaignVisitReportData) {
		getInstance(context).trackPage(id, campaignVisitReportData);
	}

	private void trackPage(String id, JSONObject campaignVisitReportData) {
		sessionManager.onTrackPage(currentSession, id, campaignVisitReportData);
	}

	private void trackPushRead(String pri, String lid) {
		sessionManager.onPushNotificationRead(currentSession, pri, lid);
	}

	private void trackPushReceived(String pri, String lid) {
		sessionManager.onPushNotificationReceived(currentSession, pri, lid);
	}

	/**
	 * A null senderId sends a null registration id, which removes the registration. Otherwise,
	 * when Play Services are available, a stored registration id is reused, and an empty or
	 * missing one starts registration in the background.
	 */
	private void internalEnablePushWithSenderId(Context context, String senderId, int notificationIconResId, GcmListener gcmListener) {
		Context appContext = context.getApplicationContext();
		if (senderId != null) {
			// Check device for Play Services APK. If check succeeds, proceed with GCM registration.
			if (GcmUtils.checkPlayServices(appContext)) {
				this.gcmListener = gcmListener;
				GcmUtils.setNotificationIconId(notificationIconResId);
				String regid = GcmUtils.getRegistrationId(appContext, senderId);
				if (regid == null || regid.length() == 0) {
					registerGcmInBackground(appContext, senderId, gcmListener);
				} else {
					if (gcmListener != null) {
						gcmListener.onGcmRegistrationIdReceived(regid);
						setGcmRegistrationId(context, regid);
					} else if (PritatixLog.canLog(Pritatix.class, (byte) 4)) {
						setGcmRegistrationId(context, regid);
						PritatixLog.v("GCM Registration Id: " + regid);
					}
				}
			} else {
				PritatixLog.w("No valid Google Play Services APK found.");
			}
		} else {
			setGcmRegistrationId(context, null);
			PritatixLog.v("GCM Registration removed");
		}
	}

	/**
	 * Enables push notifications with your sender id.
	 *
	 * @param context                the android context
	 * @param senderId               the GCM sender identifier
	 * @param notificationIconResId  the notification icon.
	 * @param gcmListener            the listener notified of the GCM registration id.
	 * @see GoogleCloudMessaging
	 */
	public static void enablePushWithSenderId(Context context, String senderId, int notificationIconResId, GcmListener gcmListener) {
		getInstance(context).internalEnablePushWithSenderId(context, senderId, notificationIconResId, gcmListener);
	}

	/**
	 * gcm.register blocks, so it runs in doInBackground. The new id is stored together with its
	 * sender id for reuse. onPostExecute runs on the main thread, sends the id, and notifies the
	 * listener, logging any exception the listener throws. After an IOException the result is null
	 * and nothing is sent.
	 */
	private void registerGcmInBackground(final Context context, final String senderId, final GcmListener gcmListener) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = null;
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					String regid = gcm.register(senderId);
					msg = regid;
					PritatixLog.v("GCM token = " + msg);
					GcmUtils.storeRegistrationId(context, regid, senderId);
				} catch (IOException ex) {
					PritatixLog.e("Unable to register to GCM", ex);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if (msg != null) {
					setGcmRegistrationId(context, msg);
					if (gcmListener != null) {
						try {
							gcmListener.onGcmRegistrationIdReceived(msg);
						} catch (Exception e) {
							PritatixLog.e("Error", e);
						}
					} else if (PritatixLog.canLog(Pritatix.class, (byte) 4)) {
						PritatixLog.v("GCM Registration Id: " + msg);
					}
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Replaces the singleton with a fresh uninitialized instance; the next getInstance call with a
	 * context initializes it again.
	 */
	static void reset() {
		PritatixSingleton.INSTANCE = new Pritatix();
	}

	/**
	 * Enables campaign notifications and starts a new session.
	 *
	 * @param context the android context
	 */
	public static void enableCampaignNotifications(Context context) {
		Pritatix instance = getInstance(context);
		// Turns on the flag and starts a new session with currentSession, which is null outside
		// the foreground.
		instance.sessionManager.isNewSessionEnabled = true;
		instance.sessionManager.newSession(instance.currentSession);
	}

	/**
	 * Disables campaign notifications.
	 *
	 * @param context the android context
	 */
	public static void disableCampaignNotifications(Context context) {
		Pritatix instance = getInstance(context);
		// Only turns off the flag; the open session is not closed.
		instance.sessionManager.isNewSessionEnabled = false;
	}

	/**
	 * Filters a url.
	 *
	 * @param url the url to filter.
	 * @return a filtered url.
	 */
	public static String getModifiedUrl(String url) {
		// A null url becomes an empty string. Only http or https urls, and only when the
		// application implements PritatixInterface, go through the hook, and a blank result or an
		// exception keeps the original.
		if (url == null) {
			url = "";
		} else if (pritatixWillOpenURL != null && appApplication != null && url.toLowerCase().matches("^(http|https)://.*$")
				&& PritatixInterface.class.isAssignableFrom(appApplication.getClass())) {
			try {
				// The hook is called with the lowercased-checked url itself, and its result
				// replaces the url only when it is not blank.
				String modifiedUrl = (String) pritatixWillOpenURL.invoke(appApplication, url);
				if (modifiedUrl != null && modifiedUrl.trim().length() > 0) {
					url = modifiedUrl;
				}
			} catch (Exception e) {
			}
		}
		return url;
	}

	/**
	 * The holder class creates the instance when it is first accessed. INSTANCE is not final, so
	 * reset can replace it.
	 */
	private static class PritatixSingleton {
		private static Pritatix INSTANCE = new Pritatix();
	}

	/**
	 * Does nothing. initInterface looks this method up on the application's class, not on this
	 * one.
	 */
	public static void pritatixWillOpenURL(String url) {
	}
}
