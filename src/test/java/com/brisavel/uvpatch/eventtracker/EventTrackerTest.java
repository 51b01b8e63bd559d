/*
 * Runs EventTracker end to end against a local EventServer, using the real Volley queue on the
 * main looper. The static BaseActivity.queue is replaced by a queue whose listener counts finished
 * requests. The server address goes into the "servers" preferences, and queued events are the
 * files in the files directory whose names start with "event". The test sends one event while the
 * server is up, sends two more while it is down, and checks that BaseActivity creation resends
 * what was queued.
 */
package com.brisavel.uvpatch.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.objects.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.EventServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The number of Volley requests finished so far, whatever their outcome. It only grows over a
     * test, so each waitForRequests count is a running total.
     */
    private int finished;

    private void pointAt(String url) {
        // commit writes synchronously, so the new URL is in place before the next tracker reads
        // it.
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit().putString("events_url", url).commit();
    }

    /** Runs the main looper, where Volley answers, until that many requests have finished. */
    private void waitForRequests(int count) throws InterruptedException {
        // 400 rounds of 25 ms allow about ten seconds. The sleep lets Volley's worker threads run,
        // and the assertion also fails if more requests finished than expected.
        for (int i = 0; i < 400 && finished < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, finished);
    }

    private List<String> queuedFiles() {
        List<String> names = new ArrayList<>();
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith("event")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void sendsKeepsWhatTheServerDidNotTakeAndResendsItAtTheNextStart() throws Exception {
        // A new static queue, so that its listener also counts the requests BaseActivity sends
        // later from checkQueue.
        BaseActivity.queue = Volley.newRequestQueue(app);
        BaseActivity.queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    finished++;
                }
            }
        });
        EventServer server = new EventServer(null);
        pointAt(server.start());
        UserProfile profile = new UserProfile();

        new EventTracker(app, profile).sendEV12("on");
        waitForRequests(1);
        String sent = server.events().get(0);
        assertTrue(sent, sent.startsWith("<event name=\"EV12\">"));
        assertTrue(sent, sent.contains("<user_id>" + profile.getUserID() + "</user_id>"));
        assertTrue(sent, sent.contains("<session_id>" + BaseActivity.sessionId + "</session_id>"));
        assertTrue(sent, sent.contains("<payload><reminder>on</reminder></payload>"));
        // A send the server accepted leaves no file behind.
        assertTrue(queuedFiles().isEmpty());

        // With the server stopped, the next sends fail and their events are kept as files.
        server.stop();
        new EventTracker(app, profile).sendEV20();
        // The buffer is 4 × 3 × 3 = 36 bytes, the width times the height times three.
        new EventTracker(app, profile).sendImage(new byte[4 * 3 * 3], 4, 3);
        // The total of 4 is the earlier 1 plus 3 failed requests from the two calls, and each
        // failed request leaves one queued file.
        waitForRequests(4);
        assertEquals(1, server.events().size());
        List<String> queued = queuedFiles();
        assertEquals(queued.toString(), 3, queued.size());

        // The next start: the server is back and BaseActivity.onCreate runs checkQueue.
        pointAt(server.start());
        Robolectric.buildActivity(BaseActivity.class).create();
        // Seven is the four earlier requests plus one resend for each of the three queued files.
        waitForRequests(7);
        assertTrue(queuedFiles().toString(), queuedFiles().isEmpty());
        List<String> events = server.events();
        assertEquals(3, events.size());
        // The single picture the server stored: its key must match the suffix of the queued
        // event11_ file and the picture tag inside the resent EV10 event.
        String picture = server.pictures().keySet().iterator().next();
        assertTrue(queued.contains("event11_" + picture));
        boolean ev20 = false, ev10 = false;
        for (String event : events) {
            ev20 |= event.startsWith("<event name=\"EV20\">");
            ev10 |= event.startsWith("<event name=\"EV10\">") && event.contains("<picture>" + picture + "</picture>");
        }
        assertTrue(events.toString(), ev20 && ev10);
        server.stop();
    }
}
