/*
 * Each constructor calls init, which installs one inner click listener on the spinner; that
 * listener passes every chosen item's parent, view, position and id on to the public
 * itemClickListener field.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.weiwangcn.betterspinner.library.BetterSpinner;

/**
 * A BetterSpinner that also tells itemClickListener, when set, which item was chosen.
 */
public class BetterSpinnerWithListener extends BetterSpinner {

	/**
	 * This field is read at click time, so it can be set or replaced at any point after
	 * construction; while it is null, clicks are ignored here.
	 */
	public AdapterView.OnItemClickListener itemClickListener;

	public BetterSpinnerWithListener(Context context) {
		super(context);
		init();
	}

	public BetterSpinnerWithListener(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BetterSpinnerWithListener(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(parent, view, position, id);
			}
		});
	}
}
