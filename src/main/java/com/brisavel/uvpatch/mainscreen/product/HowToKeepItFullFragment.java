/*
 * Shows a screen of four protection icons; tapping one opens a KeepItFullPopup with the matching
 * tip text and the tapped icon's drawable, and logs a tracking path for that icon. Whether
 * next_TV_full is shown is kept as a boolean in the fragment's arguments. That flag is set through
 * newInstance or showNext, read when the view is created, and defaults to shown.
 */
package com.brisavel.uvpatch.mainscreen.product;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisavel.uvpatch.BaseActivity;
import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;

public class HowToKeepItFullFragment extends Fragment
{
	private static final String SHOW_NEXT = "SHOW_NEXT";

	public HowToKeepItFullFragment() {
		// Starting with an empty bundle means getArguments is not null in onCreateView even if
		// showNext is never called, so SHOW_NEXT then falls back to true.
		setArguments( new Bundle() );
	}

	public static HowToKeepItFullFragment newInstance( boolean showNext ) {
		final HowToKeepItFullFragment howToKeepItFullFragment = new HowToKeepItFullFragment();
		howToKeepItFullFragment.showNext( showNext );
		return howToKeepItFullFragment;
	}

	@Override
	@Nullable
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		final View v = inflater.inflate( R.layout.how_to_keep_it_full_2, container, false );
		// A missing SHOW_NEXT key counts as true, so the next view shows unless showNext(false)
		// was called.
		if( getArguments().getBoolean( SHOW_NEXT, true ) )
			v.findViewById( R.id.next_TV_full ).setVisibility( View.VISIBLE );
		else
			v.findViewById( R.id.next_TV_full ).setVisibility( View.GONE );

		final View.OnClickListener keepItFullListener = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				KeepItFullPopup keepItFullPopup = new KeepItFullPopup();
				// One listener serves all four icons and picks the tip string and tracking path by
				// the clicked view's id; only these four views are given the listener.
				switch( v.getId() ) {
					case R.id.protection1_IV:
						// The popup reuses the tapped icon's own drawable, so the popup image
						// matches whatever the layout put in that ImageView.
						keepItFullPopup.build( getActivity().getString( R.string.safety_tip1 ), ( ( ImageView )v ).getDrawable() );
						PritatixTracker.trackEvent( v.getContext(), "/tshirt_icon" );
						break;
					case R.id.protection2_IV:
						keepItFullPopup.build( getActivity().getString( R.string.safety_tip2 ), ( ( ImageView ) v ).getDrawable());
						PritatixTracker.trackEvent( v.getContext(), "/hand_icon" );
						break;
					case R.id.protection3_IV:
						keepItFullPopup.build( getActivity().getString(R.string.safety_tip3), ( ( ImageView ) v ).getDrawable());
						PritatixTracker.trackEvent( v.getContext(), "/umbrella_icon" );
						break;
					case R.id.protection4_IV:
						keepItFullPopup.build( getActivity().getString( R.string.safety_tip4 ), ( ( ImageView ) v).getDrawable());
						PritatixTracker.trackEvent( v.getContext(), "/infant_icon" );
						break;
				}
				// start takes a BaseActivity, so the hosting activity is cast; the popup is shown
				// through that activity's fragment manager.
				keepItFullPopup.start( ( BaseActivity )getActivity() );
			}
		};

		v.findViewById( R.id.protection1_IV ).setOnClickListener( keepItFullListener );
		v.findViewById( R.id.protection2_IV ).setOnClickListener( keepItFullListener );
		v.findViewById( R.id.protection3_IV ).setOnClickListener( keepItFullListener );
		v.findViewById( R.id.protection4_IV ).setOnClickListener( keepItFullListener );

		return v;
	}

	/**
	 * Replaces the whole arguments bundle with a new one holding only SHOW_NEXT, so any other
	 * argument set earlier is dropped; the value only takes effect the next time onCreateView
	 * runs.
	 */
	public void showNext( boolean showNext ) {
		Bundle bundle = new Bundle();
		bundle.putBoolean( SHOW_NEXT, showNext );
		setArguments( bundle );
	}

}
