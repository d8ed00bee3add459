/*
 * Two stacked DateTimeButtons edit a start and an end date-time, and both use this view as their
 * ICalendarUpdate callback. init sets the min and max bounds of each row and defaults the end date
 * to three months after now. calendarChanged returns false, so every pick in either row is
 * rejected and each row keeps its initial value.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DateTimeFromToButtons extends LinearLayout implements DateTimeButtons.ICalendarUpdate {
	
	private DateTimeButtons bts_start, bts_end;
	private Calendar fromCalendar, toCalendar;
	
	public DateTimeFromToButtons(Context context) {
		super(context);
		init();
	}
	
	public DateTimeFromToButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DateTimeFromToButtons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setOrientation(VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		bts_start = new DateTimeButtons(getContext(), this);
		bts_start.setLayoutParams(params);
		bts_end = new DateTimeButtons(getContext(), this);
		bts_end.setLayoutParams(params);
		
		addView(bts_start);
		addView(bts_end);	
		
		// set default values - min and max
		fromCalendar = bts_start.getCalendar();
		bts_start.setMinCalendar(fromCalendar);
		
		toCalendar = bts_end.getCalendar();
		// The end row's current value plus one year becomes its max bound; a clone is passed so
		// the later changes to toCalendar do not move that bound.
		toCalendar.add(Calendar.YEAR, 1);
		bts_end.setMaxCalendar((Calendar) toCalendar.clone());
		
		bts_end.setMinCalendar(fromCalendar);
		
		// set a sane default value
		toCalendar.add(Calendar.YEAR, -1); // was increased previously to get the max value!
		// For example, starting on 10 January, removing the added year and adding three months
		// gives 10 April.
		toCalendar.add(Calendar.MONTH, 3);
		bts_start.setMaxCalendar(bts_end.getCalendar());
		
		// A clone is passed because DateButton keeps the Calendar it is given by reference.
		bts_end.setDateCalendar((Calendar) toCalendar.clone());		
	}
	
	public long getFromTimestamp() {
		return bts_start.getTimeStamp();
	}
	
	public long getToTimestamp() {		
		return bts_end.getTimeStamp();
	}
	
	@Override
	public boolean calendarChanged(Calendar cal) {
		return false;
	}
}
