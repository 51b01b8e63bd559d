/*
 * Runs a three-step tutorial after a scan inside one non-cancelable dialog. Step one circles the
 * heart area that the status fragment reports. Step two swaps the text panel in place. Step three
 * moves the circle to the risk area and swaps which arrow is shown. Every step edits the same
 * inflated view instead of opening a new dialog, and build must run before start because the
 * dialog reads statusFragment. The listener set through onFinished gets onFinishing when dismissal
 * starts and onClosed when the out-animation ends.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.mainscreen.status.StatusFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CutOutCircleView;

public class PostScanTutorial implements IPopupCreator<PostScanTutorial>{

    private IPopupCreator.OnFinishedListener onFinishedListener;
    private StatusFragment statusFragment;
    private View bottomBarView;
    private UserProfile userProfile;

    private View backLeftToCenterRight;
    /**
     * Kept as fields because setupView looks the arrows up once, and showStep3 later hides one and
     * shows the other on the same view.
     */
    private View arrowClToCr;
    private View arrowCrToCl;

    public String getTag() {
        return "PostScanTutorial";
    }

    @Override
    public void start(final BaseActivity context) {
        showStep1(context);
    }



    /**
     * Held here so the step-three next button, created outside the anonymous class, can dismiss
     * the dialog built in showStep1.
     */
    private AMainScreenDialog dialog;

    private void showStep1(final BaseActivity context){
        dialog = new AMainScreenDialog(){
            public CutOutCircleView cutoutView;

            @Override
            public int getLayoutID() {
                return R.layout.layout_step1_tutorial;
            }

            @Override
            public int getPopupContainer() {
                return R.id.popup_container;
            }



            @Override
            public boolean setupView(final View dialogV) {
                super.setupView(dialogV);
                arrowClToCr = dialogV.findViewById(R.id.arrow_cl_to_cr);
                arrowCrToCl = dialogV.findViewById(R.id.arrow_cr_to_cl);

                // Step one starts with the step-two panel and the second arrow hidden, so only the
                // first arrow and the heart circle are visible.
                dialogV.findViewById(R.id.how_to_keep_it_full).setVisibility(View.INVISIBLE);
                arrowCrToCl.setVisibility(View.INVISIBLE);
                cutoutView = (CutOutCircleView) dialogV.findViewById(R.id.cutout);
                Rect r = statusFragment.getHeartContainerRect();
                cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));
                // The heart rect is shifted up by the status bar height, and the radius is half
                // its width plus 30. For example, a 200-wide rect centred at y 500 with a 24-pixel
                // status bar gives a circle of radius 130 at y 476.
                cutoutView.setCutOutCircle(r.centerX(),r.centerY()-context.getStatusBarHeight(),r.width()/2+30);
                // The listener re-runs on every layout of the arrow, so the arrow keeps tracking
                // the cutout with offsets -50 and 0 and the LEFT and CENTER anchors.
                arrowClToCr.addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView,-50,0,
                        ArrowPositonLayoutChangeListener.ArrowPos.LEFT,ArrowPositonLayoutChangeListener.ArrowPos.CENTER));
                PritatixTracker.trackPage(context, "/heart_is_full");
                dialogV.findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing dialogV lets the later steps change this same inflated view
                        // rather than inflate a new one.
                        showStep2(context,dialogV);
                    }
                });
                return true;

            }

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                Dialog dialog = super.onCreateDialog(savedInstanceState);
                // Both the Dialog and the fragment are made non-cancelable, so back presses and
                // outside touches do not end the tutorial.
                dialog.setCancelable(false);
                setCancelable(false);
                return dialog;
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                // Runs after the out-animation, so listeners see onClosed strictly after the
                // onFinishing sent from dismissAllowingStateLoss.
                if(onFinishedListener!=null){
                    onFinishedListener.onClosed(getTag());
                }
            }

            @Override
            public void dismissAllowingStateLoss() {
                // The listener is told before the superclass handles the dismissal.
                if(onFinishedListener!=null){
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }

            @Override
            public boolean hideMainViewAfterAnimationFinished() {
                return false;
            }
        };

        context.showDialogFragment(dialog, getTag());
    }

    /**
     * Only the text panels change here; the cutout and arrow stay where step one put them.
     */
    private void showStep2(final BaseActivity context,final View dialogV) {
        PritatixTracker.trackPage(context, "/how_to_keep_it_full");
        dialogV.findViewById(R.id.your_heart_is_full).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.monitor_your_behaviour).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.how_to_keep_it_full).setVisibility(View.VISIBLE);
        // The next button is searched inside the step-two panel, because the other panels can hold
        // views with the same ids, and a search from dialogV returns the first match.
        dialogV.findViewById(R.id.how_to_keep_it_full).findViewById(R.id.next_TV_full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep3(context,dialogV);
            }
        });
    }

    private void showStep3(final BaseActivity context, final View dialogV){
        dialogV.findViewById(R.id.your_heart_is_full).setVisibility(View.INVISIBLE);
        dialogV.findViewById(R.id.monitor_your_behaviour).setVisibility(View.VISIBLE);
        dialogV.findViewById(R.id.how_to_keep_it_full).setVisibility(View.INVISIBLE);
        PritatixTracker.trackPage(context, "/tutorial_monitor_your_behaviour");
        CutOutCircleView cutoutView = (CutOutCircleView) dialogV.findViewById(R.id.cutout);
        // The cutout is hidden while its circle is moved to the risk container, then shown again.
        cutoutView.setVisibility(View.INVISIBLE);
        Rect r = statusFragment.getRiskContainerRect();
        // This uses a larger pad than step one: a 160-wide risk rect gives a radius of 80 + 40 =
        // 120.
        cutoutView.setCutOutCircle(r.centerX(),r.centerY()-context.getStatusBarHeight(),r.width()/2+40);
        cutoutView.setVisibility(View.VISIBLE);
        arrowClToCr.setVisibility(View.INVISIBLE);
        // The mirrored offset of 50 and the RIGHT anchor place this arrow on the other side.
        // requestLayout below forces a layout pass so the new listener runs now that the arrow is
        // visible.
        arrowCrToCl.addOnLayoutChangeListener(new ArrowPositonLayoutChangeListener(cutoutView,50,0,
                ArrowPositonLayoutChangeListener.ArrowPos.RIGHT,ArrowPositonLayoutChangeListener.ArrowPos.CENTER));
        arrowCrToCl.setVisibility(View.VISIBLE);
        arrowCrToCl.requestLayout();
        dialogV.findViewById(R.id.monitor_your_behaviour).findViewById(R.id.next_TV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // manualDismiss is false here, so the tap dismisses through the overridden
                // dismissAllowingStateLoss, which sends onFinishing.
                if(!manualDismiss())
                    dialog.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Returns this so a caller can chain build, onFinished and start.
     */
    public PostScanTutorial build(StatusFragment statusFragment, View bottomBarView, UserProfile userProfile){
        this.statusFragment = statusFragment;
        this.userProfile = userProfile;
        this.bottomBarView = bottomBarView;
        return this;
    }

    @Override
    public PostScanTutorial onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }


}
