/*
 * A TextView that applies a custom asset font, can upper-case its text at inflation, and can show
 * a pressed text colour. Fonts come from the customFont attribute or, without it, the
 * Locator_Regular string resource. setLocalisedText aligns the view by the app's "RTL" translation
 * before setting text, and onTouchEvent swaps to the pressedTextColor while the view is held.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;

import jack.advancedwidgets.AdvancedTextView;

public class CustomTextView extends AdvancedTextView {

	private Context context;

	private static int GRAVITYRIGHT = Gravity.RIGHT | Gravity.TOP;
	private static int GRAVITYLEFT = Gravity.LEFT | Gravity.TOP;

	private int onClickColor;

	private int originalColor = Color.BLACK;

	boolean allCaps = false;

	public CustomTextView(Context context) {
		super(context);
		this.context = context;
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Runs before setAllCaps, so the allCaps text rewrite and the upperCase transformation are
		// applied independently.
		parseCustomProperties(context, attrs);
		boolean upperCase = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "upperCase", false);
		setAllCaps(upperCase);
		// Without this, a view that is not clickable would not receive the later touch events, and
		// the pressed colour would not be restored.
		setClickable(true);


	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		parseCustomProperties(context, attrs);
	}



	private void parseCustomProperties(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
		onClickColor = a.getColor(R.styleable.CustomFontTextView_pressedTextColor, 0);
		String customFont = a.getString(R.styleable.CustomFontTextView_customFont);
		a.recycle();

		// Upper-cases the inflated text once; text set later through setText is not converted.
		allCaps = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "allCaps", false);
		if (allCaps){
			setText(getText().toString().toUpperCase());
		}

		if (customFont != null) {
			loadCustomFont(customFont, context);
		} else {
			// Uses the passed context for the default font name, the same one used to open the
			// asset.
			loadCustomFont(context.getString(R.string.Locator_Regular), context);
		}

	}



	/**
	 * Only the gravity depends on the locale; the given text is shown exactly as passed.
	 */
	public void setLocalisedText(String text) {
		UVApplication uvApplication = ((UVApplication) context.getApplicationContext());
		String isRTL = uvApplication.getTranslationObject().getTranslationFor("RTL");

        int gravity = getGravity();
        if (gravity == GRAVITYLEFT) {
            // The "RTL" translation must be present, because a null value would throw here.
            if (isRTL.equals("true")) {
	            setGravity(Gravity.RIGHT);
            }
        } else if (gravity == GRAVITYRIGHT) {
            if (!isRTL.equals("true")) {
	            setGravity(Gravity.LEFT);
            }
        }
		setText(text);
	}

	private void loadCustomBoldFont(String customBoldFont, Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), customBoldFont);
		setTypeface(myTypeface, Typeface.BOLD);
	}

	public void loadCustomFont(String fontName, Context context) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), fontName);
		setTypeface(font);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A pressed colour of 0 means unset, so a fully transparent pressed colour cannot be
		// configured.
		if (onClickColor != 0){
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// Saved at each press, so the colour restored on release is whatever was
					// current when the press began.
					originalColor = getCurrentTextColor();
					setTextColor(onClickColor);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setTextColor(originalColor);
					break;
			}
		}
		// Always delegates to the superclass, so normal click handling still runs after the colour
		// change.
		return super.onTouchEvent(event);
	}

}
