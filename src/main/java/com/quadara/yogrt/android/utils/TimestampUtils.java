/*
 * Turns birthdates into ages, bounds birthdates by the age limits in integer resources, formats
 * dates, and hands out strictly increasing millisecond stamps. Only getTime keeps state, in
 * lastTime, while the static methods share the DATE_FORMAT pattern.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.quadara.yogrt.android.sdk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimestampUtils {
	private long lastTime;
	/**
	 * Not final, so reassigning it changes how birthdateToActualAge parses.
	 */
	public static String DATE_FORMAT = "dd/MM/yyyy";

	/**
	 * Null or empty input gives 0 and unparseable text gives -1. Otherwise the result is the year
	 * difference, less one while this year's birthday is still ahead: birth day 20 with today day
	 * 10 of the same month gives one below the difference.
	 */
	public static int birthdateToActualAge(String birthdate) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		if (TextUtils.isEmpty(birthdate))
			return 0;
		try {
			Calendar birthdateCal = Calendar.getInstance();
			birthdateCal.setTime(simpleDateFormat.parse(birthdate));
			int birthYear = birthdateCal.get(Calendar.YEAR);
			int birthMonth = birthdateCal.get(Calendar.MONTH);
			int birthDate = birthdateCal.get(Calendar.DATE);
			Calendar nowCal = Calendar.getInstance();
			int actualAge = nowCal.get(Calendar.YEAR) - birthYear;
			if (birthMonth <= nowCal.get(Calendar.MONTH)) {
				if (nowCal.get(Calendar.MONTH) == birthMonth) {
					if (birthDate <= nowCal.get(Calendar.DATE))
						return actualAge;
				} else
					return actualAge;
			}
			return actualAge - 1;

		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * With the clock reading 1000, 1000, 1001 on three calls this returns 1000, 1001, 1002. A
	 * clock value not above the last one is replaced by the last value plus one.
	 */
	public long getTime() {
		long tmp = System.currentTimeMillis();
		if (tmp > lastTime) {
			lastTime = tmp;
		} else {
			lastTime++;
		}
		return lastTime;
	}

	public static long getCalendarMinDate(Context context) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int ageMaxLimit = context.getResources().getInteger(
				R.integer.age_max_limit);
		// Today's month and day, age_max_limit years back, then set to the first millisecond of
		// that day.
		cal.set(Calendar.YEAR, year - ageMaxLimit);
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
		return cal.getTimeInMillis();
	}

	public static long getCalendarMaxDate(Context context) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int ageMinLimit = context.getResources().getInteger(
				R.integer.age_min_limit);
		// Today's month and day, age_min_limit years back, then set to the last millisecond of
		// that day, 23:59:59.999.
		cal.set(Calendar.YEAR, year - ageMinLimit);
		cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
		return cal.getTimeInMillis();
	}

	public static String getDeviceDateFormat(Context context, Date date) {
		java.text.DateFormat df = DateFormat.getDateFormat(context
				.getApplicationContext());
		return df.format(date);
	}
	
	public static String getHistoryTime(long time) {
		Date date = new Date(time);
		// Locale.US keeps the output the same whatever the device language.
		java.text.DateFormat df = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
		return df.format(date);
	}

}
