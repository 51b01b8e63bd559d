/*
 * Restores alarms after a device reboot, since AlarmManager alarms do not survive it: it re-arms
 * the scan reminder of every profile whose alarm flag is on and, if the current profile's last
 * measure was taken today, the daily recap.
 */
package com.brisavel.uvpatch.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SystemStart extends BroadcastReceiver {

	Alarm alarm = new Alarm();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			List<UserProfile> allUsers = UserProfile.getAllProfiles(context);
			for(int i=0; i<allUsers.size(); i++){
				UserProfile user = allUsers.get(i);
				boolean alarmActivated = Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(user), context, false);
				if(alarmActivated){
					alarm.setAlarm(context, user);
				}
			}

			UserProfile user = UserProfile.getCurrentUserProfile(context);

			if(user.getLastMeasure() != null) {
				Calendar lastMeasureDay = Calendar.getInstance();
				lastMeasureDay.setTimeInMillis(user.getLastMeasure().getTimestamp());

				Calendar today = Calendar.getInstance();
				today.setTime(new Date());

				// schedule the daily recap only if the last measure was taken today
				if (!(today.get(Calendar.DAY_OF_YEAR) != lastMeasureDay.get(Calendar.DAY_OF_YEAR) ||
						today.get(Calendar.YEAR) != lastMeasureDay.get(Calendar.YEAR))) {
					alarm.setAlarmForDailyRecap(context, user);
				}
			}
		}
	}

}
