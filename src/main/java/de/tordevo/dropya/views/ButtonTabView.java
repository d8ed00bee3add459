/*
 * Two ToggleButtons, inflated from a layout, act as mutually exclusive tabs. A click on either
 * button checks that button, unchecks the other, and sets state to 0 for left or 1 for right. It
 * then calls performClick on the container, so an OnClickListener set on the whole view can read
 * getState. Setting either label also resizes both buttons to half the display width.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.tordevo.dropya.R;

public class ButtonTabView extends LinearLayout implements View.OnClickListener {

	private ToggleButton bt_left, bt_right;

	/**
	 * 0 while the left button is checked and 1 while the right one is; setDefault starts it at 0.
	 */
	private int state;

	private Context mContext;

	public ButtonTabView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		// initLayout must run first because setDefault uses the button fields that it looks up.
		initLayout();
		setDefault();
	}

	public ButtonTabView(Context context) {
		super(context);

		mContext = context;

		initLayout();
		setDefault();
	}

	private void initLayout() {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.button_tabview, null, false);

		addView(view);

		bt_left = (ToggleButton) findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right = (ToggleButton) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);

	}

	private void setDefault() {

		bt_left.setChecked(true);
		bt_right.setChecked(false);

		state = 0;
	}

	public void setLeftText(String text) {

		// The same text is used for on and off, so the label stays the same whichever button is
		// checked.
		bt_left.setTextOn(text);
		bt_left.setTextOff(text);
		resetView();
	}

	/**
	 * identifyer is a string resource id, resolved to text and passed to the String overload.
	 */
	public void setLeftText(int identifyer) {

		String text = getResources().getString(identifyer);
		setLeftText(text);
	}

	public void setRightText(String text) {

		bt_right.setTextOn(text);
		bt_right.setTextOff(text);
		resetView();
	}

	public void setRightText(int identifyer) {

		String text = getResources().getString(identifyer);
		setRightText(text);
	}

	public int getState() {

		return state;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.bt_left: {
			bt_left.setChecked(true);
			bt_right.setChecked(false);

			state = 0;
			// state is updated before performClick, so a listener on this view already sees the
			// new tab.
			performClick();
			break;
		}
		case R.id.bt_right: {
			bt_left.setChecked(false);
			bt_right.setChecked(true);

			state = 1;
			performClick();
			break;
		}
		default:
			break;
		}

	}

	private void resetView() {

		// Reapplying each button's current checked state makes the ToggleButton show its newly set
		// text; which button is checked does not change.
		bt_left.setChecked(bt_left.isChecked());
		bt_right.setChecked(bt_right.isChecked());

		resizeView();
	}

	private void resizeView() {

		// Half the screen width in pixels, for example 1080 / 2 = 540 per button, whatever the
		// width of the parent.
		int displayWidth = mContext.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels / 2;

		bt_left.setWidth(displayWidth);
		bt_right.setWidth(displayWidth);
	}

}
