/*
 * Shows a single safety tip, an image with localised text, in an untitled dialog with a
 * transparent window and a close button. The drawable and text are stored at construction and
 * applied each time show() builds the content. The file also declares a page adapter that labels
 * pages with running numbers in a custom font.
 */
package com.brisavel.uvpatch.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.widget.CustomTextView;

public class DialogSafetyTip extends Dialog
{
	Activity mActivity;
	Drawable drawable;
	String tip_string;
	
	View.OnClickListener clickListener = new View.OnClickListener()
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

	public DialogSafetyTip(Activity mActivity,Drawable drawable, String tip_string)
	{
		super(mActivity);
		this.mActivity = mActivity;
		this.drawable = drawable;
		this.tip_string = tip_string;
	}
	
	/**
	 * The fragment must already be attached, because both the dialog's parent and mActivity come
	 * from getActivity().
	 */
	public DialogSafetyTip(Fragment fragment, Drawable drawable, String tip_string)
	{
		super(fragment.getActivity());
		this.mActivity = fragment.getActivity();
		this.drawable = drawable;
		this.tip_string = tip_string;
	}

	public void show()
	{
		// The window is set up inside show() because requestWindowFeature has to come before
		// setContentView, and both must happen before super.show(). A second show() finds the
		// feature already set, and asking for it again after the content would throw.
		if (!getWindow().hasFeature(Window.FEATURE_NO_TITLE))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Each show() rebuilds the content from the stored drawable and text.
		setContentView(R.layout.view_safety_tip);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		((ImageView)findViewById(R.id.tip_IV)).setImageDrawable(drawable);
		((CustomTextView)findViewById(R.id.text_tip)).setLocalisedText(tip_string);
		findViewById(R.id.close_IV).setOnClickListener(clickListener);
		
		super.show();
	}

	/**
	 * Inner class, so it reads the enclosing dialog's mActivity for colours and font loading; page
	 * n is labelled n + 1, and max (10 by default) is the page count.
	 */
	public class Adapter extends PagerAdapter
	{
		int max = 10;

		public Adapter()
		{

		}
		
		public Adapter(int max)
		{
			this.max = max;
		}

		@Override
		public int getCount()
		{
			return max;
		}

		@Override
		public java.lang.Object instantiateItem(ViewGroup collection, int position)
		{
			CustomTextView numberTV = new CustomTextView(mActivity);

			numberTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
			numberTV.setTextColor(mActivity.getResources().getColor(R.color.blueFont1));
			numberTV.setLocalisedText(String.valueOf((position + 1)));
			numberTV.setGravity(Gravity.CENTER);
			
			// The font name comes from a string resource read through the pager's context.
			numberTV.loadCustomFont(collection.getContext().getString(R.string.Locator_Bold), mActivity);

			collection.addView(numberTV);
			return numberTV;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, java.lang.Object view)
		{
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, java.lang.Object object)
		{
			return view == object;
		}
	}
}
