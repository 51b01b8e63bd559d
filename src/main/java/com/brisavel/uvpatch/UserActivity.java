/*
 * Runs the home screen of a UV patch app. It hosts the weather, status and bottom-bar fragments
 * and a tab area that shows one of the alarm, graph, product or profile screens. The screen stays
 * hidden until the first weather result arrives. Then initialiseActivity either starts a tutorial
 * or slides the views in and shows the alarm tab. Finished scans come back through
 * onActivityResult to handleScan. handleScan stores a measure, schedules the next reminder, sends
 * tracking events and posts a follow-up popup. Notification intents set flags in handleNewIntent,
 * which checkFromIntent then acts on. Location updates refresh the weather at most once every ten
 * minutes.
 */
package com.brisavel.uvpatch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.alarm.AlarmUtils;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.gson.Product;
import com.brisavel.uvpatch.gson.URLs;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragmentInterface;
import com.brisavel.uvpatch.mainscreen.BottomBarFragment;
import com.brisavel.uvpatch.mainscreen.alarm.AlarmFragment;
import com.brisavel.uvpatch.mainscreen.graph.GraphFragment;
import com.brisavel.uvpatch.mainscreen.popups.AMainScreenDialog;
import com.brisavel.uvpatch.mainscreen.popups.ConnectToNetworkPopup;
import com.brisavel.uvpatch.mainscreen.popups.CurrentRisk;
import com.brisavel.uvpatch.mainscreen.popups.DailyRecap;
import com.brisavel.uvpatch.mainscreen.popups.EndOfPatch;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;
import com.brisavel.uvpatch.mainscreen.popups.InitialTutorial;
import com.brisavel.uvpatch.mainscreen.popups.LocationPicker;
import com.brisavel.uvpatch.mainscreen.popups.ManageProfilePopup;
import com.brisavel.uvpatch.mainscreen.popups.PostScanQuestion;
import com.brisavel.uvpatch.mainscreen.popups.PostScanTutorial;
import com.brisavel.uvpatch.mainscreen.popups.Snooze;
import com.brisavel.uvpatch.mainscreen.popups.TimeForAScan;
import com.brisavel.uvpatch.mainscreen.product.HowToKeepItFullFragment;
import com.brisavel.uvpatch.mainscreen.product.ProductDecisionTree;
import com.brisavel.uvpatch.mainscreen.product.ProductFragment;
import com.brisavel.uvpatch.mainscreen.profile.ProfileFragment;
import com.brisavel.uvpatch.mainscreen.status.StatusFragment;
import com.brisavel.uvpatch.mainscreen.weather.WeatherFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.register.RegisterActivity;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAccess;
import com.brisavel.uvpatch.weather.LocationCheckPopup2;
import com.brisavel.uvpatch.widget.CustomTextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback target for the weather fragment, the hosted tab fragments, the bottom bar
 * and the Android location service, so most of its public methods are called by those parts rather
 * than from inside this class.
 */
public class UserActivity extends BaseActivity implements WeatherFragment.WeatherFragmentInterface,
        BaseHomeFragmentInterface, BottomBarFragment.BottomBarFragmentInterface, LocationListener {

    /**
     * All four request codes are handled the same way: onActivityResult sends any of them with
     * RESULT_OK to handleScan. Only SCAN_ID is passed to startActivityForResult in this class.
     */
    public static final int SCAN_ID = 1;
    public static final int SCAN_FROM_REMINDER = 99;
    public static final int SCAN_NEW_PATCH = 199;
    private static final int TUTORIAL_ID = 299;

    /**
     * Argument key for each tab fragment placed by showFragment. It is false for the first
     * fragment, which is added without animation, and true for one that arrives by card flip.
     */
    public static final String HAS_ANIMATED_FRAGMENT = "HAS_ANIMATED_FRAGMENT";
    private View weatherView, currentStatusView, tabChoiceParent, bottomBarView;
    private WeatherFragment weatherFragment;
    private StatusFragment statusFragment;
    private BottomBarFragment bottomBarFragment;
    /**
     * initialisedActivity turns true once, in initialiseActivity, and from then on stops the
     * weather callbacks from repeating the first-time setup. curveClicked is set by the
     * CurrentRisk listener and read and reset when that popup closes.
     */
    private boolean initialisedActivity, curveClicked;
    private boolean comingFromRegister;
    /**
     * These flags are set from intent extras in handleNewIntent and cleared just before they are
     * acted on. A flag therefore triggers its action at most once per intent.
     */
    private boolean isNewScan, showNewScanDialog, doScanDirectly, doSnozeDirectly, showDailyRecap;
    private CustomTextView nameTv;
    /**
     * Time in milliseconds of the last weather refresh caused by location. onCreate, a city pick
     * and onLocationChanged set it, and onLocationChanged compares against it.
     */
    private long lastLocationUpdate;
    /**
     * Minutes that must pass between location-driven refreshes. onLocationChanged multiplies it by
     * 60 to get a threshold of 600 seconds.
     */
    private static final int NUMBER_OF_MINUTES_TO_REFRESH_WEATHER = 10;
    /**
     * Tag of the tutorial popup that was open when the first scan started. handleScan uses it to
     * remove that popup without animation once the result is back.
     */
    private String dialogTag;
    private DrawerLayout drawer;
    /**
     * Returned by getMinutes when no minutes value can be found for the current UV index and hour.
     */
    public static int ALARM_OFF = -1;

    /**
     * Pairs each child row of links_container with the drawer link at the same index. Rows beyond
     * the link list are hidden, and so is every row when the list is null. For example, five rows
     * and three links hide rows 3 and 4. An IOException from URLs.getInstance is only printed,
     * which leaves the rows as the layout defines them.
     */
    private void initDrawer(){
        try {
            final URLs urls = URLs.getInstance(this);
            ViewGroup viewGroup = (ViewGroup) drawer.findViewById(R.id.links_container);
            for(int i = 0; i < viewGroup.getChildCount(); i++) {
                final TextView linkView = (TextView) viewGroup.getChildAt(i);
                // The index is copied into a final local so the click listener can capture it. The
                // link list is read again at click time.
                final int linkIndex = i;
                if(urls.getDrawerLinks() != null && i < urls.getDrawerLinks().size()) {
                    linkView.setText(urls.getDrawerLinks().get(i).getTitle());
                    linkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebActivity.start(UserActivity.this, urls.getDrawerLinks().get(linkIndex).getUrl());
                            PritatixTracker.trackEvent(UserActivity.this,
                                    urls.getDrawerLinks().get(linkIndex).getTag());
                        }
                    });
                }else{
                    // INVISIBLE rather than GONE keeps the space of the hidden row, so the other
                    // rows do not move.
                    linkView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Registration here is paired with removal in onStop, so location updates reach
        // onLocationChanged only while the activity is visible.
        super.onStart();
        new LocationAccess().setupLocationListener(this, this);  
    }

    @Override
    protected void onStop() {
        super.onStop();
        new LocationAccess().removeListeners(this, this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // A reminder notification can carry a profile index. A value of 0 or more switches the
        // current profile before anything reads it. A missing key gives -1 and leaves the
        // selection unchanged.
        if(bundle != null && bundle.getInt(Alarm.USER_PROFILE_KEY, -1) >= 0) {
            UserProfile.setCurrentUserProfileIndex(this, bundle.getInt(Alarm.USER_PROFILE_KEY, -1));
        }
        // Starts the ten-minute window, so location fixes that arrive soon after start do not
        // refresh again the weather this method already requested.
        lastLocationUpdate = System.currentTimeMillis();
        ((UVApplication) getApplication()).initialisePritatix();

        setContentView(R.layout.homescreen);
        nameTv = (CustomTextView) findViewById(R.id.name_TV);
        findViewById(R.id.manage_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(final View v) {
                // Clicks are disabled for 300 ms so a quick double tap cannot open two profile
                // popups.
                v.setClickable(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 300);

                new ManageProfilePopup().build(new ManageProfilePopup.ManageProfileListener() {
                    @Override
                    public void onClicked() {
                        startActivity(new Intent(UserActivity.this, RegisterActivity.class));
                    }

                    @Override
                    public void onUserClicked(int position) {
                        UserProfile.setCurrentUserProfileIndex(UserActivity.this, position);
                        // Restarting in a fresh task and finishing this instance rebuilds every
                        // fragment for the newly selected profile instead of updating them in
                        // place.
                        startActivity(new Intent(UserActivity.this, UserActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK));

                        UserActivity.this.finish();
                    }
                }).start(UserActivity.this);
            }
        });

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        initDrawer();

        findViewById(R.id.menu_IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });
        findViewById(R.id.drawer_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        UserProfile userProfile = getUserProfile();
        weatherView = findViewById(R.id.include_weather);
        // The weather and bottom-bar fragments come from the support fragment manager, while the
        // status fragment and the tab area use the platform manager. Each lookup must use the
        // manager that holds that fragment.
        weatherFragment = ((WeatherFragment) getSupportFragmentManager().findFragmentById(R.id.include_weather));
        statusFragment = ((StatusFragment) getFragmentManager().findFragmentById(R.id.current_status_view));
        bottomBarView = findViewById(R.id.bottom_bar);
        bottomBarFragment = ((BottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.bottom_bar));
        currentStatusView = findViewById(R.id.current_status_view);
        tabChoiceParent = findViewById(R.id.bubble_parent);

        if(userProfile.getName() != null) {
            nameTv.setLocalisedText(userProfile.getName().toUpperCase());
        }
        // Both views stay hidden until animateViewsIn slides them up after the first weather
        // result.
        weatherView.setVisibility(View.INVISIBLE);
        currentStatusView.setVisibility(View.INVISIBLE);

        // Without location the weather is not requested here. The check popup is shown instead,
        // and request code LOCATION_SETTINGS retries once location is on.
        if(new LocationAccess().isLocationEnabled(this)) {
            weatherFragment.refreshWeather(this);
        } else {
           new LocationCheckPopup2().build().start(this);
        }
    }

    /**
     * Runs once, from onWeatherDataRetrieved. A profile that has never scanned gets the initial
     * tutorial with the content hidden. A profile that has scanned but not seen the post-scan
     * tutorial gets that tutorial. Otherwise both panels animate in, the alarm tab is shown, and
     * the launch intent is replayed, so notification actions run only once the screen is ready.
     */
    private void initialiseActivity() {
        findViewById(R.id.manage_profile).setVisibility(View.VISIBLE);
        initialisedActivity = true;
        final UserProfile userProfile = getUserProfile();
        if(!userProfile.hasUserScannedYet()) {
            findViewById(R.id.content_parent).setVisibility(View.INVISIBLE);
            showNoScanTutorial(userProfile);
        } else {
            if (!userProfile.hasPostScanTutorialBeenSeen()) {
                findViewById(R.id.content_parent).setVisibility(View.INVISIBLE);
                showPostScanTutorial(false);
            } else {
                animateViewsIn(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        findViewById(R.id.content_parent).setVisibility(View.VISIBLE);

                        showFragment(new AlarmFragment());

                        // Handles the intent that launched the activity. Later intents reach
                        // handleNewIntent through onNewIntent.
                        handleNewIntent(getIntent());
                    }
                });

                // Called as soon as the animation starts rather than from its end listener.
                downloadFilesIfNeeded();
            }
        }
    }

    /*
     * Interface from BaseHomeFragmentInterface, used to give the fragments hosted here a way to
     * switch themselves via their contents, i.e. showing the growth curve graph
     */
    @Override
    public void showFragment(Fragment fragment) {
        // Moves the bottom-bar arrow for the four known tab types. Other fragments, such as
        // HowToKeepItFullFragment, leave the arrow where it was. The first fragment is added
        // without animation. A later one replaces the current tab with a card flip only if its
        // class differs. If the class is the same, the passed fragment is dropped and the existing
        // one stays.
        Bundle arguments = fragment.getArguments();
        if(arguments == null) {
            //need to make an empty bundle so that we can set any parameters if we like
            arguments = new Bundle();
        }
        if(fragment instanceof GraphFragment) {
            bottomBarFragment.showArrowById(R.id.bar_curve);
        } else if(fragment instanceof AlarmFragment) {
            bottomBarFragment.showArrowById(R.id.bar_alarms);
        } else if(fragment instanceof ProductFragment) {
            bottomBarFragment.showArrowById(R.id.bar_product);
        } else if(fragment instanceof  ProfileFragment) {
            bottomBarFragment.showArrowById(R.id.bar_profile);
        }

        // The "tab_fragment" tag is how every method in this class finds the fragment shown in the
        // tab area.
        Fragment current = getFragmentManager().findFragmentByTag("tab_fragment");
        if(current == null) {
            arguments.putBoolean(HAS_ANIMATED_FRAGMENT, false);
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().replace(R.id.bubble_parent,
                    fragment, "tab_fragment").commit();
        } else {
            //only do a card flip if we're changing fragments
            if(!current.getClass().equals(fragment.getClass())) {
                arguments.putBoolean(HAS_ANIMATED_FRAGMENT, true);
                fragment.setArguments(arguments);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                                R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                        .replace(R.id.bubble_parent, fragment, "tab_fragment").commit();
            }
            // commit() is scheduled rather than run at once, so this refresh sees the fragment
            // that was present before any replace. Tapping the alarm tab while it is already shown
            // refreshes it in place.
            attemptRefreshAlarm();
        }
    }

    private void attemptRefreshAlarm() {
        // Does nothing unless the tab area currently holds an AlarmFragment. The fragment receives
        // the current profile. Snooze, the scan-reminder dialog and showFragment all call this.
        Fragment current = getFragmentManager().findFragmentByTag("tab_fragment");
        if(current != null && current instanceof AlarmFragment) {
            ((AlarmFragment) current).refreshAlarm(getUserProfile());
        }
    }

    /**
     * Only the weather panel is animated here. The status panel stays hidden until a scan result
     * makes handleScan show it. When the tutorial finishes, the scan is opened as a new patch for
     * a new profile. The tutorial's tag is kept so handleScan can remove the popup afterwards.
     */
    private void showNoScanTutorial(final UserProfile userProfile) {
        comingFromRegister = true;

        animateViewsIn(false, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                new InitialTutorial().build(weatherView, weatherFragment, userProfile, bottomBarView,
                bottomBarFragment).onFinished(new IPopupCreator.OnFinishedListener() {
            @Override
            public void onFinishing(String tag) {
                PritatixTracker.trackPage(UserActivity.this, "/scan_now");
                Intent myIntent = new Intent(UserActivity.this, ScanActivity.class);
                Bundle extras = new Bundle();
                extras.putInt(ScanActivity.UV_INDEX_KEY, weatherFragment.getUVIndex());
                extras.putBoolean(ScanActivity.NEW_PATCH_KEY, true);
                extras.putBoolean(ScanActivity.NEW_PROFILE_KEY, true);
                myIntent.putExtras(extras);
                startActivityForResult(myIntent, SCAN_ID);

                dialogTag = tag;
            }

            @Override
            public void onClosed(String tag) {
            }
        }).start(UserActivity.this);
            }
        });
    }

    private void animateViewsIn(boolean animate, final AnimatorListenerAdapter animatorListener) {
        // The view is first moved one full screen height below its place. The animator then brings
        // it back to translation 0 over 600 ms.
        weatherView.setVisibility(View.VISIBLE);
        //animate it off the screen
        weatherView.setTranslationY(getResources().getDisplayMetrics().heightPixels);
        //then animate it into view
        ViewPropertyAnimator weatherViewAnimator = weatherView.animate()
                .translationYBy(-getResources().getDisplayMetrics().heightPixels)
        .translationY(0).setDuration(600);
        // With animate true, the status panel starts its own 900 ms slide only after the weather
        // panel lands, and the caller's listener fires at the end of that second slide, about 1.5
        // s in total. With false, the listener fires after the weather slide and the status panel
        // is not touched.
        if(animate) {
            weatherViewAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    currentStatusView.setVisibility(View.VISIBLE);
                    //animate it off the screen
                    currentStatusView.setTranslationY(getResources().getDisplayMetrics().heightPixels);
                    //then animate it into view
                    final ViewPropertyAnimator currentStatusViewAnimator = currentStatusView.animate()
                            .translationYBy(-getResources().getDisplayMetrics().heightPixels)
                            .translationY(0).setDuration(900);
                    currentStatusViewAnimator.setListener(animatorListener);
                }
            });
        } else {
            weatherViewAnimator.setListener(animatorListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans or other non-OK results are ignored, so no measure is stored and no
        // reminder is rescheduled.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_ID && resultCode == RESULT_OK) {
            handleScan(data);
        } else if (requestCode == SCAN_FROM_REMINDER && resultCode == RESULT_OK) {
            handleScan(data);
        } else if (requestCode == SCAN_NEW_PATCH && resultCode == RESULT_OK) {
            handleScan(data);
        } else if (requestCode == TUTORIAL_ID && resultCode == RESULT_OK) {
            handleScan(data);
        } else if(requestCode == LocationCheckPopup2.LOCATION_SETTINGS) {
            if(new LocationAccess().isLocationEnabled(this)) {
                AMainScreenDialog dialog = (AMainScreenDialog) getFragmentManager()
                        .findFragmentByTag(LocationCheckPopup2.TAG);
                if (dialog != null) {
                    dialog.dismiss();
                }

                weatherFragment.refreshWeather(this);
            }

        }
    }

    /**
     * Returns 30 when the UV index is unknown (-1) or larger than the "index" array. Otherwise it
     * takes the array entry at that index and looks up the current hour as a string key,
     * converting the stored minutes to milliseconds. For example, UV index 5 at 14:xx with
     * "14":"20" gives 20 × 60 × 1000 = 1,200,000. A missing hour or any read or parse failure
     * gives ALARM_OFF.
     */
    private int getMinutes(int uvIndex){

        if (uvIndex == -1) {
            return 30;
        }

        try {
            JSONObject json = new JSONObject(AlarmUtils.readMinutesFile(this));
            JSONArray jsonArray = json.getJSONArray("index");

            if (uvIndex > jsonArray.length()) {
                return 30;
            }

            JSONObject minutesForCurrHour = jsonArray.getJSONObject(uvIndex);
            Calendar calendar = Calendar.getInstance();
            long time = System.currentTimeMillis();

            calendar.setTime(new Date(time));
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            String hourStr = String.valueOf(hour);
            if (minutesForCurrHour.has(hourStr)) {
                return Integer.valueOf(minutesForCurrHour.getString((hourStr))) * 60 * 1000;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return ALARM_OFF;
    }

    /**
     * Chooses when the next scan reminder fires. If today's measure called for sunscreen and none
     * was used, the reminder repeats in 30 minutes whatever the hour. Otherwise the time of day
     * decides, as the branches below show. For example, at 10:15 with one measure already today,
     * the reminder fires at 11:45.
     */
    public void setNextAlarm() {
        UserProfile userProfile = getUserProfile();
        //if the user should have used sunscreen after today's measure but didn't,
        //remind again in 30 minutes
        if (userProfile.didImeasureToday() && userProfile.getLastMeasure().shouldHaveUsedSuncreen()
                && userProfile.getLastMeasure().getUsedSunscreen() == false) {
            Utils.setAlarmTo(System.currentTimeMillis() + 1800000L, this, userProfile);
        } else {
            int alarmTimer = userProfile.getLastMeasuresSortedOfToday().size() == 0 ? 1800000 : 5400000;

            Calendar calendar = Calendar.getInstance();

            // The cutoff is 17:30. At 17:29 the else branch runs and the reminder falls at 17:59
            // or 18:59. At 17:30 it moves to 09:00 the next day.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 18 || (calendar.get(Calendar.HOUR_OF_DAY) == 17 && calendar.get(Calendar.MINUTE) >= 30)) {
                //If it is displaying after 17:30, it will display the next day at 9.00.
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(calendar.getTimeInMillis());
                // Calendar.add rolls the month and year as needed, so 31 December moves to 1
                // January.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.set(Calendar.MINUTE, 0);
                Utils.setAlarmTo(calendar.getTimeInMillis(), this, userProfile);
            } else {
                // Before 09:00 the reminder fires at 09:00 the same day. For example, a call at
                // 07:40 fires at 09:00.
                if (calendar.get(Calendar.HOUR_OF_DAY) < 9) {
                    //If it is displaying before 9.00, it will display the day at 9.00.
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(calendar.getTimeInMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, 9);
                    calendar.set(Calendar.MINUTE, 0);
                    Utils.setAlarmTo(calendar.getTimeInMillis(), this, userProfile);
                } else {
                    //30 minutes after the first measure of the day, an hour and a half after later ones
                    Utils.setAlarmTo(System.currentTimeMillis() + alarmTimer, this, userProfile);
                }
            }
        }
    }

    /**
     * Expects a result intent with extras, since the extras are read without a null check. Removes
     * the tutorial popup if one was open, then decides whether the scan is stored. Several steps
     * read the profile's previous state before setMeasure and setUserScanned change it, so their
     * order matters.
     */
    public void handleScan(Intent data) {
        if(dialogTag != null) {
            AMainScreenDialog dialog = (AMainScreenDialog) getFragmentManager().findFragmentByTag(dialogTag);
            if (dialog != null) {
                dialog.noAnimationDismissAllowStateLoss();
            }
        }

        final UserProfile userProfile = getUserProfile();
        currentStatusView.setVisibility(View.VISIBLE);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // A missing "patch_id" becomes "", so the comparisons with the stored patch id below
        // cannot hit a null receiver.
        final Bundle extras = data.getExtras();
        String patchId = extras.getString("patch_id");
        if (patchId == null) {
            patchId = "";
        }

        /*
            A scan of the current patch is only saved if the user has not scanned yet, or if it
            comes more than 3 minutes after the last measure and between 08:00 and 19:00.
            Scans of a different patch are always saved.
         */
        if ((!patchId.equals(userProfile.getCurrentPatchId())) ||
                (!userProfile.hasUserScannedYet()) ||
                ((System.currentTimeMillis()
                        - (userProfile.getLastMeasure().getTimestamp())) / 1000 / 60) > 3) {
            // This inner test applies the 08:00–19:00 window. The outer test has already passed on
            // the patch id, on a first scan, or on the three-minute gap.
            if ((!patchId.equals(userProfile.getCurrentPatchId())) ||
                    ((calendar.get(Calendar.HOUR_OF_DAY) >= 8) && (calendar.get(Calendar.HOUR_OF_DAY) < 19)) ||
                    (!userProfile.hasUserScannedYet())) {

                //Register the daily recap alarm
                (new Alarm()).setAlarmForDailyRecap(this, getUserProfile());

                // Bundle.getFloat and getInt return 0 for a missing key, so an absent value is
                // stored as 0 rather than failing.
                float UVAIndex = extras.getFloat("measured");
                float uvaAllowance = extras.getFloat("UVAAllowance");
                float originalUVA = extras.getFloat("OriginalUVA");
                float maxBoundary = extras.getFloat("maxboundary");
                float UVBIndex = extras.getFloat("UVB");
                int imgWidth = extras.getInt("width");
                int imgHeight = extras.getInt("height");
                // The image bytes come from a static field on ScanActivity, not from the result
                // intent, unlike the other values.
                byte[] imgData = ScanActivity.last_buff_result;

                float[] colourValues = extras.getFloatArray("colours");

                userProfile.setCurrentPatchId(patchId);

                new EventTracker(this, userProfile).sendImage(imgData, imgWidth, imgHeight);

                int localUVIndex = weatherFragment.getUVIndex();
                // Captured before setMeasure replaces it, so the EV11 event can compare the new
                // measure with the one before.
                UserProfile.Measure previousmeasure = userProfile.getLastMeasure();

                UserProfile.Measure measure = new UserProfile.Measure(UVAIndex, UVBIndex, localUVIndex,
                        uvaAllowance, originalUVA, maxBoundary);

                // Runs before setMeasure. The first scan of the day therefore finds no measures
                // for today and gets the 30-minute timer, while later scans get 90 minutes.
                setNextAlarm();

                // A UVA reading of 0.8 or more, for example 0.85, marks the patch as needing a
                // new-patch scan. Anything lower, such as 0.79, clears that mark.
                if (UVAIndex >= 0.8F) {
                    Utils.toggleObbligationNewScan(getUserProfile(), true, this);
                } else {
                    Utils.toggleObbligationNewScan(getUserProfile(), false, this);
                }

                // Skipped on the very first scan, which stores no last risk or heart percentage.
                // On the first scan of a later day, the measure keeps its real zone but the stored
                // last risk becomes zone -1, because didImeasureToday still reflects earlier days.
                if (userProfile.hasUserScannedYet()) {
                    UserProfile.RiskZone risk = new UserProfile.RiskZone(userProfile.getZoneForMeasure(measure));
                    measure.setRiskSuffered(risk);

                    if (!userProfile.didImeasureToday()) {
                        risk = new UserProfile.RiskZone(-1);
                    }

                    userProfile.setLastPercentageHeart(userProfile.getPercentOfSafeZone(measure, this),
                            this);
                    userProfile.setLastRisk(risk, this);
                }

                // Stored after the risk step so the measure is saved with its risk zone attached.
                userProfile.setMeasure(measure, this);
                if (comingFromRegister) {
                    comingFromRegister = false;
                }
                new EventTracker(this, userProfile).sendEV12("on");
                new EventTracker(this, userProfile).sendEV13(userProfile.getLastRisk(), getUvIndex());
                new EventTracker(this, userProfile).sendEV20();

                // EV11 is built as XML from the new and previous measures, logged, wrapped by
                // generate_event and then sent. It uses a single tracker instance, unlike the
                // one-off trackers around it.
                EventTracker eventTracker = new EventTracker(this, userProfile);
                eventTracker.setUserProfile(userProfile);
                String xmlEV11 = eventTracker.EV11(measure, previousmeasure);
                Log.i("EV_11", xmlEV11);
                String ev11 = eventTracker.generate_event("EV11", xmlEV11);
                eventTracker.sendEvent(ev11);

                // "%.0f" rounds to a whole number using the default locale, so 2.6 is sent as "3".
                new EventTracker(this, userProfile).sendEV21(String.format("%.0f", UVAIndex), String.format("%.0f", UVBIndex));
                new EventTracker(this, userProfile).sendEV31(colourValues);

                Alarm.sendEV16(this, userProfile);
                //this marks that a user has scanned
                userProfile.setUserScanned(true);

                // Persists the patch id, measure, risk and scanned flag set above in one save.
                userProfile.saveProfile(this);

                //show the follow-up popup once the current work on the main thread is done
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!userProfile.hasPostScanTutorialBeenSeen()) {
                            showPostScanTutorial(true);
                        } else {
                            showPostScanQuestion();
                        }
                    }
                });
            }
        }
    }

    /**
     * With fromScan true, the tutorial starts at once because the panels are already visible, and
     * closing it leads to the post-scan question. With false, from initialiseActivity, the panels
     * animate in first, the content is revealed when the tutorial finishes, and closing it shows
     * the alarm tab. Finishing marks the tutorial as seen and saves it, so it runs once per
     * profile.
     */
    private void showPostScanTutorial(final boolean fromScan) {
        final PostScanTutorial tutorial = new PostScanTutorial().build(statusFragment,
                bottomBarView, getUserProfile()).onFinished(new IPopupCreator.OnFinishedListener() {
            @Override
            public void onFinishing(String tag) {
                UserProfile userProfile = getUserProfile();
                userProfile.setHasPostScanTutorialBeenSeen(true);
                userProfile.saveProfile(UserActivity.this);
                if(!fromScan) {
                    findViewById(R.id.content_parent).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClosed(String tag) {
                if(fromScan) {
                    showPostScanQuestion();
                } else {
                    showFragment(new AlarmFragment());
                }
            }
        });
        if(!fromScan) {
            animateViewsIn(true, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    tutorial.start(UserActivity.this);
                }
            });
        } else {
            tutorial.start(this);
        }
    }

    /**
     * Picks the popup that follows a stored scan. Each path ends by choosing a tab when the popup
     * closes.
     */
    private void showPostScanQuestion() {
        List<UserProfile.Measure> measures = getUserProfile().getMeasures();
        //on a low UV index or the first ever measure, show the current risk
        //and then send the user to the alarm screen or the growth curve
        boolean firstEverMeasure = measures == null || measures.size() <= 1;
        // For example, UV index 2 shows CurrentRisk, and so does a profile with only one stored
        // measure. UV index 5 with two or more measures shows the sunscreen question.
        if(weatherFragment.getUVIndex() < 3 || firstEverMeasure) {
            findViewById(R.id.content_parent).setVisibility(View.VISIBLE);
            new CurrentRisk().build(getUserProfile(), weatherFragment.getUVIndex())
                    .setCurrentRiskListener(new CurrentRisk.CurrentRiskListener() {
                        @Override
                        public void onProgressCurveClicked() {
                            curveClicked = true;
                        }
                    }).onFinished(new IPopupCreator.OnFinishedListener() {
                @Override
                public void onFinishing(String tag) {
                }

                @Override
                public void onClosed(String tag) {
                    if(curveClicked) {
                        curveClicked = false;
                        showFragment(new GraphFragment());
                    } else {
                        showFragment(new AlarmFragment());
                    }
                }
            }).start(this);
        } else {
            final PostScanQuestion postScanQuestion = new PostScanQuestion();
            postScanQuestion.build(getUserProfile(), weatherFragment.getUVIndex()).onFinished(new IPopupCreator.OnFinishedListener() {
                @Override
                public void onFinishing(String tag) {
                    findViewById(R.id.content_parent).setVisibility(View.VISIBLE);
                    updateStatus();
                }

                @Override
                public void onClosed(String tag) {
                    switch(postScanQuestion.getFinishedStatus()) {
                        case CURRENT_RISK_CLICKED:
                            showFragment(new GraphFragment());
                            break;
                        case NO_SUNSCREEN:
                            // The product tab is placed first and a CurrentRisk popup opens over
                            // it. A curve click in that popup switches straight to the graph.
                            showProductFragment();

                            new CurrentRisk().build(getUserProfile(), weatherFragment.getUVIndex())
                                    .setCurrentRiskListener(new CurrentRisk.CurrentRiskListener() {
                                        @Override
                                        public void onProgressCurveClicked() {
                                            showFragment(new GraphFragment());
                                        }
                                    }).start(UserActivity.this);
                            break;
                        case NOT_USED_SUNSCREEN:
                            // Reschedules the reminder from the profile as it is after the
                            // question.
                            setNextAlarm();
                            //make it fall through to the default behaviour - we still want to show the alarm
                        default:
                            showFragment(new AlarmFragment());
                            break;
                    }
                }
            }).start(this);
        }
    }

    /**
     * Asks the product decision tree for products that match the profile and the current UV index.
     * A null result, or a FileNotFoundException while loading the tree, shows
     * HowToKeepItFullFragment instead. In that case showFragment leaves the bottom-bar arrow where
     * it was.
     */
    private void showProductFragment() {
        Product[] result = null;
        try {
            result = new ProductDecisionTree().init(this).
                    getProductReference(this, getUserProfile(), getUvIndex());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if(result != null) {
            showFragment(ProductFragment.newInstance(result));
        } else {
            showFragment(HowToKeepItFullFragment.newInstance(false));
        }
    }

    @Override
    public UserProfile getUserProfile() {
        // Looked up on every call rather than kept in a field, so it follows changes made by
        // setCurrentUserProfileIndex.
        return UserProfile.getCurrentUserProfile(this);
    }

    @Override
    public Location getLocation() {
        return new LocationAccess().getLocation(this);
    }

    @Override
    public void onCityClicked() {
        // A picked city is stored. A null pick clears the stored location. Either way the weather
        // refreshes now and the ten-minute location window restarts, so the next location fix does
        // not refresh again straight away.
        new LocationPicker().build().setLocationPickerInterface(new LocationPicker.LocationPickerInterface() {
            @Override
            public void onLocationPicked(Location location) {
                if(location != null) {
                    new LocationAccess().storeLocation(UserActivity.this, location);
                } else {
                    new LocationAccess().clearStoredLocation(UserActivity.this);
                }
                lastLocationUpdate = System.currentTimeMillis();
                weatherFragment.refreshWeather(UserActivity.this);
            }
        }).start(this);
    }

    @Override
    public void onErrorGettingWeather(Exception exception) {
        // The tag check keeps a second network popup from stacking on repeated errors. The
        // connection check below still starts on every error.
        if(getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG) == null) {
            new ConnectToNetworkPopup().build().start(this);

            if(exception != null) {
                exception.printStackTrace();
            }

            //hide the profile button until the weather is loaded
            findViewById(R.id.manage_profile).setVisibility(View.INVISIBLE);

            // Only before first setup is the progress indicator hidden, because after setup it is
            // already gone.
            if(!initialisedActivity) {
                findViewById(R.id.home_progress).setVisibility(View.INVISIBLE);
            }
        }
        startInternetConnectionThread();
    }

    @Override
    public void onWeatherDataRetrieved() {
        // Both branches run the same first-time setup. The first also stops the connection check
        // and closes the network popup that an earlier failure opened.
        final AMainScreenDialog dialog = (AMainScreenDialog) getFragmentManager()
                .findFragmentByTag(ConnectToNetworkPopup.TAG);
        if(dialog != null) {
            stopInternetConnectionThread();
            dialog.dismiss();
            if(!initialisedActivity) {
                initialiseActivity();
                findViewById(R.id.home_progress).setVisibility(View.GONE);
            }
        } else if(!initialisedActivity) {
            initialiseActivity();
            findViewById(R.id.home_progress).setVisibility(View.GONE);
        }

        //make it definitely there
        findViewById(R.id.manage_profile).setVisibility(View.VISIBLE);
    }

    @Override
    public void startingWeatherRequest() {
        // The progress indicator appears only before first setup, so later refreshes happen
        // without it.
        if(!initialisedActivity && findViewById(R.id.home_progress) != null) {
            findViewById(R.id.home_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getUvIndex() {
        return weatherFragment.getUVIndex();
    }

    @Override
    public View getBubbleParent() {
        return tabChoiceParent;
    }

    @Override
    public void onScanClicked() {
        if (Utils.doIHaveToScanANewPatch(this, getUserProfile())) {
            final EndOfPatch endOfPatch = new EndOfPatch();
            endOfPatch.build(bottomBarFragment, getUserProfile())
                    .onFinished(new IPopupCreator.OnFinishedListener() {
                        @Override
                        public void onFinishing(String tag) {

                        }

                        @Override
                        public void onClosed(String tag) {
                            switch (endOfPatch.getAction()) {
                                case SCAN:
                                    Intent myIntent = new Intent(UserActivity.this, ScanActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putInt(ScanActivity.UV_INDEX_KEY, weatherFragment.getUVIndex());
                                    extras.putBoolean(ScanActivity.NEW_PATCH_KEY, true);
                                    myIntent.putExtras(extras);
                                    startActivityForResult(myIntent, SCAN_ID);
                                    break;
                            }
                        }
                    })
                    .start(UserActivity.this);
        } else if (Utils.canGoToScan(this)) {
            Intent myIntent = new Intent(UserActivity.this, ScanActivity.class);
            Bundle extras = new Bundle();
            extras.putInt(ScanActivity.UV_INDEX_KEY, weatherFragment.getUVIndex());
            myIntent.putExtras(extras);
            startActivityForResult(myIntent, SCAN_ID);
        }
    }

    @Override
    public void onProfileClicked() {
        showFragment(new ProfileFragment());
    }

    @Override
    public void onAlarmClicked() {
        showFragment(new AlarmFragment());
    }

    @Override
    public void onGraphClicked() {
        showFragment(new GraphFragment());
    }

    @Override
    public void onProductClicked() {
        showProductFragment();
    }

    @Override
    protected void onResume() {
        // Android calls onActivityResult before onResume. The status therefore already reflects a
        // measure just stored by handleScan.
        super.onResume();
        updateStatus();
    }

    public void updateStatus() {
        UserProfile profile = getUserProfile();
        statusFragment.defineRisk(profile.getLastRisk(), profile.getLastMeasure(), true,
                profile, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if(bundle != null && bundle.getInt(Alarm.USER_PROFILE_KEY, -1) >= 0
                && bundle.getInt(Alarm.USER_PROFILE_KEY, -1)
                != UserProfile.getCurrentUserProfileIndex(UserActivity.this)) {
            UserProfile.setCurrentUserProfileIndex(UserActivity.this, bundle.getInt(Alarm.USER_PROFILE_KEY, -1));
            startActivity(new Intent(UserActivity.this, UserActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } else {
            handleNewIntent(intent);
        }
    }

    /**
     * Scans every extra key. Any key that contains KEY_NEW_SCAN sets isNewScan from its boolean.
     * The action check does not depend on the loop key, so it gives the same result on every pass.
     * Within an action, "scan" wins over "snooze", which wins over "daily_recap". The dialog is
     * then shown if asked for, and checkFromIntent runs the chosen action.
     */
    public void handleNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.contains(Alarm.KEY_NEW_SCAN)) {
                    isNewScan = bundle.getBoolean(key);
                    showNewScanDialog = true;
                }

                if (bundle.containsKey(Alarm.KEY_ACTION)) {
                    String action = bundle.getString(Alarm.KEY_ACTION);
                    if (action != null) {
                        if (action.contains("scan")) {
                            doScanDirectly = true;
                        } else if (action.contains("snooze")) {
                            doSnozeDirectly = true;
                        } else if (action.contains("daily_recap")) {
                            showDailyRecap = true;
                        }
                    }
                }
            }

            // The dialog is shown for a new scan, or for a reminder when checkReminderStatus
            // agrees. Otherwise nothing is shown. The flag is cleared, so a later intent (a
            // notification's Scan or Snooze) does not show it again.
            if (showNewScanDialog) {
                showNewScanDialog = false;
                if (!isNewScan && Utils.checkReminderStatus(this, getUserProfile())) {
                    showItsNewScanDialog(true);
                } else if (isNewScan) {
                    showItsNewScanDialog(true);
                }
            }

            checkFromIntent();
        }
    }


    /**
     * Each flag is cleared before it is acted on, so a second call with the same state does
     * nothing. More than one action can run in one call if more than one flag is set.
     */
    private void checkFromIntent() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (doScanDirectly) {
            doScanDirectly = false;

            Intent myIntent = new Intent(this, ScanActivity.class);
            Bundle extras = new Bundle();
            extras.putInt(ScanActivity.UV_INDEX_KEY, getUvIndex());
            myIntent.putExtras(extras);
            // Uses SCAN_ID, so the result reaches handleScan like a scan started from the bottom
            // bar.
            startActivityForResult(myIntent, SCAN_ID);

            // The reminder's notification id is the profile index, for both the scan and the snooze
            // actions; the daily recap uses its own id.
            mNotificationManager.cancel(getUserProfile().getIndex());
        }

        if (doSnozeDirectly) {
            doSnozeDirectly = false;

            new Snooze().build(getUserProfile()).onFinished(new IPopupCreator.OnFinishedListener() {
                @Override
                public void onFinishing(String tag) {
                    // The alarm tab, if shown, refreshes once the snooze popup finishes, so it
                    // shows the new reminder time.
                    attemptRefreshAlarm();
                }

                @Override
                public void onClosed(String tag) {

                }
            }).start(UserActivity.this);

            mNotificationManager.cancel(getUserProfile().getIndex());
        }

        if (showDailyRecap) {
            showDailyRecap = false;

            showDailyRecap();

            mNotificationManager.cancel(Alarm.DAILY_RECAP_ID);
        }
    }

    /**
     * Shows the recap only between 19:00 and 23:59. At 18:59 nothing appears, although
     * checkFromIntent still cancels the recap notification.
     */
    public void showDailyRecap() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        if (cal.get(Calendar.HOUR_OF_DAY) >= 19 &&
                cal.get(Calendar.HOUR_OF_DAY) <= 23) {
            new DailyRecap().build(getUserProfile()).start(this);
        }
    }

    @Override
    public void showItsNewScanDialog(boolean showOptions) {
        // Two listeners are attached: one passed to build and one through onFinished. Both refresh
        // the alarm tab on finishing. Any close action other than SCAN switches the reminder off.
        // SCAN goes through onScanClicked once the popup closes, so the new-patch check still
        // applies.
        final TimeForAScan timeForAScan = new TimeForAScan();
        timeForAScan.build(getUserProfile(), bottomBarFragment, showOptions,
                new IPopupCreator.OnFinishedListener() {
                    @Override
                    public void onFinishing(String tag) {
                        attemptRefreshAlarm();
                    }

                    @Override
                    public void onClosed(String tag) {

                    }
                })
                .onFinished(new IPopupCreator.OnFinishedListener() {
                    @Override
                    public void onFinishing(String tag) {
                        if (timeForAScan.getCloseAction() != TimeForAScan.CloseAction.SCAN) {
                            Utils.switchOffAlarm(UserActivity.this, getUserProfile());
                        }
                        attemptRefreshAlarm();
                    }

                    @Override
                    public void onClosed(String tag) {
                        if (timeForAScan.getCloseAction() == TimeForAScan.CloseAction.SCAN) {
                            onScanClicked();
                        }
                    }
                })
                .start(this);
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        long currentTime = System.currentTimeMillis();

        // Integer division truncates, so 599.9 seconds counts as 599 and does not trigger a
        // refresh. Fixes below the threshold are dropped, not queued.
        long diffInSeconds = ((currentTime - lastLocationUpdate) / 1000);

        if(diffInSeconds >= NUMBER_OF_MINUTES_TO_REFRESH_WEATHER* 60) {
            Log.i("LOCATION_UPDATE", currentTime + ": " + location);
            // The timestamp is reset only when a refresh happens. The next refresh therefore comes
            // at least 600 seconds after this one.
            weatherFragment.refreshWeather(this);
            lastLocationUpdate = currentTime;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onBackPressed() {
        // While the network or location popup is present, back does nothing. The user cannot leave
        // the screen until weather and location are available.
        if(getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG) == null
                && getFragmentManager().findFragmentByTag(LocationCheckPopup2.TAG) == null) {
            super.onBackPressed();
        }
    }

    @Override
    public void onChecked(boolean isConnected) {
        // A connection check that succeeds while the weather fragment is not attached is ignored.
        // A failed check leaves the network popup up.
        if(isConnected && weatherFragment.isAdded()) {
            weatherFragment.refreshWeather(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //instance state is intentionally not saved
    }
}
