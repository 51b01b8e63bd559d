/*
 * Shows a full-window overlay with one clear circular hole. At construction it snapshots the
 * activity's window below the status bar, blurs it and keeps the result as the backdrop. Each draw
 * paints that backdrop, lays the tint colour over all of it, erases the circle and outlines it in
 * white. setCutOutCircle must be called to give the hole a size, since centre and radius start at
 * zero. When a cutout listener is set, every touch is swallowed and only a release inside the
 * circle fires it; without one, touches are not consumed.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.commit451.nativestackblur.NativeStackBlur;
import com.brisavel.uvpatch.BaseActivity;

public class CutOutCircleView extends View implements View.OnTouchListener
{
	/**
	 * When null, onTouch returns false and does not consume the event; when set, every touch on
	 * the overlay is consumed.
	 */
	private View.OnClickListener cutoutListener;
	private Bitmap backgroundBitmap;
	/**
	 * CLEAR mode sets the pixels it covers to transparent, so the filled circle removes both the
	 * tint and the blurred backdrop inside the hole.
	 */
	private final Paint transparentPaint;
	private final Paint whitePaint;
	private int backgroundColor = Color.parseColor("#55000000");
	/**
	 * In this view's own pixel coordinates, the same frame as MotionEvent getX/getY, so onTouch's
	 * hit test matches what is drawn.
	 */
	private int centreX, centreY, radius;

	public int getCentreX() {
		return centreX;
	}

	public int getCentreY() {
		return centreY;
	}

	public int getRadius() {
		return radius;
	}

	/**
	 * Each constructor sets up the same two paints, registers the view as its own touch listener
	 * and takes the blurred snapshot; the context is cast to BaseActivity, so any other context
	 * throws ClassCastException.
	 */
	public CutOutCircleView(Context context)
	{
		super(context);

		transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		transparentPaint.setStrokeWidth(4);
		transparentPaint.setStyle(Paint.Style.FILL);
		transparentPaint.setXfermode(
			new PorterDuffXfermode(PorterDuff.Mode.CLEAR)
		);

		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(2);
		whitePaint.setStyle(Paint.Style.STROKE);

		this.setOnTouchListener(this);

		setupBlurBackground((BaseActivity) getContext());
	}

	public CutOutCircleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		transparentPaint.setStrokeWidth(4);
		transparentPaint.setStyle(Paint.Style.FILL);
		transparentPaint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.CLEAR)
		);

		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(2);
		whitePaint.setStyle(Paint.Style.STROKE);

		this.setOnTouchListener(this);

		setupBlurBackground((BaseActivity) getContext());
	}

	public CutOutCircleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		transparentPaint.setStrokeWidth(4);
		transparentPaint.setStyle(Paint.Style.FILL);
		transparentPaint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.CLEAR)
		);

		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(2);
		whitePaint.setStyle(Paint.Style.STROKE);

		this.setOnTouchListener(this);

		setupBlurBackground((BaseActivity) getContext());
	}



	/**
	 * The snapshot is taken only once, when the view is built, so later changes on screen do not
	 * reach the backdrop. Cropping from row statusBarHeight lets the bitmap drawn at (0,0) line up
	 * with content under the status bar: a 1080x1920 cache with a 63 px bar gives a 1080x1857
	 * crop. If the cache bitmap is null, no backdrop is kept and onDraw draws only the tint.
	 */
	private void setupBlurBackground(BaseActivity context) {
		int statusBarHeight = context.getStatusBarHeight();
		View root = context.getWindow().getDecorView();
		root.setDrawingCacheEnabled(true);
		root.buildDrawingCache(true);
		final Bitmap bitmap = root.getDrawingCache(true);
		if (bitmap != null) {
			// This copy is made before the cache bitmap is recycled below: disabling the cache recycles it (a
			// second recycle on another thread at the same time freed it twice).
			Bitmap fullScreen = Bitmap.createBitmap(bitmap, 0, context.getStatusBarHeight(), bitmap.getWidth(), bitmap.getHeight()-statusBarHeight);
			root.setDrawingCacheEnabled(false);

			// Blur radius 20; the result is the only bitmap this view keeps.
			backgroundBitmap = NativeStackBlur.process(fullScreen, 20);
			new Thread() {
				@Override
				public void run() {
					super.run();
					fullScreen.recycle();
				}
			}.start();
		}
	}

	public void setCutoutListener(OnClickListener listener)
	{
		this.cutoutListener = listener;
	}

	public void setCutoutBackgroundColor(int color)
	{
		this.backgroundColor = color;
		invalidate();
	}

	/**
	 * Invalidates so the hole moves on the next frame; a radius of 0 draws no visible hole.
	 */
	public void setCutOutCircle(int x, int y, int radius)
	{
		this.centreX = x;
		this.centreY = y;
		this.radius = radius;
		invalidate();
	}

	/**
	 * Order matters: tint after the backdrop so it darkens it, the clear after the tint so the
	 * hole cuts through both, and the border last so its inner half is not erased.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(backgroundBitmap != null){
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}

		canvas.drawColor(backgroundColor);
		// Punch a hole in the color
		canvas.drawCircle(centreX, centreY, radius, transparentPaint);
		// Draw a border around it
		canvas.drawCircle(centreX, centreY, radius, whitePaint);
	}

	/**
	 * Clears the whole canvas before the normal draw pass.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		super.draw(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean consumeTouch = true;

		if(cutoutListener != null)
		{
			// Only the release is tested; down and move events are still consumed, with no
			// callback.
			if (event.getAction()==MotionEvent.ACTION_UP)
			{
				// Calculate if we clicked inside the circle
				if (Math.pow(event.getX() - centreX,2) + Math.pow(event.getY() - centreY,2) < radius*radius)
				{
					// Reached only for a release strictly inside: centre (100,100), radius 50,
					// release at (130,140) gives 900+1600=2500, not below 2500, so a release on
					// the rim does not fire.
					cutoutListener.onClick(v);
				}
			}
		}
		else
		{
			consumeTouch = false;
		}

		return consumeTouch;
	}
}
