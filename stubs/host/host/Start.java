package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.brisavel.uvpatch.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The start: plays Android's part for the app on this machine, with Robolectric as the host. It starts the stand-in
 * servers, points the app's server settings at them, gives the device a clock, a location fix, a light sensor and
 * NFC, launches the LAUNCHER activity (SplashActivity) as Android does, runs the main looper, starts each activity
 * the app asks for (handing results back), and prints each screen reached and saves its screenshot in target/start/.
 * What a user (and the device) does comes from a script, one step a line (see {@link #step}):
 *
 *   mvn -q test -Dtest=Start [-Dstart.script=stubs/data/start/register.txt] [-Dstart.location=48.8566,2.3522]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each activity of the stack started for a result: its caller and request code, else null. */
    private final List<Object[]> requests = new ArrayList<>();
    private final File shots = new File("target/start");
    private int shotCount;
    private int toasts;
    private String lastScreen = "";
    /** The user pressed Home: the top screen is stopped until the app starts one. */
    private boolean background;
    private Application app;
    ContentServer content;
    WeatherServer weather;
    EventServer events;
    MarketingServer marketing;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        for (File old : shots.listFiles() == null ? new File[0] : shots.listFiles()) old.delete();
        shots.mkdirs();
        content = new ContentServer(new File("stubs/data/content"));
        weather = new WeatherServer(new File("stubs/data/weather/cities.csv"));
        events = new EventServer(new File("target/start/events"));
        marketing = new MarketingServer(new File("stubs/data/marketing"));
        String weatherUrl = weather.start(), contentUrl = content.start();
        app.getSharedPreferences("servers", Context.MODE_PRIVATE).edit()
                .putString("content_url", contentUrl)
                .putString("weather_url", weatherUrl)
                .putString("search_url", weatherUrl)
                .putString("legacy_weather_url", weatherUrl + "/api/conditions?lat=%s&lon=%s")
                .putString("events_url", events.start())
                .putString("marketing_url", marketing.start())
                .commit();
        Device.install();
        String[] fix = System.getProperty("start.location", "48.8566,2.3522").split(",");
        location(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
        say("servers on this machine: content " + contentUrl + ", weather " + weatherUrl);

        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashActivity.class)));
        String script = System.getProperty("start.script", "");
        if (script.isEmpty()) step("wait", "10");
        else step("include", script);
        say("events taken by the event server: " + events.events().size() + ", pictures: " + events.pictures().size()
                + ", event files waiting on the device: " + waitingEvents());
        say("marketing server: " + marketing.handshakes().size() + " handshakes, " + marketing.visits().size() + " visits");
        for (org.json.JSONObject visit : marketing.visits()) {
            StringBuilder reports = new StringBuilder();
            for (int i = 0; visit.has("reports") && i < visit.getJSONArray("reports").length(); i++) {
                org.json.JSONObject report = visit.getJSONArray("reports").getJSONObject(i);
                reports.append(i == 0 ? "" : ", ").append(report.getString("type")).append(report.has("id") ? " " + report.get("id") : "");
            }
            say("  visit " + visit.opt("id") + (visit.optBoolean("crash") ? " (crashed)" : "") + ": " + reports);
        }
        // the activities under the top are stopped already, and the top too after Home
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i == stack.size() - 1 && !background) stack.get(i).pause().stop();
            stack.get(i).destroy();
        }
    }

    /**
     * One step of a script: what the user or the device does.
     * tap ID | type ID TEXT | pick ID POSITION | item ID POSITION | touch ID [POSITION] | swipe ID [POSITION left|right] |
     * back | wait SECONDS | zone HH:MM | shot NAME | frame IMAGE | light LUX | tag MIMETYPE | alarm |
     * notification [ACTION-TITLE] | boot | home | push PRI LID TEXT | locale LANG_COUNTRY | restart |
     * server weather|events|content|marketing up|down | location off|on|LAT,LON | allow | deny | open .ACTIVITY [KEY=VALUE ...] |
     * include SCRIPT
     */
    void step(String verb, String arg) throws Exception {
        String[] words = arg.split("\\s+");
        switch (verb) {
            case "tap": view(words[0]).performClick(); break;
            case "type": ((TextView) view(words[0])).setText(arg.substring(words[0].length()).trim()); break;
            case "pick": pick(view(words[0]), Integer.parseInt(words[1])); break;
            case "item": item(view(words[0]), Integer.parseInt(words[1])); break;
            case "touch":
                if (words.length > 1) row(view(words[0]), Integer.parseInt(words[1]), 0.5f, 0.5f);
                else finger(view(words[0]), view(words[0]).getWidth() / 2f, view(words[0]).getHeight() / 2f, view(words[0]).getWidth() / 2f);
                break;
            case "swipe":
                if (words.length > 1) row(view(words[0]), Integer.parseInt(words[1]), words[2].equals("left") ? 0.9f : 0.1f, words[2].equals("left") ? 0.1f : 0.9f);
                else swipe((android.support.v4.view.ViewPager) view(words[0]));
                break;
            case "back": back(); break;
            case "wait": run((long) (Double.parseDouble(words[0]) * 1000)); break;
            case "zone": zone(words[0]); break;
            case "shot": shot(arg); break;
            case "frame": Device.frame(top(), new File(words[0])); break;
            case "light": Device.light(Float.parseFloat(words[0])); break;
            case "tag": stack.get(stack.size() - 1).newIntent(Device.tag(top(), words[0])); break;
            case "alarm": alarm(); break;
            case "notification": notification(arg); break;
            case "boot": boot(); break;
            case "home": home(); break;
            case "push": push(words[0], words[1], arg.split("\\s+", 3)[2]); break;
            case "locale": locale(words[0]); break;
            case "restart": restart(); break;
            case "server": server(words[0], "up".equals(words[1])); break;
            case "location": locationStep(words[0]); break;
            case "allow": case "deny": permission("allow".equals(verb)); break;
            case "open": open(words); break;
            case "include":
                for (String line : Files.readAllLines(new File(arg).toPath())) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    say("> " + line);
                    step(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
                    run(1000);
                }
                break;
            default: throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    // --- the host: activities, looper, screens

    void launch(Intent intent) {
        say("launch " + intent.getComponent().getShortClassName());
        start(intent, null, -1);
        run(1000);
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent, ActivityController<? extends Activity> caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        boolean fromBackground = background;
        background = false;
        if (fromBackground && !stack.isEmpty()) stack.get(stack.size() - 1).restart();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) finish(stack.size() - 1, false);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            int found = -1;
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass() == type) found = i;
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (found >= 0 && (clearTop || found == stack.size() - 1)) {
                while (stack.size() - 1 > found) finish(stack.size() - 1, false);
                ActivityController<? extends Activity> existing = stack.get(found);
                existing.newIntent(intent);
                existing.resume();
                return;
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // from the background the top was restarted, not resumed: it is only stopped again
        if (previous != null && !previous.get().isFinishing() && !fromBackground) previous.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requests.add(caller == null ? null : new Object[]{caller, requestCode});
        controller.setup();
        showScreen();
        if (previous != null && !previous.get().isFinishing()) previous.stop();
    }

    /** Runs the app for about that long: the main looper with its clock, and the real threads the app started. */
    void run(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            frame();
            follow();
        }
    }

    /** The screen draws a frame of each window (Robolectric draws none by itself): a pager's smooth scroll moves as frames are drawn. */
    void frame() {
        if (stack.isEmpty()) return;
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : dialogs()) windows.add(dialog.getWindow().getDecorView());
        windows.add(top().getWindow().getDecorView());
        for (View window : windows) if (window.getWidth() > 0) draw(window);
    }

    /** One frame of that window, drawn as the screen draws it. */
    static void draw(View window) {
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Starts the activities the app asked for, ends the finished ones, and shows each new screen. */
    void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> caller = null;
            int requestCode = -1;
            // Robolectric keeps one list of the intents started for a result, whoever started them: the caller is the top
            ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(top()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(top()).getNextStartedActivityForResult();
                caller = stack.get(stack.size() - 1);
                requestCode = forResult.requestCode;
            }
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                say("permission prompt: " + Arrays.toString(next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                continue;
            }
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                say("system screen: " + next.getAction() + (next.getData() != null ? " " + next.getData() : ""));
                if (caller != null) shadowOf(caller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                continue;
            }
            start(next, caller, requestCode);
            ShadowLooper.idleMainLooper();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) finish(i, true);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            say("service " + service.getComponent().getShortClassName());
            try {
                Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class), service)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        showScreen();
    }

    /** Prints the screen and saves its screenshot when it is not the one shown last. */
    void showScreen() {
        String screen = screenName();
        if (!screen.isEmpty() && !screen.equals(lastScreen)) {
            lastScreen = screen;
            say("screen: " + screen);
            List<View> pages = new ArrayList<>();
            collect(top().getWindow().getDecorView(), app.getResources().getIdentifier("web", "id", app.getPackageName()), pages);
            if (!pages.isEmpty() && pages.get(0) instanceof android.webkit.WebView) webPage(shadowOf((android.webkit.WebView) pages.get(0)).getLastLoadedUrl());
            shot(screen.replaceAll("[^A-Za-z0-9]+", "-"));
        }
    }

    /** The page a WebView loads (Robolectric draws no web page): its address and what its server answers. */
    void webPage(String url) {
        String answer;
        try {
            answer = "HTTP " + ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            answer = e.toString();
        }
        say("  web page: " + url + " (" + answer + ")");
    }

    void finish(int index, boolean handBack) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Object[] request = requests.remove(index);
        boolean wasTop = index == stack.size();
        if (!controller.get().isFinishing()) controller.get().finish();
        controller.pause();
        if (handBack && request != null) {
            ShadowActivity finished = shadowOf(controller.get());
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> caller = (ActivityController<? extends Activity>) request[0];
            shadowOf(caller.get()).callOnActivityResult((Integer) request[1], finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && handBack && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart().resume();
        }
        controller.stop().destroy();
        // Android removes the windows a destroyed activity left open (its dialogs)
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != controller.get()) context = ((ContextWrapper) context).getBaseContext();
            if (context == controller.get() && dialog.isShowing()) dialog.dismiss();
        }
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    String screenName() {
        if (stack.isEmpty() || background) return "";
        StringBuilder name = new StringBuilder(top().getClass().getSimpleName());
        for (Dialog dialog : dialogs()) name.append(" + ").append(owner(dialog));
        for (android.app.Fragment f : top().getFragmentManager().getFragments()) {
            // a popup added into the activity's own views rather than shown in a dialog
            if (f instanceof android.app.DialogFragment && !((android.app.DialogFragment) f).getShowsDialog() && f.isVisible()) name.append(" + ").append(popup(f));
        }
        return name.toString();
    }

    /** The dialogs the top activity shows, in the order they were shown (those of the activities below are behind it). */
    List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // a dialog shown again (its activity came back to the front) is listed once, where it was last shown
            shown.remove(dialog);
            if (dialog.isShowing() && context == top()) shown.add(dialog);
        }
        return shown;
    }

    /** The popup class behind a dialog: its fragment's class (the enclosing one for anonymous classes), else the dialog's. */
    String owner(Dialog dialog) {
        Object owner = dialog;
        for (android.app.Fragment f : top().getFragmentManager().getFragments()) {
            if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() == dialog) owner = f;
        }
        return popup(owner);
    }

    static String popup(Object owner) {
        String name = owner.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return name.replaceAll("\\$\\d+$", "").replace('$', '.');
    }

    void shot(String name) {
        if (stack.isEmpty()) return;
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            if (window.getWidth() > 0) {
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
                }
                // each window is its own layer, as the screen composes them: a cut-out shows the window below
                Bitmap layer = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(layer));
                canvas.drawBitmap(layer, (decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f, null);
            }
        }
        File file = new File(shots, String.format(Locale.ROOT, "%02d-%s.png", ++shotCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        say("  screenshot " + file.getPath());
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }

    // --- the user

    /**
     * The view with that id (the app's, else Android's, as a dialog's button1) on screen in the topmost window that
     * shows one (the last shown dialog first, then the activity), the last drawn (topmost) of those, else the first
     * one found (a pager keeps its neighbouring pages laid out off screen; a dialog's window holds buttons it does
     * not show).
     */
    View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : dialogs()) windows.add(0, dialog.getWindow().getDecorView());
        windows.add(top().getWindow().getDecorView());
        List<View> found = new ArrayList<>();
        for (View window : windows) {
            int before = found.size();
            collect(window, id, found);
            for (int i = found.size() - 1; i >= before; i--) {
                View v = found.get(i);
                if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
            }
        }
        if (!found.isEmpty()) return found.get(0);
        throw new IllegalStateException("no view " + idName + " on " + screenName());
    }

    static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    void pick(View view, int position) {
        if (view instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) view).showDropDown();
            ListPopupWindow popup = ReflectionHelpers.getField(view, "mPopup");
            // the list scrolls to the item and is laid out, so the tap finds the item's row
            popup.setSelection(position);
            run(100);
            popup.performItemClick(position);
        } else {
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        }
    }

    void item(View view, int position) {
        if (view instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view;
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            ((ViewGroup) view).getChildAt(position).performClick();
        }
    }

    /** A finger on row POSITION of a list: down at fromX of its width, across to toX, up (the same place: a tap). */
    void row(View view, int position, float fromX, float toX) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view;
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        finger(row, row.getWidth() * fromX, row.getHeight() / 2f, row.getWidth() * toX);
    }

    /** Touch events as the screen gives them to the view's window, down at (x, y) in the view, moves to toX, up, and the frames drawn meanwhile. */
    public static void finger(View view, float x, float y, float toX) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        int moves = x == toX ? 0 : 10;
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i > moves ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            float fx = i == 0 ? x : x + (toX - x) * Math.min(i, moves) / Math.max(moves, 1);
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + fx, at[1] + y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            // the screen shows a frame while the finger moves (Robolectric draws none by itself)
            draw(window);
        }
    }

    /** Swipes a pager to its next page. */
    void swipe(android.support.v4.view.ViewPager pager) {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    void back() {
        List<Dialog> dialogs = dialogs();
        if (dialogs.isEmpty()) {
            top().onBackPressed();
        } else {
            // the key goes to the last dialog's window: its key listener first, then onBackPressed
            dialogs.get(dialogs.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialogs.get(dialogs.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    // --- the device and the system

    void location(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    void locationStep(String arg) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (arg.equals("off") || arg.equals("on")) {
            for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                shadowOf(manager).setProviderEnabled(provider, arg.equals("on"));
            }
        } else {
            String[] fix = arg.split(",");
            location(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
        }
    }

    /**
     * Answers the permission prompt the top activity shows, as the user would. The prompt covers the activity, which
     * Android pauses and resumes with the answer; once refused, a permission asks for a rationale.
     */
    void permission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission prompt");
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            else shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], true);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        controller.resume();
    }

    /** Moves the clock to the next alarm and fires it. */
    void alarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        if (next == null) throw new IllegalStateException("no alarm is set");
        say("alarm at " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(next.getTriggerAtMs()));
        if (next.getTriggerAtMs() > System.currentTimeMillis()) SystemClock.setCurrentTimeMillis(next.getTriggerAtMs());
        next.operation.send();
    }

    /** Taps the latest notification, or its action with that title. */
    void notification(String action) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        if (all.isEmpty()) throw new IllegalStateException("no notification");
        Notification latest = all.get(all.size() - 1);
        say("notification: " + latest.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                + latest.extras.getCharSequence(Notification.EXTRA_TEXT));
        PendingIntent tap = latest.contentIntent;
        for (int i = 0; latest.actions != null && i < latest.actions.length; i++) {
            if (latest.actions[i].title.toString().equalsIgnoreCase(action)) tap = latest.actions[i].actionIntent;
        }
        if (!action.isEmpty() || tap != null) tap.send();
    }

    void locale(String tag) {
        String[] parts = tag.split("_");
        Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(locale);
        app.getResources().updateConfiguration(configuration, app.getResources().getDisplayMetrics());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    }

    /** The user leaves the app and starts it again from the launcher (the process is kept, as Android often does). */
    void restart() {
        say("event files waiting on the device: " + waitingEvents());
        while (!stack.isEmpty()) finish(stack.size() - 1, false);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashActivity.class)));
    }

    /** The events (event_, event10_) and pictures (event11_) the app keeps in its files until the event server takes them. */
    List<String> waitingEvents() {
        List<String> waiting = new ArrayList<>();
        for (String name : app.getFilesDir().list()) if (name.startsWith("event")) waiting.add(name);
        return waiting;
    }

    void server(String name, boolean up) throws Exception {
        SharedPreferences servers = app.getSharedPreferences("servers", Context.MODE_PRIVATE);
        switch (name) {
            case "weather": weather.up = up; break;
            case "events":
                if (up) servers.edit().putString("events_url", events.start()).commit();
                else events.stop();
                break;
            case "content":
                if (up) servers.edit().putString("content_url", content.start()).commit();
                else content.stop();
                break;
            case "marketing":
                if (up) servers.edit().putString("marketing_url", marketing.start()).commit();
                else marketing.stop();
                break;
            default: throw new IllegalArgumentException(name);
        }
    }

    /** The device restarts: the app's screens, alarms and notifications are gone, then the system says it booted. */
    void boot() {
        while (!stack.isEmpty()) finish(stack.size() - 1, false);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    }

    /** The user presses Home: the screen goes to the background (paused and stopped). */
    void home() {
        stack.get(stack.size() - 1).pause().stop();
        background = true;
    }

    /** A push message reaches the device: GCM delivers it to the app's receiver. */
    void push(String pri, String lid, String text) {
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("data", text).putExtra("pri", pri).putExtra("lid", lid), null);
    }

    /**
     * The user sets the device's time zone to the one where it is now HH:MM. The app's Calendar and Date read the
     * machine's clock, not Robolectric's: the start sets the two alike, and this sets the time of day.
     */
    void zone(String localTime) {
        long now = new java.util.Date().getTime();
        int minutes = Integer.parseInt(localTime.split(":")[0]) * 60 + Integer.parseInt(localTime.split(":")[1]);
        int offset = Math.floorMod(minutes - (int) (now / 60000 % 1440) + 720, 1440) - 720;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        say("time zone " + java.util.TimeZone.getDefault().getID() + ": " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
    }

    /** Starts an activity of the app by its class name (".MainActivity"), as Android does for an explicit intent, with string extras. */
    void open(String[] args) {
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
                args[0].startsWith(".") ? app.getPackageName() + args[0] : args[0]));
        for (int i = 1; i < args.length; i++) intent.putExtra(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        start(intent, null, -1);
        run(1000);
    }
}
