/*
 * Shows a warning popup whose only control closes it. Call prepare() once before show(), because
 * the window feature must be requested before content is set, and show() fades in that content's
 * root view over 500 ms.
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

public class DialogSunstockWarning extends Dialog
{
	View.OnClickListener	clickListener	= new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													switch (v.getId())
													{
													case R.id.close_IV:
														dismiss();
														break;
													}
												}
											};

	public DialogSunstockWarning(Activity mActivity)
	{
		super(mActivity);
	}

	public void prepare()
	{
		// Removing the title and clearing the background leave only the layout's own views
		// visible.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_sunstock_warning);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.close_IV).setOnClickListener(clickListener);
	}

	public void show()
	{
		super.show();
		ViewAnimator.animate(findViewById(R.id.root)).alpha(0, 1).descelerate().duration(500).start();
	}
}
