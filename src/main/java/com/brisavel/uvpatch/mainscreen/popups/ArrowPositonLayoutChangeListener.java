/*
 * Places an arrow view next to the circle of a CutOutCircleView once the arrow has been laid out,
 * by rewriting its margin layout params. When a vertical position is given, both margins are
 * derived from the circle's centre and radius. Without one, the horizontal margin comes from the
 * circle and the top margin sits 10 px below a container view. The listener detaches itself on its
 * first call, and a posted runnable applies the new params and visibility.
 */
package com.brisavel.uvpatch.mainscreen.popups;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.brisavel.uvpatch.widget.CutOutCircleView;

public class ArrowPositonLayoutChangeListener implements View.OnLayoutChangeListener
{
    /**
     * Extra offsets added after the circle-based margin is computed; negative values pull the
     * arrow left or up.
     */
    private final int marginLeft;
    private final int marginTop;

    private final ArrowPos xPos;
    private final ArrowPos yPos;

    private final View container;
    private final CutOutCircleView cutoutView;

    /**
     * Angled arrows are pushed further right or left by their layout width, and down by half the
     * radius when placed above the circle.
     */
    private final boolean isAngled;

    /**
     * Leaves yPos null, which makes onLayoutChange use the container-based placement.
     */
    public ArrowPositonLayoutChangeListener(CutOutCircleView cutOutCircleView, int marginLeft, int marginTop, ArrowPos xPosition, View container)
    {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.xPos = xPosition;

        this.container = container;
        this.cutoutView = cutOutCircleView;

        this.yPos = null;
        isAngled = false;
    }

    public ArrowPositonLayoutChangeListener(CutOutCircleView cutOutCircleView, int marginLeft, int marginTop, ArrowPos xPosition, ArrowPos yPosition)
    {
        this(cutOutCircleView, marginLeft, marginTop, xPosition, yPosition, false);
    }

    public ArrowPositonLayoutChangeListener(CutOutCircleView cutOutCircleView, int marginLeft, int marginTop, ArrowPos xPosition, ArrowPos yPosition, boolean isAngled)
    {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.xPos = xPosition;
        this.yPos = yPosition;

        this.cutoutView = cutOutCircleView;
        this.isAngled = isAngled;

        this.container = null;
    }

    @Override
    public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        ViewGroup.MarginLayoutParams arrowParams = null;
        if (yPos != null)
            arrowParams = doLayoutForCutout(v);
        else
            arrowParams = doLayoutForView(v);

        final ViewGroup.MarginLayoutParams finalArrowParams = arrowParams;

        // Posting applies the params after the layout pass that fired this callback rather than
        // during it, and the arrow becomes visible only together with its final margins.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                v.setLayoutParams(finalArrowParams);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    // Positions the arrow around the cut-out circle on both axes
    public ViewGroup.MarginLayoutParams doLayoutForCutout(final View v)
    {
        // Removed first so the later change of params cannot trigger this listener again and
        // reposition the arrow.
        v.removeOnLayoutChangeListener(this);

        final ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

        // Only LEFT, CENTER and RIGHT match here; any other value leaves leftMargin as the layout
        // file set it.
        switch (xPos)
        {
            case LEFT:
                arrowParams.leftMargin = cutoutView.getCentreX() - cutoutView.getRadius();
                arrowParams.leftMargin -= v.getMeasuredWidth();
                arrowParams.leftMargin += marginLeft;
                if (isAngled)
                {
                    arrowParams.leftMargin -= arrowParams.width;
                }
                break;

            case CENTER:
                arrowParams.leftMargin = cutoutView.getCentreX() - v.getMeasuredWidth() / 2;
                arrowParams.leftMargin += marginLeft;
                break;

            case RIGHT:
                // With centre X 80, radius 60 and marginLeft -30, the margin is 80 + 60 = 140,
                // then 110; an angled arrow then adds its layout width.
                arrowParams.leftMargin = cutoutView.getCentreX() + cutoutView.getRadius();
                arrowParams.leftMargin += marginLeft;
                if (isAngled)
                {
                    arrowParams.leftMargin += arrowParams.width;
                }
                break;
        }

        // Only CENTER, TOP and BOTTOM match here; TOP puts the arrow's bottom edge on the circle's
        // top before the offsets are applied.
        switch (yPos)
        {
            case CENTER:
                arrowParams.topMargin = cutoutView.getCentreY() - v.getMeasuredHeight() / 2;
                arrowParams.topMargin += marginTop;
                break;

            case TOP:
                // With centre Y 300, radius 60, arrow height 50 and marginTop 0: 300 - 60 = 240,
                // minus 50 gives 190, and the angled case adds 30 for 220.
                arrowParams.topMargin = cutoutView.getCentreY() - cutoutView.getRadius();
                arrowParams.topMargin -= v.getMeasuredHeight();
                arrowParams.topMargin += marginTop;
                if (isAngled)
                {
                    arrowParams.topMargin += cutoutView.getRadius()/2;
                }
                break;

            case BOTTOM:
                arrowParams.topMargin = cutoutView.getCentreY() + cutoutView.getRadius();
                arrowParams.topMargin += marginTop;
                break;
        }
        return arrowParams;
    }

    // Positions the arrow horizontally around the cut-out circle and just below the container view
    public ViewGroup.MarginLayoutParams doLayoutForView(View v)
    {

        v.removeOnLayoutChangeListener(this);

        final ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

        switch (xPos)
        {
            case LEFT:
                arrowParams.leftMargin = cutoutView.getCentreX() - cutoutView.getRadius();
                arrowParams.leftMargin -= v.getMeasuredWidth();
                arrowParams.leftMargin += marginLeft;
                break;

            case CENTER:
                arrowParams.leftMargin = cutoutView.getCentreX() - v.getMeasuredWidth() / 2;
                arrowParams.leftMargin += marginLeft;
                break;

            case RIGHT:
                arrowParams.leftMargin = cutoutView.getCentreX() + cutoutView.getRadius();
                arrowParams.leftMargin += marginLeft;
                break;
        }
        // The vertical position ignores the circle and marginTop: it is the container's bottom in
        // its parent plus 10 px.
        arrowParams.topMargin = container.getBottom() + 10;
        return arrowParams;
    }

    /**
     * LEFT, CENTER and RIGHT serve the horizontal axis; CENTER, TOP and BOTTOM serve the vertical
     * one.
     */
    public enum ArrowPos
    {
        LEFT,
        CENTER,
        RIGHT,
        TOP,
        BOTTOM
    }

}
