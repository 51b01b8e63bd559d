/*
 * Shows a title-less dialog with a transparent window background that fades in over 500 ms and
 * closes when its close icon is tapped. prepare() must run before show(), because show() animates
 * the root view that prepare() inflates.
 */
package com.brisavel.uvpatch.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brisavel.uvpatch.R;

public class DialogDisclaimer extends Dialog {

	public DialogDisclaimer(Activity mActivity) {
		super(mActivity);
	}

	public void prepare() {

		// Android requires the title feature to be dropped before setContentView, so these two
		// calls cannot swap order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_disclaimer_helios);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.close_IV).setOnClickListener(clickListener);
	}

	/**
	 * The close icon is the only view wired to this listener, so the default branch does nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.close_IV:
				DialogDisclaimer.this.dismiss();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void show() {
		super.show();
		
		// The fade starts after super.show() so that the content view is attached when the
		// animation begins.
		ViewAnimator.animate(findViewById(R.id.root)).alpha(0, 1).descelerate().duration(500).start();
	}
	
}
