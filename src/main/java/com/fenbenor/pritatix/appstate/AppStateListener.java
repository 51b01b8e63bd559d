package com.fenbenor.pritatix.appstate;

/**
 * Told when the application comes to the foreground and when it goes to the background.
 */
public interface AppStateListener {

	/**
	 * @param awakeFromBackground false for the first foreground entry of the process
	 * @param launchesNumber how many times the application has come to the foreground, this one included
	 */
	public void onApplicationDidEnterForeground(boolean awakeFromBackground, int launchesNumber);

	public void onApplicationDidEnterBackground();
}
