/*
 * Shows a dismissible alert dialog that uses the scan_alert layout and is registered under a fixed
 * tag. start builds an anonymous AMainScreenDialog that tints the cutout circle and wires the
 * close button, then asks BaseActivity to show it. A listener set through onFinished is read from
 * the field when the dialog closes, so it may be set at any time before dismissal; it gets
 * onFinishing before the dismiss and onClosed after the out-animation completes.
 */
package com.brisavel.uvpatch.widget;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.mainscreen.popups.AMainScreenDialog;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;
import com.brisavel.uvpatch.objects.UserProfile;

public class AlertView implements IPopupCreator<AlertView> {

	private AMainScreenDialog dialog;
	private OnFinishedListener onFinishedListener;
	private UserProfile userProfile;

	/**
	 * Each call builds a new dialog and replaces the previous one in the field.
	 */
	@Override
	public void start(BaseActivity context) {

		dialog = new AMainScreenDialog() {

			@Override
			public boolean setupView(View dialogV) {
				super.setupView(dialogV);
				CutOutCircleView cutoutView = (CutOutCircleView) dialogV.findViewById(R.id.cutout);
				cutoutView.setCutoutBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dialog_background));
				dialogV.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissAllowingStateLoss();
					}
				});
				return true;
			}

			@Override
			public int getLayoutID() {
				return R.layout.scan_alert;
			}

			@Override
			public ViewPropertyAnimator animateIn(View view) {
				return null;
			}

			@Override
			public ViewPropertyAnimator animateOut(View view) {
				return null;
			}

			@Override
			public void dismissAllowingStateLoss() {
				// Notifying before super.dismissAllowingStateLoss lets the listener act while the
				// dialog is still attached.
				if( onFinishedListener != null) {
					onFinishedListener.onFinishing(getTag());
				}
				super.dismissAllowingStateLoss();
			}

			@Override
			public void onAnimateOutFinished() {
				// The superclass runs first, so onClosed is the last thing that happens after
				// closing.
				super.onAnimateOutFinished();
				if( onFinishedListener != null) {
					onFinishedListener.onClosed(getTag());
				}
			}
		};

		context.showDialogFragment(dialog, getTag());
	}

	/**
	 * Static so the same tag is used both for showing the fragment and in listener callbacks.
	 */
	public static String getTag() {
		return "LIGHTING_ADVICE";
	}

	@Override
	public AlertView onFinished(OnFinishedListener onFinishedListener) {
		this.onFinishedListener = onFinishedListener;
		return this;
	}

	@Override
	public boolean manualDismiss() {
		return false;
	}
}
