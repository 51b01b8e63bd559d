/*
 * Collects the user's name, age range, city and optional email as the last registration step,
 * checks them and writes them into the UserProfile given through setUserProfile. That profile must
 * be set before the validate button is tapped, because the click handler writes into it and saves
 * it. After a successful save, an overlay slides in over the form. When the host activity
 * implements FinalPageInterface, it is captured in onAttach and notified when the overlay's done
 * button is tapped. The translation table's "RTL" entry decides whether field gravity is mirrored.
 */
package com.brisavel.uvpatch.register;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.WebActivity;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.popups.LocationPicker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAccess;
import com.brisavel.uvpatch.widget.BetterSpinnerWithListener;
import com.brisavel.uvpatch.widget.CustomEditText;

import jack.advancedwidgets.AdvancedHelper;

public class UserDetailsFragment extends Fragment
{
    /**
     * Overlay shown by showPatchUsage after a successful save; its touch listener consumes every
     * touch that lands on it.
     */
    private View patchUsage;
    /**
     * Host callback; stays null if the activity does not implement the interface, and is cleared
     * again in onDetach.
     */
    private FinalPageInterface finalPageInterface;
    private UserProfile userProfile;
    private TextView cityTV;
    /**
     * Position of the last tapped age item; it stays 0 until the user picks one, which is why
     * saving also checks the spinner text.
     */
    private int ageSelectedIndex;
    // Default gravities of the layout fields, mirrored for right-to-left languages
    private static int GRAVITYLEFT = Gravity.TOP | Gravity.LEFT,
    GRAVITYRIGHT = Gravity.TOP | Gravity.RIGHT;

    /**
     * Supplies the profile that the validate handler fills, makes current and saves.
     */
    public void setUserProfile(UserProfile profile)
    {
        this.userProfile = profile;
    }



    /**
     * A picked location is stored and its city shown; a null pick clears any stored location and
     * puts the "current location" label back.
     */
    private void startLocationPicker()
    {
        LocationPicker locationPicker =
                new LocationPicker().build().setLocationPickerInterface(new LocationPicker.LocationPickerInterface() {
                    @Override
                    public void onLocationPicked(Location location) {
                        if(location != null)
                        {
                            new LocationAccess().storeLocation(getActivity(), location);
                            cityTV.setText(location.getCity());
                        }
                        else
                        {
                            new LocationAccess().clearStoredLocation(getActivity());
                            cityTV.setText(R.string.current_location);
                        }


                    }
                });
        // The picker needs the host to be a BaseActivity; this cast fails for any other host.
        locationPicker.start((BaseActivity)getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.view_weredone, container, false);

        patchUsage = v.findViewById(R.id.patch_usage);
        patchUsage.findViewById(R.id.imdone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalPageInterface.onRegistrationFinished();
            }
        });

        // Returning true consumes each touch, so taps on the overlay do not reach the form fields
        // below it.
        patchUsage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        // Every user-facing string below, including hints, dialog text and the legal link, is
        // looked up in this table.
        final AdvancedHelper.TranslationObject translationObject = ((UVApplication)getActivity().getApplication()).getTranslationObject();
        v.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebActivity.start(getActivity(), translationObject.getTranslationFor("LEGAL_URL"));
            }
        });


        final CustomEditText name_ET = (CustomEditText) v.findViewById(R.id.name_ET);
        // Only the exact value "true" counts as right-to-left; any other value keeps the
        // left-aligned layout.
        String isRTL = translationObject.getTranslationFor("RTL");
        name_ET.setLocalisedGravity(isRTL);
        final BetterSpinnerWithListener ageSpinner = (BetterSpinnerWithListener) v.findViewById(R.id.age_ET);
        int gravity = ageSpinner.getGravity();
        // Example: a spinner laid out as TOP|LEFT becomes RIGHT when isRTL is "true", and a
        // TOP|RIGHT one becomes LEFT otherwise; the TOP bit is dropped in both cases, and any
        // other gravity is left alone.
        if(gravity == GRAVITYLEFT)
        {
            if(isRTL.equals("true"))
                ageSpinner.setGravity(Gravity.RIGHT);
        }
        else if(gravity == GRAVITYRIGHT)
        {
            if(!isRTL.equals("true"))
                ageSpinner.setGravity(Gravity.LEFT);
        }

        UVApplication uvApplication = (UVApplication) getActivity().getApplication();
        ageSpinner.setHint(uvApplication.getTranslationObject().getTranslationFor(getString(R.string.age_hint)) );

        // Records the tapped position so the validate handler can save it as the age index.
        ageSpinner.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ageSelectedIndex = position;
            }
        };
        ageSpinner.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.Locator_Regular)));

        // The city label gets the same gravity mirroring as the age spinner.
        cityTV = (TextView) v.findViewById(R.id.city);
        gravity = cityTV.getGravity();
        if(gravity == GRAVITYLEFT)
        {
            if(isRTL.equals("true"))
                cityTV.setGravity(Gravity.RIGHT);
        }
        else if(gravity == GRAVITYRIGHT)
        {
            if(!isRTL.equals("true"))
                cityTV.setGravity(Gravity.LEFT);
        }

        // Starts on the "current location" label until a location is picked.
        cityTV.setText(R.string.current_location);
        cityTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startLocationPicker();
            }
        });
        v.findViewById(R.id.edit_TV).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startLocationPicker();
            }
        });
        final CustomEditText email_ET = (CustomEditText) v.findViewById(R.id.email_ET);
        email_ET.setLocalisedGravity(isRTL);
        // The dropdown lists the localised age labels, so a position in it is an index into
        // UserProfile's age list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                UserProfile.getLocalisableAges((UVApplication) getActivity().getApplication())){
            @Override
            public String getItem(int position) {
                return super.getItem(position);
            }};

        ageSpinner.setAdapter(adapter);

        v.findViewById(R.id.validate_data_TV).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = name_ET.getText().toString();
                String age = ageSpinner.getText().toString();
                String city_choosen;
                // The city is taken, upper-cased, only when the label has a key listener; for
                // example "Paris" is saved as "PARIS". Otherwise null is stored.
                if(cityTV.getKeyListener() != null)
                {
                    city_choosen= cityTV.getText().toString().toUpperCase();
                }
                else
                {
                    city_choosen = null;
                }

                String email = email_ET.getText().toString();
                // Checks run in order: an empty name stops first; email is optional but must match
                // the address pattern when filled. Only when both pass is anything saved.
                if(name.isEmpty())
                {
                    new MaterialDialog.Builder(getActivity()).content(translationObject.getTranslationFor(
                            getString(R.string.please_enter_your_name))).
                            positiveText(translationObject.getTranslationFor("OK")).show();
                }
                else if(!TextUtils.isEmpty(email_ET.getText()) && !Patterns.EMAIL_ADDRESS.matcher(email_ET.getText()).matches())
                {
                    new MaterialDialog.Builder(getActivity()).content(translationObject.getTranslationFor(
                            "Please type a valid email address"))
                            .positiveText(translationObject.getTranslationFor("OK")).show();
                }
                else
                {
                    // Hides the soft keyboard before the overlay covers the form, using whichever
                    // view holds focus.
                    View view = getActivity().getCurrentFocus();
                    if (view != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    userProfile.setEmail(email);
                    userProfile.setName(name);
                    // Empty age text is saved as -1, meaning no age; otherwise the last tapped
                    // position is saved.
                    if(age.length() == 0)
                        userProfile.setAgeIndex(-1);
                    else
                        userProfile.setAgeIndex(ageSelectedIndex);
                    userProfile.setCityChoosen(city_choosen);


                        // Tracking events are sent only when the profile allows data sharing, each
                        // from its own tracker. EV9 receives the age label at the saved index, or
                        // "-1" when no age was chosen.
                        if(userProfile.allowDataShare()){
                            new EventTracker(getActivity(), userProfile).sendEV99(userProfile.getName(), userProfile.getEmail());
                            new EventTracker(getActivity(), userProfile).sendEV1();
                            new EventTracker(getActivity(), userProfile).sendEV2();
                            new EventTracker(getActivity(), userProfile).sendEV3();
                            new EventTracker(getActivity(), userProfile).sendEV4();
                            new EventTracker(getActivity(), userProfile).sendEV5();
                            new EventTracker(getActivity(), userProfile).sendEV6();
                            new EventTracker(getActivity(), userProfile).sendEV7();
                            new EventTracker(getActivity(), userProfile).sendEV8();
                            new EventTracker(getActivity(), userProfile).sendEV9(userProfile.getAgeIndex() >= 0?UserProfile.AGES[userProfile.getAgeIndex()] : "-1");

                        }
                    // The profile is marked as current before it is saved; then the page view is
                    // logged and the overlay is shown.
                    UserProfile.setCurrentUserProfileIndex(getActivity(), userProfile.getIndex());
                    userProfile.saveProfile(getActivity(), true);
                    PritatixTracker.trackPage(getActivity(), "/profile_complete");



                    showPatchUsage();
                }

            }
        });
        return v;
    }


    /**
     * The callback is captured only when the host implements FinalPageInterface.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof FinalPageInterface)
        {
            finalPageInterface = (FinalPageInterface) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        finalPageInterface = null;
    }

    /**
     * Slides the overlay in from the right edge: it starts shifted by its measured width and moves
     * back by that width over 500 ms. With a width of 1080 it goes from 1080 to 0. If the view has
     * not been measured yet, the width is 0 and the overlay simply appears.
     */
    public void showPatchUsage()
    {
        patchUsage.setTranslationX(patchUsage.getMeasuredWidth());
        patchUsage.setVisibility(View.VISIBLE);

        patchUsage.animate().translationXBy(-patchUsage.getMeasuredWidth())
            .setDuration(500).setListener(new AnimatorListenerAdapter()
           {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Pins the final offset to exactly 0 once the slide ends.
                patchUsage.setTranslationX(0);
            }
        });
        PritatixTracker.trackPage(getActivity(), "/profile_apply_patch");

    }

    /**
     * Implemented by the host activity to learn that the user has dismissed the final page.
     */
    public interface FinalPageInterface{
        void onRegistrationFinished();
    }
}
