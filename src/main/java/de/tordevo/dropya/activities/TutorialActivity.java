package de.tordevo.dropya.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.tordevo.dropya.R;
import de.tordevo.dropya.howtoactivities.MainHowtoActivity;

/**
 * The how-to page with a given picture: full screen, a tap closes it.
 */
public class TutorialActivity extends MainHowtoActivity {
	private static final String EXTRA_DRAWABLE = "extra_drawable";

	public static void startTutorial(Activity activity, int drawableRes, boolean firstRun) {
		Intent intent = new Intent(activity, TutorialActivity.class);
		intent.putExtra(EXTRA_DRAWABLE, drawableRes);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.rl_main).setBackgroundResource(
				getIntent().getIntExtra(EXTRA_DRAWABLE, R.drawable.erster_screen));
	}
}
