/*
 * Shows one of three lists chosen by the "num" argument: 0 lists activities, 1 received drops and
 * 2 the drops the app user sent. A CursorLoader built in onCreateLoader queries the content
 * provider, and onLoadFinished hands its cursor to the adapter for the list type. For the activity
 * list only, a background task fetches activities from the backend with the stored API key and
 * inserts them through the provider. It then restarts the loader so the list reloads, and
 * scrolling near the end fetches older activities. The loading flag, previousTotal and the footer
 * view are shared between onScroll and that task.
 */
package de.tordevo.dropya.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import de.tordevo.dropya.R;
import de.tordevo.dropya.adapter.ActivityCursorAdapter;
import de.tordevo.dropya.adapter.DropCursorAdapter;
import de.tordevo.dropya.util.DropUtils;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.ActivityRequest;
import de.tordevo.dropyalib.database.DatabaseTables;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.DropYaActivity;
import de.tordevo.dropyalib.utils.DateUtils;

import java.util.List;

/**
 * A fragment that shows a list of activities, received drops or sent drops
 *
 */
public class DropListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {
	/**
	 * List type taken from the "num" argument and also used as the loader id; it selects the
	 * adapter, the query and whether paging applies.
	 */
	int mNum;
	private static final int ACTIVITIES = 0;
	private static final int RECEIVED_DROPS = 1;
	private static final int SENT_DROPS = 2;
	//The adapter
	private DropCursorAdapter mAdapter;
	private ActivityCursorAdapter mActivityAdapter;
	private DropDAO mDropDAO;
	
	/**
	 * Backend key, read only for the activity list and passed to each activity request.
	 */
	private String api_key = null;
	/**
	 * True while a refresh task runs, so onScroll starts at most one fetch at a time.
	 */
	private boolean loading = false;
	/**
	 * Adapter row count when the last refresh began; onScroll fetches older rows only once the
	 * list has grown past it.
	 */
	private int previousTotal = 0;
	/**
	 * Footer shown at the end of the activity list while a refresh is running.
	 */
	private View loadingView = null;
	
	
	/**
	 * The list type travels in the arguments bundle, so it is restored when the framework
	 * recreates the fragment.
	 */
	public static DropListFragment newInstance(int num){
		DropListFragment f = new DropListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fragment falls back to the received-drops list.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		if (mNum==0)
			api_key = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("app_api_key", null);
		mDropDAO = new DropDAO(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
		// Inflated without a parent because it is only added later as a list footer.
		loadingView = inflater.inflate(R.layout.list_loading_layout, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Activity list: bind the object and action columns, add the loading footer before
		// setListAdapter (which older ListView versions require), load the newest activities, then
		// enable paging on scroll.
		if(mNum < 1){
			//Create an empty adapter we will use to display the loaded data.
			String[] uiBindFrom = {"object", "action"};
			int[] uiBindTo = new int[] { R.id.tv_text, R.id.tv_time };

			mActivityAdapter = new ActivityCursorAdapter(getActivity().getApplicationContext(), R.layout.activity_layout, null, uiBindFrom, uiBindTo);
			this.getListView().addFooterView(loadingView);
			setListAdapter(mActivityAdapter);
			refreshActivities(false);
			getListView().setOnScrollListener(this);
		}
		else{
			
			//Create an empty adapter we will use to display the loaded data.
			String[] uiBindFrom = { "sender_name", "text"};
			int[] uiBindTo = new int[] { R.id.tv_text, R.id.tv_time };
	
			// The last argument is true only for the sent-drops list.
			mAdapter = new DropCursorAdapter(getActivity().getApplicationContext(), R.layout.activity_layout, null, uiBindFrom, uiBindTo, mNum > 1);
			setListAdapter(mAdapter);
		}
		
		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		this.getLoaderManager().initLoader(mNum, null, this);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if(mNum > 0){
			// Drops are looked up by the clicked row id; rows of the activity list (mNum 0) do
			// nothing on click.
			Drop drop = mDropDAO.findDrop(Long.valueOf(id).intValue());
			if(drop != null){
				Intent i = DropUtils.explode(getActivity(), drop);
				startActivity(i);
			}
		}
	}
	
	
	
	/** 
	 * Creates the loader for the list type of this fragment
	 *
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = null;
		String[] selectionArgs = null;
		CursorLoader cursorLoader = null;
		// Chooses by mNum rather than by the id parameter; a value outside the three types leaves
		// the loader null.
		switch(mNum){
			case ACTIVITIES:
				cursorLoader = new CursorLoader(getActivity(), DropYaProvider.ACTIVITIES_URI, DatabaseTables.ActivityTbl.ALL_COLUMNS, selection, selectionArgs, "timestamp" + " DESC");
				break;
			case RECEIVED_DROPS:
				// Received drops: every row whose seen value is above -1, highest seen value
				// first.
				selection = "seen" + ">?";
				selectionArgs = new String[]{-1 + ""};
				cursorLoader = new CursorLoader(getActivity(), DropYaProvider.DROPS_URI, DatabaseTables.DropTbl.DROP_LIST_COLUMNS, selection, selectionArgs, "seen" + " DESC");
				break;
			case SENT_DROPS:
				selection = "sender" + "=?";
				
				// Sent drops: rows whose sender is the app user's id, newest row id first.
				int my_id = (new FriendDAO(getActivity())).getAppUserId();
				selectionArgs = new String[]{my_id + ""};
				cursorLoader = new CursorLoader(getActivity(), DropYaProvider.DROPS_URI, DatabaseTables.DropTbl.DROP_LIST_COLUMNS, selection, selectionArgs, "_id" + " DESC");
				break;
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		if(mNum < 1)
			mActivityAdapter.swapCursor(cursor);
		else
			mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		if(mNum < 1)
			mActivityAdapter.swapCursor(null);
		else
			mAdapter.swapCursor(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fetches older activities when the last row or the footer is visible and the count has
		// grown since the last refresh. totalItemCount includes the footer, so with 20 rows
		// previousTotal is 20 and totalItemCount is 21; 21-1 is not above 20, so nothing is
		// fetched until new rows arrive.
		if(totalItemCount >= visibleItemCount && totalItemCount-1 > previousTotal && (firstVisibleItem + visibleItemCount >= totalItemCount-1)){
			if(!loading){
				refreshActivities(true);
				
			}
		}
		
	}
	
	/**
	 * With oldActivities false, asks for activities after the latest stored timestamp; with true,
	 * asks from the earliest stored timestamp and passes 100 as a second argument. Results are
	 * inserted through the provider and the activity loader is restarted.
	 */
	private void refreshActivities(final boolean oldActivities){
		new AsyncTask<Void, Integer, Boolean>(){
			
			@Override
            public void onPreExecute() {
				// Runs on the main thread before the background work, so the flag and
				// previousTotal are set before any further scroll event.
				loading = true;
				loadingView.setVisibility(View.VISIBLE);
				previousTotal = getListAdapter().getCount();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// Returns false when the fragment is detached, since the content resolver comes
				// from the activity.
				if(getActivity() == null)
					return false;
				ContentResolver cr = getActivity().getContentResolver();
				// The same aggregate expression is used as projection and as column name, so the
				// two strings must stay identical.
				String decision = (oldActivities)?"MIN(":"MAX(";
				Cursor c = cr.query(DropYaProvider.ACTIVITIES_URI, new String[]{ decision + "timestamp" + ")"}, null, null, null);
				int maxTimeIndex = c.getColumnIndex(decision + "timestamp" +")");

				// Stays -1 only when the query returns no row; then nothing is fetched and the
				// result is false.
				long timestamp = -1;
				if(c.moveToFirst())
					timestamp = c.getLong(maxTimeIndex);
				c.close();
				
				if(timestamp > -1){
					DropYaConfig.Log("Time: " + timestamp);
					ActivityRequest activityRequest = new ActivityRequest(api_key);
					List<DropYaActivity> activities;
					if(!oldActivities)
						activities = activityRequest.fetchEvents(DateUtils.getFormattedDate(timestamp));
					else
						activities = activityRequest.fetchEvents(DateUtils.getFormattedDate(timestamp),100);
						
					for(DropYaActivity a: activities){
						// Sets timeStamp from the activity's date before it is stored in the
						// timestamp column.
						a.setTimeStamp(a.date);
						ContentValues values = new ContentValues();
						values.put("object", a.object);
						values.put("action", a.action);
						values.put("item", a.item);
						values.put("timestamp", a.timeStamp);
						cr.insert(DropYaProvider.ACTIVITIES_URI, values);
					}
					return true;
				}
				
				return false;
			}
			
			@Override
            public void onPostExecute(Boolean result) {
				// getListView and getLoaderManager can throw IllegalStateException when the
				// fragment has no view or is detached; catching it lets the footer and flag below
				// still be reset.
				try{
					if(result && DropListFragment.this.getListView() != null){
						// Restarting loader 0, the activity list, reloads the rows; the selected
						// position is restored afterwards.
						int position = DropListFragment.this.getListView().getSelectedItemPosition();
						DropListFragment.this.getLoaderManager().restartLoader(0, null, DropListFragment.this);
						DropListFragment.this.getListView().setSelection(position);
					}
				}catch(IllegalStateException E){
					
				}
				
				loadingView.setVisibility(View.GONE);
				loading = false;
			}
		}.execute();
	}

}
