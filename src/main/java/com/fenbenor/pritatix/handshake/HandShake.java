/*
 * The constructor reads every field once, using opt lookups, so a missing key gives a null string,
 * a null pushLinks or an empty campaign list instead of an exception. The getters hand out the
 * stored list and JSON object themselves, so callers share them.
 */
package com.fenbenor.pritatix.handshake;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The marketing server's answer to a handshake: the new session, the device's ids, the campaigns and the
 * links of push notifications (keyed by their lid).
 */
public class HandShake {

	private String sessionId;
	private String applicationId;
	private String pritatixId;
	private String devicePublicId;
	private JSONObject pushLinks;
	private List<TCampaign> campaigns = new ArrayList<TCampaign>();

	public HandShake(JSONObject json) {
		sessionId = json.optString("session_id", null);
		applicationId = json.optString("application_id", null);
		pritatixId = json.optString("pritatix_id", null);
		devicePublicId = json.optString("device_public_id", null);
		pushLinks = json.optJSONObject("push_links");
		JSONArray list = json.optJSONArray("campaigns");
		// The null check sits in the loop condition, so a missing or non-array "campaigns" value
		// yields zero campaigns. Otherwise entries are added in array order.
		for (int i = 0; list != null && i < list.length(); i++) {
			campaigns.add(new TCampaign(list.optJSONObject(i)));
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getPritatixId() {
		return pritatixId;
	}

	public String getDevicePublicId() {
		return devicePublicId;
	}

	public JSONObject getPushLinks() {
		return pushLinks;
	}

	public List<TCampaign> getCampaigns() {
		return campaigns;
	}
}
