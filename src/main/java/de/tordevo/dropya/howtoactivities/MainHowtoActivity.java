/*
 * Shows a how-to layout without a title bar and reports RESULT_OK to the caller; a tap anywhere on
 * its root layout closes it.
 */
package de.tordevo.dropya.howtoactivities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import de.tordevo.dropya.R;

public class MainHowtoActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rl_main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.howto_main_layout);

		rl_main = (RelativeLayout) findViewById(R.id.rl_main);

		rl_main.setOnClickListener(this);
		// The result is set before any tap, so every later finish returns RESULT_OK.
		setResult(RESULT_OK);

	}

	@Override
	public void onClick(View v) {
		finish();

	}

}
