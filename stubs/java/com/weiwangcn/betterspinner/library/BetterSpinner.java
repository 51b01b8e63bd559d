package com.weiwangcn.betterspinner.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * Stand-in for BetterSpinner (com.weiwangcn.betterspinner, not served): an AutoCompleteTextView
 * that takes no typing and drops down its whole list on a tap; choosing an item sets its text.
 */
public class BetterSpinner extends AutoCompleteTextView {

    public BetterSpinner(Context context) {
        super(context);
        setKeyListener(null);
    }

    public BetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKeyListener(null);
    }

    public BetterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setKeyListener(null);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /** Takes the whole gesture, so the release of a tap arrives and drops the list down. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && getAdapter() != null) {
            performFiltering("", 0);
            showDropDown();
        }
        return true;
    }
}
