package com.fenbenor.pritatix.campaign;

import com.fenbenor.pritatix.handshake.Link;
import com.fenbenor.pritatix.handshake.TCampaign;

/**
 * Receives what the session manager wants shown: campaigns and the links of read push notifications.
 */
public interface CampaignListener {

	/**
	 * @param delay in ms, counted from the last activity start for a launch campaign, from now otherwise
	 * @param isLaunch true for a campaign shown when the session opens
	 */
	public void onNewCampaign(TCampaign c, int scenarioId, int delay, boolean isLaunch);

	public void onNewPushLink(Link link);
}
