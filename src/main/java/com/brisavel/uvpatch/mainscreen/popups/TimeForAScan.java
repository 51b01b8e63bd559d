/*
 * Prompts the user to scan, circles the bottom bar's scan button with a cutout, and greets the
 * user by name. The dialog records how it was closed in closeAction, which callers read with
 * getCloseAction. The scan button and the cutout set SCAN, snooze sets SNOOZE, and the close
 * button leaves NONE. Choosing snooze dismisses this dialog and then opens a Snooze popup with the
 * separate snooze listener. build must run before start, since setupView reads the profile, the
 * bottom bar and the snooze flag.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;
import com.brisavel.uvpatch.mainscreen.BottomBarFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CutOutCircleView;

public class TimeForAScan implements IPopupCreator<TimeForAScan> {

    public static enum CloseAction {
        SCAN,SNOOZE,NONE
    }

    private IPopupCreator.OnFinishedListener onFinishedListener;
    private UserProfile userProfile;
    private BottomBarFragment bottomBarFragment;
    /**
     * When false, the snooze button is made invisible: it keeps its layout space but cannot be
     * tapped.
     */
    private boolean showSnooze;
    /**
     * Handed to the Snooze popup opened from the snooze button, not used for this dialog's own
     * callbacks.
     */
    private IPopupCreator.OnFinishedListener snoozeOnFinishedListener;
    /**
     * Stays NONE unless the scan button, the cutout or snooze is tapped.
     */
    private CloseAction closeAction = CloseAction.NONE;

    public CloseAction getCloseAction() {
        return closeAction;
    }

    public TimeForAScan build(UserProfile userProfile,BottomBarFragment bottomBarFragment,boolean showSnooze,IPopupCreator.OnFinishedListener snoozeOnFinishedListener){
        this.bottomBarFragment = bottomBarFragment;
        this.userProfile = userProfile;
        this.showSnooze = showSnooze;
        this.snoozeOnFinishedListener = snoozeOnFinishedListener;
        return this;
    }

    private AMainScreenDialog dialog;

    @Override
    public void start(final BaseActivity context) {
        dialog =  new AMainScreenDialog(){

            @Override
            public ViewPropertyAnimator animateIn(View view) {
                view.setAlpha(0f);
                return view.animate().alpha(1f).setDuration(500);
            }

            @Override
            public ViewPropertyAnimator animateOut(View view) {
                // Unlike animateIn, alpha is not reset, so the half-second fade starts from
                // whatever alpha the view has.
                return view.animate().alpha(0f).setDuration(500);
            }

            @Override
            public int getLayoutID() {
                return R.layout.time_for_a_new_scan;
            }

            @Override
            public boolean setupView(final View dialogV) {
                super.setupView(dialogV);

                final View popupContainer = dialogV.findViewById(R.id.popup_container);
                final View popupArrow = dialogV.findViewById(R.id.popup_arrow);
                View close = dialogV.findViewById(R.id.close);
                CutOutCircleView cutoutView = (CutOutCircleView) dialogV.findViewById(R.id.cutout);
                TextView timeForScan = (TextView) dialogV.findViewById(R.id.time_for_scan);
                View snooze = dialogV.findViewById(R.id.snooze);

                View scan = dialogV.findViewById(R.id.scan);
                scan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAction = CloseAction.SCAN;
                        dismissAllowingStateLoss();
                    }
                });
                cutoutView.setCutoutListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAction = CloseAction.SCAN;
                        dismissAllowingStateLoss();
                    }
                });

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });

                popupContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself, so the arrow is placed only once, after the
                        // container's first layout.
                        popupContainer.removeOnLayoutChangeListener(this);
                        ViewGroup.MarginLayoutParams popupArrowParams = (ViewGroup.MarginLayoutParams)popupArrow.getLayoutParams();
                        // Centres the arrow on the container's bottom edge. A container bottom of
                        // 600 and a 40-pixel arrow give a top margin of 580.
                        popupArrowParams.topMargin = v.getBottom()-popupArrow.getMeasuredHeight()/2;
                        popupArrow.setLayoutParams(popupArrowParams);
                    }
                });

                if(!showSnooze){
                    snooze.setVisibility(View.INVISIBLE);
                }
                snooze.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // closeAction is set before dismissing, so a listener that reads
                        // getCloseAction during onFinishing sees SNOOZE.
                        closeAction = CloseAction.SNOOZE;
                        dismissAllowingStateLoss();
                        // The Snooze popup is started right after this dialog begins to dismiss,
                        // and it reports to snoozeOnFinishedListener rather than
                        // onFinishedListener.
                        new Snooze().build(userProfile).onFinished(snoozeOnFinishedListener).start(context);
                    }
                });

                UVApplication uvApplication = ((UVApplication)context.getApplication());
                // The layout's own text is used as the translation key. The translated string is a
                // format pattern whose placeholder takes the user's name.
                timeForScan.setText(String.format(uvApplication.getTranslationObject().getTranslationFor(timeForScan.getText().toString()), userProfile.getName()));

                Rect r = bottomBarFragment.getScanButtonRect();
                cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));
                // The radius is exactly half the button's width, with no padding, and the centre
                // is moved up by the status bar height.
                cutoutView.setCutOutCircle(r.centerX(), r.centerY()-context.getStatusBarHeight(),r.width()/2);

                return true;

            }

            @Override
            public void dismissAllowingStateLoss() {
                // Every close path goes through here, so onFinishing fires once for the scan,
                // snooze and close buttons.
                if(onFinishedListener!=null){
                    onFinishedListener.onFinishing(getTag());
                }
                super.dismissAllowingStateLoss();
            }

            @Override
            public void onAnimateOutFinished() {
                super.onAnimateOutFinished();
                if(onFinishedListener!=null){
                    onFinishedListener.onClosed(getTag());
                }
            }
        };
        context.showDialogFragment(dialog,"NEW_SCAN");

    }



    @Override
    public TimeForAScan onFinished(IPopupCreator.OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }


}
