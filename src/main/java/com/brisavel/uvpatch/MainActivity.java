/*
 * Runs first-time registration of a UV patch user: with a stored profile it forwards to
 * HomeActivity, otherwise it builds a UserProfile through full-screen overlays added to the
 * content view and pushed onto viewsAdded. Circle taps and the shared clickListener advance
 * stepPhototype and stepRest through skin, eyes and hair colours, the resulting phototype, skin
 * type and protection texture. A profile form then leads into a weather-based tutorial and a
 * ScanActivity launch, whose result stores the first measure, sets an alarm and opens
 * HomeActivity. Weather fetched on each resume sets last_UV_index_seen, read by the tutorial, the
 * scan extras and the measure.
 */
package com.brisavel.uvpatch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.fragments.ProfileFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.widget.ClickToPlaceRecyclerViewListener;
import com.brisavel.uvpatch.widget.CustomEditText;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatch.widget.TransparentCircleView;
import com.weiwangcn.betterspinner.library.BetterSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Request code for ScanActivity; onActivityResult handles only results that come back with
     * this code and RESULT_OK.
     */
    public static int SCAN_ID = 1;
    /**
     * Profile under construction, shared statically; createNewProfile replaces it with a fresh
     * instance, and the circle taps, the profile form and the scan result all write into that
     * instance.
     */
    public static UserProfile userProfile = new UserProfile();
    /**
     * Intent extra key; askingForNewProfile checks only its presence, so any value forces a new
     * profile even when one is stored.
     */
    public static String NEW_PROFILE_KEY = "newProfile";
	/**
	 * Back arrow of the results page, set by yourPhototype; once it exists onBackPressed passes it
	 * instead of the arrow of the top overlay.
	 */
	ImageView back_IV;
	RelativeLayout bubbleParent;
	/**
	 * Overlays added to the content view, in order; the last element is the page on screen, which
	 * the back handler slides out and pops, and the form step hides and clears the whole list
	 * before showing the patch usage view.
	 */
	ArrayList<View> viewsAdded = new ArrayList<>();

	private final String DIALOG_DISCLAIMER_KEY = "disclaimer_dialog";
	boolean animationDone = false;
	/**
	 * Header title, found by setInitialViews; its measured height and Y position size the overlays
	 * in setHeightBelowTitle and setBelowWeatherDetails, so it must be set before any overlay is
	 * built.
	 */
	CustomTextView name_TV;
	/**
	 * Created on first use by each sendEV method, by sendImage and by the scan result handler;
	 * every event of this activity goes through this one instance.
	 */
	EventTracker eventTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crash reporting is set up before the layout. When shouldContinueApp allows it, an
		// existing profile at index 0 sends the user straight to HomeActivity with CLEAR_TOP and
		// finishes this activity, unless the intent asks for a new profile; otherwise downloads
		// run if needed and the registration flow starts with createNewProfile.
		super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
		((UVApplication) getApplication()).initialisePritatix();

		setContentView(R.layout.activity_register);

		if(shouldContinueApp()){
			showDialogDisclaimerIfNotShownBefore();

			warningPermissions();

            if(isThereAnyProfile() && !askingForNewProfile()){
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }else{
                downloadFilesIfNeeded();
                createNewProfile();
            }
		}
	}

    /**
     * True whenever the launch extras contain NEW_PROFILE_KEY at all; the stored value is not
     * read, so even false asks for a new profile.
     */
    private boolean askingForNewProfile() {
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null && bundle.containsKey(NEW_PROFILE_KEY)){
            return true;
        }
        return false;
    }

    /**
     * Loads the profile stored at index 0 into a throwaway instance and treats a null name as no
     * profile; the static userProfile is left untouched.
     */
    private boolean isThereAnyProfile() {
        UserProfile userProfile = new UserProfile();
        userProfile.initUniqueProfile(this,0);
        if(userProfile.getName() == null){
            return false;
        }
        return true;
    }


    private void showDialogDisclaimerIfNotShownBefore() {
	}

	/**
	 * Starts a profile whose index is the value Utils.howManyProfilesAreThere returns, and saves
	 * it at once so it exists before any choice is made. EV1 goes out after the save, then name_TV
	 * is found and phototype(0) builds the first chooser; that order matters because
	 * setHeightBelowTitle reads name_TV.
	 */
	private void createNewProfile() {
		userProfile = new UserProfile();
		userProfile.setIndex(Utils.howManyProfilesAreThere(this));
		userProfile.saveProfile(this);
		sendEV1();

		setInitialViews();
		phototype(0);
	}

	private void setInitialViews() {
                    name_TV = (CustomTextView) findViewById(R.id.name_TV);
	}

	/**
	 * Cross-fades a parent's content: its first child fades out over 200 ms, then newView is added
	 * (after clearing the parent when removeAllViews is true) and fades in over 200 ms. newView is
	 * unclickable from the end of the fade-out until its fade-in ends, so it cannot be tapped half
	 * drawn. With an empty parent the fade-out is skipped and newView fades in directly. Only
	 * child 0 is faded; other children stay until removeAllViews clears them.
	 */
	void removeAndAddBubbleViewWithAnimation(final ViewGroup parent, final View newView, final boolean removeAllViews) {
		AlphaAnimation fade_in = new AlphaAnimation(0.0f, 1.0f);
		final AlphaAnimation fade_out = new AlphaAnimation(1.0f, 0.0f);
		fade_in.setDuration(200);
		fade_out.setDuration(200);

            fade_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
					if (removeAllViews) {
						parent.removeAllViews();
					}
                    // Kept GONE until the fade-in listener's onAnimationStart shows it, so the
                    // view is not drawn between being added and the fade-in starting.
                    newView.setVisibility(View.GONE);
                    parent.addView(newView);
                    newView.startAnimation(fade_in);
					newView.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            fade_in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    newView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
					newView.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (parent.getChildCount() > 0) {
                parent.getChildAt(0).startAnimation(fade_out);
            } else {
                parent.addView(newView);
                newView.startAnimation(fade_in);
            }
	}

	@Override
    public void onBackPressed() {
		// With more than one overlay stacked, back steps to the previous page. The same handler as
		// the back arrow does the work; before the results page, with the arrow of the page on top.
		if (viewsAdded != null && viewsAdded.size() > 1) {
            clickListener.onClick(back_IV != null ? back_IV : viewsAdded.get(viewsAdded.size() - 1).findViewById(R.id.back_IV));
        } else {
            super.onBackPressed();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan under SCAN_ID continues: its values become the profile's newest
		// measure, the patch id is set, a patch-check alarm is scheduled 90 minutes ahead, the
		// events go out, and HomeActivity replaces this activity.
		super.onActivityResult(requestCode, resultCode, data);
		// Scan result. Without extras, measured, UVB and UVAAllowance stay -1 and OriginalUVA and
		// maxBoundary stay 1. The image stays an empty array.
		if (requestCode == SCAN_ID && resultCode == Activity.RESULT_OK) {
			byte[] imageByte = new byte[0];

			float measured = -1;
			float UVB = -1;
			float UVAAllowance = -1;
			float OriginalUVA = 1;
			float maxBoundary = 1;
			int width = 0;
            int height = 0;
			float[] colours;
			// 48 zeros by default; with extras present it is replaced by the colours array, which
			// Bundle.getFloatArray returns as null when the key is missing.
			colours = new float[48];

			Bundle extras = data.getExtras();
			if(extras != null) {
				// Each missing key reads as 0 here, not as the -1 or 1 defaults, since
				// Bundle.getFloat falls back to 0.
				measured = extras.getFloat("measured");
				UVAAllowance = extras.getFloat("UVAAllowance");
				OriginalUVA = extras.getFloat("OriginalUVA");
				maxBoundary = extras.getFloat("maxboundary");
                UVB = extras.getFloat("UVB");
                width = extras.getInt("width");
                height = extras.getInt("height");
                imageByte = ScanActivity.last_buff_result; //here we used static variable to avoid too big object being passed by extras
				colours = extras.getFloatArray("colours");

                String NFC_id = "";
                if (extras.containsKey("NFC_id")) {
                    NFC_id = extras.getString("NFC_id");
                }

                // The patch id is the NFC id, when one was sent, followed by a random UUID;
                // without it the id is the 36-character UUID alone.
                userProfile.setCurrentPatchId(NFC_id+UUID.randomUUID().toString());
			}
			sendImage(imageByte, width, height);

			// Read before setMeasure so EV11 can be built from the new measure and the last one
			// stored before it.
			UserProfile.Measure previousmeasure = userProfile.getLastMeasure();
			// The UV index of the latest weather response is stored with the measure; it is 0 when
			// no weather has arrived and -1 when the UV value could not be parsed.
			UserProfile.Measure measure = new UserProfile.Measure(measured, UVB, last_UV_index_seen, UVAAllowance, OriginalUVA, maxBoundary);
			userProfile.setMeasure(measure, this);

            /* How often to receive a notification if there was no patch check */
            long checkPatch = 90 * 60 * 1000;//90min in ms
            Utils.setAlarmTo(System.currentTimeMillis() + checkPatch, this, userProfile);

			sendEV8();
			sendEV12("on");
			sendEV20();
            if(eventTracker == null)
                eventTracker = new EventTracker(this, userProfile);
            else eventTracker.setUserProfile(userProfile);

            // EV11 is built here instead of through a sendEV method because it needs both
            // measures; its payload is logged before sending.
            String EV11_request = eventTracker.EV11(measure, previousmeasure);
            Log.i("EV_11", EV11_request);
            String request = eventTracker.generate_event("EV11", EV11_request);
            eventTracker.sendEvent(request);

			// imageByte is only null when ScanActivity.last_buff_result is, and then EV21 is
			// skipped; measured and UVB are rounded to whole numbers, e.g. 12.6 becomes "13".
			if(imageByte != null){
				sendEV21(String.format("%.0f", measured), String.format("%.0f", UVB));
			}

			sendEV31(colours);
            Alarm.sendEV16(this, userProfile);
			// HomeActivity is told the user comes from registration; finish removes this activity
			// from the back stack.
			Intent intent = new Intent(this, HomeActivity.class);

            Bundle bundleHomeActivity = new Bundle();
            bundleHomeActivity.putBoolean(ProfileFragment.COMING_FROM_REGISTER_KEY,true);
            intent.putExtras(bundleHomeActivity);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
		}

	}

	/**
	 * Sends EV6 and slides the almost-done overlay in from 1000 px to the right over 500 ms. The
	 * view is added to the content view and pushed onto viewsAdded only when the animation starts,
	 * so until then back handling does not see it. Its imdone button goes to the shared
	 * clickListener, which launches ScanActivity. setBelowWeatherDetails reads the bottom of
	 * layout2's weather block, which is 0 until that block has been laid out.
	 */
	private void youreAlmostDone() {
		sendEV6();
		LayoutInflater inflater;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View almostdone = inflater.inflate(R.layout.view_almostdone, bubbleParent, false);
		setBelowWeatherDetails(almostdone);
		almostdone.findViewById(R.id.imdone).setOnClickListener(clickListener);

		ViewAnimator.animate(almostdone).translationX(1000, 0).descelerate().duration(500).onStart(new AnimationListener.Start() {
			@Override
			public void onStart() {
				((ViewGroup) findViewById(android.R.id.content)).addView(almostdone);
				// setOnClickListener marks the view clickable even with a null listener, so taps
				// on blank parts of the overlay are consumed instead of reaching the pages
				// underneath.
				almostdone.setOnClickListener(null);
				viewsAdded.add(almostdone);

			}
		}).start();
	}

	/**
	 * Builds the profile form overlay with name, age band, city and email. The city field starts
	 * with current_city and is locked until the edit button restores its key listener. Validating
	 * saves the profile and, when Utils.canGoToScan allows, swaps the form for the patch usage
	 * view; its go button switches from layout1 to layout2 and runs the animated tutorial that
	 * ends in a ScanActivity launch. The form slides in from the right, and the keyboard opens for
	 * the name once the slide stops.
	 */
	private void we_reDone() {
		LayoutInflater inflater;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View weredone = inflater.inflate(R.layout.view_weredone, bubbleParent, false);
		setHeightBelowTitle(weredone);
		name_TV.setText(getString(R.string.profile).toUpperCase());

		final CustomEditText name_ET = (CustomEditText) weredone.findViewById(R.id.name_ET);
		final BetterSpinner age_ET = (BetterSpinner) weredone.findViewById(R.id.age_ET);
		age_ET.setTypeface(Typeface.createFromAsset(getAssets(),getString(R.string.Locator_Regular)));
		final CustomEditText city_ET = (CustomEditText) weredone.findViewById(R.id.city);
		final CustomEditText email_ET = (CustomEditText) weredone.findViewById(R.id.email_ET);

		// Bands are mapped back to an index by exact text, so the shown form must equal these
		// strings; uppercasing leaves them unchanged because they hold no letters. E.g. "35 - 44"
		// gives age index 5.
		String[] ageBands = new String[]{"0 - 16", "16 - 17", "18 - 24", "25 - 29", "30 - 34", "35 - 44", "45 - 59", "60 - 64", "65+"};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_dropdown_item_1line, ageBands) {
			@Override
			public String getItem(int position) {
				return super.getItem(position).toUpperCase();
			}
		};
		age_ET.setAdapter(adapter);

		weredone.findViewById(R.id.validate_data_TV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String name = name_ET.getText().toString();
				String age = age_ET.getText().toString();
				// Reads null while the field is locked, whatever text it shows; edited text is
				// uppercased, e.g. "paris" becomes "PARIS".
				String city_choosen = city_ET.getKeyListener()==null? null: city_ET.getText().toString().toUpperCase();
				String email = email_ET.getText().toString();

                // Name is checked before age, so only one toast names the first missing field;
                // email may be left empty.
                if (name.isEmpty()){
					Toast.makeText(MainActivity.this, getString(R.string.please_enter_your_name), Toast.LENGTH_LONG).show();
				} else if (age.isEmpty()){
					Toast.makeText(MainActivity.this, getString(R.string.please_enter_your_age), Toast.LENGTH_LONG).show();
				} else {
					// Hides the keyboard from whichever view holds focus; with no focused view
					// there is nothing to hide.
					View view = MainActivity.this.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}

					userProfile.setEmail(email);
					userProfile.setName(name);
					if (age.length() == 0) {
						userProfile.setAgeIndex(-1);
					} else {
						// indexOf gives -1 for any text not among ageBands.
						userProfile.setAgeIndex(Arrays.asList(ageBands).indexOf(age));
					}
					userProfile.setCityChoosen(city_choosen);
					userProfile.saveProfile(MainActivity.this);

					// Only when Utils.canGoToScan returns true does the flow go on; otherwise the
					// profile is saved and the form stays on screen.
					if (Utils.canGoToScan(MainActivity.this)) {
						// Every overlay but the last is hidden, then the list is emptied, so back
						// handling no longer reaches the registration pages; the form itself, the
						// last entry, is then removed from the content view.
						for (int i = 0; i < viewsAdded.size() - 1; i++) {
							viewsAdded.get(i).setVisibility(View.GONE);
						}
						viewsAdded.clear();
						((ViewGroup) findViewById(android.R.id.content)).removeView(weredone);

						LayoutInflater inflater;
						inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Sized below the title like the other overlays, but not pushed onto
						// viewsAdded.
						final View patchUsage = inflater.inflate(R.layout.view_patch_usage, bubbleParent, false);
						setHeightBelowTitle(patchUsage);
						((ViewGroup) findViewById(android.R.id.content)).addView(patchUsage);

						patchUsage.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// ViewPropertyAnimator starts by itself on the next frame, so no
								// start call is needed; the view slides down by its own height
								// over 1000 ms and is removed from the content view when done.
								patchUsage.animate()
										.translationY(patchUsage.getHeight())
										.setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(Animator animation) {
												super.onAnimationEnd(animation);
												((ViewGroup) findViewById(android.R.id.content)).removeView(patchUsage);
											}
										})
										.setDuration(1000);

								// Switches the activity layout to its second part; the tag is
								// reset to false so the layout listener below builds the tutorial
								// on the next layout pass.
								findViewById(R.id.layout1).setVisibility(View.GONE);
								findViewById(R.id.layout2).setVisibility(View.VISIBLE);
								findViewById(R.id.layout2).setTag(false);
								// The listener stays registered and fires on every layout of
								// layout2; the Boolean tag lets only the first call after
								// setTag(false) build the tutorial, and later calls return at
								// once.
								findViewById(R.id.layout2).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										if (findViewById(R.id.layout2).getTag() == null || !(findViewById(R.id.layout2).getTag() instanceof Boolean) || !(Boolean) findViewById(R.id.layout2).getTag()) {
											findViewById(R.id.layout2).setTag(true);
										}else{
											return;
										}
										// The weather block and status view are hidden so they can
										// slide in from the bottom once the form has flown off the
										// top.
										final View include_weather = findViewById(R.id.layout2).findViewById(R.id.include_weather);
										include_weather.setVisibility(View.GONE);
										final View include_rest = findViewById(R.id.layout2).findViewById(R.id.current_status_view);
										include_rest.setVisibility(View.GONE);
										final TransparentCircleView transparent_circleview = (TransparentCircleView) findViewById(R.id.transparent_view);
										// The form dips 100 px over 100 ms, then rises by a full
										// screen height over 500 ms; when it stops the weather
										// block, then the status view, each rise from one screen
										// height below over 600 ms, and last the transparent
										// circle fades in over 300 ms.
										ViewAnimator.animate(weredone).translationY(0, 100).descelerate().duration(100)
												.thenAnimate(weredone).translationY(100, -getResources().getDisplayMetrics().heightPixels).accelerate().duration(500).onStop(new AnimationListener.Stop() {
											@Override
											public void onStop() {
												include_weather.setVisibility(View.VISIBLE);
												ViewAnimator.animate(include_weather).translationY(getResources().getDisplayMetrics().heightPixels, 0).descelerate().duration(600)
														.thenAnimate(include_rest).translationY(getResources().getDisplayMetrics().heightPixels, 0).descelerate().onStart(new AnimationListener.Start() {
													@Override
													public void onStart() {
														include_rest.setVisibility(View.INVISIBLE);
													}
												}).duration(600).thenAnimate(transparent_circleview).alpha(0, 1).accelerate().duration(300).onStart(new AnimationListener.Start() {
													@Override
													public void onStart() {
														// The circle is placed when its fade starts, after
														// the weather block has finished moving, so the
														// on-screen position read from uv_TV is where the
														// block comes to rest.
														transparent_circleview.setVisibility(View.VISIBLE);

														final View uv_view = include_weather.findViewById(R.id.uv_TV);
														final int height = uv_view.getHeight();
														final int width = uv_view.getWidth();
														final int[] xy = new int[2];
														uv_view.getLocationOnScreen(xy);
														// The y coordinate is moved up by 24 dp converted to
														// pixels, e.g. 72 px at density 3.
														xy[1] = (int) (xy[1] - 24 * getResources().getDisplayMetrics().density);

														// The tutorial host is shown and raised above its
														// siblings so the step text draws over the rest of
														// layout2.
														final RelativeLayout content_parent = (RelativeLayout) findViewById(R.id.layout2).findViewById(R.id.content_parent);
														content_parent.setVisibility(View.VISIBLE);
														content_parent.bringToFront();
														// Inflated without a root, so the layout parameters
														// written on its top view in XML are dropped; it
														// stays GONE until its fade-in begins.
														final View content1step = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_step1_tutorial, null, false);
														content1step.setVisibility(View.GONE);
														TextView sent2 = (TextView) content1step.findViewById(R.id.sent2);
														int headlineColor = 0;

														String step1Str;
														String headline;
														// Chooses the message by the last UV index: 2 or
														// less is low, 3 to 6 medium, 7 to 10 high, 11 and
														// above the danger text. Both -1 from a failed parse
														// and 0 before any weather take the low branch.
														if(last_UV_index_seen <= 2){
															headline = "You're safe !";
															String uv = "\n\n UV Index is low.";
															String advice = "\n\nFeel free to get out there and have some fun";
															step1Str = headline + uv + advice;
															headlineColor = R.color.green1;
														} else if (last_UV_index_seen < 7){
															headline = "Let's play it safe!";
															String uv = "\n\n UV Index is medium!";
															String advice = "\n\nSuch strong sun could be dangerous. Given your phototype, you need to apply sunscreen and play it safe";
															step1Str = headline + uv + advice;
															headlineColor = R.color.orangeSelected;
														} else if (last_UV_index_seen < 11){
															headline = "Be sun aware!";
															String uv = "\n\n UV Index is high!";
															String advice = "\n\nSuch strong sun is not safe. Given your phototype, you'd best use protection and stay out of the sun need to apply sunscreen and play it safe";
															step1Str = headline + uv + advice;
															headlineColor = R.color.orangeSelected;
														} else {
															headline = "Danger zone!";
															String uv = "\n\n UV Index is high!";
															String advice = "\n\nSuch strong sun is not safe for your phototype. You'd best stay in the shade";
															step1Str = headline + uv + advice;
															headlineColor = R.color.warning_red;
														}

														// The headline starts the string, so the colour span
														// runs from 0 to its length, e.g. 0 to 13 for
														// "You're safe !".
														SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(step1Str);
														spannableStringBuilder.setSpan(
																new ForegroundColorSpan(ContextCompat.getColor(MainActivity.this, headlineColor)),
																step1Str.indexOf(headline),
																step1Str.indexOf(headline) + headline.length(),
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														sent2.setText(spannableStringBuilder);

														((CustomTextView) content1step.findViewById(R.id.sent1)).setText(String.format(getString(R.string.hello_user), userProfile.getName()));
														content_parent.addView(content1step);

														ViewAnimator.animate(content1step).alpha(0, 1).accelerate().duration(300).onStart(new AnimationListener.Start() {
															@Override
															public void onStart() {
																content1step.setVisibility(View.VISIBLE);
																// Circular animation
																transparent_circleview.setParams(xy[0] + width/2, xy[1] + height/2, height > width ? height/2 : width/2);
																transparent_circleview.requestLayout();
															}
														}).start();

														content1step.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {

																// Second tutorial step: the text slides up by the
																// bottom bar's measured height over 400 ms while the
																// circle is moved onto the bar.
																final RelativeLayout bottom_bar = (RelativeLayout) findViewById(R.id.layout2).findViewById(R.id.bottom_bar_parent);

																ViewAnimator.animate(content_parent).translationY(0, - bottom_bar.getMeasuredHeight()).duration(400).descelerate().thenAnimate(transparent_circleview).alpha(0, 1).duration(300).onStart(new AnimationListener.Start() {
																	@Override
																	public void onStart() {
																		int[] bottom_bar_location = new int[2];
																		bottom_bar.getLocationOnScreen(bottom_bar_location);

																		// The circle goes to half the bar's width at the
																		// bar's top edge on screen, with a radius of a tenth
																		// of its width, e.g. x 540 and radius 108 for a 1080
																		// px bar.
																		final int x = bottom_bar.getWidth()/2;
																		final int y = bottom_bar_location[1];
																		int radius = bottom_bar.getWidth()/10;

																		// Hidden, repositioned, invalidated and shown again
																		// so the circle redraws at its new place.
																		transparent_circleview.setVisibility(View.GONE);
																		transparent_circleview.setParams(x,y,radius);
																		transparent_circleview.invalidate();
																		transparent_circleview.setVisibility(View.VISIBLE);

																		// Tapping the circle acts as a tap on next, which
																		// from this point starts the scan.
																		transparent_circleview.setOnClickListener(new View.OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				content1step.findViewById(R.id.next_TV).performClick();
																			}
																		});
																		((CustomTextView) content1step.findViewById(R.id.sent1)).setText(getString(R.string.prepare_yourself));
																		((CustomTextView) content1step.findViewById(R.id.sent2)).setGravity(Gravity.CENTER_HORIZONTAL);
																		((CustomTextView) content1step.findViewById(R.id.sent2)).setText(getString(R.string.scan_your_patch_to_start_monitoring));

																		// Replaces the listener, so the next tap on next_TV,
																		// or on the circle, launches ScanActivity with the
																		// same extras as the imdone button, including the
																		// current UV index.
																		content1step.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				Intent scanIntent = new Intent(MainActivity.this, ScanActivity.class);
																				Bundle scanExtras = new Bundle();
																				scanExtras.putBoolean(ScanActivity.NEW_PATCH_KEY, true);
                                                                            scanExtras.putBoolean(ScanActivity.NEW_PROFILE_KEY, true);
																				scanExtras.putInt(ScanActivity.UV_INDEX_KEY, last_UV_index_seen);
																				scanIntent.putExtras(scanExtras);
																				startActivityForResult(scanIntent, SCAN_ID);
																			}
																		});

																	}
																}).start();

															}
														});

													}
												}).start();

											}
										}).start();

									}
								});
							}
						});
					}
				}
			}
		});

		name_ET.setImeOptions(EditorInfo.IME_ACTION_DONE);
		name_ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus the name is recased as capitalised words, e.g. "mY nAME" becomes
				// "My Name".
				if (!hasFocus) {
					name_ET.setText(WordUtils.capitalize(name_ET.getText().toString().toLowerCase()));
				}
			}
		});

		// The city from the weather response is prefilled (empty before any response), and its key
		// listener is parked in the tag and removed so the field cannot be typed in until edit is
		// tapped.
		city_ET.setText(current_city);
		city_ET.setTag(city_ET.getKeyListener());
		city_ET.setKeyListener(null);

		weredone.findViewById(R.id.edit_TV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing restores the key listener kept in the tag, so the city is recorded.
				city_ET.setKeyListener((android.text.method.KeyListener) city_ET.getTag());
			}
		});
		// Slides in from the right over 500 ms; the form is pushed onto viewsAdded when the slide
		// starts, and the keyboard opens for the name only when it stops.
		ViewAnimator.animate(weredone).translationX(1000, 0).descelerate().duration(500).onStart(new AnimationListener.Start() {
			@Override
			public void onStart() {
				((ViewGroup) MainActivity.this.findViewById(android.R.id.content)).addView(weredone);
				weredone.setOnClickListener(null);
				viewsAdded.add(weredone);
			}
		}).onStop(new AnimationListener.Stop() {
			@Override
			public void onStop() {
				Utils.showKeyboardForEditText(name_ET, true);
			}
		}).start();
	}


	/**
	 * Page ids passed to the adapter and the view holders; CircleViewHolderItem.onClick treats any
	 * page up to 2 as a colour step, so skin, hair and eyes must keep ids 0 to 2.
	 */
	final int PAGE_SKIN = 0;
	final int PAGE_HAIR = 1;
	final int PAGE_EYES = 2;
	final int PAGE_FAVOURITE_PROTECTION = 3;
	final int PAGE_SKINTYPE = 4;

	/**
	 * Colour step counter, 1 skin, 2 eyes, 3 hair, 4 results page; circle taps and next raise it
	 * and back lowers it, and populatePhototype reads it to pick the definitions shown.
	 */
	int stepPhototype = 1;
	/**
	 * Multiplier for the first chooser's start offset; at 1 the skin page rises from 1000 px
	 * below.
	 */
	int currentTranslation = 1;
	/**
	 * Counts next presses after the results page: at 1 next opens the texture page and raises it
	 * to 2, at 2 next opens the almost-done overlay.
	 */
	int stepRest = 1;

	/**
	 * Last UV index from a weather response, 0 before any and -1 when unparsable; read by the
	 * tutorial text, the scan extras and the stored measure.
	 */
	int last_UV_index_seen = 0;
	String current_city = "";
	/**
	 * Set on the first weather response so EV0 is attempted at most once per activity instance.
	 */
	boolean weatherRequested = false;
	int UNIQUE_ID = 1;
	int timesDone = 0;

	/**
	 * Dispatches a step number to its page and event: 0 builds the first chooser, 1 fills it with
	 * skin colours, 2 shows eyes after EV2, 3 hair after EV4, 4 the results page after EV3. Other
	 * numbers do nothing.
	 */
	private void phototype(int step) {
		switch (step) {
			case 0:
				populatePhototype();
				break;
			case 1:
				skinColor();
				break;
			case 2:
				sendEV2();
				eyesColor();
				break;
			case 3:
				sendEV4();
				hairColor();
				break;
			case 4:
				sendEV3();
				yourPhototype();
				break;
		}
	}


	/**
	 * Shows the results overlay for the profile's phototype, using the skin definition at
	 * phototype minus 1, e.g. phototype 3 shows definition 2. Its back arrow is kept hidden in
	 * back_IV for onBackPressed, and continue leads to the skin type page through clickListener.
	 * EV5 is sent before the slide-in, and the overlay is brought to front when added so it draws
	 * above earlier pages.
	 */
	private void yourPhototype() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View choosen_phototype = inflater.inflate(R.layout.view_final_phototype, bubbleParent, false);
		choosen_phototype.findViewById(R.id.continue_TV).setOnClickListener(clickListener);
		setHeightBelowTitle(choosen_phototype);
		name_TV.setText(getString(R.string.results).toUpperCase());
		back_IV = ((ImageView) choosen_phototype.findViewById(R.id.back_IV));
		back_IV.setVisibility(View.INVISIBLE);
		back_IV.setOnClickListener(clickListener);

		UserProfile.ItemDefinition itemDefinition = UserProfile.getDefinitionForSkinItem(this, userProfile.getPhototype() - 1);
		((CustomTextView) choosen_phototype.findViewById(R.id.phototype_title)).setLocalisedText(itemDefinition.title);
		((CustomTextView) choosen_phototype.findViewById(R.id.phototype_description)).setLocalisedText(itemDefinition.description);
		((CustomTextView) choosen_phototype.findViewById(R.id.phototype_TV)).setLocalisedText(String.valueOf(userProfile.getPhototype()));
		sendEV5();
		ViewAnimator.animate(choosen_phototype).translationX(1000, 0).descelerate().duration(500).onStart(new AnimationListener.Start() {
			@Override
			public void onStart() {
				((ViewGroup) MainActivity.this.findViewById(android.R.id.content)).addView(choosen_phototype);
				choosen_phototype.setOnClickListener(null);
				viewsAdded.add(choosen_phototype);
				choosen_phototype.bringToFront();
			}
		}).duration(500).start();
	}


	/**
	 * Recycler of the newest chooser; each populate method reassigns it so the fill method after
	 * it targets the page just built, and its tag holds that page's step title view.
	 */
	RecyclerView recyclerView;

	/**
	 * Fills the current chooser with the six skin colours from UserProfile.getSkinColor(0) to (5),
	 * parsed as colour strings, and titles it. It must follow populatePhototype, which sets
	 * recyclerView and its tag.
	 */
	private void skinColor() {
		ArrayList<CircleItem> items = new ArrayList<>();
		items.add(new CircleItem(Color.parseColor(UserProfile.getSkinColor(0))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getSkinColor(1))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getSkinColor(2))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getSkinColor(3))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getSkinColor(4))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getSkinColor(5))));

		setAdapterOnRecyclerView(recyclerView, items, PAGE_SKIN);
		CustomTextView step_TV = (CustomTextView) recyclerView.getTag();
		step_TV.setLocalisedText(getString(R.string.your_skin_color));
	}

	/**
	 * Builds a new chooser first, where stepPhototype is already 2 so eyes definitions show, and
	 * fills it with three eye colours under PAGE_EYES.
	 */
	private void eyesColor() {
		populatePhototype();

		ArrayList<CircleItem> items = new ArrayList<>();
		items.add(new CircleItem(Color.parseColor(UserProfile.getEyesColor(0))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getEyesColor(1))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getEyesColor(2))));

		setAdapterOnRecyclerView(recyclerView, items, PAGE_EYES);
		CustomTextView step_TV = (CustomTextView) recyclerView.getTag();
		step_TV.setLocalisedText(getString(R.string.your_eyes_color));
	}

	/**
	 * Same as eyesColor with five hair colours under PAGE_HAIR; stepPhototype is 3 here, which
	 * selects hair definitions.
	 */
	private void hairColor() {
		populatePhototype();

		ArrayList<CircleItem> items = new ArrayList<>();
		items.add(new CircleItem(Color.parseColor(UserProfile.getHairColor(0))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getHairColor(1))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getHairColor(2))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getHairColor(3))));
		items.add(new CircleItem(Color.parseColor(UserProfile.getHairColor(4))));

		setAdapterOnRecyclerView(recyclerView, items, PAGE_HAIR);
		CustomTextView step_TV = (CustomTextView) recyclerView.getTag();
		step_TV.setLocalisedText(getString(R.string.your_hair_color));
	}


	/**
	 * Inflates one colour chooser sized below the title, showing item 0's title and description
	 * for the current stepPhototype, with a scroll listener that updates them to the position it
	 * reports. Step 1 rises from below and calls phototype(1) to fill it with skin colours; later
	 * steps slide in from the right over 250 ms and the page underneath is made unclickable. The
	 * recycler becomes this.recyclerView, tagged with the step title, for the fill method that
	 * follows.
	 */
	private void populatePhototype() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View chooser = inflater.inflate(R.layout.view_chooser1, bubbleParent, false);
		setHeightBelowTitle(chooser);

		final CustomTextView item_title_TV = (CustomTextView) chooser.findViewById(R.id.item_title_TV);
		final CustomTextView item_description_TV = (CustomTextView) chooser.findViewById(R.id.item_description_TV);
		final RecyclerView recyclerView = (RecyclerView) chooser.findViewById(R.id.recyclerView);
		UserProfile.ItemDefinition itemDefinition = null;

		switch (stepPhototype) {
			case 1:
				itemDefinition = UserProfile.getDefinitionForSkinItem(this, 0);
				break;
			case 2:
				itemDefinition = UserProfile.getDefinitionForEyesItem(this, 0);
				break;
			case 3:
				itemDefinition = UserProfile.getDefinitionForHairItem(this, 0);
				break;
		}
		if (itemDefinition != null) {
			item_title_TV.setLocalisedText(itemDefinition.title);
			item_description_TV.setLocalisedText(itemDefinition.description);
		}

		// Returning false leaves every touch to the recycler's own handling.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		recyclerView.addOnScrollListener(new ClickToPlaceRecyclerViewListener() {
			@Override
			public void changedToPosition(int position) {
				UserProfile.ItemDefinition itemDefinition = null;
				switch (stepPhototype) {
					case 1:
						itemDefinition = UserProfile.getDefinitionForSkinItem(MainActivity.this, position);
						break;
					case 2:
						itemDefinition = UserProfile.getDefinitionForEyesItem(MainActivity.this, position);
						break;
					case 3:
						itemDefinition = UserProfile.getDefinitionForHairItem(MainActivity.this, position);
						break;
				}

				item_title_TV.setLocalisedText(itemDefinition.title);
				item_description_TV.setLocalisedText(itemDefinition.description);
			}
		});

		// The tag carries the step title view so the fill methods can title the page without a
		// reference to the chooser.
		recyclerView.setTag(chooser.findViewById(R.id.step_TV));
		this.recyclerView = recyclerView;

		if (stepPhototype == 1) {
			ViewAnimator.animate(chooser).translationY(currentTranslation * 1000, 0).descelerate().duration(400).onStart(new AnimationListener.Start() {
				@Override
				public void onStart() {
					((ViewGroup) MainActivity.this.findViewById(android.R.id.content)).addView(chooser);
					chooser.setOnClickListener(null);
					viewsAdded.add(chooser);
				}
			}).start();
			// Filled at once with skin colours; the recycler exists even though the chooser is
			// added only when its animation starts.
			phototype(stepPhototype);
			// Runs once: resizes the chooser after its first layout so setHeightBelowTitle reads
			// name_TV after layout, then removes itself.
			chooser.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					chooser.removeOnLayoutChangeListener(this);
					setHeightBelowTitle(chooser);
				}
			});
		} else {
			ViewAnimator.animate(chooser).translationX(1000, 0).duration(250).onStart(new AnimationListener.Start() {
				@Override
				public void onStart() {
					// The page below stops being clickable so taps during and after the slide do
					// not reach it.
					if (viewsAdded.size() > 0) {
						viewsAdded.get(viewsAdded.size() - 1).setClickable(false);
					}
					((ViewGroup) MainActivity.this.findViewById(android.R.id.content)).addView(chooser);
					chooser.setOnClickListener(null);
					viewsAdded.add(chooser);
				}
			}).start();
		}
	}

	/**
	 * Builds the protection texture chooser: next and back go to the shared clickListener, the
	 * header reads additional questions, and the title and description start at item 0 and follow
	 * the position from the scroll listener. The recycler becomes this.recyclerView before
	 * favouriteProtectionTexture fills it.
	 */
	private void populateFavouriteProtectionTexture() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View chooser = inflater.inflate(R.layout.view_chooser1, bubbleParent, false);

		setHeightBelowTitle(chooser);
		View next_TV = chooser.findViewById(R.id.next_TV);
		next_TV.findViewById(R.id.next_TV).setOnClickListener(clickListener);
		chooser.findViewById(R.id.back_IV).setOnClickListener(clickListener);
		name_TV.setText(getString(R.string.additional_questions).toUpperCase());

		RecyclerView recyclerView = (RecyclerView) chooser.findViewById(R.id.recyclerView);
		recyclerView.setTag(chooser.findViewById(R.id.step_TV));
		this.recyclerView = recyclerView;
		final CustomTextView item_title_TV = (CustomTextView) chooser.findViewById(R.id.item_title_TV);
		final CustomTextView item_description_TV = (CustomTextView) chooser.findViewById(R.id.item_description_TV);

		ViewAnimator.animate(chooser).translationX(1000, 0).descelerate().duration(400).onStart(new AnimationListener.Start() {
			@Override
			public void onStart() {
				((ViewGroup) MainActivity.this.findViewById(android.R.id.content)).addView(chooser);
				chooser.setOnClickListener(null);
				viewsAdded.add(chooser);
			}
		}).start();

		UserProfile.ItemDefinition itemDefinition = UserProfile.getDefinitionForFavouriteProtection(this, 0);
		if (itemDefinition != null) {
			item_title_TV.setLocalisedText(itemDefinition.title);
			item_description_TV.setLocalisedText(itemDefinition.description);
		}

		recyclerView.addOnScrollListener(new ClickToPlaceRecyclerViewListener() {
			@Override
			public void changedToPosition(int position) {
				UserProfile.ItemDefinition itemDefinition = UserProfile.getDefinitionForFavouriteProtection(MainActivity.this, position);
				if (itemDefinition != null) {
					item_title_TV.setLocalisedText(itemDefinition.title);
					item_description_TV.setLocalisedText(itemDefinition.description);
				}
			}
		});

		// Choose between protection types
		favouriteProtectionTexture();
	}

	/**
	 * Four icon items on the same background colour, with empty text so bind hides the label.
	 */
	private void favouriteProtectionTexture() {
		ArrayList<CircleItem> items = new ArrayList<>();
		items.add(new CircleItem("", R.mipmap.cream, Color.parseColor("#f0c757")));
		items.add(new CircleItem("", R.mipmap.spray, Color.parseColor("#f0c757")));
		items.add(new CircleItem("", R.mipmap.oil, Color.parseColor("#f0c757")));
		items.add(new CircleItem("", R.mipmap.profile_lotion, Color.parseColor("#f0c757")));

		setAdapterOnRecyclerView(recyclerView, items, PAGE_FAVOURITE_PROTECTION);
		CustomTextView step_TV = (CustomTextView) recyclerView.getTag();
		step_TV.setLocalisedText(getString(R.string.favorite_protection_texture));
	}

	/**
	 * Skin type page: the item title is hidden and only the description follows the position.
	 * step_TV is cleared here and then given the skin type heading by skinTypeInformation through
	 * the recycler's tag.
	 */
	private void populateSkinTypeInformation() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View chooser = inflater.inflate(R.layout.view_chooser1, bubbleParent, false);

		setHeightBelowTitle(chooser);
		View next_TV = chooser.findViewById(R.id.next_TV);
		next_TV.findViewById(R.id.next_TV).setOnClickListener(clickListener);
		chooser.findViewById(R.id.back_IV).setOnClickListener(clickListener);

		RecyclerView recyclerView = (RecyclerView) chooser.findViewById(R.id.recyclerView);
		recyclerView.setTag(chooser.findViewById(R.id.step_TV));
		TextView step_TV = ((TextView) chooser.findViewById(R.id.step_TV));
		step_TV.setText("");

		this.recyclerView = recyclerView;

		chooser.findViewById(R.id.item_title_TV).setVisibility(View.GONE);
		final CustomTextView item_description_TV = (CustomTextView) chooser.findViewById(R.id.item_description_TV);

		ViewAnimator.animate(chooser).translationX(1000, 0).descelerate().duration(400).onStart(new AnimationListener.Start() {
			@Override
			public void onStart() {
				((ViewGroup) MainActivity.this.findViewById(android.R.id.content)).addView(chooser);
				chooser.setOnClickListener(null);
				viewsAdded.add(chooser);
			}
		}).start();


		String itemDefinition = UserProfile.getDefinitionForSkinTypeItem(this, 0);
		if (itemDefinition != null) {
			item_description_TV.setLocalisedText(itemDefinition);
		}

		recyclerView.addOnScrollListener(new ClickToPlaceRecyclerViewListener() {
			@Override
			public void changedToPosition(int position) {
				String itemDefinition = UserProfile.getDefinitionForSkinTypeItem(MainActivity.this, position);
				item_description_TV.setText(itemDefinition);
			}
		});

		skinTypeInformation();
	}

	/**
	 * Sends EV7 and fills the chooser with four labelled circles without icons; NO_IMAGE is 0, the
	 * value bind reads as no icon.
	 */
	private void skinTypeInformation() {
		sendEV7();

		final int NO_IMAGE = 0;
		ArrayList<CircleItem> items = new ArrayList<>();
		items.add(new CircleItem(getString(R.string.DRY), NO_IMAGE, Color.parseColor("#d1d1cd")));
		items.add(new CircleItem(getString(R.string.NORMAL), NO_IMAGE, Color.parseColor("#90c0f2")));
		items.add(new CircleItem(getString(R.string.MIXED), NO_IMAGE, Color.parseColor("#bee0e4")));
		items.add(new CircleItem("OILY", NO_IMAGE, Color.parseColor("#E4B9A2")));

		setAdapterOnRecyclerView(recyclerView, items, PAGE_SKINTYPE);
		CustomTextView step_TV = (CustomTextView) recyclerView.getTag();
		step_TV.setLocalisedText(getString(R.string.about_your_skintype));
	}

	/**
	 * Installs a horizontal adapter over items. Each item view is half the screen wide at
	 * creation, a page below 0 uses the constructor that leaves the holder's page at -1, and
	 * binding is left to CircleViewHolderItem.bind. A null list counts as empty.
	 */
	void setAdapterOnRecyclerView(RecyclerView recyclerView, final ArrayList<CircleItem> items, final int page) {
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(mLayoutManager);

		RecyclerView.Adapter<CircleViewHolderItem> mAdapter = new RecyclerView.Adapter<CircleViewHolderItem>() {
			@Override
			public CircleViewHolderItem onCreateViewHolder(ViewGroup viewGroup, int viewType) {
				View view = getLayoutInflater().inflate(R.layout.item_circle_choice, viewGroup, false);
				view.getLayoutParams().width = MainActivity.this.getResources().getDisplayMetrics().widthPixels / 2;
				if (page < 0) {
					return new CircleViewHolderItem(view, items);
				}
				return new CircleViewHolderItem(view, items, page);
			}

			@Override
			public void onBindViewHolder(CircleViewHolderItem viewHolder, int position) {
				viewHolder.bind(position);
			}

			@Override
			public int getItemCount() {
				return items == null ? 0 : items.size();
			}
		};
		recyclerView.setAdapter(mAdapter);
	}

	/**
	 * Sizes an overlay's first child to fill the screen under the title: screen height minus
	 * name_TV's measured height, its Y and the status bar dimension, e.g. 1920 - 120 - 60 - 72 =
	 * 1668 px. The child must use RelativeLayout params. measure(0, 0) asks for the unconstrained
	 * size, so a height is available even before layout.
	 */
	void setHeightBelowTitle(View parent) {
		View view = ((ViewGroup) parent).getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		name_TV.measure(0, 0);

		int height_name_TV = name_TV.getMeasuredHeight();
		int Y_name_TV = (int) name_TV.getY();

		params.height = (int) ( getResources().getDisplayMetrics().heightPixels - height_name_TV - Y_name_TV - getResources().getDimension(R.dimen.status_bar_dimen));
		view.setLayoutParams(params);

	}

    /**
     * Places an overlay's first child under layout2's weather block: a full screen height, with
     * the top margin at the block's bottom edge.
     */
    void setBelowWeatherDetails(View parent) {
        View view = ((ViewGroup) parent).getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        name_TV.measure(0, 0);

        int height_name_TV = name_TV.getMeasuredHeight();
        int Y_name_TV = (int) name_TV.getY();

        params.height = getResources().getDisplayMetrics().heightPixels;
        params.topMargin = findViewById(R.id.layout2).findViewById(R.id.include_weather).getBottom();

        view.setLayoutParams(params);

    }

	/**
	 * Each sendEV method creates the tracker on first use or points it at the current static
	 * profile, builds the payload with the matching EVn call, wraps it with generate_event under
	 * the event name and hands the result to sendEvent.
	 */
	void sendEV1(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV1_request = eventTracker.EV1();
		String request = eventTracker.generate_event("EV1", EV1_request);
		eventTracker.sendEvent(request);
	}

	void sendEV2(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV2_request = eventTracker.EV2();
		String request = eventTracker.generate_event("EV2", EV2_request);
		eventTracker.sendEvent(request);
	}

	void sendEV3(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV3_request = eventTracker.EV3();
		String request = eventTracker.generate_event("EV3", EV3_request);
		eventTracker.sendEvent(request);
	}

	void sendEV4(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV4_request = eventTracker.EV4();
		String request = eventTracker.generate_event("EV4", EV4_request);
		eventTracker.sendEvent(request);
	}

	void sendEV5(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);

		String EV5_request = eventTracker.EV5();
		String request = eventTracker.generate_event("EV5", EV5_request);
		eventTracker.sendEvent(request);
	}

	void sendEV6(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV6_request = eventTracker.EV6();
		String request = eventTracker.generate_event("EV6", EV6_request);
		eventTracker.sendEvent(request);
	}

	void sendEV7(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV7_request = eventTracker.EV7();
		String request = eventTracker.generate_event("EV7", EV7_request);
		eventTracker.sendEvent(request);
	}

	void sendEV8(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV8_request = eventTracker.EV8();
		String request = eventTracker.generate_event("EV8", EV8_request);
		eventTracker.sendEvent(request);
	}

	/**
	 * The age group string is passed straight to EV9.
	 */
	void sendEV9(String ageGroup){
        if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV9_request = eventTracker.EV9(ageGroup);
		String request = eventTracker.generate_event("EV9", EV9_request);
		eventTracker.sendEvent(request);
	}

	/**
	 * state is forwarded to EV12; the scan result sends "on".
	 */
	void sendEV12(String state){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV12_request = eventTracker.EV12(state);
		String request = eventTracker.generate_event("EV12", EV12_request);
		eventTracker.sendEvent(request);
	}

	void sendEV20(){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
        else eventTracker.setUserProfile(userProfile);

		String EV20_request = eventTracker.EV20();
		String request = eventTracker.generate_event("EV20", EV20_request);
		eventTracker.sendEvent(request);
	}

	/**
	 * Takes already formatted strings; the scan result passes the measured value as UVA, rounded
	 * to whole numbers.
	 */
	void sendEV21(String UVA, String UVB){
        if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
        else eventTracker.setUserProfile(userProfile);

		String EV21_request = eventTracker.EV21(UVA, UVB);
		String request = eventTracker.generate_event("EV21", EV21_request);
		eventTracker.sendEvent(request);
	}

	/**
	 * colours is either the 48-zero default, the scan's array, or null when the scan left the key
	 * out.
	 */
	void sendEV31(float[] colours){
		if(eventTracker == null)
			eventTracker = new EventTracker(this, userProfile);
		else eventTracker.setUserProfile(userProfile);

		String EV31_request = eventTracker.EV31(colours);
		String request = eventTracker.generate_event("EV31", EV31_request);
		eventTracker.sendEvent(request);
	}

    /**
     * The image goes out through the same tracker; width and height are 0 when the scan returned
     * no extras.
     */
    public void sendImage(final byte[] imageByte, int width, int height) {
        if(eventTracker == null)
            eventTracker = new EventTracker(this, userProfile);
        else eventTracker.setUserProfile(userProfile);

        eventTracker.sendImage(imageByte, width, height);
    }

	/**
	 * Registers a listener whose updates each trigger a weather request, then requests at once
	 * with the location initLocationWithListener returns; requestWeather ignores a null location.
	 */
	private void initLocationForWeather() {
		LocationListener mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				requestWeather(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {System.out.println(provider);}

			@Override
			public void onProviderDisabled(String provider) {System.out.println(provider);}
		};

		Location location = initLocationWithListener(mLocationListener);
		requestWeather(location);
	}

	@Override
	protected void onResume() {
		// Location and weather are refreshed on every resume, including the first.
		super.onResume();
		initLocationForWeather();
	}

	/**
	 * Builds the weather URL by formatting latitude and longitude into the template saved under
	 * legacy_weather_url in the servers preferences, or the weather_api string when none is saved;
	 * the template needs two %s slots in that order. The request runs on the Volley queue, created
	 * here on first use, and Volley delivers the response on the main thread, where
	 * changeWeatherViews updates the header.
	 */
	private void requestWeather(Location location) {
		if(location != null) {
			if (queue == null)
				queue = Volley.newRequestQueue(this);

			String latString = String.valueOf(location.getLatitude());
			String lonString = String.valueOf(location.getLongitude());
			String url = String.format(getSharedPreferences("servers", Context.MODE_PRIVATE).getString("legacy_weather_url", getString(R.string.weather_api)), latString, lonString);

			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					String city = "";
					String UV_value = "";
					String temperature_C = "";
					String temperature_F = "";

					// Fields not yet read stay empty strings when parsing stops early, and the
					// header is still updated with whatever was read.
					try {
						JSONObject jsonObject = new JSONObject(response);
						city = jsonObject.getJSONObject("location").getString("city");


						JSONObject observation = jsonObject.getJSONObject("current_observation");
						UV_value = String.valueOf(observation.get("UV"));
						// A negative UV shows as a dash and others are rounded, e.g. "5.6" becomes
						// "6"; a non-numeric value is kept as received.
						try {
							float uv_value_float = Float.valueOf(UV_value);
							if (uv_value_float < 0) {
								UV_value = "\u2014";
							} else {
								UV_value = String.format("%.0f", uv_value_float);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Temperatures are truncated toward zero, e.g. 23.9 becomes "23".
						temperature_C = String.valueOf((int) (observation.getDouble("temp_c")));
						temperature_F = String.valueOf((int) (observation.getDouble("temp_f")));
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("Wunderground error", e.getMessage());
					}
					changeWeatherViews(city, temperature_C, temperature_F, UV_value);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Errors are only logged; the header keeps its previous values.
					if (error != null && error.getMessage() != null && error.getMessage().length() > 0)
						Log.e("Wunderground error", error.getMessage());
				}
			});
			queue.add(stringRequest);
		}
	}

	/**
	 * Writes UV, temperature and city to the header, remembers the city and UV index for later
	 * steps, and on the first response sends EV0.
	 */
	private void changeWeatherViews(String city, final String temperature_c, final String temperature_f, String uv_value) {

		final CustomTextView temperature_TV = ((CustomTextView) findViewById(R.id.temperature_TV));

		((CustomTextView) findViewById(R.id.uv_TV)).setLocalisedText(String.format("%s %s", getString(R.string.UV_INDEX), uv_value));

		// Fahrenheit shows when the default locale is the Locale.US object, otherwise Celsius;
		// tapping toggles by comparing the shown text with the Celsius form.
		if (Locale.getDefault() == Locale.US) {
			temperature_TV.setLocalisedText(String.format("%s\u00baF", temperature_f));
		} else {
			temperature_TV.setLocalisedText(String.format("%s\u00baC", temperature_c));
		}

		temperature_TV.setTag(temperature_f);
		temperature_TV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (temperature_TV.getText().toString().equals(String.format("%s\u00baC", temperature_c))) {
					temperature_TV.setLocalisedText(String.format("%s\u00baF", temperature_f));
				}else {
					temperature_TV.setLocalisedText(String.format("%s\u00baC", temperature_c));
				}
			}
		});

		((CustomTextView) findViewById(R.id.city_TV)).setLocalisedText(city.toUpperCase());
		try {
			if (city != null) {
				current_city = city;
			}
			// Parsed as a float and truncated, e.g. "6" gives 6; the dash or an empty value throws
			// and sets -1.
			last_UV_index_seen = (int) Float.valueOf(uv_value).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
			last_UV_index_seen = -1;
		}

		// The flag is set before the tracker check, so if the first response finds no tracker or
		// an empty Celsius value, EV0 is not tried on later responses. Celsius is converted to
		// Fahrenheit through Utils before sending.
		if(!weatherRequested) {
			weatherRequested = true;
			//First time we get the weather we can use it also for EV0
			if(eventTracker != null && !temperature_c.isEmpty()){
				String farenheit = String.valueOf(Utils.convertCelciusToFahrenheit(Float.valueOf(temperature_c)));
				String EV0_request = eventTracker.EV0(farenheit,"N/A",uv_value);
				String request = eventTracker.generate_event("EV0",EV0_request);
				eventTracker.sendEvent(request);
			}
		}
	}

	/**
	 * Stores position as the choice for page; pages outside the five ids change nothing. onClick
	 * calls it with the position saved at bind time.
	 */
	void handlePageClick(int page, int position) {
		switch (page) {
			case PAGE_SKIN:
				userProfile.setSkinColor(position);
				break;
			case PAGE_HAIR:
				userProfile.setHairColor(position);
				break;
			case PAGE_EYES:
				userProfile.setEyesColor(position);
				break;
			case PAGE_FAVOURITE_PROTECTION:
				userProfile.setFavourite_protection_texture(position);
				break;
			case PAGE_SKINTYPE:
				userProfile.setSkinType(position);
				break;
		}
	}



	/**
	 * Moves heart_progress down in sevenths of its height, back to 0, then down one seventh again;
	 * e.g. a 700 px view steps 0, 100, 200 up to 600, then 0 and 100. The first move takes 1000 ms
	 * and the others 900 ms. The last move calls this method again when it starts, so the cycle
	 * repeats. Heights are read once per cycle and divided as integers.
	 */
	void infiniteAnimateHeart() {
		final RelativeLayout heart_progress = ((RelativeLayout) findViewById(R.id.heart_progress));

		ViewAnimator viewAnimator = ViewAnimator.animate(heart_progress)
				.translationY(0, heart_progress.getHeight() / 7).descelerate().duration(1000)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 1 / 7, heart_progress.getHeight() * 2 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #1");
					}
				}).duration(900)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 2 / 7, heart_progress.getHeight() * 3 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #2");
					}
				}).duration(900)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 3 / 7, heart_progress.getHeight() * 4 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #3");
					}
				}).duration(900)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 4 / 7, heart_progress.getHeight() * 5 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #4");
					}
				}).duration(900)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 5 / 7, heart_progress.getHeight() * 6 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #5");
					}
				}).duration(900)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 6 / 7, heart_progress.getHeight() * 0 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #6");
					}
				}).duration(900)
				.thenAnimate(heart_progress).translationY(heart_progress.getHeight() * 0 / 7, heart_progress.getHeight() * 1 / 7).descelerate().onStart(new AnimationListener.Start() {
					@Override
					public void onStart() {
						System.out.println("animation #7");
						infiniteAnimateHeart();
					}
				}).start();

		viewAnimator.start();
	}

	/**
	 * One circle in a chooser: a background colour, an optional label and an optional icon
	 * resource, where 0 means no icon and null or empty text means no label.
	 */
	class CircleItem {
		public int colorBackground;
		public String text;
		public int imageResource;

		public CircleItem(int colorBackground) {
			this.colorBackground = colorBackground;
			this.text = null;
			this.imageResource = 0;
		}

		public CircleItem(String text, int imageResource, int colorBackground) {
			this.text = text;
			this.imageResource = imageResource;
			this.colorBackground = colorBackground;
		}
	}

	/**
	 * Holds one circle and turns taps into profile choices and page changes: bind sizes and fills
	 * the circle, onClick records the choice for its page, advances the flow and flashes an orange
	 * border for about 500 ms.
	 */
	public class CircleViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View.OnClickListener clickListener;

		private CustomTextView text;
		private ImageView icon;
		private CircleImageView circleImageView;
		private int viewHolderPosition;
		/**
		 * -1 unless the page-taking constructor is used; -1 takes the colour-step branch of
		 * onClick since it is at most 2.
		 */
		int page = -1;
		ArrayList<CircleItem> items;

		public CircleViewHolderItem(View itemView, ArrayList<CircleItem> items) {
			super(itemView);
			this.items = items;
			text = (CustomTextView) itemView.findViewById(R.id.text);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			circleImageView = (CircleImageView) itemView.findViewById(R.id.circleImageView);
		}

		public CircleViewHolderItem(View itemView, ArrayList<CircleItem> items, int page) {
			super(itemView);
			this.items = items;
			this.page = page;
			text = (CustomTextView) itemView.findViewById(R.id.text);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			circleImageView = (CircleImageView) itemView.findViewById(R.id.circleImageView);
		}

		public void setClickListener(View.OnClickListener clickListener) {
			this.clickListener = clickListener;
		}

		/**
		 * Sizes the circle's container and offsets the circle by position: the first item is 3/4
		 * of the screen wide with the circle on the screen's midline, the last is 3/4 wide with
		 * the circle at a quarter, others are half wide with the circle centred. E.g. a 1080 px
		 * screen and a 200 px circle dimen give margins 440, 170 and 170. Every branch sets both
		 * values, so recycled views do not keep another position's layout; a one-item list takes
		 * the first branch.
		 */
		public void bind(int position) {
			this.viewHolderPosition = position;
			itemView.setOnClickListener(this);
			if(position == 0){
				((View)(circleImageView.getParent())).getLayoutParams().width = getResources().getDisplayMetrics().widthPixels*3/4;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
				int left = getResources().getDisplayMetrics().widthPixels/2;
				int circleWidth = (int) (getResources().getDimension(R.dimen.circle_dimen)/2f);
				params.leftMargin = left - circleWidth;
				circleImageView.setLayoutParams(params);

			}else if(position == items.size() - 1){
				((View)(circleImageView.getParent())).getLayoutParams().width = getResources().getDisplayMetrics().widthPixels*3/4;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
				int left = getResources().getDisplayMetrics().widthPixels/4;
				int circleWidth = (int) (getResources().getDimension(R.dimen.circle_dimen)/2f);
				params.leftMargin = left - circleWidth;
				circleImageView.setLayoutParams(params);
			}else{
				((View)(circleImageView.getParent())).getLayoutParams().width = getResources().getDisplayMetrics().widthPixels/2;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
				int left = getResources().getDisplayMetrics().widthPixels/4;
				int circleWidth = (int) (getResources().getDimension(R.dimen.circle_dimen)/2f);
				params.leftMargin = left - circleWidth;
				circleImageView.setLayoutParams(params);
			}
			CircleItem item = items.get(position);
			if (item.imageResource == 0) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(item.imageResource);
			}
			if (item.text == null || item.text.isEmpty()) {
				text.setVisibility(View.GONE);
			} else {
				text.setVisibility(View.VISIBLE);
				text.setLocalisedText(item.text);
			}
			circleImageView.setColorFilter(item.colorBackground);
			// The tag is page and position joined by an underscore, e.g. "2_1" for the second eye
			// colour.
			circleImageView.setTag(String.valueOf(page) + "_" + String.valueOf(position));

		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			circleImageView.setBorderColor(getResources().getColor(R.color.orangeSelected));

			if (page == PAGE_EYES) {
				userProfile.setEyesColor(position);
			} else if (page == PAGE_HAIR) {
				userProfile.setHairColor(position);
			} else if (page == PAGE_SKIN) {
				userProfile.setSkinColor(position);
			}

			// Colour pages raise stepPhototype and build the next step, e.g. a tap on the eyes
			// page at step 2 moves to 3 and shows hair; skin type moves to the texture page and
			// the texture page to the profile form.
			if (page <= 2) {
				stepPhototype++;
				phototype(stepPhototype);
			} else if (page == PAGE_SKINTYPE) {
				userProfile.setSkinType(position);
				populateFavouriteProtectionTexture();
			} else if (page == PAGE_FAVOURITE_PROTECTION) {
				userProfile.setFavourite_protection_texture(position);
				we_reDone();
			}
			handlePageClick(page, viewHolderPosition);

			// A background thread waits 500 ms and then clears the border on the UI thread, which
			// ends the selection flash.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							circleImageView.setBorderColor(Color.TRANSPARENT);
						}
					});
				}
			});
			thread.start();
		}
	}

    /**
     * Shared handler for the back arrows, next, continue and imdone, dispatched by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back_IV:
					// The top overlay slides off to the left by a screen width in 150 ms and is
					// popped from viewsAdded only when the slide stops.
					ViewAnimator.animate(viewsAdded.get(viewsAdded.size() - 1))
							.translationX(-getResources().getDisplayMetrics().widthPixels)
							.accelerate()
							.duration(150)
							.onStop(new AnimationListener.Stop() {
								@Override
								public void onStop() {
									((ViewGroup) (viewsAdded.get(viewsAdded.size() - 1).getParent())).removeView(viewsAdded.get(viewsAdded.size() - 1));
									viewsAdded.remove(viewsAdded.size() - 1);
								}
							}).start();

                    // Runs before the pop, so viewsAdded still counts the page being removed; past
                    // step 4 or with more than four pages, stepPhototype keeps its value.
                    if (stepPhototype > 4 || viewsAdded.size() > 4)
                        return;
					stepPhototype--;
					break;
				case R.id.next_TV:
					// next walks the colour steps first, then opens the texture page once, then
					// the almost-done overlay.
					if(stepPhototype < 4){
						stepPhototype++;
						phototype(stepPhototype);
					}else if(stepRest < 2){
						stepRest++;
						populateFavouriteProtectionTexture();
					}else{
						youreAlmostDone();
					}
					break;
				case R.id.continue_TV:
					populateSkinTypeInformation();
					break;
				// Launches ScanActivity for a new patch and a new profile with the latest UV
				// index; the result comes back to onActivityResult under SCAN_ID.
				case R.id.imdone:

					Intent intent;
					intent = new Intent(MainActivity.this, ScanActivity.class);
					Bundle scanExtras = new Bundle();
					scanExtras.putBoolean(ScanActivity.NEW_PATCH_KEY,true);
                    scanExtras.putBoolean(ScanActivity.NEW_PROFILE_KEY,true);
					scanExtras.putInt(ScanActivity.UV_INDEX_KEY, last_UV_index_seen);
					intent.putExtras(scanExtras);
					startActivityForResult(intent,SCAN_ID);
					break;
			}
		}
	};

}
