/*
 * Drives the main status panel: an arrow rotated to the risk zone with its label, a heart progress
 * view that slides by the last heart percentage, and a disclaimer shown only at 100 percent.
 * onCreateView must run first, because defineRisk and both rect getters use the views it finds.
 * Tapping the heart or risk area opens a CurrentRisk popup whose curve click swaps in a
 * GraphFragment. defineRisk stores the profile it is given, and a one-shot global layout listener
 * reads that stored profile to animate the heart after layout.
 */
package com.brisavel.uvpatch.mainscreen.status;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.dialogs.DialogSunstockWarning;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragment;
import com.brisavel.uvpatch.mainscreen.graph.GraphFragment;
import com.brisavel.uvpatch.mainscreen.popups.CurrentRisk;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;

public class StatusFragment extends BaseHomeFragment {

    /**
     * View references are found in onCreateView and stay null until then.
     */
    private View arrowSunrisk;
    private View heartContainer;
    private View riskContainer;
    private View disclaimer;

    private View daily_sunstock_tv;
    private RelativeLayout heart_progress;
    private CustomTextView risk_indicator_TV;
    /**
     * Set by defineRisk and read later by its layout listener, so the heart animation uses the
     * profile from the latest call.
     */
    private UserProfile userProfile;

    private View.OnClickListener showCurrentRiskListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserProfile userProfile = UserProfile.getCurrentUserProfile(getActivity());
            // With a non-null list of more than one measure and an UNKNOWN last risk, the tap only
            // logs and no popup opens; with zero or one measure, or a null list, the popup always
            // opens.
            if (userProfile.getMeasures() != null && userProfile.getMeasures().size() > 1 && userProfile.getLastRisk().getMyRisk() == UserProfile.RiskZone.UNKNOWN) {
                Log.i("JACK", "No risk for current day. Needs scan");
            } else {
                // The UV index comes from the host interface at tap time.
                new CurrentRisk()
                        .build(userProfile, getBaseHomeFragmentInterface().getUvIndex())
                        .setCurrentRiskListener(new CurrentRisk.CurrentRiskListener() {
                            @Override
                            public void onProgressCurveClicked() {
                                getBaseHomeFragmentInterface().showFragment(new GraphFragment());
                            }
                        })
                        .start((BaseActivity) getActivity());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.include_views_main, container, false);

        arrowSunrisk = v.findViewById(R.id.arrow_sunrisk);
        heartContainer = v.findViewById(R.id.heart_container);
        riskContainer = v.findViewById(R.id.risk_container);

        heart_progress = (RelativeLayout) v.findViewById(R.id.heart_progress);
        risk_indicator_TV = (CustomTextView) v.findViewById(R.id.risk_indicator_TV);
        daily_sunstock_tv = v.findViewById(R.id.daily_sunstock_tv);

        heartContainer.setOnClickListener(showCurrentRiskListener);
        riskContainer.setOnClickListener(showCurrentRiskListener);

        disclaimer = v.findViewById(R.id.disclaimer);

        disclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSunstockWarning dialogSunstockWarning = new DialogSunstockWarning(getActivity());
                dialogSunstockWarning.prepare();
                dialogSunstockWarning.show();
            }
        });

        return v;
    }

    /**
     * Maps the risk to an arrow angle and label: SAFE 0, MEDIUM 90, HIGH 180, and -90 with the
     * ready-soon text in every other case, which includes coming from registration, no measure
     * today, a null risk, or an UNKNOWN zone.
     */
    public void defineRisk(UserProfile.RiskZone risk, UserProfile.Measure measure, boolean justEnteredInTheApp, UserProfile userProfile, boolean comingFromRegister) {
        this.userProfile = userProfile;
        int rotation;
        String text_risk;
        // Made visible on every call, whatever angle is chosen.
        arrowSunrisk.setVisibility(View.VISIBLE);
        if (!comingFromRegister) {
            if (userProfile.didImeasureToday()) {
                if (risk == null || risk.getMyRisk() == UserProfile.RiskZone.UNKNOWN) {
                    text_risk = getString(R.string.ready_soon);
                    rotation = -90;
                    Log.i("risk", "READY SOON");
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

        // Turns the arrow to the chosen angle over one second.
        ViewAnimator.animate(arrowSunrisk)
                .rotation(rotation)
                .descelerate()
                .duration(1000)
                .start();

        // The tag is a one-shot flag. The global layout listener removes itself on the first
        // layout pass, so only the first pass after each defineRisk call animates.
        heart_progress.setTag(true); // state, want to animate
        ViewTreeObserver vto = heart_progress.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                heart_progress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The tag must be exactly Boolean true; any other value skips the heart update.
                if (heart_progress.getTag() != null && heart_progress.getTag() instanceof Boolean && (boolean) heart_progress.getTag()) { // if state is good
                    heart_progress.setTag(false); // remove state
                    // Read inside the layout callback, because the height is only known after
                    // layout.
                    int heightHeart = heart_progress.getHeight();
                    UserProfile userProfile = StatusFragment.this.userProfile;
                    if (userProfile.didImeasureToday()) {
                        // With an UNKNOWN last risk, the heart keeps its current offset.
                        if (userProfile.getLastRisk().getMyRisk() != UserProfile.RiskZone.UNKNOWN) {
                            float percentHeart = userProfile.getLastPercentageHeart();
                            // The offset is a share of the heart's own height, e.g. 400 px at 25
                            // percent gives 100 px, animated from 0 each time.
                            int translationHeart = (int) (heightHeart * percentHeart / 100f);
                            ViewAnimator.animate(heart_progress)
                                    .translationY(0, translationHeart)
                                    .descelerate()
                                    .duration(3000)
                                    .start();
                        }
                    } else {
                        // Without a measure today, the heart slides back from its current offset
                        // to zero.
                        ViewAnimator.animate(heart_progress)
                                .translationY(heart_progress.getTranslationY(), 0)
                                .descelerate()
                                .duration(3000)
                                .start();
                    }
                    // Exact float equality, so the disclaimer appears only when the stored value
                    // is exactly 100.
                    if (userProfile.getLastPercentageHeart() == 100f) {
                        disclaimer.setVisibility(View.VISIBLE);
                    } else {
                        disclaimer.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        // The label is set at once, while the heart animation waits for the next layout pass.
        risk_indicator_TV.setLocalisedText(text_risk);

    }

    /**
     * Builds a rect whose top comes from the sunstock label and whose left and bottom come from
     * the heart view, with the heart's full width rather than its visible width, e.g. a visible
     * left of 40 and a width of 200 give a right edge of 240.
     */
    public Rect getHeartContainerRect() {
        Rect hpRect = new Rect();
        heart_progress.getGlobalVisibleRect(hpRect);
        Rect hpTextRect = new Rect();
        daily_sunstock_tv.getGlobalVisibleRect(hpTextRect);
        return new Rect(hpRect.left, hpTextRect.top, hpRect.left + heart_progress.getWidth(), hpRect.bottom);
    }

    /**
     * Returns the risk container's visible rect in global coordinates; it is empty if the
     * container is not on screen.
     */
    public Rect getRiskContainerRect() {
        Rect r = new Rect();
        riskContainer.getGlobalVisibleRect(r);
        return r;
    }

}
