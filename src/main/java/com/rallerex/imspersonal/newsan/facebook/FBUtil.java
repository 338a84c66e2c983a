/*
 * Turns a timestamp string into epoch milliseconds, returning 0 when the string is empty or cannot
 * be parsed.
 */
package com.rallerex.imspersonal.newsan.facebook;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FBUtil {
	
	protected static long parseLastUpdated(String s) {
		long dt = 0; 
		
		if (!"".equals(s)) {
			// Keeps only the yyyy-MM-ddTHH:mm:ss part and drops anything after it; the pattern has
			// no zone, so the device's default time zone applies.
			s = s.substring(0, 19);
			SimpleDateFormat smpDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				dt = smpDate.parse(s).getTime();
			} catch(ParseException e) {
				Log.d("FBUtil", "Error: " + e);
			}
		}
		
		return dt;
		
	}

}
