package com.fenbenor.pritatix.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenbenor.pritatix.Pritatix;

/**
 * Receives the tap on a push notification of the SDK, whose action is "pri##lid": reports the push read
 * and opens the application, where the push's link, if it has one, is shown.
 */
public class GcmNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String[] ids = String.valueOf(intent.getAction()).split("##", -1);
		String pri = "null".equals(ids[0]) ? null : ids[0];
		String lid = ids.length < 2 || "null".equals(ids[1]) ? null : ids[1];
		Pritatix.onPushNotificationRead(context.getApplicationContext(), pri, lid);
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}
	}
}
