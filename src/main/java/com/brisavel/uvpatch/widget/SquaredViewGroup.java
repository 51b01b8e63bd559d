/*
 * Makes a RelativeLayout square: after normal measuring, the shorter side is grown to match the
 * longer one, and the first child is sized to the same square.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquaredViewGroup extends RelativeLayout {

    public SquaredViewGroup(Context context) {
        super(context);
    }

    public SquaredViewGroup(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredViewGroup(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally first so the longer side can be picked. For example, 300x200 becomes
        // 300x300 and the child gets width and height 300, while an equal 200x200 takes the else
        // branch with the same outcome.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Expects at least one child.
        View v = getChildAt(0);
        LayoutParams childParams = (LayoutParams) v.getLayoutParams();

        if (getMeasuredWidth() > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
            childParams.width = getMeasuredWidth();
            childParams.height = childParams.width;
        } else {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
            childParams.height = getMeasuredHeight();
            childParams.width = childParams.height;
        }
    }
}
