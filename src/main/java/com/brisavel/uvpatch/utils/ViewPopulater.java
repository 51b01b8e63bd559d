/*
 * Builds two full-screen recap overlays on top of the activity's content view. The daily recap
 * inflates a layout, fills in a stock percentage and an average risk computed from today's
 * measures, and slides in from the bottom. Its close button plays a short upward nudge, then drops
 * the overlay off screen and removes it; share captures the card as a bitmap. The overall recap
 * slides in and hosts a graph fragment that reports its results through a listener, which fills
 * the text fields; on close it slides up and removes itself. Each overlay is attached when its
 * entry animation starts and detached when its exit animation stops.
 */
package com.brisavel.uvpatch.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.fragments.GraphFragmentOverallRecap;
import com.brisavel.uvpatch.interfaces.GraphDataListener;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;

import java.util.ArrayList;

/**
 * Help class to generate different views, popups, etc
 *
 */
public class ViewPopulater
{
    /**
     * Used for inflating, resources and strings, the fragment manager, and to find the
     * android.R.id.content container that overlays are added to and removed from.
     */
    Activity context;

    public ViewPopulater(Activity context)
    {
        this.context = context;
    }

    /**
     * Populates the daily recap
     * @param userProfile current user profile
     */
    public void populateDailyRecap(final UserProfile userProfile)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it is not attached yet; the entry animation's onStart adds
        // it to the content view.
        final View view = inflater.inflate(R.layout.view_daily_recap, null, false);

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener serves both buttons and dispatches on the clicked view's id.
                switch (v.getId())
                {
                    case R.id.close_IV:

                        // Exit: nudge up 100 px in 100 ms, then fall from -100 to the screen
                        // height in 500 ms; removal waits for onStop so the view stays visible
                        // until it is off screen.
                        ViewAnimator
                                .animate(view)
                                .translationY(0, -100)
                                .descelerate()
                                .duration(100)
                                .thenAnimate(view)
                                .translationY(-100, context.getResources().getDisplayMetrics().heightPixels)
                                .accelerate()
                                .duration(500)
                                .onStop(new AnimationListener.Stop()
                                {
                                    @Override
                                    public void onStop()
                                    {
                                        ((ViewGroup) context.findViewById(android.R.id.content)).removeView(view);
                                    }
                                })
                                .start();

                        break;
                    case R.id.share_TV:
                        // Only the card subview is captured, not the whole overlay, and it is
                        // shared with a localized caption.
                        Utils.shareImage(context,
                                Utils.getBitmapFromView(view.findViewById(R.id.card_daily_recap)),
                                context.getString(R.string.share_daily_recap) + " ...");
                        break;
                }
            }
        };

        view.findViewById(R.id.close_IV).setOnClickListener(clickListener);
        view.findViewById(R.id.share_TV).setOnClickListener(clickListener);

        // The remainder of the last heart percentage, truncated to int; for example 37.6 gives
        // 62.4, shown as "62%".
        int sunstock = (int) (100 - userProfile.getLastPercentageHeart());

        ((CustomTextView)view.findViewById(R.id.sunstock_percentage)).setLocalisedText(String.valueOf(sunstock) + "%");

        ArrayList<UserProfile.Measure> measuresToday = userProfile.getLastMeasuresSortedOfToday();

        // -1 marks that no measure with a known risk was seen; the first counted measure resets it
        // to 0 before adding, so the marker never enters the sum.
        float average = -1;
        int timesSum = 0;

        for (int i = 0; i < measuresToday.size(); i++)
        {
            UserProfile.Measure measure = measuresToday.get(i);

            // Measures with no risk or an UNKNOWN risk are skipped and do not count toward
            // timesSum.
            if (measure.getRiskSuffered() != null && measure.getRiskSuffered().getMyRisk() != UserProfile.RiskZone.UNKNOWN)
            {
                if(average < 0)
                    average = 0;

                timesSum ++;
                average += measure.getRiskSuffered().getMyRisk();
            }
        }

        UserProfile.RiskZone finalRisk;
        // The average stays -1 only when nothing was counted, which maps to UNKNOWN; otherwise
        // timesSum is at least 1. Example: risks 1, 2, 2 give 5 / 3 = 1.67, truncated to zone 1.
        if(average == -1)
            finalRisk = new UserProfile.RiskZone(UserProfile.RiskZone.UNKNOWN);
        else
            finalRisk = new UserProfile.RiskZone((int)(average / timesSum));

        ((CustomTextView) view.findViewById(R.id.average_risk_TV)).setLocalisedText(finalRisk.getStringRisk(context));
        ((CustomTextView) view.findViewById(R.id.average_risk_TV)).setTextColor(finalRisk.getColourRisk(context));
        ((ImageView) view.findViewById(R.id.average_risk_IV)).setColorFilter(finalRisk.getColourRisk(context));

        ((CustomTextView) view.findViewById(R.id.subtitle_TV)).setLocalisedText(context.getString(R.string.its_good));

        // Entry: slide from the screen height to 0 in 400 ms; the view is added to the content
        // view in onStart, so it is attached only as it begins to move.
        ViewAnimator
                .animate(view)
                .andAnimate(view)
                .translationY(context.getResources().getDisplayMetrics().heightPixels, 0)
                .descelerate()
                .duration(400)
                .onStart(new AnimationListener.Start()
                {
                    @Override
                    public void onStart()
                    {
                        ((ViewGroup) context.findViewById(android.R.id.content)).addView(view);
                    }
                })
                .start();
    }

    /**
     * Populates the overall recap
     * @param userProfile current user profile
     */
    public void inflateOverallRecap(UserProfile userProfile)
    {
        // Inflated detached, like the daily recap; the entry animation's onStart attaches it.
        final View view_overall_recap = context.getLayoutInflater().inflate(R.layout.view_overall_recap, null, false);

        ViewAnimator
                .animate(view_overall_recap)
                .translationY(context.getResources().getDisplayMetrics().heightPixels, 0)
                .descelerate()
                .duration(350)
                .onStart(new AnimationListener.Start()
                {
                    @Override
                    public void onStart()
                    {
                        ((ViewGroup) context.findViewById(android.R.id.content)).addView(view_overall_recap);
                    }
                })
                .start();

        // Final so the listener below can fill them once the fragment has processed its data.
        final CustomTextView average_risk_TV = (CustomTextView) view_overall_recap.findViewById(R.id.average_risk_TV);
        final CustomTextView best_day_TV = (CustomTextView) view_overall_recap.findViewById(R.id.best_day_TV);
        final CustomTextView worst_day_TV = (CustomTextView) view_overall_recap.findViewById(R.id.worst_day_TV);
        final CustomTextView protections_TV = (CustomTextView) view_overall_recap.findViewById(R.id.protections_TV);

        GraphFragmentOverallRecap fragment = new GraphFragmentOverallRecap();
        fragment.setUserProfile(userProfile);
        // The fragment calls this with its computed results; an average_risk outside the four
        // listed zones leaves the risk text and colour unchanged.
        fragment.setGraphDataListener(new GraphDataListener()
        {
            @Override
            public void onDataProcessed(int average_risk, String best_day, String worst_day, int timesProtection)
            {
                switch (average_risk)
                {
                    case UserProfile.RiskZone.UNKNOWN:
                        average_risk_TV.setLocalisedText(context.getString(R.string.UNKNOWN));
                        average_risk_TV.setTextColor(context.getResources().getColor(R.color.gray1));
                        break;

                    case UserProfile.RiskZone.SAFE:
                        average_risk_TV.setLocalisedText(context.getString(R.string.SAFE));
                        average_risk_TV.setTextColor(context.getResources().getColor(R.color.green1));
                        break;

                    case UserProfile.RiskZone.MEDIUM:
                        average_risk_TV.setLocalisedText(context.getString(R.string.MEDIUM));
                        average_risk_TV.setTextColor(context.getResources().getColor(R.color.orangeSelected));
                        break;

                    case UserProfile.RiskZone.HIGH:
                        average_risk_TV.setLocalisedText(context.getString(R.string.CRITICAL));
                        average_risk_TV.setTextColor(context.getResources().getColor(R.color.red1));
                        break;
                }

                best_day_TV.setLocalisedText(best_day);
                worst_day_TV.setLocalisedText(worst_day);
                // The count is followed by the singular word only when it is exactly 1, the plural
                // otherwise, including 0; for example 3 gives "3 " plus times_plural.
                protections_TV.setLocalisedText(
                        String.format("%s %s", String.valueOf(timesProtection),
                                timesProtection == 1 ?
                                        context.getResources().getString(R.string.times_singular) :
                                        context.getResources().getString(R.string.times_plural)));
            }
        });

        // The graph fragment goes into frameLayoutOverall inside the overlay; commit schedules the
        // transaction rather than running it at once.
        FragmentManager fm = context.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.frameLayoutOverall, fragment);
        ft.commit();

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Exit mirrors the daily recap in the opposite direction: dip down 100 px, then
                // rise to minus the screen height, and remove the overlay when the animation
                // stops.
                ViewAnimator
                        .animate(view_overall_recap)
                        .translationY(0, 100)
                        .descelerate()
                        .duration(100)
                        .thenAnimate(view_overall_recap)
                        .translationY(100, -context.getResources().getDisplayMetrics().heightPixels)
                        .accelerate()
                        .duration(500)
                        .onStop(new AnimationListener.Stop()
                        {
                            @Override
                            public void onStop()
                            {
                                ((ViewGroup) context.findViewById(android.R.id.content)).removeView(view_overall_recap);
                            }
                        })
                        .start();
            }
        };

        // Only the close button is wired; this overlay has no share action.
        view_overall_recap.findViewById(R.id.close_IV).setOnClickListener(clickListener);
    }
}
