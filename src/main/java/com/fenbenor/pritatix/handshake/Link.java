package com.fenbenor.pritatix.handshake;

import org.json.JSONObject;

/**
 * The link a push notification leads to, opened when the notification is read.
 */
public class Link {

	private int pridId;
	private String url;
	private String action;

	public Link(JSONObject json) {
		pridId = json.optInt("id", -1);
		url = json.optString("url", null);
		action = json.optString("action", "internal");
	}

	public int getPridId() {
		return pridId;
	}

	public String getUrl() {
		return url;
	}

	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return "Link [pridId=" + pridId + ", url=" + url + ", action=" + action + "]";
	}
}
