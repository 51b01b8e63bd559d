/*
 * Shows one fading dialog after a scan that sums up the user's current UV risk: a heart filled to
 * the last percentage and a title, text and sub-line picked from the profile and the UV index.
 * Callers set it up with build and, if they want, onFinished and setCurrentRiskListener, then call
 * start. The dialog reads these fields while its view is set up, so they must be set before start.
 * The finished listener gets onFinishing as the dialog starts to close and onClosed once the
 * fade-out ends. The risk listener hears about taps on the sub-line only when the profile has more
 * than one measure.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.graphics.Color;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.HeartView;

public class CurrentRisk implements IPopupCreator<CurrentRisk> {

    private OnFinishedListener onFinishedListener;
    private UserProfile userProfile;
    /**
     * Used only when the first two message branches don't apply: a value above 2, with a known
     * risk zone, picks the risk-specific text.
     */
    private int uvIndex;
    /**
     * Optional. If it is null, tapping the progress-curve line neither closes the dialog nor
     * notifies anyone.
     */
    private CurrentRiskListener currentRiskListener;

    @Override
    public CurrentRisk onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }

    /**
     * Only stores its arguments. The profile is read later, when the dialog builds its view, so it
     * must not be null by then.
     */
    public CurrentRisk build(UserProfile userProfile, int uvIndex) {
        this.userProfile = userProfile;
        this.uvIndex = uvIndex;
        return this;
    }

    @Override
    public void start(BaseActivity context) {
        showCurrentRiskPopup(context);
    }

    private void showCurrentRiskPopup(final BaseActivity context) {
        // Shared by every branch: green for safe or all-set text, orange for medium risk and the
        // sunscreen warning, red for high risk.
        final int lowGreen = Color.parseColor("#AAF242");
        final int mediumOrange = Color.parseColor("#FA7922");
        final int highRed = Color.parseColor("#E41F5F");
        // The tag passed with this dialog is what getTag returns, so both listener callbacks
        // receive it.
        context.showDialogFragment(new AMainScreenDialog() {
            View dialogView;

            @Override
            public void dismissAllowingStateLoss() {
                // Notifies before the base dismissal runs, so onFinishing always comes before
                // onClosed.
                if (onFinishedListener != null) {
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }

            @Override
            public int getLayoutID() {
                return R.layout.post_scan_popup;
            }

            @Override
            public void onAnimateOutFinished() {
                // Fires only after the fade-out has ended, which is later than onFinishing.
                super.onAnimateOutFinished();
                if (onFinishedListener != null) {
                    onFinishedListener.onClosed(getTag());
                }
            }

            @Override
            public boolean setupView(View v) {
                // The last risk zone, used by the second and third branches to choose wording and
                // colour.
                UserProfile.RiskZone risk = userProfile.getLastRisk();
                dialogView = v;
                v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
                super.setupView(v);
                HeartView heartView = (HeartView) v.findViewById(R.id.heart_view);
                // The heart is filled the same way whichever message is chosen below.
                heartView.setPercentage(userProfile.getLastPercentageHeart());

                TextView title = (TextView) v.findViewById(R.id.title);
                TextView desc = (TextView) v.findViewById(R.id.desc);
                TextView subDesc = (TextView) v.findViewById(R.id.check_prog_curve);

                // Checked first, so it overrides every risk message: the user measured today, the
                // last measure needed sunscreen, and none was used. The result is an orange
                // warning with a 30-minute rescan note.
                if (userProfile.didImeasureToday() && userProfile.getLastMeasure().shouldHaveUsedSuncreen() && !userProfile.getLastMeasure().getUsedSunscreen()) {
                    title.setText("Think sun safe!");
                    title.setTextColor(mediumOrange);
                    desc.setText("Your heart will empty quickly which could lead to sunburn.");
                    subDesc.setText("Next scan in 30 mins");
                    subDesc.setTextColor(mediumOrange);
                } else if (userProfile.getMeasures() != null && userProfile.getMeasures().size() > 1) {
                    // There is no default case, so a zone value other than these three keeps
                    // whatever text the layout already holds.
                    switch (risk.getMyRisk()) {
                        case UserProfile.RiskZone.SAFE:
                            title.setText("Good job!");
                            title.setTextColor(lowGreen);
                            desc.setText("Stay sun safe and don’t forget to reapply your SPF 30/50+ sunscreen.");
                            subDesc.setText("Check on your progress curve");
                            subDesc.setTextColor(lowGreen);
                            break;
                        case UserProfile.RiskZone.MEDIUM:
                            title.setText("Be sun aware!");
                            title.setTextColor(mediumOrange);
                            desc.setText("Your skin has had too much sun. Apply SPF 30/50+ and remind yourself how to stay sun safe.");
                            subDesc.setText("Check on your progress curve");
                            subDesc.setTextColor(mediumOrange);
                            break;
                        case UserProfile.RiskZone.HIGH:
                            title.setText("Danger Zone!");
                            title.setTextColor(highRed);
                            desc.setText("Your skin has had a lot of sun. Now would be a good time to take a break and enjoy the shade. Also apply your SPF 30/50 sunscreen.");
                            subDesc.setText("Check on your progress curve");
                            subDesc.setTextColor(highRed);
                            break;
                    }
                    // This click handler is set only in this branch, so the sub-line does nothing
                    // when tapped in the other cases.
                    subDesc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (currentRiskListener != null) {
                                // Closes this popup before handing control to the listener, so the
                                // progress curve is not opened underneath it.
                                dismissAllowingStateLoss();
                                currentRiskListener.onProgressCurveClicked();
                            }
                        }
                    });
                } else if (uvIndex > 2 && risk != null) {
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

                // The same page path is tracked whichever message was shown.
                PritatixTracker.trackPage(context, "/youre_all_set_popup");
                return true;

            }

            @Override
            public ViewPropertyAnimator animateIn(View view) {
                // Alpha is reset to 0 first so the 500 ms fade always starts from fully
                // transparent.
                view.setAlpha(0);
                return view.animate().alpha(1f).setDuration(500);
            }

            @Override
            public ViewPropertyAnimator animateOut(View view) {
                return view.animate().alpha(0f).setDuration(500);
            }
        }, "TEST");
    }

    /**
     * Read when the sub-line is tapped, so it can be set any time before that tap. Returns this
     * for chaining.
     */
    public CurrentRisk setCurrentRiskListener(CurrentRiskListener currentRiskListener) {
        this.currentRiskListener = currentRiskListener;
        return this;
    }

    public interface CurrentRiskListener {
        void onProgressCurveClicked();
    }
}
