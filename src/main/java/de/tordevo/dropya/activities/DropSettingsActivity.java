package de.tordevo.dropya.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.DropSettingsFragment;

public class DropSettingsActivity extends SherlockFragmentActivity {

	private DropSettingsFragment mSettingsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drop_settings_activity);

		// Find fragment
		mSettingsFragment = (DropSettingsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.dropsettingsfragment);
		
		// Set data if set
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if (mSettingsFragment != null) {
				mSettingsFragment.setExtras(extras);
			}
		}

		// init action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_done:
			// Build result intent
			Intent resultIntent = new Intent();

			// Set results
			if (mSettingsFragment != null) {
				Bundle extras = mSettingsFragment.getExtras();

				// Pass results back to caller
				resultIntent.putExtras(extras);
			}

			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			overridePendingTransition(0, R.anim.slide_down);
			return true;

		default:
			break;
		}

		return false;
	}

}
