/*
 * A Button that shows either a date (dd.MM.yyyy) or a time (HH:mm) from the Calendar it holds, and
 * opens the matching picker dialog when tapped. The mode comes from the constructor flag or the
 * first DateButton styleable attribute. init fixes the mode by building the format and the dialog.
 * A picked value is written to the Calendar and the label only when the registered ICalendarAction
 * returns true, so with no listener every pick is ignored.
 */
package de.tordevo.dropya.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.tordevo.dropya.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateButton extends Button implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, View.OnClickListener {

	/**
	 * Consulted before a pick is applied; returning false leaves both the calendar and the label
	 * unchanged. month is zero-based, as in Calendar.MONTH.
	 */
	public interface ICalendarAction {
		public boolean dateWasSet(int year, int month, int day);

		public boolean timeWasSet(int hour, int minute);
	}

	private SimpleDateFormat mSimpleDateFormat;
	private Calendar mCurrentCal;
	private Dialog mDialog;
	private boolean mTime = false;
	private ICalendarAction mCalendarAction = null;

	public DateButton(Context context, boolean time, ICalendarAction iCalendar) {
		super(context);
		mTime = time;
		mCalendarAction = iCalendar;
		init();
	}

	public DateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DateButton, 0, 0);
		try {
			// Index 0 is the first attribute of R.styleable.DateButton; the default false selects
			// date mode.
			mTime = a.getBoolean(0, false);
		} finally {
			// recycle sits in finally so the TypedArray is released even if reading the attribute
			// throws.
			a.recycle();
		}

		init();
	}

	public DateButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DateButton, 0, 0);
		try {
			mTime = a.getBoolean(0, false);
		} finally {
			a.recycle();
		}

		init();
	}

	private void init() {
		this.setBackgroundResource(android.R.drawable.btn_dropdown);
		mCurrentCal = Calendar.getInstance();

		this.setOnClickListener(this);

		if (mTime) {
			mSimpleDateFormat = new SimpleDateFormat("HH:mm");
			mDialog = new TimePickerDialog(getContext(), this,
					mCurrentCal.get(Calendar.HOUR_OF_DAY),
					mCurrentCal.get(Calendar.MINUTE), true);
		} else {
			mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
			mDialog = new DatePickerDialog(getContext(), this,
					mCurrentCal.get(Calendar.YEAR),
					mCurrentCal.get(Calendar.MONTH),
					mCurrentCal.get(Calendar.DAY_OF_MONTH));
		}

		updateText();
	}

	private void updateText() {
		Date date = mCurrentCal.getTime();
		setText(mSimpleDateFormat.format(date));
	}

	public void setCalendar(Calendar cal) {
		// The Calendar is kept by reference, and getCalendar returns that same object. A caller
		// that changes it changes this button's value without updating the label.
		mCurrentCal = cal;

		// recreate the dialog so it starts at the new calendar value
		if (mDialog instanceof DatePickerDialog) {
			mDialog = new DatePickerDialog(getContext(), this,
					mCurrentCal.get(Calendar.YEAR),
					mCurrentCal.get(Calendar.MONTH),
					mCurrentCal.get(Calendar.DAY_OF_MONTH));
		} else if (mDialog instanceof TimePickerDialog) {
			mDialog = new TimePickerDialog(getContext(), this,
					mCurrentCal.get(Calendar.HOUR_OF_DAY),
					mCurrentCal.get(Calendar.MINUTE), true);
		}

		updateText();
	}

	public Calendar getCalendar() {
		return mCurrentCal;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		if (mCalendarAction != null) {
			if (mCalendarAction.dateWasSet(year, monthOfYear, dayOfMonth)) {
				// monthOfYear is zero-based, so 0 stores January, which matches Calendar.MONTH.
				mCurrentCal.set(Calendar.YEAR, year);
				mCurrentCal.set(Calendar.MONTH, monthOfYear);
				mCurrentCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateText();
			}
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		if (mCalendarAction != null) {
			if (mCalendarAction.timeWasSet(hourOfDay, minute)) {
				mCurrentCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mCurrentCal.set(Calendar.MINUTE, minute);
				// Seconds are zeroed so the stored time holds only whole minutes, for example
				// 14:30:00.
				mCurrentCal.set(Calendar.SECOND, 0);
				updateText();
			}
		}
	}

	@Override
	public void onClick(View button) {
		// The same dialog instance is shown on each tap until setCalendar replaces it.
		mDialog.show();
	}

	public void registerCalendarActionListener(ICalendarAction iCalendar) {
		this.mCalendarAction = iCalendar;
	}
}
