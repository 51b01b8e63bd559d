/*
 * Runs a post-scan questionnaire inside one non-cancelable dialog by switching which of four
 * panels is visible: apply-sunscreen prompt, did-you-apply question, be-careful and see-you-soon.
 * The next button of step one shows the question. Yes and No record the answer on the profile's
 * last measure, save the profile, show a closing panel and open a CurrentRisk popup. The
 * no-sunscreen link only raises the risk and dismisses. finishedStatus records which path ended
 * the flow. build must supply the profile before start, because the handlers use userProfile
 * without a null check.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.widget.CustomTextView;

import java.text.SimpleDateFormat;

public class PostScanQuestion implements View.OnClickListener, IPopupCreator<PostScanQuestion> {

    private AMainScreenDialog dialog;
    private IPopupCreator.OnFinishedListener onFinishedListener;
    private UserProfile userProfile;
    /**
     * Passed unchanged to the CurrentRisk popup that follows a yes or no answer.
     */
    private int uvIndex;
    /**
     * Optional outer listener; wrapperCurrentRiskListener forwards curve clicks to it when it is
     * set.
     */
    private CurrentRisk.CurrentRiskListener currentRiskListener;
    /**
     * Stays null until the user takes one of the paths that sets a status.
     */
    private FinishedStatus finishedStatus;

    public enum FinishedStatus {USED_SUNSCREEN, NOT_USED_SUNSCREEN, NO_SUNSCREEN, CURRENT_RISK_CLICKED}

    public FinishedStatus getFinishedStatus() {
        return finishedStatus;
    }

    public String getTag(){
        return "PostScanQuestion";
    }

    @Override
    public void start(final BaseActivity context) {
        showStep1(context);
    }

    public PostScanQuestion setCurrentRiskListener(CurrentRisk.CurrentRiskListener currentRiskListener) {
        this.currentRiskListener = currentRiskListener;
        return this;
    }

    private void showStep1(final BaseActivity context){
        dialog = new AMainScreenDialog(){

            @Override
            public int getLayoutID() {
                return R.layout.post_scan_question;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public boolean setupView(final View dialogV) {
                super.setupView(dialogV);

                dialogV.findViewById(R.id.please_apply_your_sunscreen).findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showStep2(context, dialogV);
                    }
                });

                return true;
            }

            @Override
            public void onAnimateInFinished() {
                super.onAnimateInFinished();
            }

            // Both the Dialog and the fragment are made non-cancelable, so back presses and
            // outside taps cannot close it; only the panel buttons dismiss.
            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                Dialog dialog = super.onCreateDialog(savedInstanceState);
                dialog.setCancelable(false);
                setCancelable(false);
                return dialog;
            }

            // Calls onClosed without a null check, so onFinished must have been given a listener
            // before the exit animation ends.
            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                onFinishedListener.onClosed(getTag());
            }

            // onFinishing fires as the dismissal starts, while onClosed only follows the exit
            // animation.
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

    private void showStep2(final BaseActivity context, final View dialogV) {

        dialogV.findViewById(R.id.please_apply_your_sunscreen).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.did_you_apply_your_sun_screen).setVisibility(View.VISIBLE);
        ((CustomTextView)dialogV.findViewById(R.id.did_you_apply_your_sun_screen).findViewById(R.id.no_sunscreen_TV)).setText(Html.fromHtml(((CustomTextView)dialogV.findViewById(R.id.did_you_apply_your_sun_screen).findViewById(R.id.no_sunscreen_TV)).getText().toString()));
        dialogV.findViewById(R.id.be_careful).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.see_you_soon).setVisibility(View.INVISIBLE);

        dialogV.findViewById(R.id.did_you_apply_your_sun_screen).findViewById(R.id.no_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userDidntUseSunscreen(context, dialogV);
            }
        });

        dialogV.findViewById(R.id.did_you_apply_your_sun_screen).findViewById(R.id.yes_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userUsedSunscreen(context, dialogV);
            }
        });

        dialogV.findViewById(R.id.did_you_apply_your_sun_screen).findViewById(R.id.no_sunscreen_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishedStatus = FinishedStatus.NO_SUNSCREEN;
                updateRiskToAtRiskIfNeeded(context);
                if (!manualDismiss()) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });

        PritatixTracker.trackPage(context, "/scan_did_you_apply_product");

    }

    /**
     * Any other risk zone is left untouched; when the zone is raised, both the last measure's
     * suffered risk and the profile's last risk become MEDIUM.
     */
    private void updateRiskToAtRiskIfNeeded(Context context){

        // a risk of 0 or -1 is raised to 1 (at risk)
        UserProfile.RiskZone currentRisk = userProfile.getLastRisk();
        if (currentRisk.getMyRisk() == UserProfile.RiskZone.SAFE || currentRisk.getMyRisk() == UserProfile.RiskZone.UNKNOWN) {
            userProfile.getLastMeasure().setRiskSuffered(new UserProfile.RiskZone(UserProfile.RiskZone.MEDIUM));
            userProfile.setLastRisk(new UserProfile.RiskZone(UserProfile.RiskZone.MEDIUM), context);
        }

    }

    private void userUsedSunscreen(BaseActivity context, View dialogV) {
        finishedStatus = FinishedStatus.USED_SUNSCREEN;

        // The answer is stored on the most recent measure and persisted straight away, before any
        // panel changes.
        userProfile.getLastMeasure().setUsedSunscreen(true);
        userProfile.saveProfile(context);

        //next
        dialogV.findViewById(R.id.please_apply_your_sunscreen).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.did_you_apply_your_sun_screen).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.be_careful).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.see_you_soon).setVisibility(View.VISIBLE);
        dialogV.findViewById(R.id.see_you_soon).findViewById(R.id.dismiss_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!manualDismiss()) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
        final TextView seeYouAt = ((TextView)dialogV.findViewById(R.id.see_you_soon).findViewById(R.id.see_you_at));
        final String seeYouAtKey = context.getString(R.string.see_you_at);
        UVApplication uvApplication = (UVApplication)context.getApplication();
        // Reads this profile's stored next-alarm time in milliseconds and formats it as a short
        // local time. That time is inserted into the translated see-you-at template.
        seeYouAt.setText(String.format(uvApplication.getTranslationObject().getTranslationFor(seeYouAtKey), SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(Utils.readLongSettings(Alarm.getLONG_NEXT_ALARM_KEY(userProfile), context))));

        // The CurrentRisk popup opens on top; its curve click goes through the wrapper so this
        // dialog can record the status and close.
        new CurrentRisk().build(userProfile, uvIndex).setCurrentRiskListener(wrapperCurrentRiskListener).start(context);

        PritatixTracker.trackEvent(context, "/yes");

    }

    private void userDidntUseSunscreen(BaseActivity context, View dialogV) {
        finishedStatus = FinishedStatus.NOT_USED_SUNSCREEN;

        userProfile.getLastMeasure().setUsedSunscreen(false);
        // The risk is raised before saveProfile so the saved profile already holds the raised
        // value.
        updateRiskToAtRiskIfNeeded(context);
        userProfile.saveProfile(context);

        //next
        dialogV.findViewById(R.id.please_apply_your_sunscreen).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.did_you_apply_your_sun_screen).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.be_careful).setVisibility(View.VISIBLE);
        dialogV.findViewById(R.id.see_you_soon).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.be_careful).findViewById(R.id.dismiss_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!manualDismiss()) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });

        PritatixTracker.trackEvent(context, "/no");
        PritatixTracker.trackPage(context, "/tutorial_be_careful");

        new CurrentRisk().build(userProfile, uvIndex).setCurrentRiskListener(wrapperCurrentRiskListener).start(context);

    }

    @Override
    public void onClick(final View v) {

    }

    /**
     * Returns this for chaining with onFinished and setCurrentRiskListener before start.
     */
    public PostScanQuestion build(UserProfile userProfile, int uvIndex) {
        this.userProfile = userProfile;
        this.uvIndex = uvIndex;
        return this;
    }

    @Override
    public PostScanQuestion onFinished(IPopupCreator.OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    /**
     * Because this returns false, every handler that checks it dismisses the dialog itself.
     */
    @Override
    public boolean manualDismiss() {
        return false;
    }

    /**
     * Marks the flow as ended by the curve click, forwards the click to the outer listener if
     * there is one, then closes this dialog.
     */
    private CurrentRisk.CurrentRiskListener wrapperCurrentRiskListener = new CurrentRisk.CurrentRiskListener() {
        @Override
        public void onProgressCurveClicked() {
            finishedStatus = FinishedStatus.CURRENT_RISK_CLICKED;
            if (currentRiskListener != null) {
                currentRiskListener.onProgressCurveClicked();
            }
            if (!manualDismiss()) {
                dialog.dismissAllowingStateLoss();
            }
        }
    };
}
