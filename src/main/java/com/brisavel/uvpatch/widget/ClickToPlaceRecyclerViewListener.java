/*
 * Tracks which item in a horizontal RecyclerView is nearest its centre and snaps that item's
 * circle to the centre when scrolling stops. onScrolled recomputes the nearest item on every
 * scroll step, stores it in lastPosition and reports it through changedToPosition.
 * onScrollStateChanged reads lastPosition when scrolling goes idle or settling and smooth-scrolls
 * by the circle's offset from the centre. The programaticScroll flag is set when a snap starts and
 * filters later state changes.
 */
package com.brisavel.uvpatch.widget;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.brisavel.uvpatch.R;

public abstract class ClickToPlaceRecyclerViewListener extends RecyclerView.OnScrollListener {

	private boolean programaticScroll;
	/**
	 * Written by onScrolled and read by onScrollStateChanged, so snapping always targets the most
	 * recently measured nearest item.
	 */
	int lastPosition = 0;
	private boolean isInitial = true;

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
		LinearLayoutManager linearLayoutMgr = ((LinearLayoutManager) recyclerView.getLayoutManager());

		// Once a snap has started, any state other than idle returns here.
		if (programaticScroll && newState != RecyclerView.SCROLL_STATE_IDLE) {
			return;
		}

		// Dragging is skipped, so only idle and settling can trigger a snap.
		if (newState != RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_SETTLING) {
			return;
		}

		// If the tracked item is not laid out there is nothing to align.
		if (linearLayoutMgr.findViewByPosition(lastPosition) == null) {
			return;
		}

		View circleView = linearLayoutMgr.findViewByPosition(lastPosition).findViewById(R.id.circleImageView);


		Rect circleViewR = new Rect();
		circleView.getGlobalVisibleRect(circleViewR);


		// Example: width 1080 gives centre 540; a circle at x=600 gives scrollBy -60, and
		// smoothScrollBy(60, 0) moves it back to 540. Centres from 521 to 559 are left alone.
		int recyclerCentre = recyclerView.getMeasuredWidth() / 2;

		// Snap the nearest item to the centre when it is off by more than 20px
		if (circleViewR.centerX() <= recyclerCentre - 20 || circleViewR.centerX() >= recyclerCentre + 20) {
			int scrollBy = recyclerCentre - circleViewR.centerX();
			Log.i("JACK", "Scroll by:" + scrollBy);

			programaticScroll = true;
			recyclerView.smoothScrollBy(-scrollBy, 0);
		}
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		LinearLayoutManager linearLayoutMgr = ((LinearLayoutManager) recyclerView.getLayoutManager());




		// Starting at MAX_VALUE makes the first laid-out view win before any comparison.
		int diff = Integer.MAX_VALUE;
		for (int i = linearLayoutMgr.findFirstVisibleItemPosition(); i <= linearLayoutMgr.findLastVisibleItemPosition(); i++) {
			View v = linearLayoutMgr.findViewByPosition(i);
			if (v == null)
				continue;
			Rect r = new Rect();
			v.getGlobalVisibleRect(r);

			int childCentre = r.centerX();
			int recyclerCentre = recyclerView.getMeasuredWidth() / 2;

			// The strict comparison keeps the earlier position when two items are equally close.
			if (Math.abs(recyclerCentre - childCentre) < diff) {
				lastPosition = i;
				diff = Math.abs(recyclerCentre - childCentre);
			}
		}

		// The first callback always reports position 0, whatever was measured.
		if (isInitial){
			isInitial = false;
			lastPosition = 0;
		}

		changedToPosition(lastPosition);

	}

	/**
	 * Called on every scroll step, so the same position can be reported many times in a row.
	 */
	public abstract void changedToPosition(int position);

}
