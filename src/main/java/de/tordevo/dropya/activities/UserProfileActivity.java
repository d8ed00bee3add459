/*
 * Shows one friend's profile in the layout's fragment and picks where that Friend comes from by
 * checking the intent extras. A friend id or sender id is first looked up in the local FriendDAO.
 * On a miss, getFriend loads the friend from the backend on a background thread. A parceled Friend
 * is shown directly. setFriend's boolean is true when the friend is stored locally and false for a
 * friend fetched from the backend.
 */
package de.tordevo.dropya.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.UserProfileFragment;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;

public class UserProfileActivity extends SherlockFragmentActivity {
    private UserProfileFragment mProfileFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        // The fragment is declared in the layout, so it can only be found after setContentView has
        // inflated it.
        mProfileFragment = (UserProfileFragment) getSupportFragmentManager().findFragmentById(R.id.userprofilefragment);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(0xFF000000));
        FriendDAO fDAO = new FriendDAO(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Keys are tried in a fixed order: friend id, then a parceled Friend, then sender id.
            // If none of them is present, the fragment shows an error.
            if (extras.containsKey("extra_friend_id")) {
                // The id is read as a long with a default of 0, then narrowed to int for both the
                // DAO and the backend request.
                long id = extras.getLong("extra_friend_id", 0);
                Friend friend = fDAO.getFriend((int) id);
                if (friend == null) {
                    getFriend((int) id);
                } else {
                    mProfileFragment.setFriend(friend, true);
                }
            } else {
                if (extras.containsKey("extra_friend")) {
                    Friend friend = extras.getParcelable("extra_friend");
                    // The parceled friend itself is what gets shown; the DAO lookup only decides
                    // the flag, which is true when a row with the same iD is stored locally.
                    Friend test = fDAO.getFriend(friend.iD);
                    boolean isExisting = (test == null) ? false : true;
                    mProfileFragment.setFriend(friend, isExisting);
                } else if (extras.containsKey("extra_sender_id")) {
                    // Unlike the friend id, the sender id is read with getInt.
                    long id = extras.getInt("extra_sender_id");
                    Friend friend = fDAO.getFriend((int) id);
                    // A sender who isn't stored locally is fetched from the backend.
                    if (friend == null) {
                        getFriend((int) id);
                    } else {
                        mProfileFragment.setFriend(friend, true);
                    }
                } else {
                    mProfileFragment.showError();
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Every item, home included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void add_drop(View button) {
        mProfileFragment.add_drop(button);
    }

    /**
     * doInBackground reads the API key and runs the FriendRequest off the main thread.
     * onPostExecute then hands the result to the fragment on the UI thread, with the flag false
     * because this friend isn't stored locally.
     */
    private void getFriend(int id) {
        new AsyncTask<Integer, Integer, Friend>() {

            @Override
            protected Friend doInBackground(Integer... params) {
                String api_key = DropYaConfig.getApiKey(UserProfileActivity.this);

                FriendRequest friendRequest = new FriendRequest(api_key);

                Friend friend = friendRequest.getFriend(params[0]);
                return friend;
            }

            public void onPostExecute(Friend friend) {
                // A null result from the request shows the fragment's error state instead of a
                // profile.
                if (friend != null) {
                    mProfileFragment.setFriend(friend, false);
                } else {
                    mProfileFragment.showError();
                }
            }

        }.execute(id);
    }
}
