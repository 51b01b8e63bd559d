/*
 * Picks a deployment target from the pritatix.properties asset, defaulting to PROD: getProperties
 * loads the file or returns null on any failure, and retrieveTarget then applies use_preprod and
 * use_demo in that order.
 */
package com.fenbenor.pritatix.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesReader {

	private final static String PRITATIX_CONFIGURATION_FILENAME="pritatix.properties";
	private static final String PRITATIX_CONFIGURATION_PREPROD_KEY = "use_preprod";
	private static final String PRITATIX_CONFIGURATION_DEMO_KEY = "use_demo";

	public enum Target{PROD,PREPROD,DEMO};

	
	public static Target retrieveTarget(final Context context){
		Target target = Target.PROD;
		try{
			final Properties properties = getProperties(context);
			if(properties!=null){
				
				final String usePreprod = properties.getProperty(PRITATIX_CONFIGURATION_PREPROD_KEY);
				if(usePreprod!=null){
					// Boolean.valueOf is true only for "true" in any letter case, so any other
					// text leaves the target as it was.
					final boolean usePreprodValue = Boolean.valueOf(usePreprod);
					if(usePreprodValue){
						target=Target.PREPROD;
					}
				}
				
				// Because this is checked after use_preprod, setting both keys to true gives DEMO.
				final String useDemo = properties.getProperty(PRITATIX_CONFIGURATION_DEMO_KEY);
				if(useDemo!=null){
					final boolean useDemoValue = Boolean.valueOf(useDemo);
						if(useDemoValue){
							target=Target.DEMO;
					}
				}
			}
		}
		catch(final Exception e){

		}
		
		return target;
	}
	
	
	private static Properties getProperties(final Context context) {
		Properties properties;
		try {
			properties = new Properties();
			try (InputStream stream = context.getAssets().open(PRITATIX_CONFIGURATION_FILENAME)) {
				properties.load(stream);
			}
		} catch (final Exception e) {
			return null;
		}
		return properties;
	}
}
