/*
 * Shows two product pages, BODY and FACE, in a ViewPager, using a Product array that newInstance
 * stores as a serializable argument. onCreateView first shows a progress view and hides both
 * arrows. It then posts a task, run 450 ms later, that sets the pager adapter, adds a page
 * listener that shows only the arrow pointing to the other page, and hides the progress view. Each
 * page shows the product's image from the app's UVPatch/Products folder, its name and benefits.
 * Each page also has a buy button that opens the configured buy link in WebActivity, or is hidden
 * when no link is available.
 */
package com.brisavel.uvpatch.mainscreen.product;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.WebActivity;
import com.brisavel.uvpatch.eventtracker.EventTracker;
import com.brisavel.uvpatch.eventtracker.PritatixTracker;
import com.brisavel.uvpatch.gson.Product;
import com.brisavel.uvpatch.gson.URLs;
import com.brisavel.uvpatch.mainscreen.BaseHomeFragment;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.CustomTextView;

import java.io.IOException;

public class ProductFragment extends BaseHomeFragment
{
	/**
	 * Key under which the product array is written in newInstance and read back in
	 * readProductsFromArguments.
	 */
	private static String PRODUCTS_KEY = "PRODUCTS";

	public static ProductFragment newInstance( Product[] products ) {
		final ProductFragment productFragment = new ProductFragment();

		final Bundle bundle = new Bundle();
		// Index 0 is shown as BODY and index 1 as FACE, the same order in which
		// ProductDecisionTree returns body and face.
		bundle.putSerializable( ProductFragment.PRODUCTS_KEY, products );

		productFragment.setArguments( bundle );
		return productFragment;
	}

	private Product[] products;
	private ViewPager viewPager;
	private View progress;
	private View leftArrow;
	private View rightArrow;

	@Override
	@Nullable
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		final View v = inflater.inflate( R.layout.view_bodycream, container, false );
		// Read here so the delayed page builder can index into products by pager position.
		readProductsFromArguments();

		viewPager = ( ViewPager ) v.findViewById( R.id.view_pager );
		progress = v.findViewById( R.id.progress );
		leftArrow = v.findViewById( R.id.left_arrow );
		rightArrow = v.findViewById( R.id.right_arrow );
        UserProfile userProfile = UserProfile.getCurrentUserProfile(getActivity());
        new EventTracker(getActivity(), userProfile).sendEV14("P01");

		// The Handler is created on the main thread, so the pager is filled there after 450 ms;
		// until then the loading state set after this post stays visible.
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {

				viewPager.setAdapter( new PagerAdapter() {
					@Override
					public int getCount() {
						// Fixed at two pages, and position indexes products directly, so the array
						// needs at least two entries.
						return 2;
					}

					@Override
					public boolean isViewFromObject( View view, Object o ) {
						return view == o;
					}

					@Override
					public Object instantiateItem( ViewGroup container, int position ) {
						// Each page is a fresh product_item view added to the container and
						// returned as its own key, which isViewFromObject compares by identity.
						final View v = getActivity().getLayoutInflater().inflate( R.layout.product_item, container, false );

                        TextView textView = (TextView)v.findViewById( R.id.place_text);
                        switch(position)
                        {
                            case 0:
                                textView.setText("BODY");
                                break;
                            case 1:
                                textView.setText("FACE");
                                break;
                        }
						// A product whose code the details lack is null, and its page keeps the
						// layout's empty image and texts.
						if( products[position] != null ) {
							final ImageView productImage = ( ImageView ) v.findViewById( R.id.product_IV );
							// The path is filesDir/UVPatch/Products/ plus the product's image
							// name; if the file cannot be decoded, the bitmap is null and the
							// image stays empty.
							productImage.setImageBitmap( BitmapFactory.decodeFile(
											getActivity().getFilesDir().getAbsolutePath() + "/UVPatch/Products/" + products[position].getImage() ) );

							final CustomTextView productTitle = ( CustomTextView ) v.findViewById( R.id.product_title );
							productTitle.setLocalisedText( products[position].getName() );
							final CustomTextView productDescription = ( CustomTextView ) v.findViewById( R.id.product_text );
							productDescription.setLocalisedText( products[position].getBenefits() );
						}

						final View buy = v.findViewById( R.id.buy );
						// The buy link is looked up for each page; an IOException leaves urls
						// null, which hides the button.
						URLs urls = null;
						try {
							urls = URLs.getInstance( v.getContext() );
						}
						catch( IOException e ) {
							e.printStackTrace();
						}

						// The button is hidden when there is no URLs object, no link, or an empty
						// link; otherwise it opens the link.
						if( ( urls == null ) || ( urls.getBuyLink() == null ) || ( urls.getBuyLink().length() == 0 ) )
							buy.setVisibility( View.GONE );
						else {
							// Copied into a final local so the anonymous click listener can
							// capture it.
							final URLs finalUrls = urls;
							buy.setOnClickListener( new View.OnClickListener() {
								@Override
								public void onClick( View v ) {
									PritatixTracker.trackEvent( getActivity(), "/buy" );
									WebActivity.start( getActivity(), finalUrls.getBuyLink() );
								}
							} );
						}
						container.addView( v );
						return v;
					}

					@Override
					public void destroyItem( ViewGroup container, int position, Object object ) {
						// Removes the same view that instantiateItem added and returned as the
						// page key.
						container.removeView( ( View ) object );
					}
				} );


				viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

					}

					@Override
					public void onPageSelected( int position ) {
						// With two pages, position 0 shows only the right arrow and position 1
						// shows only the left one.
						if( position == 0 ) {
							leftArrow.setVisibility( View.INVISIBLE );
							rightArrow.setVisibility( View.VISIBLE );
						}
						else {
							leftArrow.setVisibility( View.VISIBLE );
							rightArrow.setVisibility( View.INVISIBLE );
						}

					}

					@Override
					public void onPageScrollStateChanged( int state ) {

					}
				} );
				// The listener is added after the adapter, so the starting state at page 0 is set
				// here by hand to match what onPageSelected sets for position 0.
				progress.setVisibility( View.GONE );
				leftArrow.setVisibility( View.INVISIBLE );
				rightArrow.setVisibility( View.VISIBLE );
			}
		}, 450 );

		// These run before the delayed task: the spinner is shown and both arrows are hidden until
		// the pager is ready.
		leftArrow.setVisibility( View.INVISIBLE );
		rightArrow.setVisibility( View.INVISIBLE );
		progress.setVisibility( View.VISIBLE );

		PritatixTracker.trackPage( v.getContext(), "/product" );
		return v;
	}

	private void readProductsFromArguments() {
		final Bundle bundle = getArguments();
		// The cast relies on newInstance having stored a Product array under PRODUCTS_KEY.
		products = ( Product[] ) bundle.getSerializable( PRODUCTS_KEY );
	}
}
