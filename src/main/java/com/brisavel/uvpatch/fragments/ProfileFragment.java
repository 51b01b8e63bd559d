/*
 * Runs the home screen for one user profile: a sun-risk arrow and heart gauge, a weather and UV
 * header, and a bottom bar whose tabs swap one card inside bubble_parent. The UV index comes from
 * a chain of up to three weather requests and is kept in last_UV_index_seen, which then feeds the
 * scan intent, the product lookup and the scan delay. A scan result returns through
 * onActivityResult, sends events, schedules the next alarm, stores the measure, redraws the gauge
 * through defineRisk and then steps through follow-up cards. setPage must run before onCreateView,
 * and isCurveLoading and tutorialWorking gate the clicks that clickListener handles.
 */
package com.brisavel.uvpatch.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.kyleduo.switchbutton.SwitchButton;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.HomeActivity;
import com.brisavel.uvpatch.MainActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.ScanActivity;
import com.brisavel.uvpatch.TutorialActivity;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.dialogs.DialogExposedTooMuch;
import com.brisavel.uvpatch.dialogs.DialogNewPatch;
import com.brisavel.uvpatch.dialogs.DialogReminder;
import com.brisavel.uvpatch.dialogs.DialogSafetyTip;
import com.brisavel.uvpatch.dialogs.DialogSunstockWarning;
import com.brisavel.uvpatch.dialogs.StandardDialog;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.objects.DecisionTree;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.utils.ViewPopulater;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatch.widget.CutOutCircleView;
import com.brisavel.uvpatch.widget.GraphView;
import com.brisavel.uvpatch.widget.TransparentCircleView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {
    /**
     * Request codes for ScanActivity, each handled in onActivityResult: all three run
     * handleBundleFromScan and inflateViewAfterScan on RESULT_OK. SCAN_FROM_REMINDER also switches
     * the reminder off first, and SCAN_NEW_PATCH resets the patch state first, so the new measure
     * starts from an empty heart.
     */
    public static final int SCAN_ID = 1, SCAN_FROM_REMINDER = 99, SCAN_NEW_PATCH = 199;
    /**
     * Used only to start TutorialActivity from the discover button; onActivityResult has no branch
     * for it, so that result changes nothing here.
     */
    private static final int TUTORIAL_ID = 299;
    /**
     * Static, so it is shared by every instance. setRealGraph sets it and a background thread
     * clears it 800 ms later; while it is true, clickListener ignores every click, including the
     * safety tips.
     */
    public static boolean isCurveLoading = false;
    /**
     * Returned by getScanDelayMillis when no delay can be read.
     */
    public static int ALARM_OFF = -1;
    /**
     * Positions of the tabs among the bottom bar's children, used directly as child indexes by
     * selectIconBar and stored in currentIndex. Position 2 belongs to the scan button, so no tab
     * constant uses it.
     */
    final int BAR_PRODUCT = 1, BAR_ALARM = 3, BAR_CURVE = 0, BAR_PROFILE = 4;
    View view;
    BaseActivity baseActivity;
    UserProfile userProfile;
    /**
     * The tab currently shown, or -1 for none. setProduct, setAlarm and setRealGraph return at
     * once when it already equals their own constant, so a second tap on the open tab does
     * nothing; onDestroyView and inflateViewAfterScan reset it so the next call rebuilds the card.
     */
    int currentIndex = -1;
    /**
     * Stays 0 until changeWeatherViews stores the truncated UV index, or -1 when the value cannot
     * be parsed. It goes into the scan intent, the product lookup, the reminder dialogs, the
     * post-scan popup (which checks it for values above 2) and getScanDelayMillis, where -1 means
     * a fixed 30 minutes.
     */
    int last_UV_index_seen = 0;
    /**
     * Set from outside before the fragment resumes; checkFromIntent acts on each one once and
     * clears it, so a later resume does not repeat the scan, snooze or recap.
     */
    public boolean doScanDirectly, doSnozeDirectly, showDailyRecap;
    EventTracker eventTracker;
    /**
     * Makes changeWeatherViews send the EV0 event only once per fragment instance, even though
     * location updates can refresh the weather views many times.
     */
    boolean weatherRequested = false;
    public static final String COMING_FROM_REGISTER_KEY = "comingFromRegister";
    /**
     * Chooses which stored profile initUniqueProfile loads; it is read only in onCreateView.
     */
    private int page = 0;
    /**
     * Read only in onCreateView, where it decides whether the reminder dialog opens as the screen
     * appears.
     */
    public boolean showNewScanDialog = false;
    /**
     * Set only by startTutorial; the spotlight drawn over the heart and then over the risk arrow
     * during the tutorial.
     */
    TransparentCircleView transparent_circleview;
    View include_rest;
    /**
     * Filled lazily by cleanViews or by startTutorial; every card other than the bubble is added
     * to it directly.
     */
    RelativeLayout content_parent;
    /**
     * The container that tab cards replace one another in; found in setInitialViews, so it exists
     * before any tab method runs.
     */
    RelativeLayout bubbleParent;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Must be called before onCreateView, because the profile for the page is loaded there and not
     * again.
     */
    public void setPage(final int page) {
        this.page = page;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The profile is loaded before the tracker and views that read it. defineRisk needs the
        // inflated view. homescreen's framework StatusFragment joins the activity's fragments: the
        // one of a page shown before goes first, or a second inflation finds its id taken.
        final android.app.Fragment previousStatus = getActivity().getFragmentManager().findFragmentById(R.id.current_status_view);
        if (previousStatus != null) getActivity().getFragmentManager().beginTransaction().remove(previousStatus).commitNowAllowingStateLoss();
        // Inflated without a parent, so the framework fragment declared in homescreen is attached
        // to the activity's manager at this point, which is why the old one is removed just above.
        view = inflater.inflate(R.layout.homescreen, null, false);

        baseActivity = (BaseActivity) getActivity();

        userProfile = new UserProfile();

        // Every later step reads this profile, so it has to be loaded before the tracker, the
        // views and the risk gauge.
        userProfile.initUniqueProfile(getActivity(), page);

        baseActivity.downloadFilesIfNeeded();

        eventTracker = new EventTracker(this, userProfile);

        setInitialViews();

        setBottomBar();

        initLocationForWeather();

        // Draws the gauge from the stored last risk and measure; passing true skips the post-scan
        // popup. The last risk may be null, for example after a new patch reset, and defineRisk
        // treats null as not ready.
        defineRisk(userProfile.getLastRisk(), userProfile.getLastMeasure(), true);

        // Without a new scan, the reminder dialog opens only when Utils.checkReminderStatus
        // agrees; after a new scan it opens regardless. Both paths offer the snooze option.
        if (showNewScanDialog) {
            if (!isNewScan && Utils.checkReminderStatus(getActivity(), userProfile))
                showItsNewScanDialog(true);
            else if (isNewScan)
                showItsNewScanDialog(true);
        }

        // A profile still in the tutorial gets the animated walkthrough, which shows the alarm tab
        // only at its end; otherwise content_parent is shown at once, without a background, and
        // the alarm tab opens as the default card.
        if (!userProfile.isTutorialLearned())
            startTutorial();
        else {
            view.findViewById(R.id.content_parent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.content_parent).setBackgroundColor(Color.TRANSPARENT);
            setAlarm();
        }

        return view;
    }

    /**
     * Runs from onResume after the gauge is redrawn. Each flag is cleared before it is acted on,
     * and the matching notification is removed: the scan and snooze ones by the profile index, the
     * recap by DAILY_RECAP_ID.
     */
    private void checkFromIntent() {
        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        if (doScanDirectly) {
            doScanDirectly = false;
            final Intent i = new Intent(getActivity(), ScanActivity.class);
            final Bundle extras = new Bundle();
            extras.putInt(ScanActivity.UV_INDEX_KEY, last_UV_index_seen);
            i.putExtras(extras);
            // Same launch as the scan button, but without the Utils.canGoToScan check.
            startActivityForResult(i, SCAN_ID);
            nMgr.cancel(userProfile.getIndex());
        }

        if (doSnozeDirectly) {
            doSnozeDirectly = false;
            DialogReminder.inflateViewSnooze(getActivity(), userProfile);
            nMgr.cancel(userProfile.getIndex());
        }

        if (showDailyRecap) {
            showDailyRecap = false;
            showDailyRecap();
            nMgr.cancel(Alarm.DAILY_RECAP_ID);
        }
    }

    /**
     * The listener requests the weather again on every location update; exceptions there are
     * printed and dropped. The location returned now may be null, which requestWeather ignores, so
     * the header stays empty until an update arrives.
     */
    private void initLocationForWeather() {
        final LocationListener mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                try {
                    requestWeather(location);
                } catch (final Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }
        };

        final Location location = baseActivity.initLocationWithListener(mLocationListener);
        requestWeather(location);
    }

    /**
     * Second link of the weather chain, used when the first service gives no UV index above 0. The
     * URL comes from the "servers" preferences or the default and takes latitude then longitude.
     * The UV index is read from data.weather[0].uvIndex and passed on unrounded; a missing field,
     * a value that is not a number, a value of 0 or less, or a network error all move on to the
     * third service with the same city and temperatures.
     */
    private void getWeatherFromWeatherOnline(final String backupUVI, final Location location, final String city, final String temperature_C, final String temperature_F) {
        String url = getActivity().getSharedPreferences("servers", Context.MODE_PRIVATE).getString("legacy_wwo_url", "https://api.worldweatheronline.com/free/v2/weather.ashx?key=YOUR_WWO_API_KEY&q=%s,%s&format=json");
        url = String.format(url, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        final StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                boolean isUVValueAcceptable = false;
                String uvIndexStr = "";
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    // The raw string is kept, so "4.7" is shown as "4.7" while changeWeatherViews
                    // stores 4 as the index.
                    uvIndexStr = jsonObject.getJSONObject("data").getJSONArray("weather").getJSONObject(0).getString("uvIndex");

                    try {
                        isUVValueAcceptable = Float.parseFloat(uvIndexStr) > 0;
                    } catch (final NumberFormatException e) {
                        isUVValueAcceptable = false;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                // Without a usable UV index, fall back to the next provider
                if (isUVValueAcceptable)
                    changeWeatherViews(city, temperature_C, temperature_F, uvIndexStr);
                else
                    getWeatherFromAeris(backupUVI, location, city, temperature_C, temperature_F);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                getWeatherFromAeris(backupUVI, location, city, temperature_C, temperature_F);
            }
        });
        BaseActivity.queue.add(stringRequest);
    }

    /**
     * Last link of the chain: reads response[0].periods[0].uvi, and on any failure, on a value of
     * 0 or less, or on a network error shows backupUVI instead. requestWeather passes "0" as the
     * backup, so the header then reads a UV index of 0.
     */
    private void getWeatherFromAeris(final String backupUVI, final Location location, final String city, final String temperature_C, final String temperature_F) {
        String url = getActivity().getSharedPreferences("servers", Context.MODE_PRIVATE).getString("legacy_aeris_url", "https://api.aerisapi.com/forecasts/closest?p=%s,%s&client_id=YOUR_AERIS_CLIENT_ID&client_secret=YOUR_AERIS_CLIENT_SECRET");

        url = String.format(url, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        final StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                boolean isUVValueAcceptable = false;
                String uvIndexStr = "";
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    uvIndexStr = jsonObject.getJSONArray("response").getJSONObject(0).getJSONArray("periods").getJSONObject(0).getString("uvi");
                    try {
                        isUVValueAcceptable = Float.parseFloat(uvIndexStr) > 0;
                    } catch (final NumberFormatException e) {
                        isUVValueAcceptable = false;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                if (isUVValueAcceptable)
                    changeWeatherViews(city, temperature_C, temperature_F, uvIndexStr);
                else
                    changeWeatherViews(city, temperature_C, temperature_F, backupUVI);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                changeWeatherViews(city, temperature_C, temperature_F, backupUVI);
            }
        });
        BaseActivity.queue.add(stringRequest);
    }

    /**
     * Starts the chain for a non-null location, creating the shared static request queue on first
     * use. The first service must answer with location.city and current_observation.UV, temp_c and
     * temp_f; a missing field ends in a JSONException and no view changes, and a network error is
     * only logged, without trying the other services.
     */
    private void requestWeather(final Location location) {
        if (null != location) {

            if (null == BaseActivity.queue)
                BaseActivity.queue = Volley.newRequestQueue(getActivity());
            final String latString = String.valueOf(location.getLatitude());
            final String lonString = String.valueOf(location.getLongitude());
            // The weather_api string (or the "legacy_weather_url" server setting) must hold two %s
            // placeholders: latitude first, then longitude.
            final String url = String.format(getActivity().getSharedPreferences("servers", Context.MODE_PRIVATE).getString("legacy_weather_url", getString(R.string.weather_api)), latString, lonString);
            final StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    try {
                        boolean isUVValueAcceptable = false;
                        final JSONObject jsonObject = new JSONObject(response);
                        final String city = jsonObject.getJSONObject("location").getString("city");

                        final JSONObject observation = jsonObject.getJSONObject("current_observation");
                        // String.valueOf lets UV be a number or a string in the JSON.
                        String UV_value = String.valueOf(observation.get("UV"));
                        try {
                            final float uv_value_float = Float.valueOf(UV_value);
                            if (uv_value_float > 0)
                                isUVValueAcceptable = true;
                            // Rounded to a whole number in the default locale, e.g. 5.6 becomes
                            // "6"; a value that does not parse keeps its raw text and stays
                            // unacceptable.
                            UV_value = String.format("%.0f", uv_value_float);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        // The int casts truncate toward zero, e.g. 23.8 gives "23" and -3.7 gives
                        // "-3".
                        final String temperature_C = String.valueOf((int) observation.getDouble("temp_c"));
                        final String temperature_F = String.valueOf((int) observation.getDouble("temp_f"));
                        // A UV index of 0 or less counts as missing, so the city and temperatures
                        // found here are handed on to the next service with "0" as the final
                        // backup.
                        if (isUVValueAcceptable)
                            try {
                                changeWeatherViews(city, temperature_C, temperature_F, UV_value);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        else
                            getWeatherFromWeatherOnline("0", location, city, temperature_C, temperature_F);

                    } catch (final JSONException e) {
                        e.printStackTrace();
                        Log.e("Wunderground error", e.getMessage());
                    }
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    if (null != error && null != error.getMessage() && error.getMessage().length() > 0)
                        Log.e("Wunderground error", error.getMessage());
                }
            });
            BaseActivity.queue.add(stringRequest);

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views found through the old root must not be used after this;
        // removeFloatingViewsIfNeeded checks view for null for that reason.
        view = null;
        // The next view shows its tab afresh.
        currentIndex = -1;
        // Only a request to the runtime; the view is released by the null assignment above.
        System.gc();
    }

    /**
     * Wires the header and shows the bottom bar. The discover and see buttons are looked up in the
     * activity's own views, not in this fragment's view, which is not attached yet at this point.
     */
    private void setInitialViews() {
        view.findViewById(R.id.menu_IV).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final HomeActivity activity = (HomeActivity) getActivity();
                if (null != activity)
                    activity.openDrawer();
            }

        });

        bubbleParent = (RelativeLayout) view.findViewById(R.id.bubble_parent);

        final CustomTextView name_TV = (CustomTextView) view.findViewById(R.id.name_TV);
        if (null != userProfile.getName()) {
            // The greeting is left as the layout has it when the profile has no name.
            name_TV.setLocalisedText("Hello " + userProfile.getName().toUpperCase());
        }

        view.findViewById(R.id.about_the_app_TV).setVisibility(View.GONE);
        getActivity().findViewById(R.id.BAR_MESSAGE_discover).setOnClickListener(clickListener);
        getActivity().findViewById(R.id.see_TV).setOnClickListener(clickListener);

        view.findViewById(R.id.bottom_bar_parent_ll).setVisibility(View.VISIBLE);
    }

    private void setBottomBar() {
        view.findViewById(R.id.bar_product).setOnClickListener(clickListener);
        view.findViewById(R.id.bar_alarms).setOnClickListener(clickListener);
        view.findViewById(R.id.bar_curve).setOnClickListener(clickListener);
        view.findViewById(R.id.bar_profile).setOnClickListener(clickListener);
        view.findViewById(R.id.scan_button).setOnClickListener(clickListener);
    }

    /**
     * Highlights tab index with the selected colour and shows its indicator in the tab row,
     * leaving every other tab white with a hidden indicator. For index 3, children 0, 1 and 4 turn
     * white and child 3 is coloured; child 2 is skipped in both loops because it is not an
     * ImageView tab. An index at or past the child count only updates currentIndex.
     */
    void selectIconBar(final int index) {
        currentIndex = index;

        final LinearLayout bottom_bar = ((LinearLayout) view.findViewById(R.id.bottom_bar_parent_ll));
        final LinearLayout bottom_bar_tabs = ((LinearLayout) view.findViewById(R.id.bottom_bar_parent_ll_tabs));

        if (index < bottom_bar.getChildCount()) {
            // Child 2 is the scan button, which is not a tab
            for (int i = 0; i < bottom_bar.getChildCount(); i++) {
                if (i != 2)
                    ((ImageView) bottom_bar.getChildAt(i)).setColorFilter(index == i ? Color.parseColor("#295894") : Color.WHITE);
            }


            for (int i = 0; i < bottom_bar_tabs.getChildCount(); i++) {
                if (i != 2)
                    ((ImageView) bottom_bar_tabs.getChildAt(i))
                            .setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    private void resetBubbleParentPadding() {
        // Ten density-independent pixels in device pixels, e.g. 30 px at a density of 3.
        final int padding = (int) (10 * getResources().getDisplayMetrics().density);
        if (bubbleParent != null)
            bubbleParent.setPadding(padding, padding, padding, padding);
    }

    /**
     * Removes every child of content_parent except the bubble, such as post-scan cards and
     * tutorial steps. It walks backward so that removing a child does not shift the children still
     * to be visited.
     */
    void cleanViews() {
        if (null == content_parent) {
            content_parent = (RelativeLayout) view.findViewById(R.id.content_parent);
        }

        for (int i = content_parent.getChildCount() - 1; i >= 0; i--) {
            final View child = content_parent.getChildAt(i);
            if (null != child && child.getId() != R.id.bubble_parent) {
                content_parent.removeView(child);
            }
        }
    }

    private void showOverallRecap() {
        final ViewPopulater viewPopulater = new ViewPopulater(getActivity());
        viewPopulater.inflateOverallRecap(userProfile);
    }

    /**
     * Emptying the bubble first leaves removeAndAddBubbleViewWithAnimation no child to fade out,
     * so the graph card is added and faded in at once. The graph view is built in code and placed
     * inside the card's frameLayout after the card is queued.
     */
    private void setRealGraph() {
        if (currentIndex != BAR_CURVE) {
            cleanViews();
            isCurveLoading = true;
            removeFloatingViewsIfNeeded();
            selectIconBar(BAR_CURVE);

            final LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            bubbleParent.removeAllViews();
            bubbleParent.setBackgroundColor(Color.WHITE);
            final View graphView = layoutInflater.inflate(R.layout.view_graph, bubbleParent, false);

            removeAndAddBubbleViewWithAnimation(bubbleParent, graphView, false);

            final GraphView graph = new GraphView(getActivity());

            graph.showGraph(userProfile, null);

            ((ViewGroup) graphView.findViewById(R.id.frameLayout)).addView(graph);

            // Blocks the bottom bar clicks while the curve is loading
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(800);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                    isCurveLoading = false;
                }
            }).start();

            // The graph tutorial uses its own preferences file and key, apart from the "Tutorials"
            // file the alarm and profile tutorials share. The flag is written before the dialog
            // appears, so it is shown at most once even if it never opens.
            final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("graph_tutorial_completed", Context.MODE_PRIVATE);
            if (!sharedPrefs.getBoolean("graph_tutorial_completed", false)) {
                sharedPrefs.edit().putBoolean("graph_tutorial_completed", true).commit();

                // Waits for the next layout so getGlobalVisibleRect returns real bounds; the
                // listener removes itself first so only one dialog is created.
                content_parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        content_parent.removeOnLayoutChangeListener(this);
                        new StandardDialog() {

                            @Override
                            public int getLayoutID() {
                                return R.layout.graph_tuto;
                            }

                            public boolean setupView(final View v) {
                                final Rect r = new Rect();
                                content_parent.getGlobalVisibleRect(r);

                                final CutOutCircleView cutoutView = (CutOutCircleView) v.findViewById(R.id.cutout);
                                cutoutView
                                        .setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));


                                // Integer division runs before the float product: a height of 801
                                // gives 400, then 480. The circle's x centre is the radius plus
                                // 20, and its y centre is the content centre moved up by the
                                // status bar height.
                                final int circleWidth = (int) (r.height() / 2 * 1.2f);
                                cutoutView.setCutOutCircle(circleWidth + 20, r.centerY() - getStatusBarHeight(), circleWidth);

                                v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(final View v) {
                                        getDialog().dismiss();
                                    }
                                });

                                return true;
                            }
                        }.showAllowingStateLoss(getFragmentManager(), "TUTO1");
                    }
                });
            }
        }
    }

    private void setGraph() {
        setRealGraph();
    }

    public void showSafetyTip(final Drawable drawable, final String tip_string) {
        new DialogSafetyTip(this, drawable, tip_string).show();
    }



    /**
     * The product is chosen on a background thread from the UV index, phototype and skin type,
     * then the card is filled on the UI thread. Only a code of exactly three characters is used;
     * any other result, including null, shows the recommendation card instead. currentIndex and
     * the tab highlight change at once, before the card exists.
     */
    void setProduct() {
        if (currentIndex != BAR_PRODUCT) {
            cleanViews();

            removeFloatingViewsIfNeeded();

            selectIconBar(BAR_PRODUCT);

            final LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            final View bodyProductView = layoutInflater.inflate(R.layout.view_bodycream, bubbleParent, false);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final String productCode = DecisionTree.getProductFor(getActivity(), last_UV_index_seen, userProfile.getPhototype(), userProfile.getSkinType());
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (productCode != null && productCode.length() == 3) {
                                final ImageView product_IV = (ImageView) bodyProductView.findViewById(R.id.product_IV);
                                // The lower-cased product code names a mipmap resource;
                                // getIdentifier returns 0 when no such resource exists.
                                final int resID = getResources().getIdentifier(productCode.toLowerCase(),
                                        "mipmap", getActivity().getPackageName());
                                product_IV.setImageResource(resID);


                                final String productDefinition = DecisionTree.getProductDefinition(productCode).description;
                                final CustomTextView productTitle = (CustomTextView) bodyProductView.findViewById(R.id.product_title);
                                productTitle.setLocalisedText(productDefinition.split("\n")[0]);

                                // Everything after the first line is the description
                                final String[] splitProductDefinition = productDefinition.split("\n");
                                String productDescriptionText = "";
                                for (int i = 1; i < splitProductDefinition.length; i++) {
                                    productDescriptionText += (splitProductDefinition[i] + "\n");
                                }

                                final CustomTextView productDescription = (CustomTextView) bodyProductView.findViewById(R.id.product_text);
                                productDescription.setLocalisedText(productDescriptionText);

                                bodyProductView.findViewById(R.id.content).setVisibility(View.VISIBLE);

                                removeAndAddBubbleViewWithAnimation(bubbleParent, bodyProductView, true);

                                // The product event is sent only when a product card is shown.
                                sendEV14(productCode);
                            } else {
                                setRecommendationInfo();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    void setAlarm() {
        if (currentIndex != BAR_ALARM) {
            cleanViews();

            removeFloatingViewsIfNeeded();

            selectIconBar(BAR_ALARM);

            @SuppressWarnings("unchecked") final View alarmView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_alarm, bubbleParent, false);

            final SwitchButton alarmSwitch = ((SwitchButton) alarmView.findViewById(R.id.alarm_switch));

            // Both settings are keyed per profile through Alarm, so each profile keeps its own
            // alarm state and time.
            final boolean alarmActivated = Utils.readBooleanSettings(Alarm.getBOOL_ALARM_KEY(userProfile), getActivity(), false);
            final long timeMillis = Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(userProfile), getActivity());

            // The listener is removed before the stored state is applied, so restoring the switch
            // neither sets an alarm nor sends an event.
            alarmSwitch.setOnCheckedChangeListener(null);
            alarmSwitch.setChecked(alarmActivated);
            alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (isChecked) {
                        // Turning the alarm on asks for two hours from now; Utils.setAlarmTo
                        // returns the time actually used, which is the time shown. The reminder
                        // dialog then opens without the snooze option.
                        long newTimeMillis = (System.currentTimeMillis() + 60 * 60 * 1000 * 2);
                        newTimeMillis = Utils.setAlarmTo(newTimeMillis, getActivity(), userProfile);
                        setAlarmContent(alarmView, newTimeMillis);
                        showItsNewScanDialog(false);
                    } else {
                        Utils.switchOffAlarm(getActivity(), userProfile);
                    }
                    sendEV12(isChecked ? "on" : "off");
                }
            });

            setAlarmContent(alarmView, timeMillis);

            // Passes withAnimation true, so it behaves like the three-argument version.
            removeAndAddBubbleViewWithAnimation(bubbleParent, alarmView, true, true);

            final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Tutorials", Context.MODE_PRIVATE);
            if (!sharedPrefs.getBoolean("alarm_tutorial_completed", false)) {
                sharedPrefs.edit().putBoolean("alarm_tutorial_completed", true).commit();

                content_parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        content_parent.removeOnLayoutChangeListener(this);

                        new StandardDialog() {

                            @Override
                            public int getLayoutID() {
                                return R.layout.alarm_tuto;
                            }

                            public boolean setupView(final View v) {
                                final Rect r = new Rect();
                                content_parent.getGlobalVisibleRect(r);

                                final CutOutCircleView cutoutView = (CutOutCircleView) v.findViewById(R.id.cutout);
                                cutoutView
                                        .setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));


                                final int circleWidth = (int) (r.height() / 2 * 1.2f);
                                // Here the y centre is the middle of the visible content moved up
                                // by the bottom bar dimension rather than by the status bar
                                // height.
                                cutoutView.setCutOutCircle(circleWidth + 20, (int) (r.top + r.height() / 2 - getResources().getDimension(R.dimen.bottom_bar_dimen)), circleWidth);

                                v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(final View v) {
                                        getDialog().dismiss();
                                    }
                                });

                                return true;
                            }
                        }.showAllowingStateLoss(getFragmentManager(), "TUTO1");
                    }
                });
            }
        }
    }

    /**
     * Uses the default time zone and locale: hh is the 12-hour clock from 01 to 12, so 14:05 shows
     * "02:05" with "PM" in the second view.
     */
    void setAlarmContent(final View alarmView, final long timeMillis) {
        final Date dateAlarm = new Date(timeMillis);
        final SimpleDateFormat hourminute_format = new SimpleDateFormat("hh:mm");
        final SimpleDateFormat ampm_format = new SimpleDateFormat("a");

        ((CustomTextView) alarmView.findViewById(R.id.time_TV)).setLocalisedText(hourminute_format
                .format(dateAlarm));
        ((CustomTextView) alarmView.findViewById(R.id.ampm_TV))
                .setLocalisedText(ampm_format.format(dateAlarm));
    }

    /**
     * Replaces the bubble card without touching currentIndex or cleanViews, so the tab left
     * highlighted can still be chosen again. Its four protection icons go through clickListener,
     * which shows the matching safety tip.
     */
    void setRecommendationInfo() {
        removeFloatingViewsIfNeeded();
        final LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        final View recommendationInfoView = layoutInflater.inflate(R.layout.view_recommendation_info,
                bubbleParent, false);

        removeAndAddBubbleViewWithAnimation(bubbleParent, recommendationInfoView, true);

        recommendationInfoView.findViewById(R.id.protection1_IV).setOnClickListener(clickListener);
        recommendationInfoView.findViewById(R.id.protection2_IV).setOnClickListener(clickListener);
        recommendationInfoView.findViewById(R.id.protection3_IV).setOnClickListener(clickListener);
        recommendationInfoView.findViewById(R.id.protection4_IV).setOnClickListener(clickListener);
    }

    /**
     * When the parent has children, only child 0 fades out over 200 ms and the swap happens when
     * that fade ends: optionally removing all children, adding the new view and fading it in. With
     * removeAllViews false the old views stay. An empty parent gets the new view at once. In both
     * paths the new view becomes clickable when its fade-in ends.
     */
    void removeAndAddBubbleViewWithAnimation(final ViewGroup parent, final View newView, final boolean removeAllViews) {
        final AlphaAnimation fade_in = new AlphaAnimation(0, 1);
        final AlphaAnimation fade_out = new AlphaAnimation(1, 0);

        fade_in.setDuration(200);
        fade_out.setDuration(200);

        fade_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (removeAllViews)
                    parent.removeAllViews();

                newView.setVisibility(View.GONE);
                parent.addView(newView);
                newView.setVisibility(View.VISIBLE);
                newView.startAnimation(fade_in);
                // The new view ignores clicks while it fades in; the fade-in end listener restores
                // clicking.
                newView.setClickable(false);

            }
        });

        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                newView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                newView.setClickable(true);
            }
        });

        if (parent.getChildCount() > 0)
            parent.getChildAt(0).startAnimation(fade_out);
        else {
            parent.addView(newView);
            newView.startAnimation(fade_in);
        }

    }

    /**
     * The same swap with no fade, done immediately.
     */
    void removeAndAddBubbleViewWithoutAnimation(final ViewGroup parent, final View newView, final boolean removeAllViews) {

        if (removeAllViews)
            parent.removeAllViews();

        parent.addView(newView);

    }

    /**
     * With withAnimation false both durations are 0, yet the same listeners still run, so the swap
     * order and the clickable handling stay identical, only without a visible fade.
     */
    void removeAndAddBubbleViewWithAnimation(final ViewGroup parent, final View newView, final boolean removeAllViews, final boolean withAnimation) {
        final AlphaAnimation fade_in = new AlphaAnimation(0, 1);
        final AlphaAnimation fade_out = new AlphaAnimation(1, 0);

        if (withAnimation) {
            fade_in.setDuration(200);
            fade_out.setDuration(200);
        } else {
            fade_in.setDuration(0);
            fade_out.setDuration(0);
        }

        fade_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (removeAllViews) {
                    parent.removeAllViews();
                }

                newView.setVisibility(View.GONE);
                parent.addView(newView);
                newView.setVisibility(View.VISIBLE);
                newView.startAnimation(fade_in);
                newView.setClickable(false);

            }
        });

        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                newView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                newView.setClickable(true);
            }
        });

        if (parent.getChildCount() > 0)
            parent.getChildAt(0).startAnimation(fade_out);
        else {
            parent.addView(newView);
            newView.startAnimation(fade_in);
        }
    }

    /**
     * Guarded by profileAlreadyPopulated instead of currentIndex, and unlike the other tabs it
     * does not call removeFloatingViewsIfNeeded. The stored colour values map through UserProfile
     * to colour strings, and Color.parseColor throws IllegalArgumentException for a string it
     * cannot read.
     */
    private void showProfile() {
        if (!profileAlreadyPopulated()) {
            cleanViews();
            selectIconBar(BAR_PROFILE);

            final LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            final View profileView = layoutInflater.inflate(R.layout.view_profile_2, bubbleParent, false);

            final CustomTextView phototype_TV = ((CustomTextView) profileView.findViewById(R.id.phototype_TV));
            final CustomTextView skinType_TV = ((CustomTextView) profileView.findViewById(R.id.skintype_TV));
            final CircleImageView skin_IV = (CircleImageView) profileView.findViewById(R.id.skin_IV);
            final CircleImageView hair_IV = (CircleImageView) profileView.findViewById(R.id.hair_IV);
            final CircleImageView eyes_IV = (CircleImageView) profileView.findViewById(R.id.eyes_IV);

            phototype_TV.setLocalisedText(String.valueOf(userProfile.getPhototype()));
            skinType_TV.setLocalisedText(
                    UserProfile.getSkinTypeString(userProfile.getSkinType(), getActivity()));

            skin_IV.setColorFilter(Color.parseColor(UserProfile.getSkinColor(userProfile.getSkinColor())));
            hair_IV.setColorFilter(Color.parseColor(UserProfile.getHairColor(userProfile.getHairColor())));
            eyes_IV.setColorFilter(Color.parseColor(UserProfile.getEyesColor(userProfile.getEyesColor())));

            // The tag 999 is the marker profileAlreadyPopulated looks for in profileViews.
            profileView.setTag(999);
            removeAndAddBubbleViewWithAnimation(bubbleParent, profileView, true);

            final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Tutorials", Context.MODE_PRIVATE);
            if (!sharedPrefs.getBoolean("profile_tutorial_completed", false)) {
                sharedPrefs.edit().putBoolean("profile_tutorial_completed", true).commit();

                content_parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        content_parent.removeOnLayoutChangeListener(this);

                        new StandardDialog() {

                            @Override
                            public int getLayoutID() {
                                return R.layout.profile_tuto;
                            }

                            public boolean setupView(final View v) {
                                final Rect r = new Rect();
                                content_parent.getGlobalVisibleRect(r);

                                final CutOutCircleView cutoutView = (CutOutCircleView) v.findViewById(R.id.cutout);
                                cutoutView
                                        .setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));

                                // Centred on the visible content, with a radius of half its height
                                // plus 50 px, e.g. a height of 600 gives 350.
                                final int circleWidth = r.height() / 2 + 50;
                                cutoutView.setCutOutCircle(r.centerX(), r.centerY() - getStatusBarHeight(), circleWidth);

                                v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(final View v) {
                                        getDialog().dismiss();
                                    }
                                });

                                return true;
                            }
                        }.showAllowingStateLoss(getFragmentManager(), "TUTO1");
                    }
                });
            }
        }
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; getIdentifier returns 0 when the
     * platform has no such resource, and the method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * True when any view held in profileViews carries the Integer tag 999 set by showProfile.
     */
    private boolean profileAlreadyPopulated() {
        if (null != profileViews) {
            for (int i = 0; i < profileViews.size(); i++) {
                final View view = profileViews.get(i);
                final Object tag = view.getTag();
                if (null != tag && tag instanceof Integer && (int) tag == 999) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detaches every view in profileViews from the fragment's root and empties the list; with no
     * root left after onDestroyView, the list is cleared without removing anything.
     */
    private void removeFloatingViewsIfNeeded() {
        if (null != profileViews) {
            for (int i = 0; i < profileViews.size(); i++) {
                if (null != view)
                    ((ViewGroup) view).removeView(profileViews.get(i));
            }
            profileViews.clear();
        }
    }

    /**
     * One listener for the bottom bar, the header buttons, the cards and the tutorial. While the
     * curve is loading nothing responds, and while the tutorial runs only the four protection
     * icons do, because they appear on a tutorial card.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // During the tutorial only the safety tips react
            if (!isCurveLoading && (!tutorialWorking || v.getId() == R.id.protection1_IV || v.getId() == R.id.protection2_IV || v.getId() == R.id.protection3_IV || v.getId() == R.id.protection4_IV))

                switch (v.getId()) {
                    case R.id.bar_product:
                        setProduct();
                        break;
                    case R.id.bar_alarms:
                    case R.id.alarm_parent:
                        setAlarm();
                        break;
                    case R.id.bar_curve:
                        setGraph();
                        break;
                    case R.id.bar_profile:
                        showProfile();
                        break;
                    // Restarts MainActivity flagged for a new profile and finishes the current
                    // activity.
                    case R.id.logo_IV:
                        final Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
                        final Bundle mainActivityExtras = new Bundle();
                        mainActivityExtras.putBoolean(MainActivity.NEW_PROFILE_KEY, true);
                        mainActivityIntent.putExtras(mainActivityExtras);
                        startActivity(mainActivityIntent);
                        getActivity().finish();
                        break;
                    case R.id.show_daily_recap_debug:
                        showDailyRecap();
                        break;
                    case R.id.show_overall_recap_debug:
                    case R.id.see_TV:
                        showOverallRecap();
                        break;
                    case R.id.drawer_IV:
                        ((HomeActivity) getActivity()).openDrawer();
                        break;
                    case R.id.scan_button:
                        // Utils.canGoToScan decides whether scanning may start; when it refuses,
                        // the tap does nothing here.
                        final boolean canGoToScan = Utils.canGoToScan(getActivity());
                        if (canGoToScan) {
                            final Intent i = new Intent(getActivity(), ScanActivity.class);
                            final Bundle extras = new Bundle();
                            extras.putInt(ScanActivity.UV_INDEX_KEY, last_UV_index_seen);
                            i.putExtras(extras);
                            startActivityForResult(i, SCAN_ID);
                        }
                        break;
                    case R.id.protection1_IV:
                        showSafetyTip(((ImageView) v).getDrawable(), getString(R.string.safety_tip1));
                        break;
                    case R.id.protection2_IV:
                        showSafetyTip(((ImageView) v).getDrawable(), getString(R.string.safety_tip2));
                        break;
                    case R.id.protection3_IV:
                        showSafetyTip(((ImageView) v).getDrawable(), getString(R.string.safety_tip3));
                        break;
                    case R.id.protection4_IV:
                        showSafetyTip(((ImageView) v).getDrawable(), getString(R.string.safety_tip4));
                        break;
                    case R.id.BAR_MESSAGE_not_now:
                        setRecommendationInfo();
                        break;
                    // The tutorial is marked learned before TutorialActivity starts, so the
                    // walkthrough does not run again on the next view.
                    case R.id.BAR_MESSAGE_discover:
                        userProfile.setTutorialLearned(true, getActivity());
                        startActivityForResult(new Intent(getActivity(), TutorialActivity.class), TUTORIAL_ID);
                        break;
                }
        }
    };
    /**
     * Searched by profileAlreadyPopulated and emptied by removeFloatingViewsIfNeeded.
     */
    ArrayList<View> profileViews = new ArrayList<>();
    /**
     * Set by comingFromRegister on its first call so the intent extras are read only once.
     */
    public boolean comingFromRegisterTaken = false;
    /**
     * Read in onCreateView for the reminder dialog and cleared in onResume.
     */
    public boolean isNewScan = false;
    /**
     * True from startTutorial until the last tutorial card's OK; clickListener then blocks
     * everything except the protection icons.
     */
    boolean tutorialWorking = false;

    /**
     * Fills the header from whichever weather service answered. A negative UV index is shown as
     * "0"; text that does not parse is shown as it stands. The temperature starts in Fahrenheit
     * for devices whose locale country is the US and in Celsius otherwise, and the chosen city of
     * the profile, when set, replaces the reported one.
     */
    private void changeWeatherViews(final String city, final String temperature_c, final String temperature_f, String uv_value) {
        final CustomTextView temperature_TV = ((CustomTextView) view.findViewById(R.id.temperature_TV));

        try {
            final int uv_value_int = (int) Float.valueOf(uv_value).floatValue();
            if (uv_value_int < 0) {
                uv_value = "0";
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        ((CustomTextView) view.findViewById(R.id.uv_TV)).setLocalisedText(String.format("%s %s", getString(R.string.UV_INDEX), uv_value));

        if (Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry())) {
            temperature_TV.setLocalisedText(String.format("%sºF", temperature_f));
        } else
            temperature_TV.setLocalisedText(String.format("%sºC", temperature_c));

        // The Fahrenheit text is stored as the view's tag; the toggle below compares the displayed
        // text instead.
        temperature_TV.setTag(temperature_f);
        // Tapping the temperature toggles between Celsius and Fahrenheit
        temperature_TV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Whatever is shown, if it is not exactly the Celsius text, the next tap switches
                // to Celsius, so each tap flips between the two units.
                if (temperature_TV.getText().toString().equals(String.format("%sºC", temperature_c)))
                    temperature_TV.setLocalisedText(String.format("%sºF", temperature_f));
                else
                    temperature_TV.setLocalisedText(String.format("%sºC", temperature_c));

            }
        });

        if (null == userProfile.getCityChoosen())
            ((CustomTextView) view.findViewById(R.id.city_TV)).setLocalisedText(city.toUpperCase());
        else
            ((CustomTextView) view.findViewById(R.id.city_TV)).setLocalisedText(userProfile.getCityChoosen().toUpperCase());

        try {
            // Truncates toward zero, e.g. "6.9" gives 6; a value that does not parse stores -1,
            // which getScanDelayMillis treats as a fixed 30 minutes.
            last_UV_index_seen = (int) Float.valueOf(uv_value).floatValue();
        } catch (final Exception e) {
            e.printStackTrace();
            last_UV_index_seen = -1;
        }
        if (!weatherRequested) {
            weatherRequested = true;

            if (null != eventTracker) {

                // Fahrenheit is recomputed from the already truncated Celsius text, e.g. "23"
                // gives 73.4, and sent as text together with "N/A" and the UV value shown.
                final String farenheit = String.valueOf(Utils.convertCelciusToFahrenheit(Float.valueOf(temperature_c).floatValue()));
                final String EV0_request = eventTracker.EV0(farenheit, "N/A", uv_value);
                final String event = eventTracker.generate_event("EV0", EV0_request);
                eventTracker.sendEvent(event);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the screen untouched.
        if (requestCode == SCAN_ID) {
            if (resultCode == Activity.RESULT_OK) {

                handleBundleFromScan(data);

                inflateViewAfterScan();
            }
        } else if (requestCode == SCAN_FROM_REMINDER) {
            if (resultCode == Activity.RESULT_OK) {
                // The reminder is switched off before the measure is handled, so it no longer
                // fires for the scan just made.
                Utils.toggleReminder(false, getActivity(), userProfile);
                handleBundleFromScan(data);

                inflateViewAfterScan();
            }
        } else if (requestCode == SCAN_NEW_PATCH) {
            if (resultCode == Activity.RESULT_OK) {

                // The reset runs before the new measure is stored, so the new patch's first
                // measure starts from 0 percent and no risk.
                resetSettingsNewPatch();

                handleBundleFromScan(data);

                inflateViewAfterScan();
            }
        }
    }

    /**
     * Sets up the post-scan cards in content_parent. currentIndex is reset so the later setAlarm
     * rebuilds the alarm tab. The flow is: the apply-sunscreen card, then on next the yes/no
     * question, then a result card whose dismiss opens the alarm tab.
     */
    private void inflateViewAfterScan() {
        currentIndex = -1;
        cleanViews();

        bubbleParent.removeAllViews();
        content_parent.setBackgroundColor(Color.WHITE);
        bubbleParent.setBackgroundColor(Color.WHITE);
        content_parent.setVisibility(View.VISIBLE);
        final View please_apply_sunscreen_view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_please_apply_sunscreen, null, false);
        final View did_you_apply_your_sunscreen = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_did_you_apply_your_sun_screen, null, false);

        ((CustomTextView) did_you_apply_your_sunscreen.findViewById(R.id.no_sunscreen_TV)).setText(Html.fromHtml(((CustomTextView) did_you_apply_your_sunscreen.findViewById(R.id.no_sunscreen_TV)).getText().toString()));
        content_parent.addView(please_apply_sunscreen_view);

        please_apply_sunscreen_view.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // The current card slides left by the screen width over 400 ms while the question
                // card, added at the start, slides in from the right; the old card is removed when
                // the slide ends.
                ViewAnimator.animate(please_apply_sunscreen_view).translationX(0, -getResources().getDisplayMetrics().widthPixels).descelerate().duration(400).onStart(new AnimationListener.Start() {

                    @Override
                    public void onStart() {
                        content_parent.addView(did_you_apply_your_sunscreen);
                    }
                }).onStop(new AnimationListener.Stop() {

                    @Override
                    public void onStop() {
                        content_parent.removeView(please_apply_sunscreen_view);
                    }
                }).start();
                ViewAnimator.animate(did_you_apply_your_sunscreen).translationX(getResources().getDisplayMetrics().widthPixels, 0).descelerate().duration(400).start();
            }
        });

        final View.OnClickListener yes_no_clickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                View nextCard = null;
                switch (v.getId()) {
                    case R.id.yes_TV: {
                        // The answer is stored on the last measure, the one just saved by
                        // handleNewMeasure, and the profile is saved in both branches.
                        userProfile.getLastMeasure().setUsedSunscreen(true);
                        nextCard = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_see_you_in_two_hours, null, false);
                        final View card = nextCard;
                        nextCard.findViewById(R.id.dismiss_tv).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                ViewAnimator.animate(card).translationX(0, -getResources().getDisplayMetrics().widthPixels).descelerate().duration(400).onStart(new AnimationListener.Start() {

                                    @Override
                                    public void onStart() {

                                    }
                                }).onStop(new AnimationListener.Stop() {

                                    @Override
                                    public void onStop() {
                                        // After the result card slides away the alarm tab is
                                        // rebuilt; cleanViews there removes the cards left in
                                        // content_parent.
                                        setAlarm();
                                    }
                                }).start();
                            }
                        });

                        final TextView seeYouAt = (TextView) nextCard.findViewById(R.id.see_you_at);
                        final SimpleDateFormat hourminute_format = new SimpleDateFormat("hh:mm");

                        // Shows the next alarm time that setAlarmMinutes stored moments before, in
                        // 12-hour hh:mm form with no AM or PM marker.
                        seeYouAt.setText(getString(R.string.see_you_at) + " " + hourminute_format.format(Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(userProfile), getActivity())));

                        userProfile.saveProfile(getActivity());
                        break;
                    }
                    case R.id.no_TV: {
                        userProfile.getLastMeasure().setUsedSunscreen(false);
                        nextCard = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_be_careful_empty_heart, null, false);

                        final View card = nextCard;
                        nextCard.findViewById(R.id.dismiss_tv).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                ViewAnimator.animate(card).translationX(0, -getResources().getDisplayMetrics().widthPixels).descelerate().duration(400).onStart(new AnimationListener.Start() {

                                    @Override
                                    public void onStart() {

                                    }
                                }).onStop(new AnimationListener.Stop() {

                                    @Override
                                    public void onStop() {
                                        setAlarm();
                                    }
                                }).start();
                            }
                        });
                        userProfile.saveProfile(getActivity());

                        break;
                    }
                }

                // nextCard stays null only for an id other than the two answers, in which case
                // nothing moves.
                if (nextCard != null) {
                    final View card = nextCard;
                    ViewAnimator.animate(did_you_apply_your_sunscreen).translationX(0, -getResources().getDisplayMetrics().widthPixels).descelerate().duration(400).onStart(new AnimationListener.Start() {

                        @Override
                        public void onStart() {
                            content_parent.addView(card);
                        }
                    }).onStop(new AnimationListener.Stop() {

                        @Override
                        public void onStop() {
                            content_parent.removeView(did_you_apply_your_sunscreen);
                        }
                    }).start();
                    ViewAnimator.animate(nextCard).translationX(getResources().getDisplayMetrics().widthPixels, 0).descelerate().duration(400).start();
                }
            }
        };

        did_you_apply_your_sunscreen.findViewById(R.id.yes_TV).setOnClickListener(yes_no_clickListener);
        did_you_apply_your_sunscreen.findViewById(R.id.no_TV).setOnClickListener(yes_no_clickListener);

        // Tapping the no-sunscreen text opens the product tab; currentIndex was reset, so that tab
        // is always rebuilt.
        did_you_apply_your_sunscreen.findViewById(R.id.no_sunscreen_TV).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                setProduct();
            }
        });

    }

    /**
     * The heart slides from its own height back to 0 over 700 ms, the disclaimer loses its
     * listener, and a new patch id, 0 percent and a null last risk are saved.
     */
    private void resetSettingsNewPatch() {
        final View heart_progress = view.findViewById(R.id.heart_progress);

        ViewAnimator.animate(heart_progress).translationY(heart_progress.getHeight(), 0).descelerate().duration(700).start();

        toggleDisclaimer(false);
        userProfile.setNewPatchId(getActivity());
        userProfile.setLastPercentageHeart(0, getActivity());
        userProfile.setLastRisk(null, getActivity());
    }

    /**
     * Without extras, the defaults are sent: UV values of -1, an empty image and 48 zeros. The
     * image bytes are read from ScanActivity's static buffer, not from the intent. The order
     * matters: setAlarmMinutes runs before handleNewMeasure stores the measure, so its count of
     * today's measures leaves out the new one.
     */
    void handleBundleFromScan(final Intent data) {
        float UVA = -1.0f, UVB = -1.0f;
        int width = 0, height = 0;
        byte[] imageByte = new byte[0];
        float colours[] = new float[48];
        float uvaAllowance = 1.0f, originalUVA = 1.0f, maxBoundary = 1.0f;
        final Bundle extras = data.getExtras();
        if (null != extras) {
            UVA = extras.getFloat("measured");
            UVB = extras.getFloat("UVB");
            width = extras.getInt("width");
            height = extras.getInt("height");
            imageByte = ScanActivity.last_buff_result;
            // getFloatArray returns null when the key is absent, replacing the default array.
            colours = extras.getFloatArray("colours");

            uvaAllowance = extras.getFloat("UVAAllowance");
            originalUVA = extras.getFloat("OriginalUVA");
            maxBoundary = extras.getFloat("maxboundary");
        }

        sendEV21(String.format("%.0f", UVA), String.format("%.0f", UVB));

        sendImage(imageByte, width, height);

        sendEV31(colours);

        setAlarmMinutes();

        handleNewMeasure(UVA, UVB, last_UV_index_seen, uvaAllowance, originalUVA, maxBoundary);
    }

    /**
     * The first measure of the day gets a 90 minute delay; later measures use the delay table for
     * the last UV index seen. Example: 5,400,000 ms logs "90 minutes".
     */
    void setAlarmMinutes() {
        int delayMillis = 30 * 60 * 1000;

        if (userProfile.getLastMeasuresSortedOfToday().size() == 0)
            delayMillis = 90 * 60 * 1000;
        else {
            delayMillis = getScanDelayMillis(last_UV_index_seen);
        }

        // ALARM_OFF (an hour the table has no entry for, or no table) sets no alarm.
        if (delayMillis == ALARM_OFF)
            return;

        Log.i("SCAN_ALARM", "Next alarm in " + delayMillis / (60 * 1000) + " minutes");

        Utils.setAlarmTo(System.currentTimeMillis() + delayMillis, getActivity(), userProfile);

        Utils.setAlarmTo(System.currentTimeMillis() + delayMillis, getActivity(), userProfile);
    }

    void handleNewMeasure(final float UVA, final float UVB, final int last_UV_index_seen, final float maxAllowance, final float originalUVA, final float maxBoundary) {
        // Read before setMeasure stores the new one, so the EV11 event compares the new measure
        // with the one before it.
        final UserProfile.Measure previousmeasure = userProfile.getLastMeasure();
        final UserProfile.Measure measure = new UserProfile.Measure(UVA, UVB, last_UV_index_seen, maxAllowance, originalUVA, maxBoundary);

        final String EV11_request = eventTracker.EV11(measure, previousmeasure);
        Log.i("EV_11", EV11_request);
        final String event = eventTracker.generate_event("EV11", EV11_request);
        eventTracker.sendEvent(event);

        UserProfile.RiskZone risk = new UserProfile.RiskZone(userProfile.getZoneForMeasure(measure));
        measure.setRiskSuffered(risk);

        // These two profile calls are made for their effect on the profile or measure; their
        // return values are not used here.
        userProfile.wasMeasureTooEarly(measure);

        userProfile.isMeasureBetweenTheDay(measure);

        boolean didImeasureToday = userProfile.didImeasureToday();
        // Without a measure today the stored risk becomes UNKNOWN, while the measure keeps the
        // zone computed above.
        if (!didImeasureToday)
            risk = new UserProfile.RiskZone(UserProfile.RiskZone.UNKNOWN);

        // Opens for MEDIUM or any risk value greater than MEDIUM's.
        if (risk.getMyRisk() >= UserProfile.RiskZone.MEDIUM) {
            final DialogExposedTooMuch dialogExposedTooMuch = new DialogExposedTooMuch(this);
            dialogExposedTooMuch.prepare(userProfile);
            dialogExposedTooMuch.show();
        }

        // The heart percentage is computed before the measure is stored.
        userProfile.setLastPercentageHeart(userProfile.getPercentOfSafeZone(measure, getActivity()), getActivity());
        userProfile.setMeasure(measure, getActivity());
        userProfile.setLastRisk(risk, getActivity());

        // Passing false shows the post-scan popup after the gauge is redrawn.
        defineRisk(risk, measure, false);

        sendEV13(risk);

        Alarm.sendEV16(getContext(), userProfile);
    }

    /**
     * Maps the risk to an arrow angle and label: SAFE 0, MEDIUM 90, HIGH 180, and -90 with the
     * ready-soon text for a null or UNKNOWN risk, no measure today, or a first call in a fragment
     * whose activity came from registration. The arrow rotates to that absolute angle over one
     * second, so repeated calls with the same risk leave it in place.
     */
    void defineRisk(UserProfile.RiskZone risk, UserProfile.Measure measure, boolean justEnteredInTheApp) {
        final View arrow_sunrisk = view.findViewById(R.id.arrow_sunrisk);
        arrow_sunrisk.setVisibility(View.VISIBLE);

        String text_risk;
        int rotation;
        // comingFromRegister can return true only on the first call in a fragment, so later calls
        // always take the normal path.
        if (!comingFromRegister()) {
            boolean didImeasureToday = userProfile.didImeasureToday();
            if (didImeasureToday) {
                if (null == risk
                        || risk.getMyRisk() == UserProfile.RiskZone.UNKNOWN) {

                    Log.i("risk", "READY SOON");
                    text_risk = getString(R.string.ready_soon);
                    rotation = -90;
                } else {

                    if (risk.getMyRisk() == UserProfile.RiskZone.MEDIUM) {
                        rotation = 90;
                        Log.i("risk", "MEDIUM RISK");
                        text_risk = getString(R.string.medium_indicator);
                    } else if (risk.getMyRisk() == UserProfile.RiskZone.HIGH) {
                        rotation = 180;
                        Log.i("risk", "HIGH RISK");
                        text_risk = getString(R.string.high_indicator);
                    } else if (risk.getMyRisk() == UserProfile.RiskZone.SAFE) {
                        rotation = 0;
                        Log.i("risk", "SAFE RISK");
                        text_risk = getString(R.string.safe_indicator);
                    } else {
                        text_risk = getString(R.string.ready_soon);
                        rotation = -90;
                        Log.i("risk", "READY SOON");
                    }
                }
            } else {
                Log.i("risk", "READY SOON");
                text_risk = getString(R.string.ready_soon);
                rotation = -90;
            }
        } else {
            Log.i("risk", "READY SOON");
            text_risk = getString(R.string.ready_soon);
            rotation = -90;
        }

        ViewAnimator.animate(arrow_sunrisk).rotation(rotation).descelerate().duration(1000).start();

        final View heart_progress = view.findViewById(R.id.heart_progress);
        // The tag makes the layout listener animate the heart only once
        heart_progress.setTag(true);
        // The listener removes itself at the first layout, and the Boolean tag allows one heart
        // animation per defineRisk call.
        final ViewTreeObserver vto = heart_progress.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                heart_progress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final Object tag = heart_progress.getTag();
                if (null != tag && tag instanceof Boolean && (boolean) tag) {
                    heart_progress.setTag(false);

                    final int heightHeart = heart_progress.getHeight();

                    if (userProfile.didImeasureToday()) {
                        if (userProfile.getLastRisk().getMyRisk() != UserProfile.RiskZone.UNKNOWN) {
                            final float percentHeart = userProfile.getLastPercentageHeart();
                            // The heart slides down by its height times the percentage: 400 px at
                            // 35 percent moves 140 px, over 3 seconds.
                            final int translationHeart = (int) (heightHeart * percentHeart / 100);

                            ViewAnimator.animate(heart_progress).translationY(0, translationHeart).descelerate().duration(3000).start();
                        }

                        // The disclaimer listener is set when the heart is at 100 percent or more,
                        // or when the risk passed in is neither SAFE nor UNKNOWN.
                        toggleDisclaimer(userProfile.getLastPercentageHeart() >= 100 || risk.getMyRisk() != UserProfile.RiskZone.SAFE && risk.getMyRisk() != UserProfile.RiskZone.UNKNOWN);
                    } else {
                        final float percentHeart = userProfile.getLastPercentageHeart();
                        final int translationHeart = (int) (heightHeart * percentHeart / 100);

                        // Without a measure today the heart slides from where it is back to 0.
                        ViewAnimator.animate(heart_progress).translationY(heart_progress.getTranslationY(), 0).descelerate().duration(3000).start();
                    }
                }
            }
        });


        final CustomTextView risk_indicator_TV = (CustomTextView) view.findViewById(R.id.risk_indicator_TV);
        risk_indicator_TV.setLocalisedText(text_risk);

        // Only calls after a scan show the popup. The title and texts left unset for a risk
        // outside the listed cases, such as UNKNOWN, keep the layout's text.
        if (!justEnteredInTheApp) {
            final int lowGreen = Color.parseColor("#AAF242");
            final int mediumOrange = Color.parseColor("#FA7922");
            final int highRed = Color.parseColor("#E41F5F");

            new StandardDialog() {

                @Override
                public int getLayoutID() {
                    return R.layout.post_scan_popup;
                }

                @Override
                public boolean setupView(final View v) {

                    final TextView title = (TextView) v.findViewById(R.id.title);
                    final TextView desc = (TextView) v.findViewById(R.id.desc);
                    final TextView subDesc = (TextView) v.findViewById(R.id.check_prog_curve);

                    // With more than one stored measure the text follows the risk alone; with one
                    // or none it also depends on the UV index being above 2.
                    if (null != userProfile.getMeasures() && userProfile.getMeasures().size() > 1) {
                        switch (risk.getMyRisk()) {
                            case UserProfile.RiskZone.SAFE:
                                // GOOD JOB
                                title.setText("Good job!");
                                title.setTextColor(lowGreen);
                                desc.setText("Stay sun safe and don’t forget to reapply your SPF 30/50+ sunscreen.");
                                subDesc.setText("Check on your progress curve");
                                subDesc.setTextColor(lowGreen);
                                break;

                            case UserProfile.RiskZone.MEDIUM:
                                // BE SUN AWARE
                                title.setText("Be sun aware!");
                                title.setTextColor(mediumOrange);
                                desc.setText("Your skin has had too much sun. Apply SPF 30/50+ and remind yourself how to stay sun safe.");
                                subDesc.setText("Check on your progress curve");
                                subDesc.setTextColor(mediumOrange);
                                break;

                            case UserProfile.RiskZone.HIGH:
                                // DANGER ZONE

                                title.setText("DANGER ZONE!");
                                title.setTextColor(highRed);
                                desc.setText("Your skin has had a lot of sun. Now would be a good time to take a break and enjoy the shade. Also apply your SPF 30/50 sunscreen.");
                                subDesc.setText("Check on your progress curve");
                                subDesc.setTextColor(highRed);
                                break;
                        }
                    } else {
                        if (last_UV_index_seen > 2 && risk != null) {
                            switch (risk.getMyRisk()) {
                                case UserProfile.RiskZone.SAFE:
                                    title.setText("YOU'RE ALL SET");
                                    title.setTextColor(lowGreen);
                                    desc.setText("Your sun heart's reserves are fully charged");
                                    subDesc.setText("APPLY SPF 30/50+ AND STAY SUN SAFE TO KEEP IT THAT WAY.");
                                    subDesc.setTextColor(lowGreen);
                                    break;

                                case UserProfile.RiskZone.MEDIUM:
                                    title.setText("YOU'RE ALL SET");
                                    title.setTextColor(mediumOrange);
                                    desc.setText("Your sun heart's reserves are fully charged");
                                    subDesc.setText("APPLY SPF 30/50+ AND STAY SUN SAFE TO KEEP IT THAT WAY.");
                                    subDesc.setTextColor(mediumOrange);
                                    break;

                                case UserProfile.RiskZone.HIGH:
                                    // DANGER ZONE
                                    title.setText("DANGER ZONE!");
                                    title.setTextColor(highRed);
                                    desc.setText("Your sun heart is still full but could empty fast. Try and stay in the shade.");
                                    subDesc.setText("IF YOU GO OUT IN THE SUN APPLY 50+ AND BE SUN SAFE.");
                                    subDesc.setTextColor(highRed);
                                    break;
                            }
                        } else {
                            title.setText("YOU'RE ALL SET");
                            title.setTextColor(lowGreen);
                            desc.setText("Your sun heart's reserves are fully charged. See you tomorow or later if the UV index changes.");
                            subDesc.setText("STAY SUN SAFE TO KEEP IT THAT WAY");
                            subDesc.setTextColor(lowGreen);
                        }
                    }

                    return true;
                }

            }.showAllowingStateLoss(getFragmentManager(), "TEST");

        }
    }

    /**
     * Reads the activity's intent only on the first call; only the presence of the key matters,
     * not its value. Every later call returns false.
     */
    private boolean comingFromRegister() {

        boolean toReturn = false;

        if (!comingFromRegisterTaken) {
            final Bundle bundle = getActivity().getIntent().getExtras();

            if (null != bundle && bundle.containsKey(COMING_FROM_REGISTER_KEY)) {
                toReturn = true;
                comingFromRegisterTaken = true;
            } else {
                toReturn = false;
                comingFromRegisterTaken = true;
            }
        }
        return toReturn;
    }

    public void showDailyRecap() {
        final ViewPopulater viewPopulater = new ViewPopulater(getActivity());
        viewPopulater.populateDailyRecap(userProfile);
    }

    /**
     * Each resume redraws the gauge without a popup, then acts on the flags set from outside.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isNewScan) {
            defineRisk(userProfile.getLastRisk(), userProfile.getLastMeasure(), true);
            isNewScan = false;
        }

        defineRisk(userProfile.getLastRisk(), userProfile.getLastMeasure(), true);
        checkFromIntent();
    }

    void toggleDisclaimer(final boolean enabled) {
        // With false the listener is cleared, so taps on the disclaimer icon open nothing.
        view.findViewById(R.id.disclaimer_IV).setOnClickListener(enabled ? new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final DialogSunstockWarning dialogSunstockWarning = new DialogSunstockWarning(getActivity());
                dialogSunstockWarning.prepare();
                dialogSunstockWarning.show();
            }
        } : null);
    }

    /**
     * The dialog receives the last UV index before prepare so it can use it while building its
     * content.
     */
    void showItsNewScanDialog(final boolean showSnooze) {
        final DialogReminder dialogReminder = new DialogReminder(getActivity(), showSnooze, userProfile);
        dialogReminder.setLastUvIndex(last_UV_index_seen);
        dialogReminder.prepare();

        dialogReminder.show();
    }

    void showNewPatchDialog() {
        final DialogNewPatch dialogNewPatch = new DialogNewPatch(getActivity(), userProfile);
        dialogNewPatch.setLastUVIndex(last_UV_index_seen);
        dialogNewPatch.prepare();

        dialogNewPatch.show();
    }

    // Returns the delay in milliseconds until the next scan, read per UV index and hour of day
    private int getScanDelayMillis(final int UV_index) {
        if (UV_index != -1) {
            try {
                final String jsonString = readMinutesFile(getActivity());
                final JSONObject object = new JSONObject(jsonString);
                final JSONArray indexesArray = object.getJSONArray("index");
                // The UV index is used directly as a position in the "index" array. An index past
                // the end of the array falls back to 30 minutes.
                if (UV_index >= indexesArray.length()) {
                    return 30 * 60 * 1000;
                }
                final JSONObject minutesRegardingIndex = indexesArray.getJSONObject(UV_index);

                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(System.currentTimeMillis()));

                // HOUR_OF_DAY gives 0 to 23 without zero padding, so 9:15 looks up "9", not "09".
                final String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));

                if (minutesRegardingIndex.has(hour)) {
                    return Integer.valueOf(minutesRegardingIndex.getString(hour)) * 60 * 1000;
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Reached for an hour missing from the entry and for any exception: an unreadable
            // asset, bad JSON, a value that is not an integer, or a negative index, for which
            // getJSONObject throws. The caller then sets no alarm.
            return ALARM_OFF;
        }

        return 30 * 60 * 1000;
    }

    /**
     * Reads the whole asset, appending "\n" after every line. If the asset cannot be opened, the
     * result is an empty string, and JSONObject rejects it in getScanDelayMillis.
     */
    private static String readMinutesFile(final Context context) {
        String ret = "";
        BufferedReader inputReader = null;

        try {
            inputReader = new BufferedReader(new InputStreamReader(context.getAssets().open("proxscanminutes.json")));

            String inputString;

            while ((inputString = inputReader.readLine()) != null) {
                ret += inputString + "\n";
            }
        } catch (final IOException e) {
            if (inputReader != null)
                try {
                    inputReader.close();
                } catch (final IOException e1) {
                }

        } finally {
            if (inputReader != null)
                try {
                    inputReader.close();
                } catch (final IOException e) {
                }
        }
        return ret;
    }

    /**
     * Each send method creates a tracker from the activity when none exists, otherwise gives the
     * existing one the current profile before building its event.
     */
    void sendEV13(final UserProfile.RiskZone risk) {
        if (null == eventTracker)
            eventTracker = new EventTracker(getActivity(), userProfile);
        else
            eventTracker.setUserProfile(userProfile);

        // The product lookup runs off the UI thread, as in setProduct, and the event is sent from
        // that thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String productCode = DecisionTree.getProductFor(getActivity(), last_UV_index_seen, userProfile.getPhototype(), userProfile.getSkinType());
                final String EV13_request = eventTracker.EV13(risk, productCode);
                final String event = eventTracker.generate_event("EV13", EV13_request);
                eventTracker.sendEvent(event);
            }
        }).start();

    }

    void sendEV14(final String product) {
        if (null == eventTracker)
            eventTracker = new EventTracker(getActivity(), userProfile);
        else
            eventTracker.setUserProfile(userProfile);

        final String EV14_request = eventTracker.EV14(product);
        final String event = eventTracker.generate_event("EV14", EV14_request);
        eventTracker.sendEvent(event);
    }

    void sendImage(final byte[] imageByte, final int width, final int height) {
        if (null == eventTracker)
            eventTracker = new EventTracker(getActivity(), userProfile);
        else
            eventTracker.setUserProfile(userProfile);

        eventTracker.sendImage(imageByte, width, height);
    }

    void sendEV21(final String UVA, final String UVB) {
        if (null == eventTracker)
            eventTracker = new EventTracker(getActivity(), userProfile);
        else
            eventTracker.setUserProfile(userProfile);

        final String EV21_request = eventTracker.EV21(UVA, UVB);
        final String event = eventTracker.generate_event("EV21", EV21_request);
        eventTracker.sendEvent(event);
    }

    void sendEV31(final float[] colours) {
        if (null == eventTracker)
            eventTracker = new EventTracker(getActivity(), userProfile);
        else
            eventTracker.setUserProfile(userProfile);

        final String EV31_request = eventTracker.EV31(colours);
        final String event = eventTracker.generate_event("EV31", EV31_request);
        eventTracker.sendEvent(event);
    }

    void sendEV12(final String state) {
        if (null == eventTracker)
            eventTracker = new EventTracker(getActivity(), userProfile);
        else
            eventTracker.setUserProfile(userProfile);

        final String EV12_request = eventTracker.EV12(state);
        final String event = eventTracker.generate_event("EV12", EV12_request);
        eventTracker.sendEvent(event);
    }


    /**
     * Sets tutorialWorking so clickListener accepts only the protection icons until the last card.
     * content_parent fades in over 400 ms, then slides up from a full screen height below over
     * another 400 ms before the first card appears.
     */
    void startTutorial() {
        tutorialWorking = true;
        transparent_circleview = (TransparentCircleView) view.findViewById(R.id.transparent_view);
        include_rest = view.findViewById(R.id.current_status_view);
        content_parent = (RelativeLayout) view.findViewById(R.id.content_parent);


        ViewAnimator.animate(content_parent).alpha(0, 1).duration(400)
                .thenAnimate(content_parent).translationY(getResources().getDisplayMetrics().heightPixels, 0).descelerate().duration(400).onStop(afterAnimate_content_parent()).onStart(new AnimationListener.Start() {

            @Override
            public void onStart() {
                content_parent.setVisibility(View.VISIBLE);
            }
        }).onStop(afterAnimate_content_parent()).start();
    }

    AnimationListener.Stop afterAnimate_content_parent() {
        return new AnimationListener.Stop() {

            @Override
            public void onStop() {

                // The first card reuses the step layout with its own second sentence and OK label;
                // its OK removes it and shows the keep-it-full card.
                final View content1step = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_step1_tutorial, null, false);
                ((CustomTextView) content1step.findViewById(R.id.sent2)).setText(getString(R.string.each_time_you_scan_your_heart));
                ((CustomTextView) content1step.findViewById(R.id.next_TV)).setText(getString(R.string.OK));

                content1step.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        content_parent.removeView(content1step);
                        removeViewsFromContentParentAndAddHowToKeepFull();
                    }
                });

                ViewAnimator.animate(content1step).alpha(0, 1).descelerate().duration(300).onStart(new AnimationListener.Start() {

                    @Override
                    public void onStart() {
                        // The card's own click listener is cleared as it is added; only its OK
                        // button acts.
                        content1step.setOnClickListener(null);
                        content_parent.addView(content1step);
                    }
                }).start();

                ViewAnimator.animate(transparent_circleview).alpha(0, 1)
                        .descelerate().duration(300).onStart(new AnimationListener.Start() {

                    @Override
                    public void onStart() {
                        final View heart_container = (View) view.findViewById(R.id.rl_heart).getParent();
                        heart_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // Highlights the heart once it has been laid out
                                if (null == heart_container.getTag()) {
                                    content_parent.bringToFront();
                                    heart_container.setTag("toAvoidCallingThisAgain");
                                    final int[] location_heart_container = new int[2];

                                    final int largerSide = heart_container.getHeight() > heart_container.getWidth() ? heart_container.getHeight() : heart_container.getWidth();

                                    heart_container.getLocationOnScreen(location_heart_container);
                                    // Moves the centre up by 24 dp, e.g. 48 px at a density of 2.
                                    location_heart_container[1] -= 24 * getResources().getDisplayMetrics().density;
                                    // The spotlight is centred on the heart container with a
                                    // radius of two thirds of its larger side, e.g. 200 px for a
                                    // 300 by 240 container.
                                    transparent_circleview.setParams(location_heart_container[0] + heart_container.getWidth() / 2, (location_heart_container[1] + heart_container.getHeight() / 2), largerSide * 2 / 3);
                                    transparent_circleview.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }).start();
            }
        };
    }

    /**
     * Second tutorial card: its protection icons open safety tips even while the tutorial runs.
     * Its next button replaces it with the last card, whose first line stays full size and the
     * rest is shown at 0.8 of it, and moves the spotlight to the risk arrow.
     */
    void removeViewsFromContentParentAndAddHowToKeepFull() {
        final View keep_it_full = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_keep_it_full, null, false);

        ViewAnimator.animate(keep_it_full).alpha(0, 1).descelerate().duration(300).onStart(new AnimationListener.Start() {

            @Override
            public void onStart() {
                keep_it_full.setOnClickListener(null);
                content_parent.addView(keep_it_full);

                keep_it_full.findViewById(R.id.protection1_IV).setOnClickListener(clickListener);
                keep_it_full.findViewById(R.id.protection2_IV).setOnClickListener(clickListener);
                keep_it_full.findViewById(R.id.protection3_IV).setOnClickListener(clickListener);
                keep_it_full.findViewById(R.id.protection4_IV).setOnClickListener(clickListener);

                keep_it_full.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        content_parent.removeView(keep_it_full);


                        final View content1step = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_step1_tutorial, null, false);
                        final String monitorText = getString(R.string.monitor_your_behaviour_stay_in_the_green_zone);
                        final SpannableString textFullHeart = new SpannableString(monitorText);
                        // indexOf returns -1 when the string has no newline, and setSpan rejects
                        // that start.
                        textFullHeart.setSpan(new RelativeSizeSpan(0.8f), monitorText.indexOf("\n"), monitorText.length(), 0);

                        ((CustomTextView) content1step.findViewById(R.id.sent1)).setText(textFullHeart);

                        ((CustomTextView) content1step.findViewById(R.id.sent2)).setText(getString(R.string.each_time_you_scan_your_heart_2));
                        ((CustomTextView) content1step.findViewById(R.id.next_TV)).setText(getString(R.string.OK));

                        content1step.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                // The last card dips 100 px over 100 ms and then speeds up off the
                                // top of the screen over 500 ms, being removed when that ends.
                                // Meanwhile the spotlight is hidden, clicks are released, the
                                // alarm tab is built and the tutorial is saved as learned.
                                ViewAnimator.animate(content1step).translationY(0, 100).descelerate().duration(100).thenAnimate(content1step)
                                        .translationY(100, -getResources().getDisplayMetrics().heightPixels).accelerate().duration(500).onStop(new AnimationListener.Stop() {

                                    @Override
                                    public void onStop() {
                                        content_parent.removeView(content1step);
                                    }
                                }).start();
                                transparent_circleview.setVisibility(View.GONE);
                                tutorialWorking = false;
                                setAlarm();
                                userProfile.setTutorialLearned(true, getActivity());
                            }
                        });

                        ViewAnimator.animate(content1step).alpha(0, 1).descelerate().duration(300).onStart(new AnimationListener.Start() {

                            @Override
                            public void onStart() {
                                content_parent.addView(content1step);
                            }
                        }).start();
                        transparent_circleview.setVisibility(View.GONE);
                        ViewAnimator.animate(transparent_circleview).alpha(0, 1).descelerate().duration(300).onStart(new AnimationListener.Start() {

                            @Override
                            public void onStart() {
                                final View indicator = (View) view.findViewById(R.id.arrow_sunrisk).getParent();
                                indicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        // As with the heart, the tag limits the spotlight
                                        // placement to the first layout of the indicator.
                                        if (null == indicator.getTag()) {
                                            content_parent.bringToFront();
                                            indicator.setTag("toAvoidCallingThisAgain");
                                            final int[] location_indicator = new int[2];

                                            final int largerSide = indicator.getHeight() > indicator.getWidth() ? indicator.getHeight() : indicator.getWidth();

                                            indicator.getLocationOnScreen(location_indicator);
                                            location_indicator[1] -= 24 * getResources().getDisplayMetrics().density;
                                            transparent_circleview.setParams(location_indicator[0] + indicator.getWidth() / 2, (location_indicator[1] + indicator.getHeight() / 2), largerSide * 2 / 3);
                                            transparent_circleview.setVisibility(View.VISIBLE);
                                            transparent_circleview.setVisibility(View.GONE);
                                            transparent_circleview.setVisibility(View.VISIBLE);
                                            transparent_circleview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                                @Override
                                                public void onGlobalLayout() {
                                                    // Once: a layout asked for on every layout never ends.
                                                    transparent_circleview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    transparent_circleview.invalidate();
                                                    transparent_circleview.requestLayout();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }).start();

                    }
                });

            }
        }).start();

    }
}
