/*
 * Schedules and handles two kinds of AlarmManager broadcasts aimed back at this receiver: a
 * per-user reminder for the next scan at a stored time, and a daily recap at 19:00. The scheduling
 * methods mark each broadcast with an extra, either a user-prefixed scan key or "daily_recap", and
 * onReceive branches on those extras. A scan alarm raises a notification with Scan and Snooze
 * actions if that user's alarm setting is on; the recap sends the EV16 event and a recap
 * notification for the current profile. Every notification and action opens UserActivity with an
 * action string and the user's index.
 */
package com.brisavel.uvpatch.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class Alarm extends BroadcastReceiver {
	public static final String USER_PROFILE_KEY = "USER_PROFILE_KEY";
	public static String BOOL_ALARM_KEY = "alarmActivated";
	public static String LONG_NEXT_ALARM_KEY = "nextAlarm";
	public static String REMINDER_ALARM_KEY = "reminderAlarm";
	/**
	 * Serves as both the recap alarm's request code and its notification ID.
	 */
	public static int DAILY_RECAP_ID = 999;
	public static String KEY_NEW_SCAN = "newScan";
	public static String KEY_ACTION = "action";
	/**
	 * Settings and extra keys are prefixed with the user ID so each profile has its own alarm
	 * flag, next time, reminder and scan key; e.g. the ID "u7" gives "u7alarmActivated".
	 */
	public static String getBOOL_ALARM_KEY(UserProfile pProfile){
		return pProfile.getUserID()+BOOL_ALARM_KEY;
	}
	
	public static String getLONG_NEXT_ALARM_KEY(UserProfile pProfile){
		return pProfile.getUserID()+LONG_NEXT_ALARM_KEY;
	}
	
	public static String getREMINDER_ALARM_KEY(UserProfile pProfile){
		return pProfile.getUserID()+REMINDER_ALARM_KEY;
	}

	@Override
	public synchronized void onReceive(Context pContext, Intent pIntent) {
		PowerManager pm = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running until the notifications and the EV16 event
		// have been handed off, and it is released as the last step.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
		wl.acquire();
		Bundle extras = pIntent.getExtras();
		if (extras != null) {
				// Checks every profile's scan key, since the extras tell which user the alarm was
				// set for; a matching user is notified only when its alarm flag is on, which
				// defaults to off.
				for (UserProfile user : UserProfile.getAllProfiles(pContext)) {
					if (extras.containsKey(getKEY_NEW_SCAN(user))) {
						Log.i("alarm","new scan key");
						boolean alarmActivated = Utils.readBooleanSettings(getBOOL_ALARM_KEY(user), pContext, false);
						if(alarmActivated){
							sendNotification(pContext, user);
						}
					} 
				}
			
			if (extras.containsKey("daily_recap")) {
				Log.i("alarm", "daily recap key");
				// The recap goes to whichever profile is current when the alarm fires.
				sendEV16(pContext, UserProfile.getCurrentUserProfile(pContext));
				sendNotificationDailyRecap(pContext, UserProfile.getCurrentUserProfile(pContext));
			}

		}
		wl.release();
	}

		public static void sendEV16(Context pContext, UserProfile pUser){
			Log.i("EV16", "sent for " + pUser.getName());
			// Truncated to an int, e.g. a heart percentage of 37.6 gives 62.
			int sunstock = (int) (100 - pUser.getLastPercentageHeart());

			//get average risk for today
			ArrayList<UserProfile.Measure> list = pUser.getLastMeasuresSortedOfToday();
			// -1 marks "no valid risk yet"; the first measure with a risk other than -1 resets it
			// to 0 before summing.
			float riskforToday = -1;
			int riskMeasurecount = 0;
			for (int i = 0; i < list.size(); i++) {
				UserProfile.Measure measure = list.get(i);
				if (measure.getRiskSuffered()!=null && measure.getRiskSuffered().getMyRisk() != -1) {
					if (riskforToday < 0) {
						riskforToday = 0;
					}
					riskMeasurecount++;
					riskforToday += (float) measure.getRiskSuffered().getMyRisk();
				}
			}
			UserProfile.RiskZone finalRisk;
			if (riskforToday == -1) {//case when no risk was measured today
				finalRisk = new UserProfile.RiskZone(-1);
			} else {
				// Integer average of the valid risks, e.g. 2, 3 and 5 sum to 10 over 3 measures,
				// giving 3.
				int riskToday = (int) (riskforToday / (float) riskMeasurecount);
				finalRisk = new UserProfile.RiskZone(riskToday);
			}
			EventTracker eventTracker = new EventTracker(pContext, pUser);
			String EV16_request = eventTracker.EV16(pUser.getLastRisk(), sunstock, finalRisk);
			String request = eventTracker.generate_event("EV16", EV16_request);
			eventTracker.sendEvent(request);
	}
		
	public void setAlarmForDailyRecap(Context pContext, UserProfile pUser)
	{
		Log.i("alarm", "alarm set for daily recap");
		AlarmManager am = ( AlarmManager ) pContext.getSystemService( Context.ALARM_SERVICE );
		Intent intent = new Intent(pContext, Alarm.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("daily_recap", true);
		intent.putExtras(bundle);
		// With flags 0, a later call with the same request code and target reuses this
		// PendingIntent, so set() replaces the earlier recap alarm rather than adding a second
		// one.
		PendingIntent pi = PendingIntent.getBroadcast(pContext, DAILY_RECAP_ID, intent, 0);
		Calendar cal = Calendar.getInstance();
		// Today's date at 19:00:00 in the device's time zone; RTC does not wake a sleeping device,
		// so the alarm is delivered when the device next wakes.
		cal.set(Calendar.HOUR_OF_DAY, 19);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		am.set( AlarmManager.RTC, cal.getTimeInMillis(), pi );
	}
	
	public void setAlarm(Context pContext, UserProfile pUser)
	{
		long time = Utils.readLongSettings(getLONG_NEXT_ALARM_KEY(pUser), pContext);
		// Nothing is scheduled when the stored value equals Utils.defaultLong.
		if(time != Utils.defaultLong){
			// set the alarm
			AlarmManager am = ( AlarmManager ) pContext.getSystemService( Context.ALARM_SERVICE );
			Intent i = new Intent(pContext, Alarm.class);
			Bundle bundle = new Bundle();
			
			bundle.putBoolean(getKEY_NEW_SCAN(pUser), true);
			i.putExtras(bundle);
			// The user's index is the request code, so each profile has its own alarm and setting
			// it again replaces only that user's alarm.
			PendingIntent pi = PendingIntent.getBroadcast(pContext, pUser.getIndex(), i, 0);
			am.set( AlarmManager.RTC, time, pi );
		}
	}
	
	public void cancelAlarm(Context pContext, int pAlarmId)
	{
			// Extras are left out because PendingIntent matching ignores them; the request code
			// alone, a user index or DAILY_RECAP_ID, picks which alarm is cancelled.
			Intent intent = new Intent(pContext, Alarm.class);
		    PendingIntent sender = PendingIntent.getBroadcast(pContext, pAlarmId, intent, 0);
		    AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
		    alarmManager.cancel(sender);
	}
	
	private void sendNotification(Context pContext, UserProfile pUser){
		NotificationCompat.Builder notifBuilder= new NotificationCompat.Builder(pContext);
		notifBuilder.setContentTitle(pContext.getString(R.string.app_name));
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
			notifBuilder.setColor(pContext.getResources().getColor(R.color.blueFont1));
		}
		UVApplication uv = (UVApplication) pContext.getApplicationContext();
		// The resource string is the lookup term; its "%@" placeholders become "%s" so
		// String.format can insert the user's name.
		String message = uv.getTranslationObject().getTranslationFor(pContext.getString(R.string.time_for_next_scan)).replaceAll("%@", "%s");
		message = String.format(message, pUser.getName());
		notifBuilder.setSmallIcon(R.mipmap.notification_icon);
		notifBuilder.setContentText(message);
		notifBuilder.setDefaults(Notification.DEFAULT_ALL);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setContentIntent(getNotificationIntent(pContext, pUser));
		notifBuilder.addAction(R.mipmap.action_launcher, pContext.getString(R.string.scan), getScanIntent(pContext, pUser));
		notifBuilder.addAction(R.mipmap.action_alarm, pContext.getString(R.string.snooze), getSnoozeIntent(pContext, pUser));
		NotificationManager mNotificationManager =  (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification ID is the user's index, so a new reminder replaces that user's previous
		// one without touching other users'.
		mNotificationManager.notify(pUser.getIndex(), notifBuilder.build());
	}

	public static String getKEY_NEW_SCAN(UserProfile pUser){
		return pUser.getUserID() + KEY_NEW_SCAN;
	}

	private PendingIntent getNotificationIntent(Context pContext, UserProfile pUser)
	{
		Intent notificationIntent = new Intent(pContext, UserActivity.class);
		final Bundle extras = new Bundle();
		extras.putBoolean(getKEY_NEW_SCAN(pUser), true);
		extras.putInt(USER_PROFILE_KEY, pUser.getIndex());
		notificationIntent.putExtras(extras);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// A random request code keeps this PendingIntent apart from the scan, snooze and other
		// users' ones, so FLAG_UPDATE_CURRENT does not overwrite their extras; CLEAR_TOP with
		// SINGLE_TOP reuses a UserActivity already on top instead of stacking a new one.
		return PendingIntent.getActivity(pContext, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private PendingIntent getScanIntent(Context pContext, UserProfile pUser)
	{
		Intent notificationIntent = new Intent(pContext, UserActivity.class);
		final Bundle extras = new Bundle();
		// The action string is the user ID plus "scan", so UserActivity can tell both the action
		// and the user.
		extras.putString(KEY_ACTION, pUser.getUserID()+"scan");
		extras.putInt(USER_PROFILE_KEY, pUser.getIndex());
		notificationIntent.putExtras(extras);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return PendingIntent.getActivity(pContext, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private PendingIntent getSnoozeIntent(Context pContext, UserProfile pUser)
	{
		Intent notificationIntent = new Intent(pContext, UserActivity.class);
		final Bundle extras = new Bundle();
		extras.putString(KEY_ACTION, pUser.getUserID()+"snooze");
		extras.putInt(USER_PROFILE_KEY, pUser.getIndex());
		notificationIntent.putExtras(extras);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return PendingIntent.getActivity(pContext, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	private void sendNotificationDailyRecap(Context pContext, UserProfile pUser){
		NotificationCompat.Builder notifBuilder= new NotificationCompat.Builder(pContext);
		notifBuilder.setContentTitle(pContext.getString(R.string.app_name));
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
			notifBuilder.setColor(pContext.getResources().getColor(R.color.blueFont1));
		}
		UVApplication uv = (UVApplication) pContext.getApplicationContext();
		String dailyRecapStr = uv.getTranslationObject().getTranslationFor(pContext.getString(R.string.your_daily_recap)).replaceAll("%@", "%s");
		String message = String.format(dailyRecapStr, pUser.getName());
		notifBuilder.setSmallIcon(R.mipmap.notification_icon);
		notifBuilder.setContentText(message);
		notifBuilder.setVibrate(null);
		notifBuilder.setDefaults(Notification.DEFAULT_ALL);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setContentIntent(getRecapIntent(pContext, pUser));
		NotificationManager mNotificationManager =  (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed ID means at most one recap notification is shown, each new one replacing the
		// last.
		mNotificationManager.notify(DAILY_RECAP_ID, notifBuilder.build());
	}

	private PendingIntent getRecapIntent(Context pContext, UserProfile pUser)
	{
		Intent notificationIntent = new Intent(pContext, UserActivity.class);
		final Bundle extras = new Bundle();
		extras.putString(KEY_ACTION, pUser.getUserID() + "daily_recap");
		extras.putInt(USER_PROFILE_KEY, pUser.getIndex());
		notificationIntent.putExtras(extras);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return PendingIntent.getActivity(pContext, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
}
