/*
 * Builds the profile panel from the current user profile, showing the phototype, the skin type
 * text and three circle images tinted with the skin, hair and eye colours. Two info buttons each
 * open a ProfileInfoPopup and record a tracked event. If the profile has not yet seen the profile
 * tutorial, the first layout pass schedules a delayed dialog that cuts a circle around the host's
 * bubble view. The seen flag is set and saved only after that dialog shows without error. The page
 * view is tracked on every creation.
 */
package com.brisavel.uvpatch.mainscreen.profile;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UserActivity;
import com.brisavel.uvpatch.dialogs.StandardDialogNonSupport;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragment;
import com.brisavel.uvpatch.mainscreen.popups.ArrowPositonLayoutChangeListener;
import com.brisavel.uvpatch.mainscreen.popups.ProfileInfoPopup;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatch.widget.CutOutCircleView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileFragment extends BaseHomeFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.view_profile_2, container, false);
        // Read once to fill the views, while the click handlers below re-read the current profile
        // at click time, so their popups reflect any changes made after creation.
        final UserProfile userProfile = UserProfile.getCurrentUserProfile(getActivity());

        CustomTextView phototype_TV = (CustomTextView) v.findViewById(R.id.phototype_TV);
        CustomTextView skinType_TV = (CustomTextView) v.findViewById(R.id.skintype_TV);
        CircleImageView skin_IV = (CircleImageView) v.findViewById(R.id.skin_IV);
        CircleImageView hair_IV = (CircleImageView) v.findViewById(R.id.hair_IV);
        CircleImageView eyes_IV = (CircleImageView) v.findViewById(R.id.eyes_IV);

        phototype_TV.setLocalisedText(String.valueOf(userProfile.getPhototype()));
        skinType_TV.setLocalisedText(UserProfile.getSkinTypeString(userProfile.getSkinType(), getActivity()));
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so each
        // lookup must return a colour string in a format it accepts.
        skin_IV.setColorFilter(Color.parseColor(UserProfile.getSkinColor(userProfile.getSkinColor())));
        hair_IV.setColorFilter(Color.parseColor(UserProfile.getHairColor(userProfile.getHairColor())));
        eyes_IV.setColorFilter(Color.parseColor(UserProfile.getEyesColor(userProfile.getEyesColor())));
        v.findViewById(R.id.phototype_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProfileInfoPopup().build(ProfileInfoPopup.ProfileInfoType.PHOTOTYPE, UserProfile.getCurrentUserProfile(getActivity())).start((BaseActivity) getActivity());
                PritatixTracker.trackEvent(v.getContext(), "/phototype_popup");
            }
        });
        v.findViewById(R.id.skintype_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProfileInfoPopup().build(ProfileInfoPopup.ProfileInfoType.SKINTYPE, UserProfile.getCurrentUserProfile(getActivity())).start((BaseActivity) getActivity());
                PritatixTracker.trackEvent(v.getContext(), "/skintype_popup");
            }
        });
        // Kept final so the nested dialog code can use it; it is later subtracted from the
        // bubble's global y before placing the circle.
        final int statusBarHeight = getBaseHomeFragmentInterface().getStatusBarHeight();
        if (!userProfile.hasSeenProfileTutorial()) {
            // getArguments() must be non-null here or this line throws; the flag only chooses the
            // delay before the tutorial appears.
            final boolean hasAnimated = getArguments().getBoolean(UserActivity.HAS_ANIMATED_FRAGMENT, false);
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed first so later layout passes do not schedule the tutorial again.
                    v.removeOnLayoutChangeListener(this);
                    // When the fragment arrived animated, the delay equals the full card-flip
                    // time, so the bubble position is read after the flip; otherwise it waits 30
                    // ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // show() can throw IllegalStateException once the fragment manager has
                            // saved its state; the catch logs it and returns before the flag is
                            // saved, so the tutorial is tried again the next time this view is
                            // created.
                            try {
                                new StandardDialogNonSupport() {
                                    @Override
                                    public int getLayoutID() {
                                        return R.layout.profile_tuto;
                                    }

                                    @Override
                                    public boolean setupView(View v) {
                                        Rect r = new Rect();
                                        // Global coordinates of the bubble parent; the circle is
                                        // centred on this rect.
                                        getBaseHomeFragmentInterface().getBubbleParent().getGlobalVisibleRect(r);
                                        CutOutCircleView cutoutView = (CutOutCircleView) v.findViewById(R.id.cutout);
                                        cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));
                                        // Half the bubble height plus a 50 px margin, e.g. a 100
                                        // px tall bubble gives a radius of 100.
                                        int circleRadius = r.height() / 2 + 50;
                                        cutoutView.setCutOutCircle(r.centerX(), r.centerY() - statusBarHeight, circleRadius);
                                        // The arrow's layout listener gets the cutout view and
                                        // half its radius, e.g. 50 for a radius of 100.
                                        v.findViewById(R.id.arrow_tl_to_br).addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView, cutoutView.getRadius() / 2, 0, ArrowPositonLayoutChangeListener.ArrowPos.LEFT, ArrowPositonLayoutChangeListener.ArrowPos.TOP, true));
                                        v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // dismissAllowingStateLoss does not throw if the
                                                // activity state has already been saved.
                                                dismissAllowingStateLoss();
                                            }
                                        });
                                        return true;
                                    }
                                }.show(getFragmentManager(), "TUTO_PROFILE");
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                                return;
                            }
                            // Reached only when show() did not throw, so a failed attempt leaves
                            // the tutorial pending.
                            userProfile.setHasSeenProfileTutorial(true);
                            userProfile.saveProfile(getActivity());
                        }
                    }, hasAnimated ? getResources().getInteger(R.integer.card_flip_time_full) : 30);
                }
            });
        }
        PritatixTracker.trackPage(v.getContext(), "/profile_panel");
        return v;
    }
}
