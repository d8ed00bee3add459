package de.tordevo.dropya.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.AppUserEditFragment;

/**
 * Hosts the form that edits the own profile; up goes back to the profile.
 */
public class AppUserEditActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AppUserEditFragment())
					.commit();
		}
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
			startActivity(new Intent(this, AppUserProfileActivity.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
