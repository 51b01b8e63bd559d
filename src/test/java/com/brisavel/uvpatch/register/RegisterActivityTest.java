/*
 * Walks a new user through the registration pager in a simulated device. It then checks what is
 * saved as the current profile and which event files are queued. Before each test the
 * WeatherServer is started, the storage, location and camera permissions are granted and
 * RegisterActivity is built; tests that need other conditions build their own. The helpers move
 * through the pages by tapping views and rows, then idling the main looper for a span of simulated
 * time, so each page change has finished before the next step. page also asserts which page is
 * current, so a step that failed to move the pager fails right there.
 */
package com.brisavel.uvpatch.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisavel.uvpatch.Home;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.SplashActivity;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.mainscreen.popups.ConnectToNetworkPopup;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.WeatherServer;

/** J2: a new profile through the registration pages. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private Application app;
    private WeatherServer weather;
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        weather = Home.weather();
        // Granted before the activity is built, so the pages run with these permissions already
        // given.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The WeatherServer is stopped after every test, whichever way it ends.
        weather.stop();
    }

    private static void run(long millis) {
        // Moves the simulated clock forward and runs everything due on the main looper up to that
        // time, so delayed posts and animations finish without real waiting.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The registration page shown now, which must be that one. */
    private View page(int position) {
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(position, pager.getCurrentItem());
        // The page fragment is found under the android:switcher tag that FragmentPagerAdapter
        // uses, made of the pager id and the position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }

    private void tap(int page, int id) {
        page(page).findViewById(id).performClick();
        // Half a second lets the page change or dialog that the tap causes settle.
        run(500);
    }

    private void choose(int page, int item) {
        RecyclerView circles = (RecyclerView) page(page).findViewById(R.id.recyclerView);
        // Scrolling first lays out the row at that position, since
        // findViewHolderForAdapterPosition gives null for rows that are not bound.
        circles.scrollToPosition(item);
        run(100);
        circles.findViewHolderForAdapterPosition(item).itemView.performClick();
        // 600 ms covers the move to the next page that a choice triggers.
        run(600);
    }

    /**
     * Each queued event is a file in the app's files directory whose name starts with event_, read
     * back whole; other files there are skipped.
     */
    private List<String> queuedEvents() throws Exception {
        List<String> events = new ArrayList<>();
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith("event_")) events.add(SplashActivity.readFileAsString(app.getFilesDir() + "/" + name));
        }
        return events;
    }

    private String dialogText() {
        // Reads the message of the latest dialog, which the details page shows as a
        // MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void theChosenValuesAreSavedAndTheEventsSentWithTheDataShareConsent() throws Exception {
        // Both the terms and the data use are accepted here; the last test taps only the terms,
        // and then no events are queued.
        tap(0, R.id.tandc_accept);
        tap(0, R.id.accept_data_usage);
        tap(0, R.id.validate_data_TV);
        choose(1, 1);
        choose(2, 2);
        // the back arrow returns to the hair colours
        tap(3, R.id.back_IV);
        // Choosing hair colour 3 replaces the earlier 2; the saved profile shows 3.
        choose(2, 3);
        choose(3, 0);
        // With skin 1, hair 3 and eyes 0 chosen, the result page must show phototype 2.
        assertEquals("2", ((TextView) page(4).findViewById(R.id.phototype_TV)).getText().toString());
        tap(4, R.id.continue_TV);
        choose(5, 2);
        choose(6, 1);
        View details = page(7);
        ((TextView) details.findViewById(R.id.name_ET)).setText("alice");
        TextView age = (TextView) details.findViewById(R.id.age_ET);
        // the age list drops down; the user scrolls to an age and taps it
        ((AutoCompleteTextView) age).showDropDown();
        // The dropdown list is read by reflection from the view's private mPopup field.
        ListPopupWindow list = ReflectionHelpers.getField(age, "mPopup");
        // Row 6 is selected and then clicked, which copies its label into the field; the profile
        // keeps 6 as the age index.
        list.setSelection(6);
        run(100);
        list.performItemClick(6);
        assertEquals("30 to 34 years old", age.getText().toString());
        ((TextView) details.findViewById(R.id.email_ET)).setText("alice@example.org");
        tap(7, R.id.validate_data_TV);

        // Validating the details saves the profile; each value is the row position chosen on its
        // page.
        UserProfile saved = UserProfile.getCurrentUserProfile(app);
        assertEquals("Alice", saved.getName());
        assertEquals("alice@example.org", saved.getEmail());
        assertEquals(1, saved.getSkinColor());
        assertEquals(3, saved.getHairColor());
        assertEquals(0, saved.getEyesColor());
        assertEquals(2, saved.getFavourite_protection_texture());
        assertEquals(1, saved.getSkinType());
        assertEquals(6, saved.getAgeIndex());
        assertTrue(saved.allowDataShare());
        List<String> events = queuedEvents();
        // Ten event files are queued, and one of them carries the age range written as 30-34
        // rather than as the label text.
        assertEquals(10, events.size());
        // The message lists all events, so a failure shows what was queued.
        assertTrue(events.toString(), events.toString().contains("30-34"));

        // After saving, the page shows the patch usage part, whose done button starts UserActivity
        // and finishes the registration.
        assertEquals(View.VISIBLE, details.findViewById(R.id.patch_usage).getVisibility());
        tap(7, R.id.imdone);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsSwallowedWhileTheLocationPopupShowsAtStart() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the location popup appears as soon as the new activity starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        run(500);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theTermsPageRestoredWithTheActivityContinues() {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        // Recreating rebuilds the activity and its page fragments from saved state; the restored
        // terms page must still move the pager on.
        controller.recreate();
        activity = controller.get();
        tap(0, R.id.tandc_accept);
        // Only the terms are accepted here, which is enough to leave page 0.
        tap(0, R.id.validate_data_TV);
        page(1);
    }

    @Test
    public void theNetworkPopupClosingWhileTheUserIsAwayIsRemoved() {
        weather.up = false;
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
        // With the server down the network popup shows; this waits until it is there.
        Home.run(() -> activity.getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG) != null);
        // the user leaves the app; then the network check's last result comes in and the weather is back
        controller.pause().saveInstanceState(new Bundle()).stop();
        weather.up = true;
        // Delivers a successful network check while the activity is stopped.
        activity.onChecked(true);
        // The popup must be gone even though the check arrived while stopped, and it stays gone
        // once the activity comes back.
        Home.run(() -> activity.getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG) == null);
        controller.restart().resume();
        assertNull(activity.getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG));
    }

    @Test
    public void aProfileAfterTheTenthTakesAFreeIndex() {
        // Profiles 0 through 10 are saved, eleven in all, so the first free index is 11.
        for (int i = 0; i <= 10; i++) new UserProfile(i).saveProfile(app);
        assertEquals(11, UserProfile.getNextIndex(app));
    }

    @Test
    public void theDetailsNeedANameAndAValidEmailAndWithoutConsentNothingIsSent() throws Exception {
        tap(0, R.id.tandc_accept);
        tap(0, R.id.validate_data_TV);
        ((CustomViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(7, false);
        run(100);
        View details = page(7);
        // With the name empty, the name message is the one shown.
        tap(7, R.id.validate_data_TV);
        assertEquals("Please enter your name", dialogText());
        ((TextView) details.findViewById(R.id.name_ET)).setText("bob");
        ((TextView) details.findViewById(R.id.email_ET)).setText("bob@example");
        tap(7, R.id.validate_data_TV);
        assertEquals("Please type a valid email address", dialogText());
        assertEquals(0, UserProfile.getNumberOfProfiles(app));

        ((TextView) details.findViewById(R.id.email_ET)).setText("");
        tap(7, R.id.validate_data_TV);
        UserProfile saved = UserProfile.getCurrentUserProfile(app);
        assertEquals("Bob", saved.getName());
        // No age was picked, which saves as index -1; data use was never accepted, so no event
        // file is queued.
        assertEquals(-1, saved.getAgeIndex());
        assertEquals(0, queuedEvents().size());
    }
}
