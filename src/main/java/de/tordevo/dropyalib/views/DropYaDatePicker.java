/*
 * A DatePicker that keeps its date between 1901-01-01 and today and checks a 14-year minimum age.
 * setDate or setActualDate must be called first, because init registers the picker as its own
 * OnDateChangedListener; until then onDateChanged never runs and no clamping happens. Dates come
 * in and go out as strings with a one-based month, while the picker itself stores a zero-based
 * month.
 */
package de.tordevo.dropyalib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;

public class DropYaDatePicker extends DatePicker implements DatePicker.OnDateChangedListener {

	public DropYaDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DropYaDatePicker(Context context) {
		super(context);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		int[] actDate = getActualDate();
		// getActualDate gives a one-based month, and this shifts it to match the zero-based
		// monthOfYear.
		actDate[1] -= 1;

		// keep the date between 1901-01-01 and today
		if (year > actDate[0]) {
			view.updateDate(actDate[0], actDate[1], actDate[2]);
		}
		// Example: if today is 2014-03-10, actDate becomes {2014, 2, 10}, so picking April 2014
		// (monthOfYear 3) resets the picker to today.
		if (monthOfYear > actDate[1] && year == actDate[0]) {
			view.updateDate(actDate[0], actDate[1], actDate[2]);
		}
		if (dayOfMonth > actDate[2] && year == actDate[0] && monthOfYear == actDate[1]) {
			view.updateDate(actDate[0], actDate[1], actDate[2]);
		}
		
		int[] minDate = {1901, 0, 1};
		if (year < minDate[0]) {
			view.updateDate(minDate[0], minDate[1], minDate[2]);
		}
		if (monthOfYear < minDate[1] && year == minDate[0]) {
			view.updateDate(minDate[0], minDate[1], minDate[2]);
		}
		if (dayOfMonth < minDate[2] && year == minDate[0] && monthOfYear == minDate[1]) {
			view.updateDate(minDate[0], minDate[1], minDate[2]);
		}
	}

	/**
	 * Sets the internel date
	 * @param date_of_birth in format yyyy-M-dd
	 */
	public void setDate(String date_of_birth) {
		int[] birthDate = parseBirthdate(date_of_birth);
		// init sets the date and registers this as listener in one step.
		init(birthDate[0], birthDate[1], birthDate[2], this);
	}

	/**
	 * Set datepicker's date to the actual date minus 14 years
	 */
	public void setActualDate() {
		int[] actDate = getActualDate();
		// Example: on 2014-03-10 this sets 2000, 2, 10, which is 10 March 2000.
		init(actDate[0] - 14, actDate[1] - 1, actDate[2], this);
	}

	/**
	 * Returns the internel date in the format yyyy-MM-dd
	 */
	public String getDateString() {
		String month;
		// getMonth() is zero-based, so January (0) is written as "01".
		int realMonth = getMonth() + 1;
		if (realMonth < 10) {
			month = "0" + realMonth;
		} else {
			month = realMonth + "";
		}
		
		String dayString;
		if (getDayOfMonth() < 10) {
			dayString = "0" + getDayOfMonth();
		} else {
			dayString = getDayOfMonth() + "";
		}
		
		String birthdate = getYear() + "-" + month + "-" + dayString;

		return birthdate;
	}

	/**
	 * Checks if the date is at least 14 years before today
	 * 
	 * @return true or false
	 */
	public boolean isUserOldEnough() {
		int[] actDate = getActualDate();
		clearFocus();
		// Example: if today is 2014-03-10, 2000-03-10 passes through the last clause (day 10 <=
		// 10), while 2000-03-11 fails every clause.
		return getYear() < actDate[0] - 14
				|| (getMonth() < actDate[1] - 1 && getYear() == actDate[0] - 14)
				|| (getDayOfMonth() <= actDate[2] && getMonth() == actDate[1] - 1 && getYear() == actDate[0] - 14);
	}

	/**
	 * Parses the birthtime to year, month and day
	 * 
	 * @param birthdate
	 *            in format yyyy-M-dd
	 */
	private int[] parseBirthdate(String birthdate) {
		String[] mBirthdate = birthdate.split("-");
		int[] bDate = {2013, 2, 25};
		if (mBirthdate.length == 3) {
			for (int i = 0; i < bDate.length; i++) {
				// A non-numeric part throws NumberFormatException, which is not caught.
				bDate[i] = Integer.parseInt(mBirthdate[i]);
				if (i == 1) {
					bDate[i] -= 1;
				}
			}
			return bDate;
		} else {
			return bDate;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private int[] getActualDate() {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
		String[] date = (sdFormat.format(System.currentTimeMillis())).split("-");
		// The month here is one-based, so callers subtract one before comparing with DatePicker
		// values.
		int[] actDate = {Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2])};
		
		return actDate;
	}
}
