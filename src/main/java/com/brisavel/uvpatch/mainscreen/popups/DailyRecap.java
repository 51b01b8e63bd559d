/*
 * Runs a two-step end-of-day sequence. First a "did you burn" card asks yes or no. Either answer
 * flips the card to its back side, shows the matching response and sends the answer through
 * EventTracker. When that card's fade-out finishes, a second dialog shows the heart percentage and
 * an average risk level over the measures of the last patch. start loads the two flip animators
 * into fields before showing the card, because the card's setup and click handlers use them. build
 * must be called before start, since both dialogs read the stored profile.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.HeartView;

import java.util.List;

public class DailyRecap implements IPopupCreator<DailyRecap> {

    private OnFinishedListener onFinishedListener;
    private UserProfile userProfile;
    /**
     * Both animators are loaded from resources on each start. They are shared by the yes and no
     * handlers, which set their targets when tapped.
     */
    private AnimatorSet flipOutAnimator;
    private AnimatorSet flipInAnimator;

    @Override
    public DailyRecap onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }

    public DailyRecap build(UserProfile userProfile) {
        this.userProfile = userProfile;
        return this;
    }

    @Override
    public void start(final BaseActivity context) {
        // Loaded before showDialogFragment so they are already set when setupView adds its
        // listener. The cast expects each resource to be an animator set.
        flipOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
        flipInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);
        context.showDialogFragment(new AMainScreenDialog() {

            // Filled in setupView and kept as fields so the click handlers and the animator
            // listener can reach them later.
            public TextView sunburntNo;
            public TextView sunburntYes;
            public View yes;
            public View front;
            public View back;

            @Override
            public int getLayoutID() {
                return R.layout.did_you_burn;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                // Chains the recap to the end of this card's fade-out, so the recap appears only
                // after the question card has fully gone.
                showDailyRecap(context);
            }

            @Override
            public boolean setupView(View v) {
                super.setupView(v);
                sunburntYes = (TextView) v.findViewById(R.id.sunburnt_yes_resp);
                sunburntNo = (TextView) v.findViewById(R.id.sunburnt_no_resp);
                front = v.findViewById(R.id.front);
                back = v.findViewById(R.id.back);
                // When the back has flipped in, the front is made invisible so that only the back
                // stays shown.
                flipInAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        front.setVisibility(View.INVISIBLE);
                    }
                });
                v.findViewById(R.id.yes_TV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Targets are set on every tap because the animators are shared. Front-out
                        // and back-in start together so the two halves turn as one flip.
                        flipOutAnimator.setTarget(front);
                        flipInAnimator.setTarget(back);
                        flipOutAnimator.start();
                        flipInAnimator.start();
                        // Reveals the "yes" response on the back, then reports true as the answer.
                        sunburntYes.setVisibility(View.VISIBLE);
                        new EventTracker(context, userProfile).sendEV23(true);
                    }
                });
                v.findViewById(R.id.no_TV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flipOutAnimator.setTarget(front);
                        flipInAnimator.setTarget(back);
                        flipOutAnimator.start();
                        flipInAnimator.start();
                        // Same flip as the yes path, but it reveals the "no" response and reports
                        // false.
                        sunburntNo.setVisibility(View.VISIBLE);
                        new EventTracker(context, userProfile).sendEV23(false);
                    }
                });
                v.findViewById(R.id.dismiss_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing here starts the fade-out, whose end opens the recap dialog.
                        dismissAllowingStateLoss();
                    }
                });
                return true;
            }

            @Override
            public boolean consumeBackPressed() {
                // Reports every back press as handled by this card.
                return true;
            }

            @Override
            public ViewPropertyAnimator animateIn(View view) {
                // Starts from transparent and fades in over 500 ms.
                view.setAlpha(0);
                return view.animate().alpha(1f).setDuration(500);
            }

            @Override
            public ViewPropertyAnimator animateOut(View view) {
                return view.animate().alpha(0f).setDuration(500);
            }
        }, "DailyRecap");
    }

    private void showDailyRecap(final BaseActivity context) {
        // Shown under the same tag as the question card it follows.
        context.showDialogFragment(new AMainScreenDialog() {

            @Override
            public int getLayoutID() {
                return R.layout.dailyrecap_2;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public boolean setupView(View v) {
                super.setupView(v);
                int lowGreen = Color.parseColor("#AAF242");
                int mediumOrange = Color.parseColor("#FA7922");
                int highRed = Color.parseColor("#E41F5F");

                HeartView heartView = (HeartView) v.findViewById(R.id.heart_view);
                ImageView circle = (ImageView) v.findViewById(R.id.circle);
                TextView riskText = (TextView) v.findViewById(R.id.risk_text);
                TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
                TextView percentage = (TextView) v.findViewById(R.id.percentage);

                // Averages the risk of the last patch's measures with integer division. For
                // example, risks 2, 1 and 0 give 3 / 3 = 1, which is MEDIUM. Risks 2, 2 and 1 give
                // 5 / 3 = 1, which is also MEDIUM.
                int riskTotal = 0;
                List<UserProfile.Measure> measures = userProfile.getMeasuresForLastPatchId();
                for (UserProfile.Measure measure: measures) {
                    // Only positive risk values are added, but every measure still counts in the
                    // divisor. For example, risks -1 and 2 give 2 / 2 = 1.
                    if (measure.getRiskSuffered().getMyRisk() > 0) {
                        riskTotal += measure.getRiskSuffered().getMyRisk();
                    }
                }
                // The list must be non-empty, because its size is the divisor.
                int dayRisk = riskTotal / measures.size();

                heartView.setPercentage(userProfile.getLastPercentageHeart());
                // Rounded to a whole percent for the label, e.g. 72.5 becomes "73%".
                percentage.setText(Math.round(userProfile.getLastPercentageHeart()) + "%");
                // 1 means MEDIUM and 2 means HIGH. Any other result, including 0, falls to LOW.
                switch (dayRisk) {
                    case 1:
                        // SRC_IN recolours the circle image while keeping its shape.
                        circle.setColorFilter(mediumOrange, PorterDuff.Mode.SRC_IN);
                        riskText.setTextColor(mediumOrange);
                        riskText.setText("MEDIUM");
                        subtitle.setText("Be sun aware!");
                        break;
                    case 2:
                        circle.setColorFilter(highRed, PorterDuff.Mode.SRC_IN);
                        riskText.setTextColor(highRed);
                        riskText.setText("HIGH");
                        subtitle.setText("Danger Zone!");
                        break;

                    default:
                        circle.setColorFilter(lowGreen, PorterDuff.Mode.SRC_IN);
                        riskText.setTextColor(lowGreen);
                        riskText.setText("LOW");
                        subtitle.setText("All good!");
                        break;
                }

                v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });
                return true;
            }

        }, "DailyRecap");
    }
}
