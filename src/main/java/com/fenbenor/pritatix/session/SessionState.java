package com.fenbenor.pritatix.session;

/**
 * How a session ended. A session is CRASHED until the app goes to the background cleanly.
 */
public enum SessionState {
	OK, OK_WITH_LOW_MEMORY, CRASHED, CRASHED_WITH_LOW_MEMORY
}
