/*
 * Lists the drops that match a query passed in as a string, split into an active list and an
 * inactive list; a horizontal swipe on the header text switches between them. The string is parsed
 * into a QueryBuilder. Each loader restart adds the active condition and ordering for the current
 * list and builds a CursorLoader whose cursor is swapped into DropCursorAdapter. Tapping an
 * allowed drop marks it read, tells the backend service and opens it. While resumed, the fragment
 * forwards passive location fixes to the adapter.
 */
package de.tordevo.dropya.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.DropNotificationActivity;
import de.tordevo.dropya.adapter.DropCursorAdapter;
import de.tordevo.dropya.util.DropUtils;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.database.QueryBuilder;
import de.tordevo.dropyalib.exceptions.MissingQueryParameterException;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.services.BackendService;

/**
 * 
 * Fragment showing a list of the drops matching a given query.
 *
 */
public class DropFilterListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, LocationListener {

	private DropDAO mDropDAO;

	/**
	 * Non-null after the first onActivityCreated, which keeps the adapter and loader from being
	 * built twice.
	 */
	private Loader<Cursor> dropLoader = null;

	/**
	 * Selects the list: true for active drops, false for inactive ones. onCreateLoader and the
	 * swipe handler both read it.
	 */
	private boolean showActiveDrops = true;
	private TextView tv_swipe_list;

	private QueryBuilder mQuery;
	private DropCursorAdapter mAdapter;

	/**
	 * The unmodified query string, kept so that switchList can rebuild a QueryBuilder without the
	 * conditions added for the previous list.
	 */
	private String query;

	private int app_user_id;

	/**
	 * This variant stores no "fromNotification" key, so onActivityCreated falls back to false.
	 */
	public static DropFilterListFragment newInstance(QueryBuilder qb) {

		DropFilterListFragment f = new DropFilterListFragment();

		Bundle args = new Bundle();
		args.putString("query", qb.toString());
		f.setArguments(args);

		return f;
	}

	public static DropFilterListFragment newInstance(QueryBuilder qb,
			boolean fromNotification) {

		DropFilterListFragment f = new DropFilterListFragment();

		Bundle args = new Bundle();
		args.putString("query", qb.toString());
		args.putBoolean("fromNotification", fromNotification);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDropDAO = new DropDAO(getActivity());
		FriendDAO friendDAO = new FriendDAO(getActivity());
		// Read once; onListItemClick uses it so the user's own drops always open.
		app_user_id = friendDAO.getAppUserId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The outer layout is inflated without a parent, and the standard ListFragment view is
		// nested in its content_frame.
		RelativeLayout fullLayout = (RelativeLayout) inflater.inflate(
				R.layout.drop_filterlist_layout, null);
		tv_swipe_list = (TextView) fullLayout.findViewById(R.id.tv_swipe_list);

		final GestureDetector swipeDetector = new GestureDetector(
				getActivity(), new SwipeDetector());

		tv_swipe_list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !swipeDetector.onTouchEvent(event);
			}
		});

		FrameLayout contentFrame = (FrameLayout) fullLayout
				.findViewById(R.id.content_frame);

		// super.onCreateView builds the standard list, progress and empty views, so setListShown
		// and setEmptyText keep working after nesting.
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);

		contentFrame.addView(v);

		// Only the notification screen shows the headline.
		if (getActivity() instanceof DropNotificationActivity) {
			TextView headline = (TextView) fullLayout.findViewById(R.id.tv_headline);
			headline.setText(R.string.received_drops);
			headline.setVisibility(View.VISIBLE);
		}

		return fullLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		String queryString = bundle.getString("query");
		query = queryString;

		boolean fromNotification = false;
		if (bundle.containsKey("fromNotification"))
			fromNotification = bundle.getBoolean("fromNotification");

		// Notification launches start on the inactive list and hide the swipe text, so no swipe
		// can switch lists.
		if (fromNotification) {
			showActiveDrops = false;
			tv_swipe_list.setVisibility(View.GONE);
		}

		// If parsing fails, mQuery stays null and onCreateLoader returns no loader.
		try {
			mQuery = new QueryBuilder(queryString);
		} catch (MissingQueryParameterException e) {
			e.printStackTrace();
		}

		if (dropLoader == null) {
			// define the adapter, which interacts with the data from the
			// database
			String[] uiBindFrom = { "sender_name", "text" };
			int[] uiBindTo = { R.id.tv_text, R.id.tv_time };

			// Create a simple cursor adapter and set it to display
			mAdapter = new DropCursorAdapter(getActivity()
					.getApplicationContext(), R.layout.item_drop_layout, null,
					uiBindFrom, uiBindTo, (getActivity() instanceof DropNotificationActivity));

			if (getActivity() instanceof DropNotificationActivity) {
				setEmptyText(getActivity().getString(R.string.no_unread_drops));
			} else
				setEmptyText(getActivity().getString(R.string.no_drops_on_map));
			setListAdapter(mAdapter);

			// The progress view stays up until onLoadFinished calls setListShown(true).
			setListShown(false);

			// Loader id 0 is shared with switchList and setQuery, so each restart replaces the
			// previous load.
			dropLoader = getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// id is the row id of the clicked cursor row, cast to int for the DAO lookup.
		Drop drop = mDropDAO.findDrop((int) id);
		if (drop != null) {
			// only seen drops, drops with visibility 0 or my own drops
			// may be opened
			if (drop.seen > 0
					|| drop.visibility == Drop.VISIBILITY_VISIBLE
					|| drop.sender_id == app_user_id) {
				markAsRead(drop);
				Intent i = DropUtils.explode(getActivity(), drop);
				startActivity(i);
			} else {
				// For example, another user's unseen drop that is not visible gets this toast and
				// is not opened.
				Toast.makeText(getActivity(), R.string.not_triggered,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only unread drops are written back, so the backend is told once per drop.
	 */
	private void markAsRead(Drop drop) {
		if (!drop.read) {
			drop.read = true;
			mDropDAO.updateDrop(drop);

			// notify backend of read drop
			getActivity().startService(
					new Intent(BackendService.ACTION_CONFIRM_READ_DROPS));
		}
	}

	/**
	 * Treats a fling with more than 40 pixels of horizontal travel as a swipe. For example, x
	 * going from 200 to 150 is a 50-pixel right-to-left swipe, which switches to the inactive list
	 * only while the active list is shown; a left-to-right swipe switches back.
	 */
	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 40;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Right To Left swipe
			if ((e1.getX() - e2.getX()) > 0
					&& (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
				if (showActiveDrops)
					switchList();
			}
			// Left To Right swipe
			else if ((e1.getX() - e2.getX()) < 0
					&& (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
				if (!showActiveDrops)
					switchList();
			}
			// The result of the base implementation is returned whether or not a switch happened.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Flips the list, updates the label and rebuilds mQuery from the saved string, so the
	 * condition added for the old list is not carried into the next load.
	 */
	private void switchList() {
		showActiveDrops = !showActiveDrops;

		tv_swipe_list
				.setText(getString(showActiveDrops ? R.string.filterlist_unread
						: R.string.filterlist_read));
		try {
			mQuery = new QueryBuilder(query);
		} catch (MissingQueryParameterException e) {
			e.printStackTrace();
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		// create query based on user's filter selection
		CursorLoader cursorLoader = null;

		// A null mQuery produces a null loader.
		if (mQuery != null) {
			// The active list shows active = 1 ordered by valid_to; the inactive list shows active
			// = 0 ordered by "read,seen".
			mQuery.and("active", " = ",
					showActiveDrops ? " 1" : " 0");
			if (showActiveDrops) {
				mQuery.orderBy("valid_to", true);
			} else {
				mQuery.orderBy("read,seen", false);
			}

			cursorLoader = new CursorLoader(getActivity(), mQuery.getUri(),
					mQuery.getProjection(), mQuery.getSelection(),
					mQuery.getSelectionArgs(), mQuery.getOrderBy());
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves closing the old cursor to the loader.
		mAdapter.swapCursor(cursor);
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	/**
	 * The builder passed in becomes mQuery, so onCreateLoader adds its conditions to the caller's
	 * object.
	 */
	public void setQuery(QueryBuilder qBuilder) {
		mQuery = qBuilder;
		query = qBuilder.toString();
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// set the location only passively so that no system power is used
		LocationManager locMan = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// Zero time and distance deliver every passive fix; the passive provider only relays fixes
		// that other requests produce.
		locMan.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f,
				this);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocationManager locMan = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// Pairs with the registration in onResume, so no updates arrive while paused.
		locMan.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// mAdapter is only created in onActivityCreated, so a fix can arrive before it exists.
		if (mAdapter != null) {
			mAdapter.updateLocation(location);
		}
	}

	/**
	 * Provider and status changes are ignored; only new fixes matter here.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
