/*
 * A time DateButton and a date DateButton side by side, each taking half the width, act as one
 * date-time value. This view is the ICalendarAction for both buttons. A picked time or date is
 * merged into the current combined value and passed to the ICalendarUpdate callback. The pick is
 * kept only if that callback accepts it or no callback is set.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.tordevo.dropyalib.DropYaConfig;

import java.text.DateFormat;
import java.util.Calendar;

public class DateTimeButtons extends LinearLayout implements DateButton.ICalendarAction {
	
	public interface ICalendarUpdate {
		public boolean calendarChanged(Calendar calendar);
	}
	
	public DateTimeButtons(Context context, ICalendarUpdate callback) {
		super(context);
		init();
		// Set after init; the two-argument and three-argument constructors leave mCallback null,
		// and then every pick is accepted.
		mCallback = callback;
	}
	
	public DateTimeButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DateTimeButtons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private DateButton bt_time, bt_date;
	private Calendar minCalendar, maxCalendar;
	
	private ICalendarUpdate mCallback;
	
	private void init() {
		setOrientation(HORIZONTAL);
		
		// Zero width with weight 1 on both buttons splits the row into equal halves.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		
		bt_time = new DateButton(getContext(), true, this);
		bt_time.setLayoutParams(params);
		bt_time.registerCalendarActionListener(this);
		bt_date = new DateButton(getContext(), false, this);
		bt_date.setLayoutParams(params);
		
		addView(bt_time);
		addView(bt_date);		
	}
	
	public long getTimeStamp() {
		return getCalendar().getTimeInMillis();
	}
	
	public Calendar getCalendar() {
		// cDate is the date button's own Calendar and is changed in place, so it takes the time
		// button's hour and minute. Only the returned value is a clone.
		Calendar cDate = bt_date.getCalendar();
		Calendar cTime = bt_time.getCalendar();
		cDate.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
		cDate.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));
		cDate.set(Calendar.SECOND, 0);
		
		return (Calendar) cDate.clone();
	}
	
	public void setMinCalendar(Calendar min) {
		this.minCalendar = min;
	}
	
	public void setMaxCalendar(Calendar max) {
		this.maxCalendar = max;
	}
	
	public void setDateCalendar(Calendar cal) {
		bt_date.setCalendar(cal);
	}

	@Override
	public boolean timeWasSet(int hour, int minute) {
		boolean timeOkay = false;
		// The candidate is the current combined value with the new hour and minute; for example,
		// date 5 March and a pick of 14:30 give 5 March 14:30:00.
		Calendar cal = getCalendar();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		
		// These logs read minCalendar and maxCalendar, so both must be set before any pick
		// arrives.
		DropYaConfig.Log("Min: "+DateFormat.getDateInstance().format(minCalendar.getTime()));
		DropYaConfig.Log("Max: "+DateFormat.getDateInstance().format(maxCalendar.getTime()));
		DropYaConfig.Log("Current: "+DateFormat.getDateInstance().format(cal.getTime()));
		if (mCallback == null || mCallback.calendarChanged(cal)) {
			timeOkay = true;
		} else {
			Toast.makeText(getContext(), "Zeit nicht g\u00fcltig!", Toast.LENGTH_SHORT).show();
		}

		return timeOkay;
	}

	@Override
	public boolean dateWasSet(int year, int month, int day) {
		boolean dateOkay = true;
		Calendar cal = getCalendar();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		
		DropYaConfig.Log("Min: "+DateFormat.getDateInstance().format(minCalendar.getTime()));
		DropYaConfig.Log("Max: "+DateFormat.getDateInstance().format(maxCalendar.getTime()));
		DropYaConfig.Log("Current: "+DateFormat.getDateInstance().format(cal.getTime()));
		// A null callback accepts the date; otherwise the callback's answer decides.
		if (mCallback != null && !mCallback.calendarChanged(cal)) {
			dateOkay = false;
			Toast.makeText(getContext(), "Datum nicht g\u00fcltig!", Toast.LENGTH_SHORT).show();
		}

		return dateOkay;
	}
}
