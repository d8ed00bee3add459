package de.tordevo.dropya.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import de.tordevo.dropya.R;

/**
 * The terms of use.
 */
public class TermsOfUseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.terms_of_use);
		TextView terms = new TextView(this);
		terms.setText(R.string.terms_of_use_text);
		terms.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		terms.setPadding(24, 24, 24, 24);
		ScrollView sv = new ScrollView(this);
		sv.addView(terms);
		setContentView(sv);
	}
}
