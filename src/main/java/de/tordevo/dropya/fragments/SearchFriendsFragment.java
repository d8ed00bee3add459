/*
 * Searches for people by name as the user types, on Enter or the search key, or with the search
 * button, and lists the results; tapping a row opens that person's profile. Every search goes
 * through searchAsync, which checks connectivity and runs a FriendRequest search in an AsyncTask
 * with the API key read from default shared preferences in onCreate. Searches may overlap, so they
 * share a running-search counter that drives a single progress bar. Each finished search replaces
 * the list adapter that the click listener reads from.
 */
package de.tordevo.dropya.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.UserProfileActivity;
import de.tordevo.dropya.adapter.LazyAdapter;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.util.List;

public class SearchFriendsFragment extends Fragment {
	private ListView listView;
	private EditText et_search;
	private Button bt_search;
	private LazyAdapter friendsAdapter;
	private ProgressBar searchInProgress;
	/**
	 * Counts searches that have started but not yet delivered a result; it is raised in
	 * onPreExecute and lowered in onPostExecute, which both run on the main thread.
	 */
	private int runningSearches = 0;

	private String api_key;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Null when the preference was never stored; the value is handed unchanged to every
		// FriendRequest built by searchAsync.
		api_key = prefs.getString("app_api_key", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.friend_search_layout, container,
				false);
		listView = (ListView) v.findViewById(R.id.lv_friends);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> lv, View v, int position,
					long id) {

				Intent intent = new Intent(getActivity(),
						UserProfileActivity.class);
				// friendsAdapter is set after every search, so a click maps onto the latest list.
				intent.putExtra("extra_friend",
						friendsAdapter.getItem(position));
				startActivity(intent);
			}

		});

		et_search = (EditText) v.findViewById(R.id.et_search_friend);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				boolean handled = false;

				// A hardware Enter comes as a key-down event, the soft keyboard's search key as
				// its action without an event.
				if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAsync(false);

					handled = true;
				}

				return handled;
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Together with the next check, a typing search fires at length 3 and then at
				// every length from 6 up: lengths 1, 2, 4 and 5 trigger nothing, 6 and 9 pass this
				// test, and 7 and 8 pass the next one. Deleting characters also triggers searches
				// at these lengths.
				if (s.length() > 0 && s.length() % 3 == 0) {
					searchAsync(true);
				}
				if (s.length() > 5 && s.length() % 3 != 0) {
					searchAsync(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		bt_search = (Button) v.findViewById(R.id.bt_search);
		bt_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchClicked(v);
			}
		});

		searchInProgress = (ProgressBar) v
				.findViewById(R.id.pg_search_in_progress);
		return v;
	}

	/**
	 * With an empty field it only focuses the field and asks for the soft keyboard instead of
	 * searching.
	 */
	public void searchClicked(View button) {
		if (et_search.getText().toString().equals("")
				|| et_search.getText() == null) {
			InputMethodManager im = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			et_search.requestFocus();
			im.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
		} else {
			searchAsync(false);
		}
	}

	private void searchAsync(final boolean typing) {
		// The text is read now and passed to execute, so the background search uses what was in
		// the field when the search began, even if typing goes on.
		String searchString = et_search.getText().toString();

		// Offline, only a toast is shown: no task starts, so the counter, the progress bar and the
		// enabled state stay as they are.
		if (!ErrorCode.isOnline(getActivity())) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<String, Void, List<Friend>>() {

				@Override
				protected void onPreExecute() {
					// The loading circle is toggled when the first search starts and when the last
					// running one ends, so overlapping searches from typing keep it shown.
					if (runningSearches++ == 0)
						switchLoadingCircle();
					// Searches started by typing leave the field editable and the keyboard up so
					// the user can keep typing; explicit searches lock both controls until a
					// result arrives.
					if (!typing) {
						et_search.setEnabled(false);
						bt_search.setEnabled(false);

						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								et_search.getWindowToken(), 0);
					}
				}

				@Override
				protected List<Friend> doInBackground(String... searchString) {

					FriendRequest request = new FriendRequest(api_key);
					List<Friend> people = request.search(searchString[0]);
					return people;
				}

				@Override
				protected void onPostExecute(List<Friend> people) {

					if (--runningSearches == 0)
						switchLoadingCircle();
					// Both controls are enabled again after every search, whether or not that
					// search disabled them.
					et_search.setEnabled(true);
					bt_search.setEnabled(true);

					// the list's own context stays when the screen is left while searching
					friendsAdapter = new LazyAdapter(listView.getContext(),
							R.layout.friends_row, people);
					// Each finished search replaces the whole list, so when searches overlap, the
					// one finishing last decides what is shown, not necessarily the one started
					// last.
					listView.setAdapter(friendsAdapter);
				}
			}.execute(searchString);
		}
	}

	/**
	 * Flips the visibility from its current state rather than setting it, so it must be called
	 * exactly once when the first search starts and once when the last ends; the runningSearches
	 * counter keeps those calls paired.
	 */
	private void switchLoadingCircle() {
		if (searchInProgress.getVisibility() == View.GONE) {
			searchInProgress.setVisibility(View.VISIBLE);
		} else {
			searchInProgress.setVisibility(View.GONE);
		}
	}
}
