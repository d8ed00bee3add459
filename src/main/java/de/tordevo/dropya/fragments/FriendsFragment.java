/*
 * Lists the confirmed friends from the local friends provider, sorted by name. A tap opens the
 * user's profile screen with the row id. A long press asks for confirmation before deleting the
 * friendship. On yes, a background task asks the backend to delete the friendship. Only if that
 * call succeeds does the task remove the friend's profile picture and local row, restart the
 * loader and show a success toast; otherwise a toast reports that it is not possible.
 */
package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.UserProfileActivity;
import de.tordevo.dropya.adapter.FriendsCursorAdapter;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;

public class FriendsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private FriendsCursorAdapter mAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] uiBindFrom = { "name" };
		int[] uiBindTo = { R.id.name };

		mAdapter = new FriendsCursorAdapter(getActivity().getApplicationContext(),
				R.layout.friends_row, null,
				uiBindFrom, uiBindTo);
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
		
		// Long press is used for deletion while a normal tap goes to onListItemClick.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> lv, View v,
					int position, long id) {
				// The adapter's id is the cursor's _ID column, narrowed to int for the friend id.
				int fid = (int) id;
				// The name is read from the row's TextView rather than from the cursor.
				String fname = getFriendName(v);
				showDeleteFriendDialog(fid, fname);
				// Returning true consumes the long press, so the tap listener does not also fire
				// for it.
				return true;
			}
		});

	}
	
	private String getFriendName(View v) {
		TextView tv_name = (TextView) v.findViewById(R.id.name);
		return tv_name.getText().toString();
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent user_profile = new Intent(getActivity(), UserProfileActivity.class);
		// The id is put as a long, so the profile screen must read "extra_friend_id" as a long.
		user_profile.putExtra("extra_friend_id", id); 
		startActivity(user_profile);
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Same query as the request list but filtered on the confirmed status.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), 
				DropYaProvider.FRIENDS_URI,
				new String[] { BaseColumns._ID, "name" }, 
				"status=?", new String[] { String.valueOf(FriendRequest.FRIENDSHIP_CONFIRMED) }, 
				"name");
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor); 
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null); 		
	}
	
	/**
	 * The message is formatted from the delete_friend string with the friend's name;
	 * setCancelable(false) means only the yes or no buttons close the dialog.
	 */
	private void showDeleteFriendDialog( final int friendid, String friendName) {
		String deleteMsg = getString(R.string.delete_friend, friendName);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(deleteMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// the screen may be gone when the task ends
								final Context context = getActivity().getApplicationContext();
								new AsyncTask<Integer, Void, Boolean>() {
									
									

									      @Override 
									      protected Boolean doInBackground(Integer... id) {
									        
												String api_key = DropYaConfig.getApiKey(context);
												FriendRequest friendRequest = new FriendRequest(api_key);
									        	
									        	Friend f = new Friend();
									        	// id[0] is the friend id passed to execute below.
									        	f.iD = id[0];
									        	
									        	// The picture and the row are only removed after the
									        	// backend confirms the delete, so a failed request
									        	// keeps local data intact.
									        	if (friendRequest.deleteFriend(f)) {
													FriendDAO friendsDAO = new FriendDAO(context);
													friendsDAO.deleteProfilePicture(f.iD);
									        		friendsDAO.deleteFriend(f);
									        		return true;
									        	}
									        	else
									        		return false;
									      } 

									      @Override 
									      protected void onPostExecute(Boolean result) { 
									        if (result) {
									        	// The restart is guarded because a detached fragment
									        	// cannot use its loader manager.
									        	if (isAdded())
									        		getLoaderManager().restartLoader(0, null, FriendsFragment.this);
												mAdapter.notifyDataSetChanged();
												Toast.makeText(context, R.string.friendship_deleted, Toast.LENGTH_LONG).show();
									        }
									        else
												Toast.makeText(context, R.string.not_possible_at_the_moment, Toast.LENGTH_LONG).show();
									      }
									    }.execute(friendid); 
								
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// No is the only other way out of the non-cancelable dialog.
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
