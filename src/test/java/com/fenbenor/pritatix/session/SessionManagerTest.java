/*
 * Tests SessionManager against a local marketing server. Visits that could not be sent are kept as
 * UnsentVisit rows and go out when a later session starts, and campaigns and push links reach the
 * listener only once a session is open. Each test configures the Sugar database, then starts the
 * server, and stops it after the test. waitFor is public and static because PritatixTest uses it
 * as well.
 */
package com.fenbenor.pritatix.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.fenbenor.pritatix.campaign.CampaignListener;
import com.fenbenor.pritatix.handshake.Link;
import com.fenbenor.pritatix.handshake.TCampaign;
import com.fenbenor.pritatix.visit.UnsentVisit;

import host.MarketingServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pritatix.orm.SugarApp;
import pritatix.orm.SugarConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MarketingServer server = new MarketingServer(new File("stubs/data/marketing"));
    /**
     * Each listener call is recorded as one line, so the test compares order and arguments as a
     * single string.
     */
    private final List<String> shown = new ArrayList<>();
    private final CampaignListener listener = new CampaignListener() {
        @Override
        public void onNewCampaign(TCampaign c, int scenarioId, int delay, boolean isLaunch) {
            shown.add("campaign " + c.getId() + " scenario " + scenarioId + " delay " + delay + " launch " + isLaunch);
        }

        @Override
        public void onNewPushLink(Link link) {
            shown.add("link " + link.getPridId() + " " + link.getUrl());
        }
    };
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        // Configured before SugarApp.init, so the database exists before any UnsentVisit is read
        // or written.
        SugarConfig.configure("com.fenbenor.pritatix", "pritatix", 1);
        SugarApp.init(app);
        serverUrl = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper between checks so that posted work runs.
     * A condition that is already true returns at once, and an exception from the condition ends
     * the wait with that exception.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Checked only after a false result, so the test fails with "timed out" once the
            // deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private SessionManager managerFor(String url) {
        // The URL is stored before the manager is built, which is how each test here uses it.
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit().putString("marketing_url", url).commit();
        SessionManager manager = new SessionManager(app, false, false);
        manager.setCampaignListener(listener);
        return manager;
    }

    @Test
    public void visitsNotSentAndSessionsNeverClosedGoWithTheNextHandshake() throws Exception {
        SessionManager offline = managerFor("http://127.0.0.1:1/");
        Session closed = new Session(1);
        offline.newSession(closed);
        offline.onTrackPage(closed, "/home", new JSONObject());
        // The state is set and close is called before closeSession, so this one ends normally;
        // session 2 is never closed.
        closed.state = SessionState.OK;
        closed.close();
        offline.closeSession(closed);
        Session killed = new Session(2);
        offline.newSession(killed);
        offline.onTrackEvent(killed, "/yes", new JSONObject());
        // Waits until both visits are stored, and the second has recorded the /yes event.
        waitFor(() -> UnsentVisit.listAll(UnsentVisit.class).size() == 2
                && UnsentVisit.listAll(UnsentVisit.class).get(1).json.contains("/yes"));

        // A manager pointed at the live server sends the stored visits when session 3 opens.
        managerFor(serverUrl).newSession(new Session(3));
        waitFor(() -> server.visits().size() == 2);

        JSONObject first = server.visits().get(0);
        assertEquals(false, first.getBoolean("crash"));
        assertEquals("/home", first.getJSONArray("reports").getJSONObject(0).getString("id"));
        JSONObject second = server.visits().get(1);
        // The session that was never closed arrives marked as a crash.
        assertEquals(true, second.getBoolean("crash"));
        assertEquals("event", second.getJSONArray("reports").getJSONObject(0).getString("type"));
        // One row stays: the visit of session 3, which is still open.
        waitFor(() -> UnsentVisit.listAll(UnsentVisit.class).size() == 1);
    }

    @Test
    public void campaignsAndPushLinksGoToTheListenerOnceTheSessionIsOpen() throws Exception {
        SessionManager manager = managerFor(serverUrl);
        // Neither call has a session. The push read's link reaches the listener only after the
        // session opens, and this page tracking gives no campaign, since the expected list holds
        // only one 102.
        manager.onPushNotificationRead(null, "9", "55");
        manager.onTrackPage(null, "/graph", new JSONObject());
        Session session = new Session(1);
        manager.newSession(session);
        waitFor(manager::isActive);
        // Tracking /graph in the open session gives campaign 102: scenario 8, 500 ms delay, not at
        // launch.
        manager.onTrackPage(session, "/graph", new JSONObject());

        String link = "link 55 " + serverUrl + "tips.html";
        assertEquals("[campaign 101 scenario 7 delay 2000 launch true, " + link + ", campaign 102 scenario 8 delay 500 launch false]",
                shown.toString());
        // the session ends and its visit goes, so that no late write of it reaches the next test's database
        manager.closeSession(session);
        waitFor(() -> UnsentVisit.listAll(UnsentVisit.class).isEmpty());
    }
}
