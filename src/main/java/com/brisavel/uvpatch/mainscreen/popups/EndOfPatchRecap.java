/*
 * Shows a recap of the finished patch: a daily graph, the best and worst day taken from that
 * graph, a count of measures where sunscreen was used, and an average risk level. The "start a new
 * patch" button sets action to SCAN before dismissing, while close leaves it as NOTHING. That lets
 * a caller such as EndOfPatch read getAction inside onFinishing. build must come before start,
 * since setupView reads the stored profile.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.GraphView;

public class EndOfPatchRecap implements IPopupCreator<EndOfPatchRecap> {

    /**
     * Only the start-a-new-patch button changes this, and only to SCAN.
     */
    private EndOfPatch.Action action = EndOfPatch.Action.NOTHING;
    private OnFinishedListener onFinishedListener;
    private UserProfile userProfile;


    public EndOfPatch.Action getAction() {
        return action;
    }

    @Override
    public void start(final BaseActivity context) {
        context.showDialogFragment(new AMainScreenDialog() {

            @Override
            public boolean setupView(View v) {
                super.setupView(v);
                v.findViewById(R.id.start_a_new_patch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before dismissing so onFinishing already sees SCAN.
                        action = EndOfPatch.Action.SCAN;
                        dismissAllowingStateLoss();
                    }
                });
                v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });

                FrameLayout graphViewContainer = (FrameLayout) v.findViewById(R.id.graph_container);
                // The graph is created here and added to its container. The best-day and worst-day
                // texts are read from it only after showGraph has been given the profile and the
                // DAY unit.
                GraphView graphView = new GraphView(context);
                graphViewContainer.addView(graphView);
                graphView.showGraph(userProfile, GraphView.Unit.DAY);
                TextView bestDay = (TextView) v.findViewById(R.id.best_day);
                TextView worstDay = (TextView) v.findViewById(R.id.worst_day);
                TextView protections = (TextView) v.findViewById(R.id.protections);
                TextView averageRisk = (TextView) v.findViewById(R.id.average_risk);
                bestDay.setText(graphView.getBestDay());
                worstDay.setText(graphView.getWorstDay());
                int total = 0;
                int suncreamUsed = 0;
                // Unlike the daily recap, every risk value is added here, with no filter on
                // positive values. suncreamUsed counts the measures flagged as using sunscreen.
                for (UserProfile.Measure patchMeasure: userProfile.getMeasuresForLastPatchId()) {
                    total += patchMeasure.getRiskSuffered().getMyRisk();
                    if (patchMeasure.getUsedSunscreen()) {
                        suncreamUsed++;
                    }
                }

                int lowGreen = Color.parseColor("#AAF242");
                int mediumOrange = Color.parseColor("#FA7922");
                int highRed = Color.parseColor("#E41F5F");


                // Integer average over the patch's measures. For example, risks 1, 2 and 2 give 5
                // / 3 = 1, which is MEDIUM. The list must be non-empty, because its size is the
                // divisor.
                switch(total / userProfile.getMeasuresForLastPatchId().size()) {

                    case 1:
                        averageRisk.setText("MEDIUM");
                        averageRisk.setTextColor(mediumOrange);
                        break;
                    case 2:
                        averageRisk.setText("HIGH");
                        averageRisk.setTextColor(highRed);
                        break;
                    default: //0
                        averageRisk.setText("LOW");
                        averageRisk.setTextColor(lowGreen);
                        break;
                }
                // Shows the plain count, e.g. "3" when three measures used sunscreen.
                protections.setText(String.valueOf(suncreamUsed));
                return true;
            }

            @Override
            public int getLayoutID() {
                return R.layout.end_of_patch_recap;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }

            @Override
            public void dismissAllowingStateLoss() {
                if (onFinishedListener != null) {
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                if (onFinishedListener != null) {
                    onFinishedListener.onClosed(getTag());
                }
            }
        }, "END_OF_PATCH");
    }

    @Override
    public EndOfPatchRecap onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }

    public EndOfPatchRecap build(UserProfile userProfile) {
        this.userProfile = userProfile;
        return this;
    }
}
