/*
 * Offers a freshly scanned patch user two paths. Tapping scan closes the dialog and starts
 * ScanActivity for a result, passing a new-patch flag and the last UV index stored through
 * setLastUVIndex. The snooze overlay is built separately: it is added to the activity's content
 * view rather than the dialog window, and two paging number pickers choose 1–8 hours or 1–5
 * months. The chosen delay is turned into an absolute alarm time for the profile, and the reminder
 * is switched off before the overlay slides away and is removed.
 */
package com.brisavel.uvpatch.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.ScanActivity;
import com.brisavel.uvpatch.fragments.ProfileFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.widget.CustomTextView;

import java.util.Calendar;
import java.util.Date;

public class DialogNewPatch extends Dialog {

	Activity mActivity;
	UserProfile userProfile;
	/**
	 * Stays 0 until setLastUVIndex is called, and whatever value it holds when scan is tapped is
	 * sent to ScanActivity.
	 */
	private int last_uv_index_seen;

	public DialogNewPatch(Activity mActivity, UserProfile userProfile) {
		super(mActivity);
		this.mActivity = mActivity;
		this.userProfile = userProfile;
	}

	/**
	 * Must run before show(), because it drops the title bar and inflates the root view that
	 * show() animates.
	 */
	public void prepare() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_new_patch);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.close_IV).setOnClickListener(clickListener);

		findViewById(R.id.scan_TV).setOnClickListener(clickListener);

	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.close_IV:
				DialogNewPatch.this.dismiss();
				break;
			case R.id.scan_TV:
				// The result comes back to mActivity's onActivityResult with request code SCAN_NEW_PATCH.
				DialogNewPatch.this.dismiss();
				// The extras tell ScanActivity to treat the scan as a new patch and carry the last
				// UV index seen.
				Intent intentToScanActivity = new Intent(mActivity, ScanActivity.class);
				Bundle b = new Bundle();
				b.putBoolean(ScanActivity.NEW_PATCH_KEY, true);
				b.putInt(ScanActivity.UV_INDEX_KEY, last_uv_index_seen);
				intentToScanActivity.putExtras(b);
				mActivity.startActivityForResult(intentToScanActivity, ProfileFragment.SCAN_NEW_PATCH);
				break;
			}
		}
	};

	@Override
	public void show() {
		super.show();

		ViewAnimator.animate(findViewById(R.id.root)).alpha(0, 1).descelerate().duration(500).start();
	}

	/**
	 * Attaching to android.R.id.content puts the overlay in the activity's own view tree, so it
	 * remains visible after this dialog is dismissed.
	 */
	void addViewToRoot(View view_snooze) {
		ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
		root.addView(view_snooze);
	}

	void removeViewFromRoot(View view_snooze) {
		ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
		root.removeView(view_snooze);
	}

	private void inflateViewSnooze() {
		// It is inflated without a parent; addViewToRoot attaches it only when the slide-in
		// animation starts.
		final View view_snooze = mActivity.getLayoutInflater().inflate(R.layout.view_snooze, null, false);

		// The overlay starts one full screen height below its place and slides up into position
		// over 350 ms.
		ViewAnimator.animate(view_snooze).translationY(mActivity.getResources().getDisplayMetrics().heightPixels, 0).descelerate().duration(350)
				.onStart(new AnimationListener.Start() {

					@Override
					public void onStart() {
						DialogNewPatch.this.addViewToRoot(view_snooze);
					}
				}).start();

		final CustomTextView hours_indicator = (CustomTextView) view_snooze.findViewById(R.id.hours_indicator);
		final CustomTextView months_indicator = (CustomTextView) view_snooze.findViewById(R.id.months_indicator);

		final ViewPager pager_hours = (ViewPager) view_snooze.findViewById(R.id.pager_minutes);
		final ViewPager pager_months = (ViewPager) view_snooze.findViewById(R.id.pager_months);

		pager_hours.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Page 0 shows the number 1, so only that page takes the singular label.
				if (position == 0) {
					hours_indicator.setLocalisedText(mActivity.getString(R.string.hours_singular));
				} else {
					hours_indicator.setLocalisedText(mActivity.getString(R.string.hours_plural));

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		pager_months.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					months_indicator.setLocalisedText(mActivity.getString(R.string.months_singular));
				} else {
					months_indicator.setLocalisedText(mActivity.getString(R.string.months_plural));

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Each limit matches its adapter's page count, so every page of the picker stays created
		// while it is on screen.
		pager_hours.setOffscreenPageLimit(8);
		pager_months.setOffscreenPageLimit(5);
		// A margin of minus 140 dp pulls the neighbouring pages in, so the numbers on either side
		// of the selected one remain visible.
		pager_hours.setPageMargin((int) (mActivity.getResources().getDisplayMetrics().density * -140));
		pager_months.setPageMargin((int) (mActivity.getResources().getDisplayMetrics().density * -140));

		// Counts of 8 and 5 give pickers that show 1–8 hours and 1–5 months.
		pager_hours.setAdapter(new Adapter(8));
		pager_months.setAdapter(new Adapter(5));

		PageTransformer pageTransformer = new ViewPager.PageTransformer() {

			private static final float MIN_SCALE = 0.6f;
			private static final float MIN_ALPHA = 0.5f;

			@Override
			public void transformPage(View page, float position) {

				int pageWidth = page.getWidth();
				int pageHeight = page.getHeight();

				if (position < -1) { // [-Infinity,-1)
					// This page is way off-screen to the left.
					page.setAlpha(0);

				} else if (position <= 1) { // [-1,1]
					// Modify the default slide transition to shrink the page as
					// well

					float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
					float vertMargin = pageHeight * (1 - scaleFactor) / 2;
					float horzMargin = pageWidth * (1 - scaleFactor) / 2;

					if (position < 0) {
						// Shrinking leaves a gap around the page, and this shift moves the page
						// back toward the centre by the horizontal gap less half the vertical one.
						page.setTranslationX(horzMargin - vertMargin / 2);
					} else {
						page.setTranslationX(-horzMargin + vertMargin / 2);
					}

					page.setScaleX(scaleFactor);
					page.setScaleY(scaleFactor);

					// Fade the page relative to its size.
					page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

				} else { // (1,+Infinity]
					// This page is way off-screen to the right.
					page.setAlpha(0);

				}
			}
		};
		pager_hours.setPageTransformer(false, pageTransformer);
		pager_months.setPageTransformer(false, pageTransformer);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed first; the overlay lives in the activity's content view,
				// so it can still animate out afterwards.
				DialogNewPatch.this.dismiss();
				switch (v.getId()) {
				case R.id.snooze_hours:
					// The current item is 0-based, so item 2 gives 3 hours, or 10,800,000 ms; the
					// largest choice, 8 hours, is 28,800,000 ms, which fits in an int.
					int numberOfHours = pager_hours.getCurrentItem() + 1;
					long millisOfHours = numberOfHours * 60 * 60 * 1000;

					Utils.setAlarmTo(System.currentTimeMillis() + millisOfHours, mActivity, userProfile);
					Utils.toggleReminder(false, mActivity, userProfile);
					break;
				case R.id.snooze_months:
					// Calendar.add moves the month and clamps the day to the new month's length,
					// so a date on the 31st plus one month lands on the last day of the shorter
					// month.
					int numberOfMonths = pager_months.getCurrentItem() + 1;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(System.currentTimeMillis()));
					calendar.add(Calendar.MONTH, numberOfMonths);

					// calendar now holds an absolute time: now plus the chosen months
					Utils.setAlarmTo(calendar.getTimeInMillis(), mActivity, userProfile);
					Utils.toggleReminder(false, mActivity, userProfile);
					break;
				}

				// The overlay dips 100 px in 100 ms, then rises a full screen height in 500 ms,
				// and it is detached only when that second animation stops.
				ViewAnimator.animate(view_snooze).translationY(0, 100).descelerate().duration(100).thenAnimate(view_snooze)
						.translationY(100, -mActivity.getResources().getDisplayMetrics().heightPixels).accelerate().duration(500).onStop(new AnimationListener.Stop() {

							@Override
							public void onStop() {
								DialogNewPatch.this.removeViewFromRoot(view_snooze);
							}
						}).start();

			}
		};

		view_snooze.findViewById(R.id.snooze_hours).setOnClickListener(clickListener);
		view_snooze.findViewById(R.id.snooze_months).setOnClickListener(clickListener);

	}

	/**
	 * Supplies numeric pages built in code, labelled from 1 up to the page count.
	 */
	public class Adapter extends PagerAdapter {

		/**
		 * Used only by the no-argument constructor; both pickers here pass their own count.
		 */
		int max = 10;

		public Adapter() {

		}

		public Adapter(int max) {
			this.max = max;
		}

		@Override
		public int getCount() {
			return max;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			// The label is position + 1, so the pages show 1 to max.
			CustomTextView numberTV = new CustomTextView(mActivity);
			numberTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
			numberTV.setTextColor(mActivity.getResources().getColor(R.color.blueFont1));
			numberTV.setLocalisedText(String.valueOf(position + 1));
			numberTV.setGravity(Gravity.CENTER);
			numberTV.loadCustomFont(collection.getContext().getString(R.string.Locator_Bold), mActivity);

			collection.addView(numberTV);
			return numberTV;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Removes exactly the view that instantiateItem added and returned for that position.
			collection.removeView((View) view);
		}
	}

	/**
	 * Must be called before the scan button is tapped for the value to reach ScanActivity.
	 */
	public void setLastUVIndex(int uvIndexExtra) {
		last_uv_index_seen = uvIndexExtra;
	}
}
