package com.quadara.yogrt.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatterUtils {

	/**
	 * Turns a Facebook birthday "MM/dd/yyyy" into the server's "yyyy-MM-dd", e.g. "07/21/1990"
	 * gives "1990-07-21". A value in another form (Facebook also gives "MM/dd" or "yyyy") is
	 * returned unchanged.
	 */
	public static String formatDate(String date) {
		SimpleDateFormat in = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		in.setLenient(false);
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
