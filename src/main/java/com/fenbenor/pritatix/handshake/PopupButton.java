package com.fenbenor.pritatix.handshake;

import org.json.JSONObject;

/**
 * A button of a campaign popup. Its type picks the dialog slot ("confirm", "dismiss" or "close",
 * "default") and its action says how its url opens ("internal", "external", "webview", "close").
 */
public class PopupButton {

	private long id;
	private String type;
	private String text;
	private String action;
	private String url;

	public PopupButton(JSONObject json) {
		id = json.optLong("id", -1);
		type = json.optString("type", null);
		text = json.optString("text", null);
		action = json.optString("action", "internal");
		url = json.optString("url", null);
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getAction() {
		return action;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "PopupButton [id=" + id + ", type=" + type + ", text=" + text + ", action=" + action + ", url=" + url + "]";
	}
}
