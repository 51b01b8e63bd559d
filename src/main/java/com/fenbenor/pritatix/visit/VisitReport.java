package com.fenbenor.pritatix.visit;

import com.fenbenor.pritatix.utils.TimeProvider;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report of a visit: its type (e.g. "page"), its date in epoch seconds and the values of that type.
 */
public class VisitReport extends JSONObject {

	public enum TypeReport {
		PAGE, EVENT, DISPLAYED_CAMPAIGN, CLOSED_CAMPAIGN, PRESSED_BUTTON, PUSH_RECEIVED, PUSH_READ
	}

	public VisitReport(TypeReport type) {
		with("type", type.name().toLowerCase(Locale.US));
		with("date", TimeProvider.currentTimeMillis() / 1000);
	}

	/**
	 * Adds a value; a null value leaves the key out.
	 */
	public VisitReport with(String key, Object value) {
		try {
			put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}
}
