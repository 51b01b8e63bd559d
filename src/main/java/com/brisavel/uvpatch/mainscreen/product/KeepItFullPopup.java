/*
 * Shows a tip dialog built from a text and a drawable. build stores the text and drawable, and
 * start creates an anonymous AMainScreenDialog that puts them into the view_safety_tip layout,
 * fades in and out over 500 ms, and closes from the close icon. Call build before start, because
 * setupView reads those fields when the dialog view is set up. A listener passed to onFinished is
 * told when dismissal begins through onFinishing, and again when the fade-out ends through
 * onClosed, each time with the dialog's tag.
 */
package com.brisavel.uvpatch.mainscreen.product;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.mainscreen.BottomBarFragment;
import com.brisavel.uvpatch.mainscreen.popups.AMainScreenDialog;
import com.brisavel.uvpatch.mainscreen.popups.IPopupCreator;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;

public class KeepItFullPopup implements IPopupCreator< KeepItFullPopup > {

	/**
	 * Holds the dialog created by the latest call to start.
	 */
	private AMainScreenDialog dialog;
	private BottomBarFragment bottomBarFragment;
	private String text;
	private Drawable drawable;
	private CloseAction  closeAction = CloseAction.NONE;
	private UserProfile userProfile;

	private OnFinishedListener    onFinishedListener;
	private boolean                 showSnooze;
	private OnFinishedListener    snoozeOnFinishedListener;

	public KeepItFullPopup build( String text, Drawable drawable ) {
		this.text = text;
		this.drawable = drawable;
		return this;
	}

	@Override
	public void start( BaseActivity context ) {

		// The anonymous subclass reads this popup's text, drawable and listener fields at the time
		// each callback runs, not at the time start is called.
		dialog = new AMainScreenDialog() {

			@Override
			public boolean setupView( View dialogV ) {
				super.setupView( dialogV );

				( ( ImageView )dialogV.findViewById( R.id.tip_IV ) ).setImageDrawable( drawable );
				( ( CustomTextView )dialogV.findViewById( R.id.text_tip ) ).setLocalisedText( text );
				dialogV.findViewById( R.id.close_IV ).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Goes through the override below, so onFinishing fires before the dialog
						// starts closing.
						dismissAllowingStateLoss();
					}
				} );
				return true;
			}

			@Override
			public int getLayoutID() {
				return R.layout.view_safety_tip;
			}

			@Override
			public ViewPropertyAnimator animateIn( View view ) {
				// Alpha is forced to 0 first so the 500 ms fade always starts from invisible.
				view.setAlpha( 0 );
				return view.animate().alpha( 1 ).setDuration( 500 );
			}

			@Override
			public ViewPropertyAnimator animateOut( View view ) {
				return view.animate().alpha( 0 ).setDuration( 500 );
			}

			@Override
			public void dismissAllowingStateLoss() {
				// The listener is optional; without onFinished the dialog simply closes.
				if( onFinishedListener != null )
					onFinishedListener.onFinishing( getTag() );

				super.dismissAllowingStateLoss();
			}

			@Override
			public void onAnimateOutFinished() {
				super.onAnimateOutFinished();
				if( onFinishedListener != null )
					onFinishedListener.onClosed( getTag() );
			}
		};

		// Every popup is shown under the tag NEW_SCAN, which getTag hands to both listener
		// callbacks.
		dialog.show( context.getFragmentManager(), "NEW_SCAN" );
	}


	@Override
	public boolean manualDismiss() {
		return false;
	}

	@Override
	public KeepItFullPopup onFinished( OnFinishedListener onFinishedListener ) {
		this.onFinishedListener = onFinishedListener;
		return this;
	}

	public enum CloseAction {
		SCAN, SNOOZE, NONE
	}
}
