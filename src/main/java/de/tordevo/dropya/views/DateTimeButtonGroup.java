/*
 * Four buttons edit a from and a to date-time, each opening a date picker or a time picker. All
 * four dialogs report to the same callbacks, so activeDialog records which button opened the
 * dialog and routes the result to from or to. After every pick the range is checked. If to is more
 * than 365 days after from, or before from, a toast appears and to is moved to from plus one year
 * or plus five minutes. The to pickers are then rebuilt. The defaults are now and now plus seven
 * days.
 */
package de.tordevo.dropya.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import de.tordevo.dropya.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DateTimeButtonGroup extends RelativeLayout implements
		View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

	private final static int EXCEPTION_ONE_YEAR = 1;
	private final static int EXCEPTION_START_AFTER_END = 2;
	public final static int FROM = 1;
	public final static int TO = 2;

	/**
	 * 86,400,000 ms per day times 365 gives 31,536,000,000; the L on the last factor makes the
	 * product a long.
	 */
	private final static long ONE_YEAR_IN_MILLIS = 1000 * 60 * 60 * 24 * 365L;
	private final static long FIVE_MIN_IN_MILLIS = 1000 * 60 * 5L;

	private Context mContext;
	private String activeDialog;
	/**
	 * Codes are added by isException and cleared only at the end of patchTime.
	 */
	private ArrayList<Integer> exception;

	private final static String FROM_DATE = "fromDate";
	private final static String FROM_TIME = "fromTime";
	private final static String TO_DATE = "toDate";
	private final static String TO_TIME = "toTime";

	private DatePickerDialog dp_from, dp_to;
	private TimePickerDialog tp_from, tp_to;

	private Button bt_from_date, bt_from_time, bt_to_date, bt_to_time;

	private Calendar actual, from, to;

	public DateTimeButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		init();
	}

	public DateTimeButtonGroup(Context context) {
		super(context);

		mContext = context;

		init();
	}

	private void init() {

		// An empty string matches no constant, so a callback with no recorded button falls through
		// to the to branch.
		activeDialog = "";
		exception = new ArrayList<Integer>();

		actual = Calendar.getInstance();

		from = (Calendar) actual.clone();
		to = (Calendar) actual.clone();
		// A lenient Calendar rolls an overflowing day into the next month; for example, 28 January
		// plus 7 becomes 4 February.
		to.set(Calendar.DATE, to.get(Calendar.DATE) + 7);

		initPickers(true);
		initButtons();
		writeTimeOnButtons();
	}

	private void writeTimeOnButtons() {
		DateFormat dateFormat = DateFormat.getDateInstance();
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		bt_from_date.setText(dateFormat.format(from.getTime()));
		bt_from_time.setText(timeFormat.format(from.getTime()));
		bt_to_date.setText(dateFormat.format(to.getTime()));
		bt_to_time.setText(timeFormat.format(to.getTime()));
	}

	private void initButtons() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.datetime_buttongroup, null, false);

		addView(view);

		bt_from_date = (Button) findViewById(R.id.bt_from_date);
		bt_from_time = (Button) findViewById(R.id.bt_from_time);
		bt_to_date = (Button) findViewById(R.id.bt_to_date);
		bt_to_time = (Button) findViewById(R.id.bt_to_time);

		setOnClickListener();
	}

	/**
	 * Each dialog is built from the current Calendar values so it opens at them. addFrom false
	 * rebuilds only the to pickers, because patching moves only to.
	 */
	private void initPickers(boolean addFrom) {

		if (addFrom) {

			int current_date_from = from.get(Calendar.DATE);
			int current_month_from = from.get(Calendar.MONTH);
			int current_year_from = from.get(Calendar.YEAR);

			int current_hour_from = from.get(Calendar.HOUR_OF_DAY);
			int current_minute_from = from.get(Calendar.MINUTE);

			dp_from = new DatePickerDialog(mContext, this, current_year_from,
					current_month_from, current_date_from);

			tp_from = new TimePickerDialog(mContext, this, current_hour_from,
					current_minute_from, true);
		}

		int current_date_to = to.get(Calendar.DATE);
		int current_month_to = to.get(Calendar.MONTH);
		int current_year_to = to.get(Calendar.YEAR);

		int current_hour_to = to.get(Calendar.HOUR_OF_DAY);
		int current_minute_to = to.get(Calendar.MINUTE);

		dp_to = new DatePickerDialog(mContext, this, current_year_to,
				current_month_to, current_date_to);

		tp_to = new TimePickerDialog(mContext, this, current_hour_to,
				current_minute_to, true);
	}

	private void setOnClickListener() {
		bt_from_date.setOnClickListener(this);
		bt_from_time.setOnClickListener(this);
		bt_to_date.setOnClickListener(this);
		bt_to_time.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.bt_from_date: {
			activeDialog = FROM_DATE;
			dp_from.show();
			break;
		}

		case R.id.bt_from_time: {
			activeDialog = FROM_TIME;
			tp_from.show();
			break;
		}

		case R.id.bt_to_date: {
			activeDialog = TO_DATE;
			dp_to.show();
			break;
		}

		case R.id.bt_to_time: {
			activeDialog = TO_TIME;
			tp_to.show();
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// Any other activeDialog value, including an empty one, writes to the to calendar.
		if (activeDialog.equals(FROM_TIME)) {

			from.set(Calendar.HOUR_OF_DAY, hourOfDay);
			from.set(Calendar.MINUTE, minute);

		} else {

			to.set(Calendar.HOUR_OF_DAY, hourOfDay);
			to.set(Calendar.MINUTE, minute);
		}

		activeDialog = "";

		if (isException()) {
			patchTime();
		}

		writeTimeOnButtons();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		if (activeDialog.equals(FROM_DATE)) {

			from.set(Calendar.DATE, dayOfMonth);
			from.set(Calendar.MONTH, monthOfYear);
			from.set(Calendar.YEAR, year);

		} else {

			to.set(Calendar.DATE, dayOfMonth);
			to.set(Calendar.MONTH, monthOfYear);
			to.set(Calendar.YEAR, year);
		}

		activeDialog = "";

		if (isException()) {
			patchTime();
		}

		writeTimeOnButtons();
	}

	private boolean isException() {

		// For example, from at 1 March 12:00 and to 400 days later gives a gap above
		// 31,536,000,000 ms, which triggers the one-year case.
		if ((to.getTimeInMillis() - from.getTimeInMillis() > ONE_YEAR_IN_MILLIS)) {
			Toast.makeText(mContext, R.string.max_lifetime, Toast.LENGTH_LONG)
					.show();
			exception.add(EXCEPTION_ONE_YEAR);
		}

		if (from.getTimeInMillis() > to.getTimeInMillis()) {
			Toast.makeText(mContext, R.string.expiration_after_validity_date,
					Toast.LENGTH_LONG).show();
			exception.add(EXCEPTION_START_AFTER_END);
		}

		// Returns true when at least one code was recorded by this or an earlier check.
		return (exception.size() < 1 ? false : true);
	}

	private void patchTime() {

		for (Integer ex : exception) {

			if (ex == EXCEPTION_ONE_YEAR) {

				// For example, a to two years out is clamped to exactly 365 days after from.
				to.setTimeInMillis(from.getTimeInMillis() + ONE_YEAR_IN_MILLIS);
			}

			if (ex == EXCEPTION_START_AFTER_END) {

				to.setTimeInMillis(from.getTimeInMillis() + FIVE_MIN_IN_MILLIS);
			}
		}

		if (exception.size() >= 1) {

			initPickers(false);
			// The list is replaced so the next check starts empty.
			exception = null;
			exception = new ArrayList<Integer>();
		}
	}

	public void set(int type, long date) {

		// -1 means no value and changes nothing, and an unknown type only refreshes. No range
		// check runs here. All four pickers are rebuilt so they open at the new values.
		if (date != -1) {

			if (type == FROM) {
				from.setTimeInMillis(date);
			}

			if (type == TO) {
				to.setTimeInMillis(date);
			}

			writeTimeOnButtons();
			initPickers(true);
		}
	}

	public long get(int type) {

		if (type == FROM) {
			return from.getTimeInMillis();
		}

		if (type == TO) {
			return to.getTimeInMillis();
		}

		// Unknown types return -1, the same value that set treats as no value.
		return -1;
	}
}
