/*
 * Base for full-screen dialog fragments: subclasses supply the layout id and may override the
 * style and setupView. onCreateDialog inflates the layout, lets setupView prepare it, wraps it in
 * an AlertDialog, and stretches the window to match its parent. onStart repeats the size and
 * clears the window background. Both show variants go through the state-loss-tolerant calls.
 */
package com.brisavel.uvpatch.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment2;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brisavel.uvpatch.R;

abstract public class StandardDialog extends DialogFragment2
{
	private String   text = "";
	private TextView textView;


	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// getActivity() must be non-null here, because the builder, the style lookup and the
		// inflater all use it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),getStyle(getActivity()));
		View                view    = getActivity().getLayoutInflater().inflate(getLayoutID(), null);
		// setupView runs before the view is handed to the builder; its boolean result is not used
		// here.
		setupView(view);
		builder.setView(view);
		Dialog dialog = builder.create();

		// Make the dialog window fill the screen
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window                     w  = dialog.getWindow();
		// Copying the current attributes first keeps every other window setting, so only the width
		// and height change.
		lp.copyFrom(w.getAttributes());
		lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		w.setAttributes(lp);

		return dialog;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public abstract int getLayoutID();

	public int getStyle(Context context)
	{
		return R.style.CustomDialog;
	}

	public boolean setupView(View v)
	{
		return false;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public StandardDialog setText(String str)
	{
		text = str;
		return this;
	}

	//Allow showing the dialog even after the activity state has been saved
	@Override
	public void show(FragmentManager manager, String tag)
	{
		showAllowingStateLoss(manager, tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		return showAllowingStateLoss(transaction, tag);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		// getDialog() can return null, so the window is only touched when a dialog exists.
		if (dialog != null)
		{
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
