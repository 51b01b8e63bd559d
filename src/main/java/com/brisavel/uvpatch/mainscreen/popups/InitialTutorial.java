/*
 * Runs a two-step onboarding popup over the main screen that the user cannot cancel. build() must
 * be called before start(): step one reads the weather fragment's UV index and UV text rect and
 * the user profile, and step two reads the bottom bar height and the scan button rect. Step one
 * inflates the layout, cuts a circle around the UV reading, picks a message by UV band and aligns
 * the title to the language direction. Its "next" click rewrites the same dialog view in place as
 * step two, which moves the cutout to the scan button and rewires "next". The last "next" only
 * reports onFinishing, because manualDismiss() returns true.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.BottomBarFragment;
import com.brisavel.uvpatch.mainscreen.weather.WeatherFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;
import com.brisavel.uvpatch.widget.CutOutCircleView;

import jack.advancedwidgets.AdvancedHelper;

public class InitialTutorial implements IPopupCreator<InitialTutorial> {
    private UserProfile userProfile;
    private View weatherView;
    private View bottomBar;

    /**
     * Holds the anonymous dialog created in showStep1; step two's final click refers to it through
     * this field.
     */
    private AMainScreenDialog dialog;
    /**
     * Combined gravities compared against the title's starting gravity; a title with any other
     * gravity, such as centred, is never realigned.
     */
    private static int GRAVITYRIGHT = Gravity.RIGHT | Gravity.TOP;
    private static int GRAVITYLEFT = Gravity.LEFT | Gravity.TOP;

    private WeatherFragment weatherFragment;
    private BottomBarFragment bottomBarFragment;

    /**
     * Positioned from the cutout in step one and hidden in step two.
     */
    private View arrowBlToTr;
    /**
     * Made invisible in step one; step two attaches the layout listener that places it next to the
     * scan button cutout.
     */
    private View arrowClToCr;
    /**
     * Shared by both steps; step two re-centres the same circle rather than creating a new view.
     */
    private CutOutCircleView cutoutView;
    private OnFinishedListener onFinishedListener;

    public String getTag() {
        return "InitialTutorial";
    }

    @Override
    public void start(final BaseActivity context) {
        showStep1(context);
    }

    private void showStep1(final BaseActivity context) {
        dialog = new AMainScreenDialog() {
            @Override
            public int getLayoutID() {
                return R.layout.initial_tuto_1;
            }

            @Override
            public int getPopupContainer() {
                return R.id.main_content;
            }

            @Override
            public boolean setupView(final View dialogV) {
                // The base setup runs first, before this method looks up child views in dialogV.
                super.setupView(dialogV);

                arrowBlToTr = dialogV.findViewById(R.id.arrow_bl_to_tr);
                arrowClToCr = dialogV.findViewById(R.id.arrow_cl_to_cr);
                arrowClToCr.setVisibility(View.INVISIBLE);
                cutoutView = dialogV.findViewById(R.id.cutout);

                final Rect r = weatherFragment.getUVTextRect();
                cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(),R.color.dialog_background));

                // The circle's y is the rect centre minus the status bar height, and its size
                // argument is the rect width; step two passes a height instead.
                cutoutView.setCutOutCircle(r.centerX(), r.centerY() - context.getStatusBarHeight(), r.width());

                // Positioning runs on layout change, so the arrow is placed only once it has real
                // bounds; 7 and 0 are the offsets passed with the left and bottom anchors.
                arrowBlToTr.addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView, 7, 0,
                        ArrowPositonLayoutChangeListener.ArrowPos.LEFT, ArrowPositonLayoutChangeListener.ArrowPos.BOTTOM));

                TextView line1 = dialogV.findViewById(R.id.line1);
                TextView line2 = dialogV.findViewById(R.id.line2);
                TextView line3 = dialogV.findViewById(R.id.line3);

                String line1Text;
                String uvLevelText;
                String line3Text;
                String indexForString = "index";
                int line1ColorRes = R.color.orangeSelected;
                // Bands: up to 2 is low and green; below 7 is medium; below 11 is high and keeps
                // the default orange; 11 and above is high and red. For example, an index of 8
                // gives "Be sun aware!" in orange with the line "The UV index is high!".
                if (weatherFragment.getUVIndex() <= 2) {
                    uvLevelText = "low.";
                    line1Text = "You're safe!";
                    line1ColorRes = R.color.green1;
                    line3Text = "Feel free to get out there and have some fun!";
                    // Only the low band capitalises the word, giving "The UV Index is low." rather
                    // than "The UV index is medium.".
                    indexForString = "Index";
                } else if (weatherFragment.getUVIndex() < 7) {
                    uvLevelText = "medium.";
                    line1Text = "Let's play it safe!";
                    line3Text = "Such strong sun could be dangerous.\n\nGiven your phototype, you need to apply sunscreen and play it safe.";
                } else {
                    uvLevelText = "high!";
                    if (weatherFragment.getUVIndex() < 11) {
                        line1Text = "Be sun aware!";
                        line3Text = "Such strong sun is not safe.\n\nGiven your phototype you'd best use protection if out in the sun.";
                    } else {
                        line1Text = "Danger Zone!";
                        line3Text = "Such strong sun is not safe for your phototype.\n\nYou'd best stay in the shade.";
                        line1ColorRes = R.color.warning_red;
                    }
                }
                line1.setText(line1Text);
                line1.setTextColor(ContextCompat.getColor(context, line1ColorRes));


                line2.setText("The UV " + indexForString + " is " + uvLevelText);
                line3.setText(line3Text);

                UVApplication application = (UVApplication) context.getApplication();


                TextView title = dialogV.findViewById(R.id.title);
                int startingGravity = title.getGravity();
                AdvancedHelper.TranslationObject to = ((UVApplication) getActivity().getApplication()).getTranslationObject();
                // Only the exact string "true" counts as right-to-left; any other value is treated
                // as left-to-right.
                String isRTL = to.getTranslationFor("RTL");
                // Mirror the title alignment when the layout gravity doesn't match the language direction
                if (startingGravity == GRAVITYLEFT) {
                    if (isRTL.equals("true")) {
                        title.setGravity(Gravity.RIGHT);
                    }


                } else if (startingGravity == GRAVITYRIGHT) {
                    if (!isRTL.equals("true")) {
                        title.setGravity(Gravity.LEFT);
                    }

                }

                // The greeting comes from the translation table, and the user's name is appended
                // after a space.
                title.setText(application.getTranslationObject().getTranslationFor("Hello") + " " + userProfile.getName());

                PritatixTracker.trackPage(context, "/tutorial1");

                // Advances in place on the same dialog view, so step two reuses the views and
                // fields set up here.
                dialogV.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupStep2(context, getDialog(), dialogV);
                    }
                });
                return true;
            }


            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Both the Dialog and the fragment are made non-cancellable, so back presses and
                // outside touches cannot close the tutorial.
                final Dialog dialog = super.onCreateDialog(savedInstanceState);
                dialog.setCancelable(false);
                setCancelable(false);
                return dialog;
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                if (onFinishedListener != null) {
                    onFinishedListener.onClosed(getTag());
                }
            }

            @Override
            public void dismissAllowingStateLoss() {
                if (onFinishedListener != null) {
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }
        };

        context.showDialogFragment(dialog, getTag());
    }

    private void setupStep2(final BaseActivity context, final Dialog dialog, final View dialogV) {
        final View mainContent = dialogV.findViewById(R.id.main_content);
        PritatixTracker.trackPage(context, "/scan_prepare_yourself");

        // Slides the content up by the bottom bar's height over 400 ms; if the bar has not been
        // laid out its height is 0 and nothing moves.
        mainContent.animate().translationYBy(-bottomBar.getHeight()).setDuration(400);
        ((CustomTextView) dialogV.findViewById(R.id.title)).setText(dialogV.getContext().getString(R.string.prepare_yourself));
        ((CustomTextView) dialogV.findViewById(R.id.line1)).setGravity(Gravity.CENTER_HORIZONTAL);
        ((CustomTextView) dialogV.findViewById(R.id.line1)).setText(dialogV.getContext().getString(R.string.scan_your_patch_to_start_monitoring));
        ((CustomTextView) dialogV.findViewById(R.id.line1)).setTextColor(Color.parseColor("#2992DA"));
        // GONE, not INVISIBLE, so the hidden lines no longer take up space in the layout.
        dialogV.findViewById(R.id.line2).setVisibility(View.GONE);
        dialogV.findViewById(R.id.line3).setVisibility(View.GONE);

        final Rect r = bottomBarFragment.getScanButtonRect();
        cutoutView.setCutOutCircle(r.centerX(), r.centerY() - context.getStatusBarHeight(), r.height());

        arrowBlToTr.setVisibility(View.INVISIBLE);
        arrowClToCr.addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView, -15, 0,
                ArrowPositonLayoutChangeListener.ArrowPos.LEFT, ArrowPositonLayoutChangeListener.ArrowPos.CENTER));
        // Marks the arrow as needing layout on the next pass, so the listener just added can
        // position it.
        arrowClToCr.forceLayout();

        // A tap inside the cutout circle acts like pressing "next".
        cutoutView.setCutoutListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogV.findViewById(R.id.next_TV).performClick();
            }
        });

        // Replaces step one's handler. manualDismiss() returns true here, so this branch only
        // sends onFinishing, and closing is left to whoever receives it; without a listener the
        // click has no effect.
        dialogV.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!manualDismiss()) {
                    InitialTutorial.this.dialog.dismissAllowingStateLoss();
                } else {
                    if (onFinishedListener != null) {
                        onFinishedListener.onFinishing(getTag());
                    }
                }
            }
        });
    }

    /**
     * Stores the views and fragments that both steps read, and returns this so it can be chained
     * with onFinished before start().
     */
    public InitialTutorial build(View weatherView, WeatherFragment weatherFragment, UserProfile currentUserProfile, View bottomBar, BottomBarFragment bottomBarFragment) {
        this.weatherView = weatherView;
        this.weatherFragment = weatherFragment;
        this.userProfile = currentUserProfile;
        this.bottomBar = bottomBar;
        this.bottomBarFragment = bottomBarFragment;
        return this;
    }

    @Override
    public InitialTutorial onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return true;
    }
}
