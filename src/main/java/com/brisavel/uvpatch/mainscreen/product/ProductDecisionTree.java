/*
 * Picks recommended body and face products from two JSON files under UVPatch/JSON in the app's
 * files directory. init must run first: it parses products_details.json into ProductDetails and
 * products_reference.json into a list of ProductReference rows. getProductReference scans those
 * rows for the first one whose UV index, phototype, skin type, texture and age band fit the user
 * profile. It then turns that row's body and face codes into Product objects through
 * getProductDetailsFor.
 */
package com.brisavel.uvpatch.mainscreen.product;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisavel.uvpatch.gson.Product;
import com.brisavel.uvpatch.gson.ProductDetails;
import com.brisavel.uvpatch.gson.ProductReference;
import com.brisavel.uvpatch.objects.UserProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class ProductDecisionTree
{
	private ProductDetails productDetails;
	private List< ProductReference > productReferences;

	/**
	 * Throws FileNotFoundException if either file is missing; if only the second one is missing,
	 * productDetails is already set while productReferences keeps its previous value.
	 */
	public ProductDecisionTree init( Context context ) throws FileNotFoundException {
		File productDetailsFile = new File( context.getFilesDir(), "/UVPatch/JSON/products_details.json" );

		Gson gson = new Gson();
		FileReader reader = new FileReader( productDetailsFile );
		try {
			productDetails = gson.fromJson( reader, ProductDetails.class );
		} finally {
			try { reader.close(); } catch( IOException ignored ) { }
		}

		File productReferenceFile = new File( context.getFilesDir(), "/UVPatch/JSON/products_reference.json" );
		reader = new FileReader( productReferenceFile );
		try {
			// The anonymous TypeToken subclass carries the generic List<ProductReference> type,
			// which Gson needs to build ProductReference elements rather than plain maps.
			productReferences = gson.fromJson( reader, new TypeToken< List< ProductReference > >() {
			}.getType() );
		} finally {
			try { reader.close(); } catch( IOException ignored ) { }
		}

		return this;
	}

	public Product[] getProductReference( Context context, UserProfile userProfile, int uvIndex ) {
		// A profile with an age index of 0 or below never matches, and the method returns null.
		if((userProfile.getAgeIndex()>0)) {
			for( ProductReference productReference : productReferences ) {
				if( productReference.getUVIndex() == uvIndex ) {
					if( productReference.getPhototype() == userProfile.getPhototype() ) {
						// An empty skin type in a row acts as a wildcard that accepts any user
						// skin type.
						if( ( productReference.getSkinType().equals( "" ) ) || ( productReference.getSkinType()
										.equalsIgnoreCase( UserProfile.getSkinTypeString( userProfile.getSkinType(), context ) ) ) ) {
							if( ( productReference.getTexture() )
											.equalsIgnoreCase( UserProfile.getDefinitionForFavouriteProtection( context, userProfile.getFavourite_protection_texture() ).title ) ) {
								// Since && binds tighter than ||, a row with max age index 1 fits
								// only users with index 1, and a row above 1 fits only users above
								// 1. For example, a user with index 3 fits a row with max 2 but
								// not a row with max 1.
								if((productReference.getMaxAgeIndex()==1)&&(userProfile.getAgeIndex()==1)||(productReference.getMaxAgeIndex()>1)&&(userProfile.getAgeIndex()>1))
									return new Product[] {
													getProductDetailsFor( productReference.getProductBody() ), getProductDetailsFor( productReference.getProductFace() )
									};
							}
						}
					}
				}
			}
		}
		// The first row that fits wins, so row order in the JSON sets priority; null means no row
		// fit.
		return null;
	}

	/**
	 * Linear search by exact code; an unknown code gives null, so either entry of the returned
	 * pair may be null.
	 */
	public Product getProductDetailsFor( String code ) {
		for( Product product : productDetails.getProductList() ) {
			if( code.equals( product.getProductCode() ) )
				return product;
		}
		return null;
	}
}
