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
import de.tordevo.dropya.fragments.SelectFriendsListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the receivers of a drop from the friends list; done returns them, and whether all
 * friends are chosen.
 */
public class SelectFriendsActivity extends SherlockFragmentActivity {
	private SelectFriendsListFragment mListFragment;
	private boolean allFriends;
	private boolean allFriendsLocked;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		allFriends = intent.getBooleanExtra("allFriends", false);
		// a drop that went to all friends keeps all of them when it is edited
		allFriendsLocked = intent.getBooleanExtra("editDrop", false) && intent.getBooleanExtra("allFriendsAtStart", false);

		mListFragment = (SelectFriendsListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (mListFragment == null) {
			mListFragment = new SelectFriendsListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mListFragment).commit();
		}
		List<Long> selected = (List<Long>) intent.getSerializableExtra("extra_long_arraylist");
		mListFragment.setReceiver(selected != null ? selected : new ArrayList<Long>(),
				(List<Long>) intent.getSerializableExtra("extra_locked_receiver"));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	/**
	 * @param notAllChecked whether a friend of the list is still left out
	 */
	public void setIsSelected(boolean notAllChecked) {
		allFriends = allFriendsLocked || !notAllChecked;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_done) {
			Intent result = new Intent();
			result.putExtra("extra_long_arraylist", new ArrayList<Long>(mListFragment.getReceiver()));
			result.putExtra("allFriends", allFriends);
			setResult(RESULT_OK, result);
			finish();
			overridePendingTransition(0, R.anim.slide_down);
			return true;
		}
		return false;
	}
}
