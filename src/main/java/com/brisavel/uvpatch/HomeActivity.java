/*
 * Builds one page fragment per stored profile in onCreate, reads alarm extras to pick a page and
 * set flags on page fragments, then shows that page. The same extras handling runs again when a
 * new intent reaches the running activity. The page arrows are wired for the shown page through
 * PageArrowListener, which clears the back stack and calls setPage for the neighbouring page.
 * Profile and UV index answers for hosted fragments come from the profile at pageToPopulate, which
 * only handleNewIntent changes.
 */
package com.brisavel.uvpatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.brisavel.uvpatch.alarm.Alarm;
import com.brisavel.uvpatch.fragments.ProfileFragment;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragmentInterface;
import com.brisavel.uvpatch.mainscreen.weather.WeatherFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.utils.Utils;
import com.brisavel.uvpatch.weather.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows one ProfileFragment per stored profile in frameLayoutHost. Extras from alarm intents pick
 * the page and what it does when it opens. Each page fetches its own weather, so the
 * WeatherFragment inside a page only gets the page's profile from here. The page's StatusFragment
 * shows its risk popup and the curve it leads to in the page's bubble_parent.
 */
public class HomeActivity extends BaseActivity implements WeatherFragment.WeatherFragmentInterface, BaseHomeFragmentInterface {

	FrameLayout frameLayoutHost;
	DrawerLayout mDrawerLayout;
	/**
	 * The list index is the page number and the profile index. The list is filled once in
	 * onCreate, so a profile added later needs a new HomeActivity.
	 */
	ArrayList<ProfileFragment> profileFragments = new ArrayList<ProfileFragment>();
	/**
	 * Starts at 0, so without alarm extras the first profile is shown.
	 */
	int pageToPopulate = 0;

	/**
	 * Manage profile opens MainActivity with NEW_PROFILE_KEY set to true and finishes this
	 * activity, so coming back creates a new one that counts the profiles again.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.manage_profile:
					Intent mainActivityIntent = new Intent(HomeActivity.this, MainActivity.class);
					Bundle mainActivityExtras = new Bundle();
					mainActivityExtras.putBoolean(MainActivity.NEW_PROFILE_KEY, true);
					mainActivityIntent.putExtras(mainActivityExtras);
					startActivity(mainActivityIntent);
					finish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_host_users);

		// Fragments must exist before handleNewIntent sets flags on them by index, and setPage
		// must come last so it shows the page chosen from the extras. With no stored profiles the
		// list is empty and setPage(0) throws.
		initViews();
		initProfileFragments();
		handleNewIntent(getIntent());
		setPage(pageToPopulate);
	}

	private void initProfileFragments() {
		for (int i = 0; i < Utils.howManyProfilesAreThere(this); i++) {
			ProfileFragment profileFragment = new ProfileFragment();
			// Each fragment is given its own index as its page.
			profileFragment.setPage(i);
			profileFragments.add(profileFragment);
		}
	}

	private void initViews() {
		frameLayoutHost = (FrameLayout) findViewById(R.id.frameLayoutHost);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.findViewById(R.id.drawer_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		});
		mDrawerLayout.findViewById(R.id.manage_profile).setOnClickListener(clickListener);
	}

	public void setPage(int page) {
		// New arrow listeners are bound to this page each time, so the arrows always move relative
		// to the page being shown.
		final ProfileFragment fragment = profileFragments.get(page);
		findViewById(R.id.left_page_IV).setOnClickListener(new PageArrowListener(this, page));
		findViewById(R.id.right_page_IV).setOnClickListener(new PageArrowListener(this, page));
		// The replace runs on a later pass of the main looper, after the current callback
		// (onCreate, onNewIntent or the end of an arrow animation) has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = HomeActivity.this.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.frameLayoutHost, fragment);
				ft.commit();
			}
		});
	}

	/**
	 * Pops the support back stack one entry at a time, synchronously, until it is empty;
	 * PageArrowListener calls this before changing page.
	 */
	final void clearBackStack() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		while (fragmentManager.getBackStackEntryCount() != 0) {
			fragmentManager.popBackStackImmediate();
		}
	}

	public void handleNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Iterator<String> stringIterator = bundle.keySet().iterator();
			while (stringIterator.hasNext()) {
				String key = stringIterator.next();
				// The matching key itself is passed to Utils.getPageFromUserId to find the page.
				// showNewScanDialog is set to true whatever the stored value is, while isNewScan
				// takes that value.
				if (key.contains(Alarm.KEY_NEW_SCAN)) {
					int page = Utils.getPageFromUserId(key, this);
					pageToPopulate = page;
					profileFragments.get(page).isNewScan = bundle.getBoolean(key);
					profileFragments.get(page).showNewScanDialog = true;
				}

				// This check does not depend on the key, so it repeats for every extra. Scan and
				// snooze resolve the page from the action, which starts with the user id.
				if (bundle.containsKey(Alarm.KEY_ACTION)) {
					String action = bundle.getString(Alarm.KEY_ACTION);
					if (action != null) {
						// An action that contains both words takes the scan branch.
						if (action.contains("scan")) {
							int page = Utils.getPageFromUserId(action, this);
							pageToPopulate = page;
							profileFragments.get(page).doScanDirectly = true;
						} else if (action.contains("snooze")) {
							int page = Utils.getPageFromUserId(action, this);
							pageToPopulate = page;
							profileFragments.get(page).doSnozeDirectly = true;
						} else if (action.contains("daily_recap")) {
							for (int i = 0; i < profileFragments.size(); i++) {
								profileFragments.get(i).showDailyRecap = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reuses the existing fragments, so flags set by earlier intents stay in place, then shows the
	 * page chosen last.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
		setPage(pageToPopulate);
	}

	/**
	 * Passes the result to each attached support fragment, skipping null entries in the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	@Override
	public UserProfile getUserProfile() {
		return UserProfile.getUserProfileByIndex(this, pageToPopulate);
	}

	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public void startingWeatherRequest() {
	}

	@Override
	public void onWeatherDataRetrieved() {
	}

	@Override
	public void onCityClicked() {
	}

	@Override
	public void onErrorGettingWeather(Exception e) {
	}

	/**
	 * Uses the framework fragment manager, separate from the support manager that holds the pages,
	 * so clearBackStack doesn't touch these fragments.
	 */
	@Override
	public void showFragment(android.app.Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.bubble_parent, fragment).commit();
	}

	@Override
	public View getBubbleParent() {
		return findViewById(R.id.bubble_parent);
	}

	@Override
	public void showItsNewScanDialog(boolean addCrownAnchor) {
	}

	/**
	 * Gives 0 when the profile has no measure; the cast drops the fraction, so a UVI of 6.8
	 * becomes 6.
	 */
	@Override
	public int getUvIndex() {
		UserProfile.Measure measure = getUserProfile().getLastMeasure();
		return measure == null ? 0 : (int) measure.getUVI();
	}
}
