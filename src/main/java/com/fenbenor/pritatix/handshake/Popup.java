/*
 * Every button in "buttons" becomes a PopupButton, kept in array order. A missing key leaves the
 * list empty, and title and text default to null.
 */
package com.fenbenor.pritatix.handshake;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog of a campaign that has no url.
 */
public class Popup {

	private String title;
	private String text;
	private List<PopupButton> buttons = new ArrayList<PopupButton>();

	public Popup(JSONObject json) {
		title = json.optString("title", null);
		text = json.optString("text", null);
		JSONArray list = json.optJSONArray("buttons");
		for (int i = 0; list != null && i < list.length(); i++) {
			buttons.add(new PopupButton(list.optJSONObject(i)));
		}
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public List<PopupButton> getButtons() {
		return buttons;
	}

	/**
	 * The buttons appear here through the list's own toString, which calls each PopupButton's.
	 */
	@Override
	public String toString() {
		return "Popup [title=" + title + ", text=" + text + ", buttons=" + buttons + "]";
	}
}
