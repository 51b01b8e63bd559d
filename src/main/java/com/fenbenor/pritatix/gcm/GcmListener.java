package com.fenbenor.pritatix.gcm;

import android.content.Intent;

/**
 * Implemented by the host application to follow GCM registration and the push messages it receives.
 */
public interface GcmListener {

	public void onGcmRegistrationIdReceived(String registrationId);

	/**
	 * @return true if the application handled the message; false lets the SDK show its notification
	 */
	public boolean onPritatixMessageReceived(Intent intent, String message, String pri, String lid);

	/**
	 * A push message that does not come from Pritatix.
	 */
	public void onMessageReceived(Intent intent);

	public void onDeleteMessageReceived(Intent intent);

	public void onSendErrorMessageReceived(Intent intent);
}
