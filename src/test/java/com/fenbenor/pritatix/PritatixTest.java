/*
 * Runs the marketing SDK inside the app against a local marketing server fed from a data folder.
 * Each test that needs a fresh start resets the SDK's statics and the app-state lists by
 * reflection, because they outlive the application between tests. The main test follows one visit:
 * app start, a push and its tap, a campaign popup and its web page, and the home screen's stop. It
 * then checks the report the server receives and the device id screen. The other tests cover
 * dismissing popups, the mail that carries the device id, and PersistentStorage restoring values
 * from its external copy.
 */
package com.fenbenor.pritatix;

import static com.fenbenor.pritatix.session.SessionManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.brisavel.uvpatch.UVApplication;
import com.fenbenor.pritatix.appstate.AppStateAnalyzer;
import com.fenbenor.pritatix.campaign.CampaignWebViewActivity;
import com.fenbenor.pritatix.gcm.GcmIntentService;
import com.fenbenor.pritatix.handshake.TCampaign;
import com.fenbenor.pritatix.utils.DeviceInfo;
import com.fenbenor.pritatix.utils.PersistentStorage;

import host.MarketingServer;

import java.io.File;
import java.time.Duration;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The marketing SDK as the app runs it: UVApplication enables push at its start and initialises the SDK at home. */
@RunWith(RobolectricTestRunner.class)
public class PritatixTest {

    @Test
    public void sessionCampaignAndPushReportsReachTheMarketingServer() throws Exception {
        // The cast requires the run's application to be UVApplication or a subclass of it.
        UVApplication app = (UVApplication) RuntimeEnvironment.getApplication();
        MarketingServer server = new MarketingServer(new File("stubs/data/marketing"));
        String url = server.start();
        // commit writes synchronously, so the URL is stored before app.onCreate runs below.
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit().putString("marketing_url", url).commit();
        // A new process: the SDK's statics as they start (they outlive the application between tests here).
        Pritatix.reset();
        ((Collection<?>) ReflectionHelpers.getStaticField(AppStateAnalyzer.class, "listeners")).clear();
        ((Collection<?>) ReflectionHelpers.getStaticField(AppStateAnalyzer.class, "startedActivities")).clear();
        // Cleared so that the wait below passes only once the new start has registered for push
        // again.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "gcmRegistrationId", null);
        // Called by hand so that the application start runs after the reset and with the server
        // URL set.
        app.onCreate();
        waitFor(() -> DeviceInfo.getGcmRegistrationId() != null);

        // The splash screen starts before the SDK is initialised and tracks a page with no session open.
        ActivityController<Activity> splash = Robolectric.buildActivity(Activity.class).setup();
        // Tracked before init and with no session; the expected report list still begins with page
        // /appstart.
        Pritatix.trackPage(splash.get(), "/appstart", new JSONObject());

        // A push becomes a notification; its tap reports it read and opens the app.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("data", "UV is high today").putExtra("pri", "9"), null);
        // Idling delivers the broadcast, whose receiver starts the intent service. Robolectric
        // does not run started services, so the service is built from that intent and handled by
        // hand.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("UV is high today", shadowOf(notification).getContentText());
        // Sending the content intent plays the user's tap on the notification.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must open the app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());

        // Home: the SDK is initialised, the session opens; the splash's late stop does not end it.
        app.initialisePritatix();
        // Home is set up before the splash stops, so a screen of the app stays started throughout.
        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        splash.stop();
        waitFor(() -> Pritatix.isActive(app));
        // The launch campaign from this server data is delayed 2000 ms, so two seconds of
        // main-looper time let its popup show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sun protection", shadowOf(popup).getTitle().toString());
        // The positive button is button 1011 in the report, and it starts the campaign's web page.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CampaignWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The server's base URL ends with a slash, so the page is base plus "tips.html".
        assertEquals(url + "tips.html", web.getStringExtra(CampaignWebViewActivity.CAMPAIGN_URL_KEY));
        ActivityController<CampaignWebViewActivity> webView = Robolectric.buildActivity(CampaignWebViewActivity.class, web).setup();
        // The page opens through the app's hook, which adds its parameters (empty before any profile).
        String loaded = shadowOf((WebView) ReflectionHelpers.getField(webView.get(), "webView")).getLastLoadedUrl();
        // "uv_user_id=&" means the parameter is empty and another parameter follows it.
        assertTrue(loaded, loaded.startsWith(url + "tips.html?") && loaded.contains("uv_user_id=&"));
        // Going back closes the campaign, which reports closed_campaign 101.
        webView.get().onBackPressed();
        webView.pause().stop();
        Pritatix.trackPage(home.get(), "/home", new JSONObject());

        // Stopping the last started screen ends the session, and the session's end sends the
        // visit.
        home.stop();
        waitFor(() -> !server.visits().isEmpty());
        // Stopped before the assertions, so no later request can change the lists being read.
        server.stop();
        JSONObject visit = server.visits().get(0);
        assertEquals(1, visit.getInt("id"));
        assertEquals(false, visit.getBoolean("crash"));
        JSONArray reports = visit.getJSONArray("reports");
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < reports.length(); i++) {
            kinds.append(reports.getJSONObject(i).getString("type")).append(' ').append(reports.getJSONObject(i).opt("id")).append(", ");
        }
        // Reports keep the order of what happened: the page tracked before the session is
        // included, and push reports carry no id.
        assertEquals("page /appstart, push_received null, push_read null, displayed_campaign 101, pressed_button 1011, closed_campaign 101, page /home, ",
                kinds.toString());
        assertTrue(server.handshakes().get(0).getString("push_token").endsWith(":YOUR_GCM_SENDER_ID"));

        // The device id screen shows the id the handshakes carry.
        Activity deviceId = Robolectric.buildActivity(PritatixDeviceIdActivity.class).setup().get();
        // The content's first child is the screen's layout, where child 1 is the id field and
        // child 2 is the mail button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) deviceId.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.handshakes().get(0).getString("device_id"), ((EditText) screen.getChildAt(1)).getText().toString());
    }

    /**
     * Hands campaign 201, with the given buttons JSON, straight to the SDK's campaign listener
     * with no delay. If no new dialog appears, the latest dialog returned is an earlier one.
     */
    private static AlertDialog popup(String buttons) throws Exception {
        Pritatix.getInstance(null).onNewCampaign(new TCampaign(new JSONObject("{\"id\": 201, \"popup\": {\"title\": \"Tip\", \"buttons\": " + buttons + "}}")), 1, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aPopupClosesWithItsOkButtonAndWithTheScreenThatShowsIt() throws Exception {
        // a new process, the SDK initialised on a first screen, with no marketing server
        Pritatix.reset();
        ((Collection<?>) ReflectionHelpers.getStaticField(AppStateAnalyzer.class, "listeners")).clear();
        ((Collection<?>) ReflectionHelpers.getStaticField(AppStateAnalyzer.class, "startedActivities")).clear();
        // Init is called directly, without the application start, so there is no push setup or
        // server URL in this test.
        Pritatix.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();

        // no button of a known type: the OK button added closes the popup
        AlertDialog ok = popup("[{\"id\": 2011, \"type\": \"info\", \"text\": \"Read\"}]");
        // The info button is not of a known type, so the closing button is the added OK, which is
        // the negative button.
        ok.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ok.isShowing());

        // the screen showing a popup is left: the popup goes with it, and the next screen can show one
        AlertDialog left = popup("[{\"id\": 2012, \"type\": \"confirm\", \"text\": \"See\"}]");
        // A second screen starts before the first stops, as in a real screen change.
        Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // The popup shown by the first screen is dismissed when that screen stops.
        assertFalse(left.isShowing());
        // A different dialog proves that a popup shows again after the first screen's popup went
        // with it.
        assertNotSame(left, popup("[]"));
    }

    @Test
    public void theMailCarriesTheIdShownInTheField() {
        Activity deviceId = Robolectric.buildActivity(PritatixDeviceIdActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) deviceId.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(1)).setText("my-device");
        // The mail button takes the field's current text, not the id first shown in it.
        screen.getChildAt(2).performClick();
        Intent chooser = shadowOf(deviceId).getNextStartedActivity();
        // The started intent is a chooser; the mail intent is wrapped inside it as EXTRA_INTENT.
        assertEquals("my-device", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theExternalCopyGivesBackPropertiesLostInternally() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the in-memory cache makes the saves below start from storage.
        ReflectionHelpers.setStaticField(PersistentStorage.class, "propertiesByKeyHash", null);
        // a non-ASCII value, and one whose check byte is 10 (a line feed)
        PersistentStorage.saveProperty(app, "Zoé", "name");
        PersistentStorage.saveProperty(app, "id-44", "id");
        // the app's data is cleared: the shared preferences go, the external copy stays
        app.getSharedPreferences("android_ps", Context.MODE_PRIVATE).edit().clear().commit();
        // Cleared again so that the reads go to storage and not to the cache the saves filled.
        ReflectionHelpers.setStaticField(PersistentStorage.class, "propertiesByKeyHash", null);
        assertEquals("Zoé", PersistentStorage.getPropertyWithKey(app, "name").getProperty());
        assertEquals("id-44", PersistentStorage.getPropertyWithKey(app, "id").getProperty());
    }
}
