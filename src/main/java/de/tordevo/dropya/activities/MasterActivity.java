/*
 * Main screen that shows drops either on a Google map or in a filtered list, switched by two
 * action bar tabs, with a side drawer for navigation, the drop service switch and a full data
 * refresh. Drop selection starts as a query string in mQuery, built by setDefaultQuery from saved
 * filter preferences and later replaced by results from DropFilterActivity. Each use wraps that
 * string in a fresh QueryBuilder: the map overlay gets it unchanged, while the list tab gets it
 * narrowed to the map's visible bounds. Broadcasts update single markers or trigger a reload, and
 * an alarm is kept pointing at the next drop whose validity ends. onCreate must run
 * initMapFragment before setUpMapIfNeeded, and it builds mIntentFilter before onResume registers
 * mIntentReceiver with it.
 */
package de.tordevo.dropya.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.facebook.Session;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import de.tordevo.dropya.R;
import de.tordevo.dropya.adapter.NavigationDrawerAdapter;
import de.tordevo.dropya.fragments.DropFilterFragment;
import de.tordevo.dropya.fragments.DropFilterListFragment;
import de.tordevo.dropya.fragments.LocationHintDialogFragment;
import de.tordevo.dropya.fragments.ServiceHintDialogFragment;
import de.tordevo.dropya.map.DropMarkerOverlay;
import de.tordevo.dropya.service.DropService;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.database.QueryBuilder;
import de.tordevo.dropyalib.exceptions.MissingQueryParameterException;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.services.BackendService;
import de.tordevo.dropyalib.services.DropDeleteService;
import de.tordevo.dropyalib.utils.ActionBarUtils;
import de.tordevo.dropyalib.utils.ErrorCode;
import de.tordevo.dropyalib.utils.LocationTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the map, the list fragment, the drawer and both broadcast receivers, and
 * answers the stop callback of ServiceHintDialogFragment.
 */
public class MasterActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, ServiceHintDialogFragment.ServiceDialogCallback {
	/**
	 * Request code passed with each launch of DropFilterActivity and matched again in
	 * onActivityResult.
	 */
	private static final int FILTER_REQUEST = 0;
	/**
	 * Fragment tags let onCreate and initMapFragment find fragments that already exist after a
	 * recreation instead of adding duplicates.
	 */
	private static final String LIST_FRAGMENT_TAG = "list";
	private static final String MAP_FRAGMENT_TAG = "map";
	/**
	 * Tab ids are stored as the tabs' tags, kept in mCurrentPage and saved under "currentTab", so
	 * these values must stay distinct.
	 */
	private static final int TAB_MAP = 0;
	private static final int TAB_LIST = 1;

	/**
	 * Retained across configuration changes, so after a rotation it is found again by
	 * MAP_FRAGMENT_TAG.
	 */
	private SupportMapFragment mMapFragment;
	// container to hold the DropFilterListFragment
	private DropFilterListFragment mListFragment;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] classNames;
	private String[] title;
	private int[] icon;
	private NavigationDrawerAdapter mMenuAdapter;

	private ActionBar.Tab map_tab;
	private ActionBar.Tab list_tab;

	private GoogleMap mMap;
	private ImageView iv_help;

	/**
	 * Stays null until setUpMap has run, which is why every user of the overlay checks for null
	 * first.
	 */
	private DropMarkerOverlay mDropMarkerOverlay;
	private DropDAO mDropDAO;

	private MenuItem mapItem;

	/**
	 * Rebuilt from mQuery each time it is used, so any map-region conditions added by
	 * extendQueryByRegion last only until the next rebuild.
	 */
	private QueryBuilder mQueryBuilder;
	/**
	 * The filter query as a string; the only lasting form of the current selection.
	 */
	private String mQuery;
	private int mCurrentPage = TAB_MAP;
	/**
	 * True only between onCreate starting the service and the next onResume, which then skips its
	 * hint update once.
	 */
	private boolean serviceStartedInOnCreate = false;
	private RelativeLayout rl_hint;
	/**
	 * Both alarm fields stay null until startDeleteService has run; mIntentReceiver only
	 * reschedules when they are set.
	 */
	private AlarmManager delInvalidAlarm;
	private PendingIntent delInvalidIntent;

	private ImageButton ib_write;
	private ImageButton ib_read;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.drawer_master);

		rl_hint = (RelativeLayout) findViewById(R.id.rl_hint);
		iv_help = (ImageView) findViewById(R.id.iv_help);
		ib_write = (ImageButton) findViewById(R.id.bt_write);
		ib_read = (ImageButton) findViewById(R.id.bt_read);
		mDropDAO = new DropDAO(this);
		// Runs before the map and tabs exist, so the first map refresh and the first list query
		// already have a query string.
		setDefaultQuery();

		// initialize fragments
		initMapFragment();
		// getMap can still return null here because the fragment was only just committed; onResume
		// and onCreateOptionsMenu retry.
		setUpMapIfNeeded();
		initTabs();

		// Schedules the deletion alarm for the drop that expires next, if there is one.
		searchNextInvalidDrop();

		// Restore current page
		if (savedInstanceState != null) {
			// On recreation the retained fragments are looked up again, and the saved tab is
			// reselected so the right fragment shows.
			mCurrentPage = savedInstanceState.getInt("currentTab");
			mMapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentByTag(MAP_FRAGMENT_TAG);
			mListFragment = (DropFilterListFragment) getSupportFragmentManager()
					.findFragmentByTag(LIST_FRAGMENT_TAG);
			getSupportActionBar().selectTab(
					mCurrentPage == TAB_MAP ? map_tab : list_tab);
		}

		// The service is started only when Google Play services are present; onResume finishes the
		// activity in the other case.
		if (ErrorCode.isGooglePlayServicesAvailable(getApplicationContext())) {
			// start the drop service if Google Play services are available
			if (!DropService.SERVICE_RUNNING) {
				toggleService();
				switchLocationEntry();
				// toggleService has already hidden the hint; this flag keeps the first onResume
				// from overwriting that.
				serviceStartedInOnCreate = true;
			}
		}

		showLocationDialog();
		startLogoutReceiver();

		// Built once here; onResume registers mIntentReceiver with it and onPause unregisters it.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("action_dataset_changed");

		// show the tutorial only once per app user
		FriendDAO dao = new FriendDAO(this);
		int userId = dao.getAppUserId();
		// One preference key per app user, for example user 42 gives "42_tut_01", so each user
		// sees the first-run tutorial once.
		String key = userId + "_tut_01";
		boolean startTut = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(key, true);

		if (startTut) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			// The flag is cleared before the tutorial starts, so it is not shown again even if the
			// tutorial is left early.
			editor.putBoolean(key, false); // value to store
			editor.commit();
			TutorialActivity.startTutorial(this, R.drawable.erster_screen, true);
		}

		iv_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The help icon replays the same tutorial on demand, passing false where the first
				// run passes true.
				TutorialActivity.startTutorial(MasterActivity.this, R.drawable.erster_screen,
						false);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the tab index is saved; the fragments themselves are retained and found again by
		// tag.
		savedInstanceState.putInt("currentTab", mCurrentPage);
		super.onSaveInstanceState(savedInstanceState);
	}

	// reuses the map fragment if it was already added, otherwise creates and
	// adds a new one
	private void initMapFragment() {
		// Reuses a fragment that survived recreation; only a missing one is created and added to
		// the container.
		mMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			// Retaining the instance keeps the map fragment alive across rotations, matching the
			// lookup by tag in onCreate.
			mMapFragment.setRetainInstance(true);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(R.id.container, mMapFragment,
					MAP_FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
	}

	private void initTabs() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// Tab mode is needed for the map and list tabs; both tabs report to this activity's
		// TabListener methods.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		map_tab = actionBar.newTab().setText(R.string.map)
				.setTabListener(this);
		// The tag is read back as an Integer in onTabSelected and onTabUnselected to tell the tabs
		// apart.
		map_tab.setTag(TAB_MAP);
		actionBar.addTab(map_tab);

		list_tab = actionBar.newTab().setText(R.string.list)
				.setTabListener(this);
		list_tab.setTag(TAB_LIST);
		actionBar.addTab(list_tab);

		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setHomeButtonEnabled(true);

		ActionBarUtils.changeActionBarTextSize(this, actionBar);

		// classNames and title are indexed by drawer position; selectItem treats 0 to 3 as
		// activity names, 4 as the service switch and higher positions as the refresh entry.
		classNames = getResources().getStringArray(R.array.menu_classes);
		title = getResources().getStringArray(R.array.menu_array);
		// Six icons, one per drawer row, in the same order as the title array.
		icon = new int[] { R.drawable.m_freunde, R.drawable.m_einstellungen,
				R.drawable.m_my_profile, R.drawable.m_about,
				R.drawable.m_service, R.drawable.m_aktualisieren };
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Set the drawer shadow
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		mMenuAdapter = new NavigationDrawerAdapter(this, title, icon);

		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Takes the first drop the DAO returns and uses its validTo as the alarm time; with no drop,
	 * or a validTo of -1, nothing is scheduled.
	 */
	private void searchNextInvalidDrop() {
		long delTime = -1;
		Drop mDrop = null;
		List<Drop> mDrops = mDropDAO.fetchNextInvalidDrop();
		if (mDrops.size() != 0) {
			mDrop = mDrops.get(0);
			delTime = mDrop.validTo;
		}
		if (delTime != -1)
			startDeleteService(delTime, mDrop.iD);
	}

	/**
	 * Uses request code 0 and FLAG_UPDATE_CURRENT, so each call yields the same PendingIntent with
	 * the new "id" extra, and AlarmManager.set then replaces any alarm set before.
	 */
	private void startDeleteService(long dTime, int id) {
		Intent intent = new Intent(this, DropDeleteService.class);
		intent.putExtra("id", id);
		delInvalidIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		delInvalidAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time is reached.
		delInvalidAlarm.set(AlarmManager.RTC_WAKEUP, dTime, delInvalidIntent);
	}

	/**
	 * Shows a hint dialog unless both GPS and network location are on. Gps on and network off on a
	 * device that has network location asks for network too; the reverse asks for GPS. Every other
	 * case, such as both off, or GPS off on a device without GPS hardware, shows the general "no
	 * location services" text.
	 */
	private void showLocationDialog() {
		int text;
		LocationManager mLocationManager;
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gpsenabled = mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkenabled = mLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean hasGPS = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_GPS);
		boolean hasNetwork = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_NETWORK);

		if (!gpsenabled || !networkenabled) {
			if (gpsenabled && !networkenabled && hasNetwork) {
				text = R.string.activate_also_network;
			} else if (!gpsenabled && hasGPS && networkenabled) {
				text = R.string.activate_also_gps;
			} else {
				text = R.string.no_location_services;
			}

			DialogFragment newFragment = LocationHintDialogFragment
					.newInstance(text);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without Play services the map cannot work, so a running service is stopped and the
		// activity closes.
		if (!ErrorCode.isGooglePlayServicesAvailable(getApplicationContext())) {
			if (DropService.SERVICE_RUNNING) {
				toggleService();
				serviceStartedInOnCreate = false; // stop the drop service
			}
			Toast.makeText(getApplicationContext(),
					"Google Play services not available", Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			setUpMapIfNeeded();
			// Registered only in this branch, which is why onPause has to handle an unregister of
			// a receiver that was never registered.
			registerReceiver(mIntentReceiver, mIntentFilter);

			// refresh map type
			int mapType = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("pref_google_map_type",
							GoogleMap.MAP_TYPE_NORMAL);

			if (mMap != null) {
				mMap.setMapType(mapType);
				// Reads the type back from the map so the button icons follow whatever type the
				// map actually took.
				mapType = mMap.getMapType();
				// Light (_w) button icons go on the normal map and the others on any other type.
				ib_read.setImageResource(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.drop_read_state_w
								: R.drawable.drop_read_state);
				ib_write.setImageResource(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.drop_legen_state_w
						: R.drawable.drop_legen_state);
			}
			
			// refresh drops on map according to query
			refreshDropsOnMap();

			if (!serviceStartedInOnCreate) {
				// The hint shows only while the drop service is not running.
				rl_hint.setVisibility(DropService.SERVICE_RUNNING ? View.GONE
						: View.VISIBLE);
			} else {
				serviceStartedInOnCreate = false;
			}
		}
	}

	/**
	 * Wraps the plain mQuery, with no map bounds, and gives it to the overlay; a failing query is
	 * printed and the overlay keeps its old one.
	 */
	private void refreshDropsOnMap() {
		try {
			mQueryBuilder = new QueryBuilder(mQuery);
			// without a map there is no overlay yet
			if (mDropMarkerOverlay != null)
				mDropMarkerOverlay.setQuery(mQueryBuilder);
		} catch (MissingQueryParameterException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mMap != null) {
			// save map position
			LatLng lastPosition = mMap.getCameraPosition().target;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			editor.putFloat("pref_google_map_last_lat",
					(float) lastPosition.latitude);
			editor.putFloat("pref_google_map_last_lng",
					(float) lastPosition.longitude);
			editor.putFloat("pref_google_map_zoom", mMap
					.getCameraPosition().zoom);
			editor.commit();

		}

		// After onResume finishes early the receiver was never registered, and unregisterReceiver
		// then throws IllegalArgumentException, caught here.
		try {
			unregisterReceiver(mIntentReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The map object is fetched only once; later calls return at once when mMap is already set.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = mMapFragment.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// Turns on the my-location layer and hides zoom controls, then centers the camera at zoom
		// 15.5.
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		// set position to last known location
		Location last = LocationTools.getLastBestLocation(this);
		// The last device location wins; only without one is the position saved by onPause used.
		if (last != null) {
			CameraPosition LOCATION = new CameraPosition.Builder()
					.target(new LatLng(last.getLatitude(), last.getLongitude()))
					.zoom(15.5f).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(LOCATION));
		} else {
			// set position to last saved map position
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			float lastLat = sp.getFloat("pref_google_map_last_lat",
					-1f);
			float lastLng = sp.getFloat("pref_google_map_last_lng",
					-1f);
			// -1 is the default meaning nothing was saved, so a saved coordinate equal to -1 is
			// treated the same way.
			if (!(lastLat == -1f || lastLng == -1f)) {
				CameraPosition LOCATION = new CameraPosition.Builder()
						.target(new LatLng(lastLat, lastLng))
						.zoom(15.5f).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(LOCATION));
			}
		}
		// overlay showing the drops on the map; onResume fills it
		mDropMarkerOverlay = new DropMarkerOverlay(this, mMap, false);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Sets mCurrentPage first, so onBackPressed and onCreateOptionsMenu see the new tab.
		mCurrentPage = (Integer) tab.getTag();
		switch (mCurrentPage) {
		case TAB_MAP:
			// The read, write and help buttons belong to the map view and are shown only on the
			// map tab.
			ib_read.setVisibility(View.VISIBLE);
			ib_write.setVisibility(View.VISIBLE);
			iv_help.setVisibility(View.VISIBLE);
			// initialize map if needed
			if (mMapFragment == null) {
				mMapFragment = SupportMapFragment.newInstance();
				mMapFragment.setRetainInstance(true);
				ft.add(R.id.container, mMapFragment, MAP_FRAGMENT_TAG);
			} else if (mMapFragment.isHidden()) {
				ft.show(mMapFragment);
			}
			break;
		case TAB_LIST:
			// Narrows the query to the visible map area before the list is created or updated with
			// it.
			setQueryRegion();
			ib_read.setVisibility(View.GONE);
			ib_write.setVisibility(View.GONE);
			iv_help.setVisibility(View.GONE);
			// The first visit creates the list fragment with the region query; later visits pass
			// the current query and show the hidden fragment.
			if (mListFragment == null) {
				mListFragment = DropFilterListFragment
						.newInstance(mQueryBuilder);
				mListFragment.setRetainInstance(true);
				ft.add(R.id.container, mListFragment, LIST_FRAGMENT_TAG);
			} else if (mListFragment.isHidden()) {
				mListFragment.setQuery(mQueryBuilder);
				ft.show(mListFragment);
			}
			break;
		}
	}

	/**
	 * Reads the visible map bounds as left, top, right, bottom; without a map mQueryBuilder is
	 * left as it was.
	 */
	private void setQueryRegion() {
		if (mMap != null) {
			VisibleRegion vr = mMap.getProjection().getVisibleRegion();
			double left = vr.latLngBounds.southwest.longitude;
			double top = vr.latLngBounds.northeast.latitude;
			double right = vr.latLngBounds.northeast.longitude;
			double bottom = vr.latLngBounds.southwest.latitude;

			extendQueryByRegion(left, top, right, bottom);
		}
	}

	/**
	 * Starts again from mQuery so bounds never pile up over calls. Bounds left 13.3, top 52.6,
	 * right 13.5, bottom 52.4 add lng > 13.3, lat < 52.6, lng < 13.5 and lat > 52.4, using select
	 * for the first condition when the query has no selection yet.
	 */
	private void extendQueryByRegion(double left, double top, double right,
			double bottom) {
		try {
			mQueryBuilder = new QueryBuilder(mQuery);
			if (mQueryBuilder.getSelection() == null)
				mQueryBuilder.select("lng", ">", String.valueOf(left));
			else
				mQueryBuilder.and("lng", ">", String.valueOf(left));
			mQueryBuilder
					.and("lat", "<", String.valueOf(top))
					.and("lng", "<", String.valueOf(right))
					.and("lat", ">", String.valueOf(bottom));
		} catch (MissingQueryParameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever builder was built last, which holds the map bounds only when
	 * extendQueryByRegion ran after the latest rebuild.
	 */
	public QueryBuilder getQueryRegion() {
		return mQueryBuilder;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The map-type item is hidden whenever the map tab is left and shown again when the list
		// tab is left.
		switch ((Integer) tab.getTag()) {
		case TAB_MAP:
			// after a recreation on the list tab the menu doesn't exist yet
			if (mapItem != null)
				mapItem.setVisible(false);
			if (mMapFragment != null) {
				ft.hide(mMapFragment);
			}
			break;
		case TAB_LIST:
			if (mapItem != null)
				mapItem.setVisible(true);
			if (mListFragment != null)
				ft.hide(mListFragment);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		// recreated, the menu comes before onResume has set up the map
		setUpMapIfNeeded();
		mapItem = menu.findItem(R.id.action_map);
		// The map-type item is only visible while the map tab is current.
		mapItem.setVisible(mCurrentPage == TAB_MAP);
		if (mMap != null)
			mapItem.setIcon(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.satellit
					: R.drawable.karte);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The home logo, in both the native and the ActionBarSherlock id, toggles the drop service
		// and updates the drawer entry.
		case android.R.id.home:
		case R.id.abs__home:
			toggleService();
			switchLocationEntry();
			break;
		case R.id.menu_filter:
			Intent filter = new Intent(MasterActivity.this,
					DropFilterActivity.class);
			startActivityForResult(filter, FILTER_REQUEST);
			overridePendingTransition(R.anim.slide_up, R.anim.stay);
			break;
		case R.id.action_map:
			toggleMap();
			break;
		case R.id.action_menu:
			onMenuPressed();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		// The hardware menu key opens or closes the drawer instead of an options menu.
		case KeyEvent.KEYCODE_MENU:
			onMenuPressed();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void onMenuPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions 0 to 3 start the activity named in classNames, 4 switches the service, and any
	 * higher position reloads all data.
	 */
	private void selectItem(int position) {
		if (position < 4) {
			Intent intent = new Intent();
			String packagename = getPackageName();
			// The class name is resolved inside the app package, for example package plus
			// ".activities." plus classNames[0].
			intent.setComponent(new ComponentName(packagename, packagename
					+ ".activities." + classNames[position]));
			startActivity(intent);
		} else if (position == 4) {
			// Stopping the service goes through a confirmation dialog whose callback is
			// onServiceStopped; starting needs no confirmation.
			if (DropService.SERVICE_RUNNING) {
				ServiceHintDialogFragment newFragment = ServiceHintDialogFragment
						.newInstance(R.string.location_off_info);
				newFragment.setCallback(this);
				newFragment.show(getSupportFragmentManager(), "dialog");
			} else {
				toggleService();
				switchLocationEntry();
			}
		} else {
			if (isOnline()) {
				// The progress spinner stays on until mIntentReceiver receives action 3 after the
				// reload.
				setSupportProgressBarIndeterminateVisibility(true);
				startService(new Intent(BackendService.ACTION_LOAD_ALL));
				Toast.makeText(this, R.string.refreshing_all_data,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG)
						.show();
			}
		}
		// Marks the chosen row, sets the title from the same position and closes the drawer.
		mDrawerList.setItemChecked(position, true);
		setTitle(title[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Tells the drawer adapter to switch its location entry and redraws the list.
	 */
	private void switchLocationEntry() {
		mMenuAdapter.switchLocationEntry();
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceStopped() {
		switchLocationEntry();
		rl_hint.setVisibility(View.VISIBLE);
	}

	private boolean isOnline() {
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no active network, which counts as offline.
		return nInfo != null && nInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result carries a new query; a cancelled filter leaves the current one in
		// place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FILTER_REQUEST:
				// The new query becomes the base for every later rebuild; the overlay gets it
				// plain, and a list that exists gets it narrowed to the map bounds.
				mQuery = data.getStringExtra("extra_query");
				try {
					mQueryBuilder = new QueryBuilder(mQuery);
					if (mDropMarkerOverlay != null)
						mDropMarkerOverlay.setQuery(mQueryBuilder);
					if (mListFragment != null) {
						setQueryRegion();
						mListFragment.setQuery(mQueryBuilder);
					}
				} catch (MissingQueryParameterException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onBackPressed() {
		// On the list tab, back returns to the map tab instead of leaving the activity.
		if (mCurrentPage == TAB_LIST) {
			getSupportActionBar().selectTab(map_tab);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Switches between the normal and hybrid map, updates the button and menu icons to match, and
	 * saves the type that onResume applies again.
	 */
	public void toggleMap() {
		if (mMap == null)
			return;
		// toggle map type
		int mapType = mMap.getMapType();
		mapType = mapType == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID
				: GoogleMap.MAP_TYPE_NORMAL;

		ib_read.setImageResource(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.drop_read_state_w
				: R.drawable.drop_read_state);
		ib_write.setImageResource(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.drop_legen_state_w
				: R.drawable.drop_legen_state);

		mMap.setMapType(mapType);
		mapItem.setIcon(mapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.satellit
				: R.drawable.karte);

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("pref_google_map_type", mapType).commit();
	}

	public void toggleService(View v) {
		this.toggleService();
		switchLocationEntry();
	}

	/**
	 * Decided by the service's static running flag: starts the service and hides the hint, or
	 * stops it and shows the hint.
	 */
	public void toggleService() {
		Intent intent = new Intent(MasterActivity.this, DropService.class);
		if (!DropService.SERVICE_RUNNING) {
			startService(intent);
			rl_hint.setVisibility(View.GONE);
		} else {
			stopService(intent);
			rl_hint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Button handler that opens PlaceDropFActivity.
	 */
	public void leftButton(View v) {
		Intent intent = new Intent(MasterActivity.this, PlaceDropFActivity.class);
		startActivity(intent);
	}

	/**
	 * Button handler that opens the filter with the same request code and animation as the menu
	 * entry.
	 */
	public void rightButton(View v) {
		Intent filter = new Intent(MasterActivity.this, DropFilterActivity.class);
		startActivityForResult(filter, FILTER_REQUEST);
		overridePendingTransition(R.anim.slide_up, R.anim.stay);
	}

	/**
	 * Rebuilds mQuery from the saved filter choice; a value that matches none of the three filter
	 * cases leaves mQuery as it was.
	 */
	private void setDefaultQuery() {
		// get the user preferences
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		int lastFilter = sp.getInt("radios", DropFilterFragment.ALL_DROPS);
		boolean activeDrops = sp.getBoolean("active", true);
		boolean inactiveDrops = sp.getBoolean("inactive", true);
		List<Long> fromLong = new ArrayList<Long>();
		String fromString = sp.getString("from", null);
		if (fromString != null) {
			// Friend ids are saved "#"-separated, so "12#7" becomes the list 12, 7.
			String[] froms = fromString.split("#");
			for (String s : froms) {
				fromLong.add(Long.valueOf(s));
			}
		}
		List<Long> toLong = new ArrayList<Long>();
		String toString = sp.getString("to", null);
		if (toString != null) {
			String[] tos = toString.split("#");
			for (String s : tos) {
				toLong.add(Long.valueOf(s));
			}
		}

		DropDAO dropDAO = new DropDAO(this);

		switch (lastFilter) {
		case DropFilterFragment.ALL_DROPS:
			mQuery = dropDAO.getAllDropsQuery(false).toString();
			break;

		case DropFilterFragment.DROPS_FOR_ME:
			mQuery = dropDAO.getDropsForMeQuery(activeDrops, inactiveDrops,
					fromLong).toString();
			break;

		case DropFilterFragment.DROPS_FROM_ME:
			mQuery = dropDAO.getDropsFromMeQuery(toLong).toString();
			break;
		}

	}

	/**
	 * Holds the single dataset-changed action for mIntentReceiver.
	 */
	private IntentFilter mIntentFilter;

	/**
	 * Registered in onCreate and removed in onDestroy, so a logout broadcast is handled even while
	 * the activity is paused.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes any Facebook session, stops the drop service and opens the login screen in
			// place of this task.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			// stop the drop service
			if (DropService.SERVICE_RUNNING)
				stopService(new Intent(context, DropService.class));

			// start login
			Intent logout = new Intent(context, LoginActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK only exists from Honeycomb on and must be paired with
			// FLAG_ACTIVITY_NEW_TASK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			logout.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(logout);
			finish();
		}
	};

	/**
	 * Reads the "action" extra: 1 replaces the marker of a changed drop, 2 removes a drop by id
	 * alone, and 3 ends a full reload by hiding the spinner and refreshing the map.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int mode = intent.getIntExtra("action", -1);
			switch (mode) {
			case 1:
				if (mDropMarkerOverlay == null)
					break;
				Drop drop = intent.getParcelableExtra("extra_drop");
				// The drop is removed before being added again, so a changed drop replaces its old
				// marker.
				mDropMarkerOverlay.removeDrop(drop);
				mDropMarkerOverlay.addDrop(drop);
				break;
			case 2:
				if (mDropMarkerOverlay == null)
					break;
				int id = intent.getIntExtra("extra_drop_id", -1);
				Drop dropToRemove = new Drop();
				dropToRemove.iD = id;
				mDropMarkerOverlay.removeDrop(dropToRemove);
				break;
			case 3:
				setSupportProgressBarIndeterminateVisibility(false);
				refreshDropsOnMap();
				break;
			}
			// After any of these broadcasts the pending deletion alarm is cancelled and set again
			// for the drop that now expires next; with no alarm scheduled before, none is
			// scheduled here.
			if (delInvalidAlarm != null && delInvalidIntent != null) {
				delInvalidAlarm.cancel(delInvalidIntent);
				searchNextInvalidDrop();
			}
		}
	};

	private void startLogoutReceiver() {
		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction("action_logout");
		// Listens for the logout action for the whole life of the activity.
		registerReceiver(logoutReceiver, logoutFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Catches IllegalArgumentException in case the logout receiver is not registered.
		try {
			unregisterReceiver(logoutReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
