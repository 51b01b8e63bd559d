/*
 * A campaign is either read from JSON by one constructor or left at its defaults by the empty one.
 * Afterwards, only id, url and link can change, through their setters.
 */
package com.fenbenor.pritatix.handshake;

import org.json.JSONObject;

/**
 * A campaign of the handshake: a url or a popup, shown when the session opens (launch) or when a page
 * or an event is tracked, after a delay in ms.
 */
public class TCampaign {

	private Long id = null;
	private String url = null;
	private Popup popup = null;
	/**
	 * link is never read from JSON, so it stays false unless setLink is called.
	 */
	private boolean link = false;
	private int scenarioId = -1;
	private int delay = 0;
	private boolean launch = false;
	private String page = null;
	private String event = null;

	public TCampaign() {
	}

	public TCampaign(JSONObject json) {
		// When read from JSON, id is boxed from optLong, so it is -1 rather than null if the key
		// is missing. Only the no-argument constructor leaves id null.
		id = json.optLong("id", -1);
		url = json.optString("url", null);
		// The has check keeps popup null when the key is absent, so a Popup is built only if the
		// JSON names one.
		popup = json.has("popup") ? new Popup(json.optJSONObject("popup")) : null;
		scenarioId = json.optInt("scenario_id", -1);
		// A missing delay gives 0 ms.
		delay = json.optInt("delay", 0);
		launch = json.optBoolean("launch", false);
		page = json.optString("page", null);
		event = json.optString("event", null);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Popup getPopup() {
		return popup;
	}

	public boolean isLink() {
		return link;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	public int getScenarioId() {
		return scenarioId;
	}

	public int getDelay() {
		return delay;
	}

	public boolean isLaunch() {
		return launch;
	}

	public String getPage() {
		return page;
	}

	public String getEvent() {
		return event;
	}

	@Override
	public String toString() {
		return "TCampaign [id=" + id + ", url=" + url + ", popup=" + popup + ", scenarioId=" + scenarioId + ", delay=" + delay + ", launch="
				+ launch + ", page=" + page + ", event=" + event + "]";
	}
}
