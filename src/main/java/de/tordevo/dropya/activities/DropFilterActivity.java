/*
 * Hosts the drop filter fragment from XML and returns its query to the caller. Done asks the
 * fragment for its filter query, puts it under extra_query and finishes with RESULT_OK. Cancel
 * finishes without setting a result, so the caller gets the default cancelled result. Both leave
 * with a slide-down animation.
 */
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
import de.tordevo.dropya.fragments.DropFilterFragment;

/**
 * 
 * This activity creates a Container for the DropFilter- Fragment. The
 * Filter-Choices can be applied by application of the Done- Option, which
 * returns the Filter-Query to the caller, by cancelling the value won't be
 * transmitted.
 * 
 */

public class DropFilterActivity extends SherlockFragmentActivity {

	/**
	 * Looked up once in onCreate from the inflated layout. It is null if the layout lacks that
	 * fragment id, a case that done tolerates.
	 */
	private DropFilterFragment mFilterFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.drop_filter_activity);
		mFilterFragment = (DropFilterFragment) getSupportFragmentManager()
				.findFragmentById(R.id.dropfilterfragment);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.done_cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemID = item.getItemId();
		boolean result = true;
		
		if (itemID == R.id.menu_cancel) {

			finish();
			overridePendingTransition(0, R.anim.slide_down);

		} else if (itemID == R.id.menu_done) {

			Intent resultIntent = new Intent();

			// Without the fragment, RESULT_OK is still sent but carries no extra_query, so callers
			// must handle a missing extra.
			if (mFilterFragment != null) {
				String query = mFilterFragment.applyFilter();
				resultIntent.putExtra("extra_query", query);
			}

			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			overridePendingTransition(0, R.anim.slide_down);
		} else {
			// Other items report not handled, and the superclass is not consulted.
			result=false;
		}

		return result;
	}

}
