package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dark overlay with a see-through circle, which lets one part of the screen show through.
 */
public class TransparentCircleView extends View {

	private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path overlay = new Path();
	private int x, y, radius;

	public TransparentCircleView(Context context) {
		super(context);
		overlayPaint.setColor(Color.parseColor("#B3000000"));
	}

	public TransparentCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		overlayPaint.setColor(Color.parseColor("#B3000000"));
	}

	/**
	 * Centre and radius are in this view's pixels. A radius of 0 leaves no circle.
	 */
	public void setParams(int x, int y, int radius) {
		this.x = x;
		this.y = y;
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The inverse fill paints everything outside the circle.
		overlay.reset();
		overlay.addCircle(x, y, radius, Path.Direction.CW);
		overlay.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(overlay, overlayPaint);
	}
}
