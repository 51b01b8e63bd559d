/*
 * Reads the proxscanminutes.json asset into one string, line by line; on a read error it returns
 * the text read so far, or the empty string if nothing was read.
 */
package com.brisavel.uvpatch.alarm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AlarmUtils {
	
	public static String readMinutesFile(Context pContext) {
		BufferedReader in = null;
		String minutesJson = "";
		try {
			in = new BufferedReader(new InputStreamReader(pContext.getAssets().open("proxscanminutes.json")));
			String mLine;
			while ((mLine = in.readLine()) != null) {
				// readLine strips line terminators, so "\n" is added back after every line.
				minutesJson = minutesJson+mLine+"\n";
	        }
		} catch (IOException e) {
			// return whatever was read so far
		} finally {
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		        }
		    }
		}
		return minutesJson;
	}
}
