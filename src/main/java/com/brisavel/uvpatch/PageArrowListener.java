/*
 * Changes the page with a slide: the host view moves out over 200 ms while fading to 0.3 alpha,
 * the page is switched once that stops, and the view moves back in from the opposite side over 400
 * ms, returning to full alpha. The left arrow moves out to the right and the right arrow moves out
 * to the left, each a full screen width. The target page is clamped to the list, so an arrow at
 * either end still animates but shows the same page again.
 */
package com.brisavel.uvpatch;

import android.view.View;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

class PageArrowListener implements View.OnClickListener {

	final HomeActivity homeActivity;
	final int page;

	PageArrowListener(HomeActivity homeActivity, int page) {
		this.homeActivity = homeActivity;
		this.page = page;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.left_page_IV:

				ViewAnimator.animate(homeActivity.frameLayoutHost)
						.translationX(0, homeActivity.getResources().getDisplayMetrics().widthPixels)
						.andAnimate(homeActivity.frameLayoutHost).alpha(1f, 0.3f)
						.accelerate()
						.duration(200)
						.onStop(new AnimationListener.Stop() {
							@Override
							public void onStop() {

								homeActivity.clearBackStack();
								// Page 0 stays 0, so the left arrow on the first page replays its
								// own page.
								homeActivity.setPage(page - 1 < 0 ? 0 : page - 1);

								ViewAnimator.animate(homeActivity.frameLayoutHost)
										.translationX(-homeActivity.getResources().getDisplayMetrics().widthPixels, 0)
										.andAnimate(homeActivity.frameLayoutHost).alpha(0.3F, 1F)
										.accelerate()
										.duration(400)
										.start();
							}
						})
						.start();

				break;

			case R.id.right_page_IV:

				ViewAnimator.animate(homeActivity.frameLayoutHost)
						.translationX(0, -homeActivity.getResources().getDisplayMetrics().widthPixels)
						.andAnimate(homeActivity.frameLayoutHost).alpha(1f, 0.3f)
						.accelerate()
						.duration(200)
						.onStop(new AnimationListener.Stop() {
							@Override
							public void onStop() {

								homeActivity.clearBackStack();
								// On the last page, for example page 2 of 3 fragments, the target
								// stays 2.
								homeActivity.setPage(page + 1 >= homeActivity.profileFragments.size() ? homeActivity.profileFragments.size() - 1 : page + 1);

								ViewAnimator.animate(homeActivity.frameLayoutHost).translationX(homeActivity.getResources().getDisplayMetrics().widthPixels, 0)
										.andAnimate(homeActivity.frameLayoutHost).alpha(0.3F, 1F)
										.accelerate()
										.duration(400)
										.start();
							}
						})
						.start();

				break;
		}
	}
}
