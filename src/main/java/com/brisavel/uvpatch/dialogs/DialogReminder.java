/*
 * Shows a reminder popup that greets the user by name and offers either a scan or a snooze, and
 * builds the snooze picker that this dialog and other callers can slide over an activity. Callers
 * construct the dialog, call prepare() to set up the window and content, optionally call
 * setLastUvIndex(), and then call show(). Scan closes the dialog and starts ScanActivity for a
 * result, passing the stored index. Snooze builds the picker and then closes the dialog. The
 * picker is added to the activity's content frame rather than to the dialog, so it outlives the
 * dismissed dialog; its hours pager offers 1 to 8 and its months pager 1 to 5, and a tap sets an
 * alarm time through Utils before the picker slides away and is removed.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import jack.advancedwidgets.AdvancedTextView;

import java.util.Calendar;
import java.util.Date;

public class DialogReminder extends Dialog
{
	/**
	 * Host activity: parent of the dialog, receiver of the scan result, and owner of the content
	 * frame that the snooze picker is added to.
	 */
	Activity mActivity;
	/**
	 * When false, prepare() hides the snooze option.
	 */
	boolean showSnooze;
	UserProfile userProfile;
	/**
	 * Sent to ScanActivity under UV_INDEX_KEY; it stays 0 unless setLastUvIndex() runs before the
	 * scan button is pressed.
	 */
	private int last_uv_index_seen;

	/**
	 * Shared handler for the popup's three buttons, told apart by view id.
	 */
	View.OnClickListener	clickListener	= new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													switch (v.getId())
													{
													case R.id.close_IV:
														dismiss();
														break;
													case R.id.scan_TV:
														{
															dismiss();
															Intent scanIntent = new Intent(mActivity, ScanActivity.class);
															Bundle bundle = new Bundle();
															bundle.putInt(ScanActivity.UV_INDEX_KEY, last_uv_index_seen);
															scanIntent.putExtras(bundle);
															// The result comes back to the activity's
															// onActivityResult with request code SCAN_FROM_REMINDER.
															mActivity.startActivityForResult(scanIntent, ProfileFragment.SCAN_FROM_REMINDER);
															break;
														}
													case R.id.snooze_TV:
														// The picker is built from the activity before the
														// dialog is dismissed; because the picker lives in
														// the activity's content frame, dismissing the
														// dialog does not remove it.
														inflateViewSnooze();
														dismiss();
														break;
													}
												}
											};

	public DialogReminder(Activity mActivity, boolean showSnooze, UserProfile userProfile)
	{
		super(mActivity);
		this.mActivity = mActivity;
		this.showSnooze = showSnooze;
		this.userProfile = userProfile;
	}

	/**
	 * Must run once before show(). requestWindowFeature is only accepted before content is set,
	 * and show() animates the root view that this layout provides. The transparent window
	 * background lets the layout's own shape show through.
	 */
	public void prepare()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_popup1);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.close_IV).setOnClickListener(clickListener);

		CustomTextView scan_TV = (CustomTextView) findViewById(R.id.scan_TV);
		CustomTextView snooze_TV = (CustomTextView) findViewById(R.id.snooze_TV);

		CustomTextView user_new_scan_TV = (CustomTextView) findViewById(R.id.user_new_scan_TV);
		// The text set in the layout is used as a String.format pattern, and the profile's name
		// fills its placeholder.
		user_new_scan_TV.setText(String.format(user_new_scan_TV.getText().toString(), userProfile.getName()));

		scan_TV.setOnClickListener(clickListener);
		snooze_TV.setOnClickListener(clickListener);

		// Snooze is visible by default; when it is not wanted it is set to GONE, so it takes no
		// space in the layout.
		if (!showSnooze)
		{
			snooze_TV.setVisibility(View.GONE);
		}
	}

	public void setLastUvIndex(int lastUvIndex)
	{
		last_uv_index_seen = lastUvIndex;
	}

	/**
	 * Fades the root view from transparent to opaque over 500 ms after the window appears.
	 */
	public void show()
	{
		super.show();
		ViewAnimator.animate(findViewById(R.id.root)).alpha(0, 1).descelerate().duration(500).start();
	}

	/**
	 * Builds the snooze picker for this dialog. It matches the static version below except that a
	 * click also dismisses the dialog, no listener is notified, and the exit dips down 100 px
	 * before flying up past the top of the screen.
	 */
	private void inflateViewSnooze()
	{
		final View view_snooze = mActivity.getLayoutInflater().inflate(R.layout.view_snooze, null, false);
		// Slides up from one screen height below its place to 0 over 350 ms; the view is attached
		// to the content frame only when the animation starts.
		ViewAnimator.animate(view_snooze).translationY(mActivity.getResources().getDisplayMetrics().heightPixels, 0).descelerate().duration(350)
				.onStart(new AnimationListener.Start()
				{
					@Override
					public void onStart()
					{
						addViewToRoot(mActivity, view_snooze);
					}
				}).start();

		//Register the on scroll listeners
		final CustomTextView hours_indicator = (CustomTextView) view_snooze.findViewById(R.id.hours_indicator);
		final CustomTextView months_indicator = (CustomTextView) view_snooze.findViewById(R.id.months_indicator);

		final ViewPager pager_hours = (ViewPager) view_snooze.findViewById(R.id.pager_minutes);
		final ViewPager pager_months = (ViewPager) view_snooze.findViewById(R.id.pager_months);

		pager_hours.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Page 0 shows the number 1, so it takes the singular label and every other page
				// takes the plural.
				if (position == 0)
				{
					hours_indicator.setLocalisedText(mActivity.getString(R.string.hours_singular));
				}
				else
				{
					hours_indicator.setLocalisedText(mActivity.getString(R.string.hours_plural));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		pager_months.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (position == 0)
				{
					months_indicator.setLocalisedText(mActivity.getString(R.string.months_singular));
				}
				else
				{
					months_indicator.setLocalisedText(mActivity.getString(R.string.months_plural));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		// Each limit equals its pager's page count below, so every page stays created and the
		// transformer can style all of them.
		pager_hours.setOffscreenPageLimit(8);
		pager_months.setOffscreenPageLimit(5);

		// A margin of minus 140 dp lets neighbouring pages overlap the current one, so several
		// numbers show at once; at density 2.0 this is -280 px.
		pager_hours.setPageMargin((int) (-140f * mActivity.getResources().getDisplayMetrics().density));
		pager_months.setPageMargin((int) (-140f * mActivity.getResources().getDisplayMetrics().density));

		// The hours pager offers 1 to 8 and the months pager 1 to 5, because the adapter labels
		// page n as n + 1.
		pager_hours.setAdapter(new Adapter(mActivity, 8));
		pager_months.setAdapter(new Adapter(mActivity, 5));

		ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer()
		{
			private static final float MIN_SCALE = 0.6f;
			private static final float MIN_ALPHA = 0.5f;

			// Position is the page's offset from the centre in page widths. Within -1 to 1 the
			// scale is max(0.6, 1 - abs(position)): at 0.25 the scale is 0.75 and the alpha is 0.5
			// + (0.15 / 0.4) * 0.5 = 0.6875. From 0.4 outward the scale and alpha stay at their
			// floors of 0.6 and 0.5. Pages beyond one width on either side are made invisible.
			public void transformPage(View view, float position)
			{
				int pageWidth = view.getWidth();
				int pageHeight = view.getHeight();

				if (position < -1f)
				{
					// This page is way off-screen to the left.
					view.setAlpha(0);

				}
				else if (position <= 1f)
				{
					// Modify the default slide transition to shrink the page as well
					float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
					float vertMargin = pageHeight * (1 - scaleFactor) / 2;
					float horzMargin = pageWidth * (1 - scaleFactor) / 2;
					// Shrinking leaves a gap of half the lost width on each side; the page is
					// moved back toward the centre by that gap, less half the matching height gap,
					// so scaled pages close in on the current one.
					if (position < 0)
					{
						view.setTranslationX(horzMargin - vertMargin / 2);
					}
					else
					{
						view.setTranslationX(-horzMargin + vertMargin / 2);
					}

					// Scale the page down (between MIN_SCALE and 1)
					view.setScaleX(scaleFactor);
					view.setScaleY(scaleFactor);

					// Fade the page relative to its size.
					view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

				}
				else
				{
					// This page is way off-screen to the right.
					view.setAlpha(0);
				}
			}
		};

		// One transformer instance serves both pagers; false keeps the default drawing order.
		pager_hours.setPageTransformer(false, pageTransformer);
		pager_months.setPageTransformer(false, pageTransformer);

		View.OnClickListener snoozeInfosListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed on every click here, including the picker's close
				// button, which matches neither case below and only triggers the exit animation.
				dismiss();
				switch (v.getId())
				{
				case R.id.snooze_hours:
					{
						// The shown number is the page index plus one: page 2 means 3 hours, so 3
						// * 60 * 60 * 1000 = 10,800,000 ms are added to the current time.
						int numberOfHours = pager_hours.getCurrentItem() + 1;
						long millisOfHours = numberOfHours * 60 * 60 * 1000;
						// After the absolute trigger time goes to Utils, toggleReminder is called
						// with false for the same profile.
						Utils.setAlarmTo(System.currentTimeMillis() + millisOfHours, mActivity, userProfile);
						Utils.toggleReminder(false, mActivity, userProfile);
						break;
					}

				case R.id.snooze_months:
					{
						int numberOfMonths = pager_months.getCurrentItem() + 1;

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date(System.currentTimeMillis()));
						// Calendar.add keeps the day of the month where it exists and clamps it
						// otherwise, so a 31st plus one month into a 30-day month lands on the
						// 30th.
						calendar.add(Calendar.MONTH, numberOfMonths);

						// calendar now holds an absolute time: now plus the chosen months
						Utils.setAlarmTo(calendar.getTimeInMillis(), mActivity, userProfile);
						Utils.toggleReminder(false, mActivity, userProfile);
						break;
					}

				}

				// Exit is a 100 ms dip of 100 px downward, then a 500 ms accelerating climb to one
				// screen height above; the view is removed from the content frame only when that
				// animation stops.
				ViewAnimator.animate(view_snooze).translationY(0, 100).descelerate().duration(100).thenAnimate(view_snooze)
						.translationY(100, -mActivity.getResources().getDisplayMetrics().heightPixels).accelerate().duration(500).onStop(new AnimationListener.Stop()
						{
							@Override
							public void onStop()
							{
								removeViewFromRoot(mActivity, view_snooze);
							}
						}).start();
			}
		};

		view_snooze.findViewById(R.id.snooze_hours).setOnClickListener(snoozeInfosListener);
		view_snooze.findViewById(R.id.snooze_months).setOnClickListener(snoozeInfosListener);

		view_snooze.findViewById(R.id.close_IV).setOnClickListener(snoozeInfosListener);
	}

	/**
	 * Shows the picker with no listener to notify.
	 */
	public static void inflateViewSnooze(final Activity mActivity, final UserProfile userProfile)
	{
		inflateViewSnooze(mActivity, userProfile, null);
	}

	/**
	 * Stand-alone snooze picker for any activity, with the same pagers, labels and alarm
	 * arithmetic as the instance version above. A click touches no dialog, notifies snoozeListener
	 * when one is given, and the exit rises 100 px before dropping below the bottom of the screen.
	 */
	public static void inflateViewSnooze(final Activity mActivity, final UserProfile userProfile, final SnoozeListener snoozeListener)
	{
		final View view_snooze = mActivity.getLayoutInflater().inflate(R.layout.view_snooze, null, false);
		ViewAnimator.animate(view_snooze).translationY(mActivity.getResources().getDisplayMetrics().heightPixels, 0).descelerate().duration(350)
				.onStart(new AnimationListener.Start()
				{
					@Override
					public void onStart()
					{
						addViewToRoot(mActivity, view_snooze);
					}
				}).start();

		//Register the on scroll listeners
		final CustomTextView hours_indicator = (CustomTextView) view_snooze.findViewById(R.id.hours_indicator);
		final CustomTextView months_indicator = (CustomTextView) view_snooze.findViewById(R.id.months_indicator);

		final ViewPager pager_hours = (ViewPager) view_snooze.findViewById(R.id.pager_minutes);
		final ViewPager pager_months = (ViewPager) view_snooze.findViewById(R.id.pager_months);

		pager_hours.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (position == 0)
				{
					hours_indicator.setLocalisedText(mActivity.getString(R.string.hours_singular));
				}
				else
				{
					hours_indicator.setLocalisedText(mActivity.getString(R.string.hours_plural));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		pager_months.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (position == 0)
				{
					months_indicator.setLocalisedText(mActivity.getString(R.string.months_singular));
				}
				else
				{
					months_indicator.setLocalisedText(mActivity.getString(R.string.months_plural));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		pager_hours.setOffscreenPageLimit(8);
		pager_months.setOffscreenPageLimit(5);

		pager_hours.setPageMargin((int) (-140f * mActivity.getResources().getDisplayMetrics().density));
		pager_months.setPageMargin((int) (-140f * mActivity.getResources().getDisplayMetrics().density));

		pager_hours.setAdapter(new Adapter(mActivity, 8));
		pager_months.setAdapter(new Adapter(mActivity, 5));

		ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer()
		{
			private static final float MIN_SCALE = 0.6f;
			private static final float MIN_ALPHA = 0.5f;

			public void transformPage(View view, float position)
			{
				int pageWidth = view.getWidth();
				int pageHeight = view.getHeight();

				if (position < -1f)
				{
					// This page is way off-screen to the left.
					view.setAlpha(0);

				}
				else if (position <= 1f)
				{
					// Modify the default slide transition to shrink the page as well
					float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
					float vertMargin = pageHeight * (1 - scaleFactor) / 2;
					float horzMargin = pageWidth * (1 - scaleFactor) / 2;
					if (position < 0)
					{
						view.setTranslationX(horzMargin - vertMargin / 2);
					}
					else
					{
						view.setTranslationX(-horzMargin + vertMargin / 2);
					}

					// Scale the page down (between MIN_SCALE and 1)
					view.setScaleX(scaleFactor);
					view.setScaleY(scaleFactor);

					// Fade the page relative to its size.
					view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

				}
				else
				{
					// This page is way off-screen to the right.
					view.setAlpha(0);
				}
			}
		};

		pager_hours.setPageTransformer(false, pageTransformer);
		pager_months.setPageTransformer(false, pageTransformer);

		View.OnClickListener snoozeInfosListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.snooze_hours:
					{
						int numberOfHours = pager_hours.getCurrentItem() + 1;
						long millisOfHours = numberOfHours * 60 * 60 * 1000;
						Utils.setAlarmTo(System.currentTimeMillis() + millisOfHours, mActivity, userProfile);
						Utils.toggleReminder(false, mActivity, userProfile);
						break;
					}

				case R.id.snooze_months:
					{
						int numberOfMonths = pager_months.getCurrentItem() + 1;

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date(System.currentTimeMillis()));
						calendar.add(Calendar.MONTH, numberOfMonths);

						// calendar now holds an absolute time: now plus the chosen months
						Utils.setAlarmTo(calendar.getTimeInMillis(), mActivity, userProfile);
						Utils.toggleReminder(false, mActivity, userProfile);
						break;
					}

				}

				// Reached for all three buttons, including the close button, which falls through
				// the switch.
				if (snoozeListener != null)
				{
					snoozeListener.onSnoozeSelected();
				}

				ViewAnimator.animate(view_snooze).translationY(0, -100).descelerate().duration(100).thenAnimate(view_snooze)
						.translationY(-100, mActivity.getResources().getDisplayMetrics().heightPixels).accelerate().duration(500).onStop(new AnimationListener.Stop()
						{
							@Override
							public void onStop()
							{
								removeViewFromRoot(mActivity, view_snooze);
							}
						}).start();
			}
		};

		view_snooze.findViewById(R.id.snooze_hours).setOnClickListener(snoozeInfosListener);
		view_snooze.findViewById(R.id.snooze_months).setOnClickListener(snoozeInfosListener);

		view_snooze.findViewById(R.id.close_IV).setOnClickListener(snoozeInfosListener);
	}

	/**
	 * android.R.id.content is the activity's content frame, so the added view draws over the
	 * activity's own layout.
	 */
	private static void addViewToRoot(Activity mActivity, View view)
	{
		((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view);
	}

	private static void removeViewFromRoot(Activity mActivity, View view)
	{
		((ViewGroup) mActivity.findViewById(android.R.id.content)).removeView(view);
	}

	/**
	 * Pager adapter that fills each page with a number label; max is the page count, which is 10
	 * unless the two-argument constructor sets it.
	 */
	public static class Adapter extends PagerAdapter
	{
		int		max	= 10;
		Activity	mActivity;

		public Adapter()
		{
		}

		public Adapter(Activity mActivity, int max)
		{
			this.max = max;
			this.mActivity = mActivity;
		}

		@Override
		public int getCount()
		{
			return max;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position)
		{
			// Inflated with the pager as parent for its layout params but not attached; the
			// addView below attaches it, and the same view is returned as the page key.
			AdvancedTextView numberTV = (AdvancedTextView) LayoutInflater.from(collection.getContext()).inflate(R.layout.snooze_item, collection, false);

			numberTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
			numberTV.setTextColor(mActivity.getResources().getColor(R.color.blueFont1));
			numberTV.setText(String.valueOf((position + 1)));
			numberTV.setGravity(Gravity.CENTER);

			collection.addView(numberTV);
			return numberTV;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view)
		{
			// Undoes instantiateItem by removing the view that was returned as the key.
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Page keys are the views themselves, so an identity comparison is enough.
			return view == object;
		}
	}
}
