/*
 * Adds query parameters to URL strings with android.net.Uri, either replacing existing keys or
 * appending one. Both methods return the input unchanged if anything throws.
 */
package com.fenbenor.pritatix.utils;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class PritatixUtils {
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String addOrUpdateUrlParameters(String url, Map<String, String> newParameters) {
		try {
			Map<String,String> currentParameters = new HashMap<String, String>();
			Uri uri = Uri.parse(url);
			// Repeated keys collapse to their first value, and parameter order after the rebuild
			// follows HashMap iteration, not the original order.
			for (String key:uri.getQueryParameterNames()) {
				String value = uri.getQueryParameter(key);
				currentParameters.put(key, value);
			}
			Uri.Builder builder = uri.buildUpon().clearQuery();
			for (Map.Entry<String, String> entry:currentParameters.entrySet()) {
				// Keys present in newParameters are dropped here, so "?a=1&b=2" with b=3 becomes
				// a=1 and b=3.
				if (!newParameters.containsKey(entry.getKey())) {
					builder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
			}
			for (Map.Entry<String, String> entry:newParameters.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
			uri = builder.build();
			url = uri.toString();
		} catch (Exception e) {}
		return url;
	}
	
	public static String addUrlParameter(String url, String name, String value) {
		try {
			// Appends without checking for an existing key, so repeating a name yields a duplicate
			// parameter.
			Uri uri = Uri.parse(url).buildUpon().appendQueryParameter(name, value).build();
			url = uri.toString();
		} catch (Exception e) {}
		return url;
	}

}
