/*
 * Shows the scan_alert dialog under the "BAD_LIGHTING" tag, with the layout's scan text replaced
 * by a fixed message asking the user to retry in daylight. start builds an anonymous
 * AMainScreenDialog and shows it through BaseActivity. The close button dismisses the dialog; a
 * listener from onFinished is told onFinishing before the dismissal and onClosed once the
 * out-animation has finished.
 */
package com.brisavel.uvpatch.widget;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.mainscreen.popups.AMainScreenDialog;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;

public class BadLightingConditionsView implements IPopupCreator<BadLightingConditionsView> {

	private AMainScreenDialog dialog;
	private OnFinishedListener onFinishedListener;

	/**
	 * A new dialog instance is created on every call.
	 */
	@Override
	public void start(BaseActivity context) {

		dialog = new AMainScreenDialog() {

			@Override
			public boolean setupView(View dialogV) {
				super.setupView(dialogV);
				((TextView)dialogV.findViewById(R.id.scan)).setText("The lighting conditions are not ideal.\n\nPlease try again under natural daylight");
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
				// The listener is read at dismissal time, so a listener set after start is still
				// notified.
				if( onFinishedListener != null) {
					onFinishedListener.onFinishing(getTag());
				}
				super.dismissAllowingStateLoss();
			}

			@Override
			public void onAnimateOutFinished() {
				// onClosed fires only after the superclass has handled the end of the animation.
				super.onAnimateOutFinished();
				if( onFinishedListener != null) {
					onFinishedListener.onClosed(getTag());
				}
			}
		};

		context.showDialogFragment(dialog, getTag());
	}

	/**
	 * The same tag appears in showDialogFragment and in both listener callbacks.
	 */
	public static String getTag() {
		return "BAD_LIGHTING";
	}

	@Override
	public BadLightingConditionsView onFinished(OnFinishedListener onFinishedListener) {
		this.onFinishedListener = onFinishedListener;
		return this;
	}

	@Override
	public boolean manualDismiss() {
		return false;
	}
}
