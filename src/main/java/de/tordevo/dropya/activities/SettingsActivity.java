package de.tordevo.dropya.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;

/**
 * The settings: car mode (pref_car_mode, read by the location service) and the connection to
 * Facebook (ConnectSettingsFragment).
 */
public class SettingsActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		CheckBox carMode = (CheckBox) findViewById(R.id.cb_car_mode);
		carMode.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_car_mode", false));
		carMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
						.putBoolean("pref_car_mode", isChecked).commit();
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
