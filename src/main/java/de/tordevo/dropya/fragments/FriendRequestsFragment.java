/*
 * Lists the friendship requests stored in the local friends provider and lets the user accept or
 * deny each one. A CursorLoader queries rows with the requested status, sorted by name, and feeds
 * them to the adapter. The adapter reports confirm or deny taps back through the
 * ConfirmDenyFriends callbacks. Each answer runs in a background task that first tells the
 * backend, then changes the local row, then restarts the loader so the list is queried again. A
 * progress bar, added as a list header, is shown for the time each task runs.
 */
package de.tordevo.dropya.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.adapter.FriendsCursorAdapter;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;

public class FriendRequestsFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, FriendsCursorAdapter.ConfirmDenyFriends {

	/**
	 * Action codes passed as the task's first parameter; being final with constant values, they
	 * can serve as case labels in doInBackground.
	 */
	private final int ACCEPT_FRIEND = 0;
	private final int DENY_FRIEND = 1;

	private ProgressBar loading;

	private FriendsCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] uiBindFrom = { "name" };
		int[] uiBindTo = { R.id.name };

		mAdapter = new FriendsCursorAdapter(getActivity()
				.getApplicationContext(),
				R.layout.friend_request_row, null,
				uiBindFrom, uiBindTo);
		// Routes the adapter's confirm and deny taps to onFriendComfirmed and onFriendDenied
		// below.
		mAdapter.setRequestInterface(this);
		// The progress header is added before the adapter, as a list takes headers only then.
		initLoadingCircle();
		setListAdapter(mAdapter);
		// Loader id 0 is the same id that respondFriend restarts after a successful answer.
		getLoaderManager().initLoader(0, null, this);

		// Cancel notification
		NotificationManager nm = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager_list, container,
				false);
		return v;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The _ID column is required by the cursor adapter; the status filter keeps only pending
		// requests, ordered by name.
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				DropYaProvider.FRIENDS_URI,
				new String[] { BaseColumns._ID, "name" },
				"status=?",
				new String[] { String.valueOf(FriendRequest.FRIENDSHIP_REQUESTED) }, "name");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor hands back the old cursor without closing it, because the loader owns and
		// closes its cursors.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onFriendComfirmed(int id) {
		respondFriend(ACCEPT_FRIEND, id);
	}

	@Override
	public void onFriendDenied(int id) {
		respondFriend(DENY_FRIEND, id);
	}

	/**
	 * The task receives action and friend id as Integer varargs, so params[0] is the action and
	 * params[1] the id.
	 */
	private void respondFriend(int action, int id) {
		// the screen may be gone when the task ends
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Integer, Long, Boolean>() {
			@Override
			public void onPreExecute() {
				// Runs on the UI thread and shows the bar; the matching call in onPostExecute
				// hides it again, so the two toggles must stay paired.
				switchLoadingCircle();
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				String api_key = DropYaConfig.getApiKey(context);
				FriendRequest request = new FriendRequest(api_key);

				FriendDAO friendsDAO = new FriendDAO(context);

				Friend friend = new Friend();
				friend.iD = params[1];

				switch (params[0]) {
				case ACCEPT_FRIEND:
					if (request.addFriend(friend)) {
						// The local row is only changed once the backend call succeeds; a failed
						// call returns false and leaves the row as it was.
						friendsDAO.updateStatus(friend.iD, 1);
						return true;
					}
					return false;
				// When the backend delete fails, control leaves the switch and reaches the final
				// return false.
				case DENY_FRIEND:
					if (request.deleteFriend(friend)) {
						friendsDAO.deleteFriend(friend);
						return true;
					}
				}
				return false;
			}

			@Override
			public void onPostExecute(Boolean result) {
				switchLoadingCircle();
				if (result) {
					// Skipped when the fragment is no longer attached, since its loader manager
					// cannot be used then; otherwise the query reruns so the list reflects the
					// changed rows.
					if (isAdded())
						getLoaderManager().restartLoader(0, null,
								FriendRequestsFragment.this);
				} else
					Toast.makeText(context, R.string.error_occured, Toast.LENGTH_SHORT).show();
			}
		}.execute(action, id);
	}
	
	private void initLoadingCircle() {
		loading = new ProgressBar(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(160,
				160);
		loading.setLayoutParams(params);
		loading.setVisibility(View.GONE);
		// On a second call with an adapter already set, the bar is created but not added as a
		// header.
		if (getListAdapter() == null) {
			getListView().addHeaderView(loading);
		}
	}

	/**
	 * Flips between GONE and VISIBLE, so the result depends on how many times it has been called.
	 */
	private void switchLoadingCircle() {
		if (loading.getVisibility() == View.GONE) {
			loading.setVisibility(View.VISIBLE);
		} else {
			loading.setVisibility(View.GONE);
		}
	}
}
