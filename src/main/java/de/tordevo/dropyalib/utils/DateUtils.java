/*
 * Turns timestamps into display strings in three ways: a fixed yyyy-MM-dd HH:mm:ss form, a
 * relative phrase for events less than a week old, and a locale-dependent medium date for
 * birthdates. The String overload of getDateString parses with the same static formatter that
 * getFormattedDate uses. It then passes the millisecond value to the long overload, which picks a
 * string resource based on the age of the event.
 */
package de.tordevo.dropyalib.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import de.tordevo.dropyalib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Durations in milliseconds. The cast makes each product evaluate as long.
	 */
	private static final long ONE_MINUTE = (long) 1000 * 60;
	private static final long ONE_HOUR = (long) 1000 * 60 * 60;
	private static final long ONE_DAY = (long) 1000 * 60 * 60 * 24;
	private static final long ONE_WEEK = (long) 1000 * 60 * 60 * 24 * 7;

	public static String getFormattedDate(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);

		String dateString = formatter.format(cal.getTime());
		return dateString;
	}

	/**
	 * Parses a String in the format yyyy-MM-dd HH:mm:ss and returns a string
	 * relative to the current time; returns the input if it can't be parsed
	 */
	public static String getDateString(String date, Context context) {
		try {
			Date mDate = formatter.parse(date);
			long eventTime = mDate.getTime();
			date = getDateString(eventTime, context);
		} catch (ParseException e) {
			// If parsing fails, the untouched input string falls through to the return below.
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Returns a string describing the given time relative to the current time,
	 * or the formatted date if it is a week or more ago
	 */
	public static String getDateString(long eventTime, Context context) {
		String dateString;
		long currentDate = System.currentTimeMillis();

		long timeDiff = currentDate - eventTime;

		// A future eventTime gives a negative difference, so it also takes this branch.
		if (timeDiff < ONE_MINUTE) {
			dateString = context.getString(R.string.right_now);
		} else if (timeDiff >= ONE_MINUTE && timeDiff < ONE_HOUR) {
			dateString = context.getString(R.string.before_x_minutes);
			// Integer division truncates the value that fills the resource's placeholder, e.g.
			// 150000 ms gives 150000/1000/60 = 2.
			dateString = String.format(dateString, timeDiff / 1000 / 60);
		} else if (timeDiff >= ONE_HOUR && timeDiff < ONE_DAY) {
			dateString = context.getString(R.string.before_x_hours);
			dateString = String.format(dateString, timeDiff / 1000 / 60 / 60);
		} else if (timeDiff >= ONE_DAY && timeDiff < ONE_WEEK) {
			dateString = context.getString(R.string.before_x_days);
			dateString = String.format(dateString, timeDiff / 1000 / 60 / 60 / 24);
		} else {
			// Older events show the default-locale date with no time of day.
			dateString = DateFormat.getDateInstance().format(eventTime);
		}
		return dateString;
	}

	/**
	 * Formats the birthdate in yyyy-M-dd (2014-2-15) to the android
	 * Locale-related Date String
	 * 
	 * @param birthdate
	 * @return
	 */
	public static String formatBirthdate(String birthdate) {
		String[] bday = birthdate.split("-");

		// Input that doesn't split into exactly three parts, e.g. "2014-02", is returned
		// unchanged.
		if (bday.length != 3) {
			return birthdate;
		}

		int[] mBDay = new int[bday.length];
		for (int i = 0; i < bday.length; i++) {
			// A non-numeric part such as "Feb" throws NumberFormatException, which is not caught
			// here.
			mBDay[i] = Integer.parseInt(bday[i]);
			if (i == 1) {
				// Calendar months are zero-based, so "2014-2-15" becomes 2014, 1, 15, which is
				// February.
				mBDay[i]--;
			}
		}

		final Calendar cal = new GregorianCalendar(mBDay[0], mBDay[1], mBDay[2]);

		DateFormat dFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		birthdate = dFormat.format(cal.getTimeInMillis());

		return birthdate;
	}
}
