/*
 * Draws a heart image that fills with blue from the bottom up. A grey heart is always drawn; over
 * it goes the bottom strip of a blue heart, (100 - percentage) percent of its height, so 50 fills
 * the lower half and 0 fills it all. Both bitmaps are decoded and scaled on the first measure
 * pass, and that size is kept for every later pass.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.brisavel.uvpatch.R;

public class HeartView extends View {

    /**
     * Percentage of the heart left grey, measured from the top.
     */
    private float percentage = 50;

    public HeartView(Context context) {
        super(context);
    }

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Bitmap blueHeartBitmap;
    private Bitmap greyHeartBitmap;

    private int width;
    private int height;
    /**
     * Sizes the heart from the larger measured side at a width/height ratio of 1.128099: 300x200
     * gives 300x265, and 200x300 gives 225x300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(this.blueHeartBitmap == null) {
            // Keep the heart image's width/height ratio
            if (getMeasuredWidth() > getMeasuredHeight()) {
                width = getMeasuredWidth();
                height = (int) (getMeasuredWidth() / 1.128099f);
            } else {
                width = (int) (getMeasuredHeight() * 1.128099f);
                height = getMeasuredHeight();
            }

            blueHeartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.graph_heart_blue);
            this.blueHeartBitmap = Bitmap.createScaledBitmap(this.blueHeartBitmap, width, height, false);

            greyHeartBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.graph_heart_grey);
            this.greyHeartBitmap = Bitmap.createScaledBitmap(this.greyHeartBitmap, width, height, false);


            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(greyHeartBitmap, 0, 0, null);

        // With a 265 px heart and percentage 40, the strip is 159 px and starts at row 106.
        float resizedHeartHeight = blueHeartBitmap.getHeight()*((100-this.percentage)/100);
        // At 100 or above, or for a strip under one pixel high, nothing blue is drawn.
        if(resizedHeartHeight >= 1) {
            int top = (int) (blueHeartBitmap.getHeight() - resizedHeartHeight);
            // The strip is cut as a new bitmap on every draw.
            Bitmap partialHeart = Bitmap.createBitmap(blueHeartBitmap, 0, top, blueHeartBitmap.getWidth(), (int) (resizedHeartHeight));

            // Drawn at the same offset it was cut from, so the blue part lines up with the bottom
            // of the grey heart.
            canvas.drawBitmap(partialHeart, 0, blueHeartBitmap.getHeight() - resizedHeartHeight, null);
        }
    }

    /**
     * Only redraws; the size set in onMeasure stays the same.
     */
    public void setPercentage(float percentage) {
        this.percentage = percentage;
        invalidate();
    }
}
