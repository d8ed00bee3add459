package de.tordevo.dropya.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.SelectFriendsActivity;
import de.tordevo.dropya.adapter.FriendsCursorAdapter;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.DropYaProvider;

import java.util.List;

/**
 * List of friends with multiple choice, used to pick receivers; some receivers can be locked so
 * they cannot be unchecked.
 */
public class SelectFriendsListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private FriendsCursorAdapter mAdapter;
	private List<Long> lockedReceiver;
	private List<Long> receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initListFragment();
	}

	/**
	 * Initialize the list
	 */
	private void initListFragment() {
		String[] uiBindFrom = { "name" };
		int[] uiBindTo = { R.id.name };

		mAdapter = new FriendsCursorAdapter(getActivity(),
				R.layout.friends_row_checked, null, uiBindFrom, uiBindTo);
		setListAdapter(mAdapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// onLoadFinished iterates receiver, so setReceiver must have been called before the load
		// completes.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// check if the locked item is trying to be unselected
		if (lockedReceiver != null && lockedReceiver.contains(id)) {
			// Re-checks a locked row right after the click unchecked it, so locked receivers stay
			// selected.
			lv.setItemChecked(position, true);
		}

		Activity activity = getActivity();
		// The activity is told whether anything is left to select: false once every row is
		// checked.
		if (activity instanceof SelectFriendsActivity) {
			((SelectFriendsActivity) activity).setIsSelected(allSelected(lv) ? false : true);
		}
	}

	@SuppressLint("NewApi")
	public boolean allSelected(ListView lv) {
		// Counts the true entries of the checked positions, because getCheckedItemCount is not
		// used at or below SDK 11; positions unchecked earlier stay in the array as false.
		if (Build.VERSION.SDK_INT <= 11) {
			int checkedItemCount = 0;
			
			SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					checkedItemCount++;
				}
			}
			
			return checkedItemCount == lv.getCount() ? true : false;
		}
		
		return lv.getCheckedItemCount() == lv.getCount() ? true : false;
	}

	/**
	 * Triggers the loading of new data from the database
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads only friends whose status is 2, 1 or -1, ordered by name.
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				DropYaProvider.FRIENDS_URI, new String[] { "_id",
						"name", "fbid",
						"status" }, "status=? OR status=? OR status=?",
				new String[] {
						String.valueOf(FriendRequest.FRIENDSHIP_FACEBOOK),
						String.valueOf(FriendRequest.FRIENDSHIP_CONFIRMED),
						String.valueOf(FriendRequest.FRIENDSHIP_MYSELF) },
				"name");
		return cursorLoader;
	}

	/**
	 * When loading finished, display the loaded data
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
		// check all elements that are in the receiver list
		for (Long receiverId : receiver) {
			long selectedId = receiverId.longValue();

			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Matches by row id rather than position, since positions change whenever the
				// cursor changes.
				if (getListView().getItemIdAtPosition(i) == selectedId) {
					getListView().setItemChecked(i, true);
				}
			}

		}
	}

	/**
	 * When the loader is reset, release the cursor
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * Set the list which elements should be selected, and which cannot be
	 * unselected
	 */
	public void setReceiver(List<Long> receiver, List<Long> lockedReceiver) {
		this.lockedReceiver = lockedReceiver;
		this.receiver = receiver;
	}

	/**
	 * Get all ids of the selected friends
	 * 
	 * @return list of ids
	 */
	public List<Long> getReceiver() {
		// Replaces the contents of the list passed to setReceiver, so the caller's list sees the
		// current selection too.
		long[] selectedids = getListView().getCheckedItemIds();
		receiver.clear();
		for (long id : selectedids) {
			receiver.add(id);
		}

		return receiver;
	}

	/**
	 * Returns the ids of the receivers that cannot be unselected
	 */
	public List<Long> getLockedReceiver() {
		return lockedReceiver;
	}
}
