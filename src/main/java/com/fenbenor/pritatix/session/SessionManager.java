package com.fenbenor.pritatix.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenbenor.pritatix.campaign.CampaignListener;
import com.fenbenor.pritatix.handshake.HandShake;
import com.fenbenor.pritatix.handshake.Link;
import com.fenbenor.pritatix.handshake.TCampaign;
import com.fenbenor.pritatix.utils.DeviceInfo;
import com.fenbenor.pritatix.utils.PritatixLog;
import com.fenbenor.pritatix.visit.UnsentVisit;
import com.fenbenor.pritatix.visit.VisitReport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the sessions with the marketing server: a handshake opens each one (its answer brings the session
 * id and the campaigns), reports are added to it, and its visit is sent when it closes. Visits are kept in
 * the SDK's database until the server takes them, together with older ones. Every method takes a null
 * session: its reports wait for the next session.
 */
public class SessionManager {

	/** The server address is the setting "marketing_url" of the app's "servers" preferences, else the target's. */
	private static final String SERVERS_PREFERENCES = "servers";
	private static final String MARKETING_URL_KEY = "marketing_url";
	private static final String PROD_URL = "https://marketing.example/";
	private static final String PREPROD_URL = "https://preprod.marketing.example/";
	private static final String DEMO_URL = "https://demo.marketing.example/";
	private static final int TIMEOUT = 15000;

	/**
	 * Whether newSession may open a session with the server (campaign notifications enabled).
	 */
	public boolean isNewSessionEnabled = true;

	private final Context context;
	private final String defaultUrl;
	private final String deviceId;
	private final String pritatixId;
	private CampaignListener campaignListener = null;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Database and network work, one task at a time in the order given. */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "pritatix-sessions");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Session openSession = null;
	private Session handshakeSession = null;
	private final List<JSONObject> pendingReports = new ArrayList<JSONObject>();
	private String pendingLinkId = null;
	/** The stored visits of the sessions still open; used on the executor only. */
	private final Map<Session, UnsentVisit> openVisits = new HashMap<Session, UnsentVisit>();

	public SessionManager(Context context, boolean usePreprod, boolean useDemo) {
		this(context, usePreprod, useDemo, null, null);
	}

	/**
	 * For a device whose id is new while a Pritatix id is stored: both go to the server, which links them.
	 */
	public SessionManager(Context context, boolean usePreprod, boolean useDemo, String deviceId, String pritatixId) {
		this.context = context.getApplicationContext();
		this.defaultUrl = useDemo ? DEMO_URL : usePreprod ? PREPROD_URL : PROD_URL;
		this.deviceId = deviceId;
		this.pritatixId = pritatixId;
	}

	public void setCampaignListener(CampaignListener campaignListener) {
		this.campaignListener = campaignListener;
	}

	/**
	 * @return true while a session accepted by the server is open
	 */
	public boolean isActive() {
		return openSession != null && openSession.handShake != null;
	}

	/**
	 * Opens the session: it takes the reports waiting for one, is stored as it goes (an app killed in it
	 * leaves a crashed visit) and, when enabled, shakes hands with the server, once per session.
	 */
	public void newSession(final Session s) {
		if (s == null)
			return;
		if (s != openSession) {
			openSession = s;
			attachPendingReports(s);
			keep(s, false);
		}
		if (!isNewSessionEnabled || s.handShake != null || s == handshakeSession)
			return;
		handshakeSession = s;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					JSONObject request = new JSONObject();
					request.put("device_id", deviceId != null ? deviceId : DeviceInfo.getDeviceId());
					request.put("pritatix_id", pritatixId != null ? pritatixId : DeviceInfo.getPritatixId());
					request.put("os_version", DeviceInfo.getAndroidVersion());
					request.put("device", DeviceInfo.getDeviceDetails());
					request.put("package", DeviceInfo.getPackageName());
					request.put("app_version", DeviceInfo.getApplicationVersion());
					request.put("sdk_version", DeviceInfo.getPritatixVersion());
					request.put("country", DeviceInfo.getCountryCode());
					request.put("language", DeviceInfo.getLanguageCode());
					request.put("variant", DeviceInfo.getVariant());
					request.put("timezone", DeviceInfo.getTimeZone());
					request.put("latitude", s.latitude);
					request.put("longitude", s.longitude);
					request.put("push_token", DeviceInfo.getGcmRegistrationId());
					request.put("launch_number", s.launchNumber);
					answer = post("handshake", request);
				} catch (Exception e) {
					PritatixLog.w("Unable to build the handshake", e);
				}
				if (answer != null) {
					final HandShake handShake = new HandShake(answer);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onHandShake(s, handShake);
						}
					});
				}
			}
		});
	}

	private void onHandShake(Session s, HandShake handShake) {
		PritatixLog.v("Handshake: session " + handShake.getSessionId());
		s.handShake = handShake;
		s.sessionID = handShake.getSessionId();
		s.applicationId = handShake.getApplicationId();
		s.pushLinks = handShake.getPushLinks();
		if (handShake.getPritatixId() != null)
			DeviceInfo.setPritatixId(context, handShake.getPritatixId());
		DeviceInfo.setDevicePublicId(handShake.getDevicePublicId());
		if (s == openSession) {
			keep(s, false);
			for (TCampaign c : handShake.getCampaigns()) {
				if (c.isLaunch()) {
					campaignListener.onNewCampaign(c, c.getScenarioId(), c.getDelay(), true);
					break;
				}
			}
			showPushLink(s);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				sendVisits(null);
			}
		});
	}

	/**
	 * Closes the session: its visit is stored and sent with the visits not sent before.
	 */
	public void closeSession(Session s) {
		if (s == null)
			return;
		attachPendingReports(s);
		if (s == openSession)
			openSession = null;
		keep(s, true);
	}

	public void onTrackPage(Session s, String pageId, JSONObject data) {
		addReport(s, new VisitReport(VisitReport.TypeReport.PAGE).with("id", pageId).with("data", data));
		offerCampaign(s, pageId, null);
	}

	public void onTrackEvent(Session s, String event, JSONObject data) {
		addReport(s, new VisitReport(VisitReport.TypeReport.EVENT).with("id", event).with("data", data));
		offerCampaign(s, null, event);
	}

	/**
	 * May be called from any thread (the campaign web view's JavaScript closes it on its own thread).
	 */
	public void onTrackCampaignOrButton(Session s, int id, int scenarioId, VisitReport.TypeReport type, boolean isLaunch) {
		addReport(s, new VisitReport(type).with("id", id).with("scenario_id", scenarioId).with("launch", isLaunch));
	}

	public void onPushNotificationReceived(Session s, String pri, String lid) {
		addReport(s, new VisitReport(VisitReport.TypeReport.PUSH_RECEIVED).with("pri", pri).with("lid", lid));
	}

	/**
	 * Reports the push read; its link (the handshake's push link of that lid) is shown now if a session
	 * is open, else after the next handshake.
	 */
	public void onPushNotificationRead(Session s, String pri, String lid) {
		addReport(s, new VisitReport(VisitReport.TypeReport.PUSH_READ).with("pri", pri).with("lid", lid));
		pendingLinkId = lid;
		if (s != null && s.handShake != null)
			showPushLink(s);
	}

	/**
	 * The token goes to the server with the next handshake; a null one (removed) stops the notifications.
	 */
	public void onGcmRegistrationTokenReceived(Session s, String token) {
		DeviceInfo.setGcmRegistrationId(token);
	}

	private void offerCampaign(Session s, String page, String event) {
		if (s == null || s.handShake == null)
			return;
		for (TCampaign c : s.handShake.getCampaigns()) {
			if (page != null ? page.equals(c.getPage()) : event.equals(c.getEvent())) {
				campaignListener.onNewCampaign(c, c.getScenarioId(), c.getDelay(), false);
				break;
			}
		}
	}

	private void showPushLink(Session s) {
		JSONObject link = pendingLinkId == null || s.pushLinks == null ? null : s.pushLinks.optJSONObject(pendingLinkId);
		pendingLinkId = null;
		if (link != null)
			campaignListener.onNewPushLink(new Link(link));
	}

	private void addReport(Session s, JSONObject report) {
		synchronized (pendingReports) {
			if (s == null) {
				pendingReports.add(report);
				return;
			}
			attachPendingReports(s);
			s.addReport(report);
		}
		if (!s.isClosed())
			keep(s, false);
	}

	private void attachPendingReports(Session s) {
		synchronized (pendingReports) {
			for (JSONObject report : pendingReports)
				s.addReport(report);
			pendingReports.clear();
		}
	}

	/**
	 * Stores the session's visit as it stands; a closing one is then sent.
	 */
	private void keep(final Session s, final boolean closing) {
		final String json = s.toJSON(true).toString();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				UnsentVisit visit = closing ? openVisits.remove(s) : openVisits.get(s);
				if (visit == null) {
					visit = new UnsentVisit();
					if (!closing)
						openVisits.put(s, visit);
				}
				visit.json = json;
				visit.save();
				if (closing)
					sendVisits(visit.getId());
			}
		});
	}

	/**
	 * Sends the stored visits of closed (or crashed) sessions, the one just closed as the visit and the
	 * others as previous visits, and deletes them once the server has taken them.
	 */
	private void sendVisits(Long currentId) {
		Set<Long> openIds = new HashSet<Long>();
		for (UnsentVisit visit : openVisits.values())
			openIds.add(visit.getId());
		List<UnsentVisit> sent = new ArrayList<UnsentVisit>();
		JSONObject body = new JSONObject();
		JSONArray previous = new JSONArray();
		try {
			for (UnsentVisit visit : UnsentVisit.listAll(UnsentVisit.class)) {
				if (visit.getId().equals(currentId)) {
					body.put(Session.VISIT_KEY, new JSONObject(visit.json));
				} else if (!openIds.contains(visit.getId())) {
					previous.put(new JSONObject(visit.json));
				} else {
					continue;
				}
				sent.add(visit);
			}
			body.put(Session.PREVIOUS_VISITS_KEY, previous);
		} catch (Exception e) {
			PritatixLog.e("Unable to read the stored visits", e);
			return;
		}
		if (!sent.isEmpty() && post("visit", body) != null) {
			for (UnsentVisit visit : sent)
				visit.delete();
		}
	}

	private JSONObject post(String path, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			String base = context.getSharedPreferences(SERVERS_PREFERENCES, Context.MODE_PRIVATE).getString(MARKETING_URL_KEY, defaultUrl);
			connection = (HttpURLConnection) new URL(base + path).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() / 100 != 2) {
				PritatixLog.w("The marketing server refused the " + path + ": " + connection.getResponseCode());
				return null;
			}
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
		} catch (Exception e) {
			PritatixLog.w("The marketing server did not take the " + path, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
