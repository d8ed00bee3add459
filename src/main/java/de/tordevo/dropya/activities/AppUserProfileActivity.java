/*
 * Displays the app user's profile from an XML layout and offers an edit action in the action bar.
 * Choosing edit opens AppUserEditActivity and closes this screen, so going back from the editor
 * does not return here. Up simply closes the screen.
 */
package de.tordevo.dropya.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;

/**
 * 
 *         Shows the App User's Profile-Data.
 * 
 */

public class AppUserProfileActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_user_profile_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.app_user_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemID = item.getItemId();

		// Up only finishes and then falls through to the superclass call. Edit returns true itself
		// after replacing this screen with the editor.
		if (itemID == android.R.id.home) {

			finish();

		} else if (itemID == R.id.appuser_menu_edit) {

			Intent i = new Intent(this, AppUserEditActivity.class);
			startActivity(i);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
