/*
 * Runs profile creation as a pager of pages in RegistrationPage order, which only code can move.
 * Each page reports back through one of the interfaces this activity implements. The activity
 * records answers in a single shared UserProfile and advances the pager. The flow starts only once
 * location is enabled: at once in onCreate, or after the user returns from location settings. A
 * weather request runs at the start; if it fails, a network popup appears and a connection check
 * retries it. Finishing registration opens UserActivity in a new task.
 */
package com.brisavel.uvpatch.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.popups.AMainScreenDialog;
import com.brisavel.uvpatch.mainscreen.popups.ConnectToNetworkPopup;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.weather.Location;
import com.brisavel.uvpatch.weather.LocationAccess;
import com.brisavel.uvpatch.weather.LocationCheckPopup2;
import com.brisavel.uvpatch.weather.WeatherAccess;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatch.widget.CustomViewPager;

public class RegisterActivity extends BaseActivity implements UserChoiceFragment.UserChoiceFragmentInterface,
        PhototypeDescriptionFragment.PhototypeDescriptionInterface,
        TAndCfragment.TAndCInterface, UserDetailsFragment.FinalPageInterface {

    private LocationAccess locationAccess = new LocationAccess();
    private CustomTextView name_TV;
    private CustomViewPager viewPager;

    /**
     * This one instance is given to every page that edits the profile, so all answers end up in
     * the same object.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userProfile = new UserProfile(UserProfile.getNextIndex(this));
        downloadFilesIfNeeded();
        setContentView(R.layout.register);


        // viewPager and name_TV stay null until startRegistrationProcess runs.
        if (locationAccess.isLocationEnabled(this)) {
            startRegistrationProcess();
        } else {
            new LocationCheckPopup2().build().start(this);
        }


    }

    @Override
    public void onBackButtonPressed(){
        backPressed();
    }

    /**
     * Returns true when back was handled. That happens when the pager moved back one page, or when
     * a network or location popup is showing, in which case back is consumed and the popup stays.
     * It returns false on the first page with no popup, so onBackPressed falls through to the
     * default.
     */
    private boolean backPressed(){
        boolean result = false;
        if(viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            result = true;
        }
        else if(getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG) != null){
            result = true;
        }
        else if(getFragmentManager().findFragmentByTag(LocationCheckPopup2.TAG) != null){
            result = true;
        }
        return result;
    }

    @Override
    public void selectedOption(int position) {
        RegistrationPage page = RegistrationPage.values()[viewPager.getCurrentItem()];

        switch (page){

            case PAGE_SKINTYPE:
                userProfile.setSkinType(position);
                break;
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

        }
        // For example, from PAGE_EYES (ordinal 3) the pager moves to 4,
        // PAGE_PHOTOTYPE_DESCRIPTION. On PAGE_USER_DETAILS (7) the next number, 8, equals the
        // count, so the pager stays.
        int nextpageNumber = page.ordinal() + 1;
        if(nextpageNumber < RegistrationPage.values().length)
            viewPager.setCurrentItem(nextpageNumber);

    }
    @Override
    public void onBackPressed(){
        if(!backPressed())
            super.onBackPressed();
    }

    /**
     * Both the phototype description page and the terms page use this callback to move forward one
     * page.
     */
    @Override
    public void onContinuePressed() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onRegistrationFinished() {
        // Clearing the task means back from UserActivity cannot return to registration.
        Intent intent = new Intent(this, UserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * When the request succeeds, any network popup is dismissed, its connection thread is stopped
     * and the pager adapter is notified. When it fails, a network popup is shown and the
     * connection thread is started, and its result comes back through onChecked.
     */
    private void getWeather() {

        new WeatherAccess(this, new WeatherAccess.WeatherAccessListener() {
            @Override
            public void onDataRetrieved(String cityName, String temperature_c, String temperature_f, String UVValue,
                                        Location location) {
                AMainScreenDialog aMainScreenDialog = (AMainScreenDialog) getFragmentManager().findFragmentByTag(ConnectToNetworkPopup.TAG);
                if (aMainScreenDialog != null) {
                    stopInternetConnectionThread();
                    aMainScreenDialog.dismiss();
                }

                viewPager.getAdapter().notifyDataSetChanged();

            }

            @Override
            public void onWeatherError(Exception cause) {
                new ConnectToNetworkPopup().build().start(RegisterActivity.this);
                startInternetConnectionThread();
            }
        }).start(this, false);
    }

    @Override
    public void onChecked(boolean isOnline) {
        if (isOnline) {
          getWeather();
        }
    }

    private void startRegistrationProcess(){
        getWeather();

        name_TV = ((CustomTextView) findViewById(R.id.name_TV));
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        // With scrolling disabled, pages change only through setCurrentItem.
        viewPager.disableScroll();

        // Page positions equal RegistrationPage ordinals. Three pages get dedicated fragments, and
        // every other page is a UserChoiceFragment built for that page.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                RegistrationPage page = RegistrationPage.values()[position];
                if (page == RegistrationPage.PAGE_PHOTOTYPE_DESCRIPTION) {
                    fragment = PhototypeDescriptionFragment.newInstance(userProfile);
                } else if (page == RegistrationPage.PAGE_USER_DETAILS) {
                    UserDetailsFragment userDetailsFragment = new UserDetailsFragment();
                    userDetailsFragment.setUserProfile(userProfile);
                    fragment = userDetailsFragment;
                } else if (page == RegistrationPage.PAGE_T_AND_C) {
                    fragment = new TAndCfragment().setUserProfile(userProfile);
                } else {
                    fragment = UserChoiceFragment.newInstance(page);
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return RegistrationPage.values().length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page restored with the activity is reused without getItem, so it is given the
                // activity's profile here.
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof TAndCfragment) {
                    ((TAndCfragment) fragment).setUserProfile(userProfile);
                } else if (fragment instanceof UserDetailsFragment) {
                    ((UserDetailsFragment) fragment).setUserProfile(userProfile);
                }
                return fragment;
            }
        });
        // Sets the header and reports each page to the tracker, except the user details and terms
        // pages, which only set the header. ViewPager does not call onPageSelected for the first
        // page shown, so page 0 keeps the header from the layout.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                RegistrationPage registrationPage = RegistrationPage.values()[position];
                switch (registrationPage) {
                    case PAGE_SKIN:
                        name_TV.setText("CREATE A NEW PROFILE");
                        PritatixTracker.trackPage(RegisterActivity.this, "/create_profile_skin_color");
                        break;
                    case PAGE_HAIR:
                        name_TV.setText("CREATE A NEW PROFILE");
                        PritatixTracker.trackPage(RegisterActivity.this, "/create_profile_hair_color");
                        break;
                    case PAGE_EYES:
                        name_TV.setText("CREATE A NEW PROFILE");
                        PritatixTracker.trackPage(RegisterActivity.this, "/create_profile_eye_color");
                        break;
                    case PAGE_FAVOURITE_PROTECTION:
                        name_TV.setText("ADDITIONAL QUESTIONS");
                        PritatixTracker.trackPage(RegisterActivity.this, "/additional_questions_protection_textur");
                        break;
                    case PAGE_SKINTYPE:
                        name_TV.setText("ADDITIONAL QUESTIONS");
                        PritatixTracker.trackPage(RegisterActivity.this, "/additional_questions_skintype");
                        break;
                    case PAGE_PHOTOTYPE_DESCRIPTION:
                        name_TV.setText("RESULTS");
                        PritatixTracker.trackPage(RegisterActivity.this, "/create_profile_results");
                        break;
                    case PAGE_USER_DETAILS:
                        name_TV.setText("PROFILE");
                        break;
                    case PAGE_T_AND_C:
                        name_TV.setText("WELCOME");
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If location is still off, nothing happens and the location popup stays up.
        if (requestCode == LocationCheckPopup2.LOCATION_SETTINGS && locationAccess.isLocationEnabled(this)) { //location services are now enabled
            AMainScreenDialog fragment = (AMainScreenDialog) getFragmentManager().findFragmentByTag(LocationCheckPopup2.TAG);
            if (fragment != null)
                fragment.dismiss();
            startRegistrationProcess();
        }
    }


}
