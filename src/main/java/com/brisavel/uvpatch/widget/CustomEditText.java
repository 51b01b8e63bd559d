/*
 * An EditText that applies a custom asset font at inflation, taken from the customFont attribute
 * or from the Locator_Regular string resource. Only the two-argument constructor applies the
 * upperCase attribute. setLocalisedGravity mirrors top-left or top-right gravity by a text RTL
 * flag, and setLocalisedHint looks the hint up by key.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.UVApplication;

import jack.advancedwidgets.AdvancedEditText;

public class CustomEditText extends AdvancedEditText {

	private Context context;

	/**
	 * Only these exact combinations are mirrored; any other gravity, such as centre, is left
	 * unchanged.
	 */
	private static int GRAVITYRIGHT = Gravity.RIGHT | Gravity.TOP;
	private static int GRAVITYLEFT = Gravity.LEFT | Gravity.TOP;

	private int onClickColor;

	private int originalColor = Color.BLACK;

	boolean upperCase = false;

	public CustomEditText(Context context) {
		super(context);
		this.context = context;
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		parseCustomProperties(context, attrs);
		// Read by raw name from the app namespace rather than through the styleable.
		upperCase = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "upperCase", false);
		setAllCaps(upperCase);

	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		parseCustomProperties(context, attrs);

	}

	private void parseCustomProperties(Context context, AttributeSet attrs) {
		// The styleable is the same one CustomTextView uses; values are copied out before recycle
		// releases the array.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
		onClickColor = a.getColor(R.styleable.CustomFontTextView_pressedTextColor, 0);
		String customFont = a.getString(R.styleable.CustomFontTextView_customFont);
		a.recycle();

		if (customFont != null) {
			loadCustomFont(customFont, context);
		} else {
			loadCustomFont(getContext().getString(R.string.Locator_Regular), context);
		}
	}



	/**
	 * isRTL must not be null; only the exact string "true" counts as right-to-left. Example:
	 * LEFT|TOP with "true" becomes RIGHT, dropping TOP.
	 */
	public void setLocalisedGravity(String isRTL) {
        int gravity = getGravity();
        if (gravity == GRAVITYLEFT) {
            if (isRTL.equals("true")) {
	            setGravity(Gravity.RIGHT);
            }
        } else if (gravity == GRAVITYRIGHT) {
            if (!isRTL.equals("true")) {
	            setGravity(Gravity.LEFT);
            }
        }
	}

	/**
	 * The argument is a lookup key in UVApplication.localisations, not the text that is displayed.
	 */
	public void setLocalisedHint(String hint) {
            setHint(UVApplication.localisations.get(hint));
	}

	/**
	 * fontName is a path inside the app assets; a new Typeface is created on each call.
	 */
	private void loadCustomFont(String fontName, Context context) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), fontName);
		setTypeface(font);
	}

}
