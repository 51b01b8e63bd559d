package com.fenbenor.pritatix.utils;

/**
 * The clock the SDK dates its sessions, reports and notifications with.
 */
public class TimeProvider {

	/**
	 * @return the current time in epoch milliseconds
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
