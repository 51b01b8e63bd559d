/*
 * Shows the end-of-patch dialog: a dimmed overlay with a circular hole placed over the bottom
 * bar's scan button, an arrow under the popup, and buttons to close, to scan, or to see the recap.
 * Each handler writes the user's choice to action before dismissing, so getAction is already up to
 * date when onFinishing fires; onClosed follows once the fade-out ends. The "see" button opens an
 * EndOfPatchRecap on top. If that recap ends with SCAN, this dialog takes over the choice and
 * closes too. build must come before start, because setupView reads the stored bottom bar and
 * profile.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.mainscreen.BottomBarFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CutOutCircleView;

public class EndOfPatch implements IPopupCreator<EndOfPatch> {


    private BottomBarFragment bottomBarFragment;
    private UserProfile userProfile;
    /**
     * Starts as NOTHING and changes only through the handlers in setupView.
     */
    private Action action = Action.NOTHING;
    private OnFinishedListener onFinishedListener;
    private AMainScreenDialog dialog;

    public EndOfPatch build(BottomBarFragment bottomBarFragment, UserProfile userProfile) {
        this.bottomBarFragment = bottomBarFragment;
        this.userProfile = userProfile;
        return this;
    }

    @Override
    public void start(final BaseActivity context) {
        dialog = new AMainScreenDialog() {
            @Override
            public boolean setupView(View dialogV) {
                super.setupView(dialogV);
                final View popupContainer = dialogV.findViewById(R.id.popup_container);
                final View popupArrow = dialogV.findViewById(R.id.popup_arrow);
                View close = dialogV.findViewById(R.id.close);
                final CutOutCircleView cutoutView = (CutOutCircleView) dialogV.findViewById(R.id.cutout);
                // A tap inside the circular hole over the scan button counts as a request to scan.
                cutoutView.setCutoutListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action = Action.SCAN;
                        dismissAllowingStateLoss();
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close always reports NOTHING, replacing any choice copied from an
                        // earlier recap.
                        action = Action.NOTHING;
                        dismissAllowingStateLoss();
                    }
                });

                dialogV.findViewById(R.id.see).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new recap is built on each tap. Its onFinishing copies the recap's
                        // choice into this dialog's action.
                        final EndOfPatchRecap endOfPatchRecap = new EndOfPatchRecap();
                        endOfPatchRecap
                                .build(userProfile)
                                .onFinished(new OnFinishedListener() {
                                    @Override
                                    public void onFinishing(String tag) {

                                        action = endOfPatchRecap.getAction();
                                        // Only SCAN closes this dialog as well. A recap closed
                                        // without scanning leaves this popup open with action
                                        // NOTHING.
                                        if (action == Action.SCAN) {
                                            dismissAllowingStateLoss();
                                        }
                                    }

                                    @Override
                                    public void onClosed(String tag) {

                                    }
                                })
                                .start(context);
                    }
                });

                popupContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself, so the arrow is placed only once, after the
                        // first layout pass.
                        popupContainer.removeOnLayoutChangeListener(this);
                        ViewGroup.MarginLayoutParams popupArrowParams = (ViewGroup.MarginLayoutParams) popupArrow.getLayoutParams();
                        // Centres the arrow vertically on the container's bottom edge. For
                        // example, with a bottom of 800 and an arrow 40 tall, topMargin becomes
                        // 780.
                        popupArrowParams.topMargin = v.getBottom() - (popupArrow.getMeasuredHeight() / 2);
                        popupArrow.setLayoutParams(popupArrowParams);
                    }
                });

                Rect r = bottomBarFragment.getScanButtonRect();
                cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));
                // The circle is centred on the scan button and moved up by the status bar height;
                // its radius is half the button's width. For example, a centre y of 1700 with a
                // 60-pixel status bar gives 1640.
                cutoutView.setCutOutCircle(r.centerX(), r.centerY() - context.getStatusBarHeight(), r.width() / 2);
                return true;
            }

            @Override
            public int getLayoutID() {
                return R.layout.end_of_patch;
            }

            @Override
            public ViewPropertyAnimator animateIn(View view) {
                view.setAlpha(0);
                return view.animate().alpha(1f).setDuration(500);
            }

            @Override
            public ViewPropertyAnimator animateOut(View view) {
                return view.animate().alpha(0f).setDuration(500);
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
        };
        context.showDialogFragment(dialog, "NEW_SCAN");
    }

    @Override
    public EndOfPatch onFinished(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    @Override
    public boolean manualDismiss() {
        return false;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        SCAN, NOTHING
    }
}
