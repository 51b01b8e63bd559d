package com.brisavel.uvpatch.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brisavel.uvpatch.R;

/**
 * Framework-fragment twin of StandardDialog: a full-screen dialog built from a subclass layout on
 * a transparent window. Added into a container instead of shown, it is a plain fragment showing
 * the same layout.
 */
abstract public class StandardDialogNonSupport extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new AppCompatDialog(getActivity(), getStyle(getActivity()));
		// The activity's inflater, so views that need the activity as their context get it.
		View view = getActivity().getLayoutInflater().inflate(getLayoutID(), null);
		setupView(view);
		// The layout fills the dialog's window, as an alert dialog's panel would not.
		dialog.setContentView(view);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// A back press the subclass consumes does not cancel the dialog.
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && consumeBackPressed();
			}
		});

		// Make the dialog window fill the screen
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window w = dialog.getWindow();
		lp.copyFrom(w.getAttributes());
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		w.setAttributes(lp);

		return dialog;
	}

	/**
	 * Only a fragment added into a container has a view of its own. Shown as a dialog, the layout
	 * is in the dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getShowsDialog())
		{
			return null;
		}
		View view = getActivity().getLayoutInflater().inflate(getLayoutID(), container, false);
		setupView(view);
		return view;
	}

	public abstract int getLayoutID();

	public int getStyle(Context context)
	{
		return R.style.CustomDialog;
	}

	/**
	 * Subclasses bind their views here, once, before they are shown.
	 */
	public boolean setupView(View v)
	{
		return false;
	}

	/**
	 * True for a popup that is added into a container as a plain fragment instead of shown.
	 */
	public boolean useAsStandardFragment()
	{
		return false;
	}

	/**
	 * Called on back while the dialog is shown. True keeps the dialog from being cancelled.
	 */
	public boolean consumeBackPressed()
	{
		return false;
	}

	//Allow showing the dialog even after the activity state has been saved
	@Override
	public void show(FragmentManager manager, String tag)
	{
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		transaction.add(this, tag);
		return transaction.commitAllowingStateLoss();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
