/*
 * Handles each incoming GCM intent on the IntentService worker thread by reading the message type
 * and routing send-error, deleted and ordinary messages to the app's GcmListener when one is
 * registered. Pritatix push messages go to the listener first. If there is no listener, or it
 * returns false, a system notification is built from the message, pri and lid, and the push is
 * reported back to Pritatix. Tapping the notification sends a broadcast to
 * GcmNotificationReceiver. Every intent ends by completing the wakeful intent.
 */
package com.fenbenor.pritatix.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenbenor.pritatix.Pritatix;
import com.fenbenor.pritatix.utils.DeviceInfo;
import com.fenbenor.pritatix.utils.PritatixLog;
import com.fenbenor.pritatix.utils.TimeProvider;

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		// The intent and its extras are logged only when the log check for this class passes, so
		// the long string is not built otherwise.
		if (PritatixLog.canLog(getClass(), (byte) 16)) {
			PritatixLog
					.v("A push message has been received. Intent: " + intent + ". Extras: " + extras);
		}

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Intents with null or empty extras skip all dispatch and go straight to completing the
		// wakeful intent.
		if (extras != null && !extras.isEmpty()) {
			
			GcmListener gcmListener = Pritatix.getGcmListener(this);
			
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				if (gcmListener != null) {
					gcmListener.onSendErrorMessageReceived(intent);
				}
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				if (gcmListener != null) {
					gcmListener.onDeleteMessageReceived(intent);
				}
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Pritatix pushes are handled in this branch; any other ordinary message goes to
				// the listener's onMessageReceived, or is dropped when there is no listener.
				if (Pritatix.isPritatixPushNotification(intent)) {
					Pritatix.PritatixPushNotification pritatixPushNotification = Pritatix.getPritatixPushNotification(intent);
					
					String lid = pritatixPushNotification.getLid();
					String pri = pritatixPushNotification.getPri();
					String message = pritatixPushNotification.getMessage();
					
					// With a listener, the listener decides; a false return falls through to the
					// same default notification that is used when no listener exists.
					if (gcmListener != null) {
						// gcm listener implemented
						boolean handled = gcmListener.onPritatixMessageReceived(intent,
								message, pri, lid);
						
						// A notification is shown only when the listener returns false for a
						// Pritatix message.
						if (!handled) {
							// A null registration id suppresses the notification and the report,
							// so pushes arriving after the token was cleared are not shown.
							if (DeviceInfo.getGcmRegistrationId() != null) {
								// sendNotification does nothing for a null message, but
								// onPushNotificationReceived on the next line still runs on this
								// path.
								sendNotification(message, pri, lid);
								Pritatix.onPushNotificationReceived(getApplicationContext(), pri, lid);
								PritatixLog.v("The GCM listener has not handled the push message, displaying a notification.");
							} else {
								PritatixLog.v("The GCM token was removed, no notification.");
							}
						}
					} else if (message != null) {
						// Without a listener, a notification is shown only for a non-null message,
						// and only while a registration id is held.
						if (DeviceInfo.getGcmRegistrationId() != null) {
							sendNotification(message, pri, lid);
							Pritatix.onPushNotificationReceived(getApplicationContext(), pri, lid);
							PritatixLog.v("There is no GCM listener, displaying a notification.");
						} else {
							PritatixLog.v("The GCM token was removed, no notification.");
						}
					}
				} else if (gcmListener != null) {
					// not pritatix
					gcmListener.onMessageReceived(intent);
				}
			}
		}

		// This runs on every path, including empty extras and unknown message types, which is why
		// it sits after all the branches.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds and posts one auto-cancelling notification with the app icon and label; a null
	 * message posts nothing.
	 */
	private void sendNotification(String message, String pri, String lid) {
		if (message != null) {
			
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			PackageManager packageManager = getPackageManager();
			
			// Broadcast to the notification receiver on click
			Intent launchIntent = new Intent(this, GcmNotificationReceiver.class);
			// Packs pri and lid into the action, for example pri "7" and lid "ab" give "7##ab";
			// distinct actions also keep the PendingIntents of different pushes apart.
			launchIntent.setAction(pri + "##" + lid);
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
					launchIntent, 0);
			
			// These defaults remain when the package lookup fails, leaving the title null and the
			// icon id 0.
			int iconId = 0;
			String appName = null;
			try {
				ApplicationInfo ai = packageManager.getApplicationInfo(
						this.getPackageName(), PackageManager.GET_META_DATA);
				iconId = ai.icon;
				try {
					appName = this.getResources().getString(ai.labelRes);
				} catch (Resources.NotFoundException e) {
					// If the label resource cannot be resolved, ai.name is used as the title
					// instead.
					appName = ai.name; // if this not works use default one
				}

				
			} catch (PackageManager.NameNotFoundException e) {
				PritatixLog.e("Unable to retrieve application info", e);
			}
			
			int smallIconId = GcmUtils.getNotificationIconId();
			// A configured notification icon wins; zero or a negative value falls back to the
			// application icon.
			if (smallIconId <= 0) smallIconId = iconId;	
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this).setSmallIcon(smallIconId)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconId))
					.setAutoCancel(true)
					.setContentTitle(appName)
					.setStyle(
							new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message)
					.setContentIntent(contentIntent);

			// The id is the current time in whole seconds, so 5,400,250 ms gives id 5400; pushes
			// in different seconds stack, and a second push in the same second replaces the first.
			notificationManager.notify((int) (TimeProvider.currentTimeMillis()/1000), builder.build());
		}
	}
}
