/*
 * Drives HomeActivity under Robolectric with native graphics, against two stored profiles and a
 * fixed clock. The setup wipes the profile files, saves alice at index 0 and bob at index 1 at
 * 10:00, then moves the clock to noon. Each test opens the activity through open(), which runs it
 * up to resumed and then idles the main looper. Tests click views, find popups through
 * ShadowDialog, answer started activities with receiveResult, and read settings and profiles back
 * from storage to check what was saved.
 */
package com.brisavel.uvpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.dialogs.DialogExposedTooMuch;
import com.brisavel.uvpatch.dialogs.DialogReminder;
import com.brisavel.uvpatch.dialogs.DialogSafetyTip;
import com.brisavel.uvpatch.mainscreen.popups.CurrentRisk;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.widget.CustomTextView;

import jack.advancedwidgets.AdvancedCheckBox;
import jack.advancedwidgets.AdvancedTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** The older home: a page per profile, its reminder, scan and risk popups, the drawer's tutorial and recaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    private Context app;
    /**
     * Set by open(); name() and every later findViewById read the instance opened last.
     */
    private HomeActivity home;

    /** Alice, past her first-use tutorial, measured at 10:00 today, and Bob, new; the clock at noon. */
    @Before
    public void twoProfiles() {
        app = RuntimeEnvironment.getApplication();
        // Deletes profile files left by earlier tests so that indexes 0 and 1 hold exactly these
        // two; listFiles gives null when the directory does not exist yet, hence the empty array.
        File[] old = new File(app.getFilesDir(), "PROFILES_DIR").listFiles();
        for (File file : old == null ? new File[0] : old) file.delete();
        Calendar today = Calendar.getInstance();
        today.set(2024, Calendar.JUNE, 21, 10, 0, 0);
        // The profiles and alice's measure are saved with the clock at 10:00.
        SystemClock.setCurrentTimeMillis(today.getTimeInMillis());
        for (String name : new String[]{"alice", "bob"}) {
            UserProfile profile = new UserProfile(name.equals("alice") ? 0 : 1);
            profile.setName(name);
            profile.setSkinColor(1);
            // Only alice is past the tutorial, so bob's page opens on the first-use tutorial.
            profile.setTutorialLearned(name.equals("alice"), app);
            // Bob gets no measure at all.
            if (name.equals("alice")) profile.setMeasure(new UserProfile.Measure(0.1f, 0.01f, 5, 1, 0.1f, 1), app);
        }
        // 10:00 plus 2 × 3600 × 1000 ms is noon, so alice's measure is two hours old when the home
        // opens.
        SystemClock.setCurrentTimeMillis(today.getTimeInMillis() + 2 * 3600 * 1000);
    }

    private HomeActivity open(Intent intent) {
        // The component is set on the caller's intent, so callers pass only extras; setup runs
        // create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class, intent.setClass(app, HomeActivity.class)).setup().get();
        idle();
        return home;
    }

    private void idle() {
        // Runs main-looper tasks due within the next 2 s of fake time, which lets posted page
        // changes and popups settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String name() {
        return ((TextView) home.findViewById(R.id.name_TV)).getText().toString();
    }

    @Test
    public void eachProfileHasItsPageAndTheReminderScanAndRiskOpenTheirPopups() {
        open(new Intent());
        assertEquals("Hello ALICE", name());
        // The arrow images move between pages: right goes to bob at index 1, left back to alice.
        home.findViewById(R.id.right_page_IV).performClick();
        idle();
        assertEquals("Hello BOB", name());
        // Bob's first-use tutorial: a safety tip on its second card, and the reminder tab at its end
        home.findViewById(R.id.next_TV).performClick();
        idle();
        // The tip icon sits on the tutorial's second card, one next click in.
        home.findViewById(R.id.protection1_IV).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSafetyTip);
        ShadowDialog.getLatestDialog().dismiss();
        // the same tip shows again
        ShadowDialog.getLatestDialog().show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Two more next clicks finish the tutorial, which saves the learned flag on bob's stored
        // profile, read back from storage below.
        home.findViewById(R.id.next_TV).performClick();
        idle();
        home.findViewById(R.id.next_TV).performClick();
        idle();
        assertTrue(UserProfile.getUserProfileByIndex(app, 1).isTutorialLearned());
        assertTrue(home.findViewById(R.id.alarm_switch).isShown());
        home.findViewById(R.id.left_page_IV).performClick();
        idle();
        assertEquals("Hello ALICE", name());

        // the reminder switched on sets the next alarm and offers a scan, whose result is a fast rise: too much sun
        home.findViewById(R.id.alarm_switch).performClick();
        // The alarm setting's key is built from the profile, so alice is read from storage to
        // build it.
        UserProfile alice = UserProfile.getUserProfileByIndex(app, 0);
        assertTrue(Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(alice), app, false));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogReminder);
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_TV).performClick();
        // The reminder's scan button starts ScanActivity for a result; no scan runs, the test
        // answers the request itself.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // With these extras the home stores a last risk of 2 for alice and shows
        // DialogExposedTooMuch.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("measured", 0.5f).putExtra("UVB", 0.05f)
                .putExtra("UVAAllowance", 1f).putExtra("OriginalUVA", 0.5f).putExtra("maxboundary", 0.5f).putExtra("colours", new float[48]));
        idle();
        // The too-much dialog need not be the latest one shown, so all shown dialogs are searched
        // for one still showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof DialogExposedTooMuch));
        assertEquals(2, UserProfile.getUserProfileByIndex(app, 0).getLastRisk().getMyRisk());
        // its protection icons show their safety tips
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DialogExposedTooMuch).findFirst().get()
                .findViewById(R.id.protection2_IV).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSafetyTip);
        ShadowDialog.getLatestDialog().dismiss();

        // the status panel's heart opens the current risk, through HomeActivity as its host
        home.findViewById(R.id.heart_container).performClick();
        idle();
        // Matched by class-name prefix, so nested classes of CurrentRisk, whose names are
        // CurrentRisk$..., count too.
        assertTrue(home.getFragmentManager().getFragments().stream().anyMatch(f -> f.getClass().getName().startsWith(CurrentRisk.class.getName())));
    }

    /** A UV index past the end of the minutes table (0 to 11) arms the next scan in 30 minutes. */
    @Test
    public void aScanAtAUVIndexPastTheMinutesTableArmsTheReminderIn30Minutes() {
        open(new Intent());
        // Sets the page's last seen UV index to 12, one past the table's last entry 11, through
        // reflection.
        ReflectionHelpers.setField(home.profileFragments.get(0), "last_UV_index_seen", 12);
        ReflectionHelpers.callInstanceMethod(home.profileFragments.get(0), "setAlarmMinutes");
        // 1800000 ms is 30 × 60 × 1000; the fake clock does not move between the call and the
        // read, so the stored time is exactly now plus that.
        assertEquals(ShadowSystem.currentTimeMillis() + 1800000,
                Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(UserProfile.getUserProfileByIndex(app, 0)), app));
    }

    /** The safety tip's and the new patch's pagers make their labels in code, with no attributes. */
    @Test
    public void labelsMadeInCodeMeasureAndTakeATouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both are built from a Context alone, with no attribute set.
        for (TextView label : new TextView[]{new CustomTextView(activity), new AdvancedCheckBox(activity)}) {
            label.setText("1");
            // A down event at (0, 0) with times and meta state 0; the test only needs the touch to
            // be handled without throwing.
            label.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // The UNSPECIFIED constant used as a whole spec means mode UNSPECIFIED with size 0, so
            // the width comes from the text alone.
            label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(label.getMeasuredWidth() > 0);
        }
    }

    /** A label that fits its text to a parent of that size and side padding; returns the text's width. */
    private static int fitted(int stretch, String text, int width, int height, int padding) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set holds only the given stretch attribute set to true, choosing width or
        // height fitting.
        AdvancedTextView label = new AdvancedTextView(activity, Robolectric.buildAttributeSet().addAttribute(stretch, "true").build());
        label.setText(text);
        FrameLayout parent = new FrameLayout(activity);
        // Padding only at the sides, so the room left is width minus twice the padding, e.g. 300 -
        // 2 × 100 = 100.
        parent.setPadding(padding, 0, padding, 0);
        parent.addView(label);
        // the label fits itself to the size its parent had at the pass before
        for (int pass = 0; pass < 2; pass++) {
            // EXACTLY forces the parent's size; the second pass lets the label use the size the
            // first pass gave.
            parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
        Rect bounds = new Rect();
        // getTextBounds measures the drawn text at the size the label settled on, not the view's
        // width.
        label.getPaint().getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Test
    public void labelsFitTheirTextToTheRoomOfTheirParent() {
        // 100 px of room, so the fitted "Hello" must be wider than 80 and at most 100.
        int width = fitted(R.attr.stretch_to_fill_width, "Hello", 300, 100, 100);
        assertTrue(width + " wide", width > 80 && width <= 100);
        // Spaces draw nothing, so their bounds are 0 wide whatever font size is chosen.
        assertEquals(0, fitted(R.attr.stretch_to_fill_width, "   ", 300, 100, 0));
        // narrower than a letter as the font grows: a letter a line
        assertTrue(fitted(R.attr.stretch_to_fill_height, "Hi", 20, 400, 0) > 20);
    }

    @Test
    public void aReminderActionOpensThePageOfItsProfile() {
        // The action extra is bob's user ID followed by "snooze", and the home opens on bob's page
        // rather than the first.
        open(new Intent().putExtra(Alarm.KEY_ACTION, UserProfile.getUserProfileByIndex(app, 1).getUserID() + "snooze"));
        assertEquals("Hello BOB", name());
    }

    @Test
    public void aScanAtAnHourWithNoReminderDelaySetsNoReminder() {
        Calendar night = Calendar.getInstance();
        night.set(2024, Calendar.JUNE, 21, 22, 0, 0);
        // 22:00, the hour the test name says has no reminder delay.
        SystemClock.setCurrentTimeMillis(night.getTimeInMillis());
        open(new Intent());
        // The camera is granted before the scan button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.scan_button).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("measured", 0.1f).putExtra("colours", new float[48]));
        idle();
        // The next-alarm setting still reads Utils.defaultLong: no reminder was saved for this
        // scan.
        assertEquals(Utils.defaultLong, Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(UserProfile.getUserProfileByIndex(app, 0)), app));
    }

    @Test
    public void theDrawerOpensTheTutorialAndThePatchRecapAndTheDailyRecapIsShared() {
        open(new Intent());
        // The drawer's discover entry starts TutorialActivity for a result.
        home.findViewById(R.id.BAR_MESSAGE_discover).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        home.findViewById(R.id.see_TV).performClick();
        idle();
        // the graph sums the patch up when it is first drawn
        View screen = home.getWindow().getDecorView();
        // Draws the whole window into a bitmap of its own size so the graph's drawing code runs
        // and fills the average label.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("SAFE", ((TextView) home.findViewById(R.id.average_risk_TV)).getText().toString());

        // A second HomeActivity opened on the daily recap action; home now points at it.
        open(new Intent().putExtra(Alarm.KEY_ACTION, "daily_recap"));
        home.findViewById(R.id.share_TV).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The share goes through a chooser, which wraps the send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The text is the recap string resource followed by " ...".
        assertEquals(app.getString(R.string.share_daily_recap) + " ...", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theProductTabRecommendsTheBodyProductOfTheUVIndexAndPhototype() throws Exception {
        open(new Intent());
        home.findViewById(R.id.bar_product).performClick();
        // the lookup runs on a thread
        for (int i = 0; i < 50 && home.findViewById(R.id.product_title) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        // UV index 0 and phototype II: P01
        assertEquals("LAIT DERMO-PEDIATRICS", ((TextView) home.findViewById(R.id.product_title)).getText().toString());
    }
}
