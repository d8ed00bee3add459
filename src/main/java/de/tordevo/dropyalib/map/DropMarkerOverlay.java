/*
 * Keeps map markers for drops in step with two id-keyed arrays, one of drops and one of markers,
 * plus a separate marker for the user's own position. setQuery rebuilds everything: it clears the
 * map, loads drops and the app user id in the background, and adds each marker on the UI thread as
 * it is published. addDrop and removeDrop change single entries, skipping ids already present or
 * absent. Subclasses choose each marker icon and handle clicks, since the overlay registers itself
 * as the map's click listener.
 */
package de.tordevo.dropyalib.map;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.database.QueryBuilder;
import de.tordevo.dropyalib.pojo.Drop;

import java.util.List;

public abstract class DropMarkerOverlay implements GoogleMap.OnMarkerClickListener {

	protected GoogleMap mMap;
	/**
	 * Both arrays are keyed by drop id; presence in dropMap is what containsDrop checks.
	 */
	protected SparseArray<Marker> markerMap;
	protected SparseArray<Drop> dropMap;
	/**
	 * Filled by the background load in setQuery; addDrop uses whatever it holds, 0 before any
	 * query.
	 */
	protected int app_user_id;
	protected Marker myLocation;

	protected boolean draggable;
	protected Context mContext;

	public DropMarkerOverlay(Context context, GoogleMap map, boolean draggable) {
		super();
		mContext = context;
		mMap = map;
		this.draggable = draggable;
		mMap.setOnMarkerClickListener(this);

		markerMap = new SparseArray<Marker>();
		dropMap = new SparseArray<Drop>();
	}

	public void setQuery(QueryBuilder qb) {
		new AsyncTask<QueryBuilder, Object, Void>() {

			@Override
			public void onPreExecute() {
				// clear also removes the own-location marker, so updateMyLocation adds a new one.
				mMap.clear();
				myLocation = null;
				dropMap.clear();
				markerMap.clear();
			}

			@Override
			public void onProgressUpdate(Object... dropAndOptions) {
				// the maps are only changed here on the UI thread
				dropMap.put(((Drop) dropAndOptions[0]).iD, (Drop) dropAndOptions[0]);
				Marker m = mMap.addMarker((MarkerOptions) dropAndOptions[1]);
				// The key is parsed back from the title, which doInBackground set to the drop id,
				// so both arrays share keys.
				markerMap.put(Integer.valueOf(m.getTitle()), m);
			}

			@Override
			protected Void doInBackground(QueryBuilder... params) {
				DropDAO dropDAO = new DropDAO(mContext);
				// Options, including the subclass icon, are built off the UI thread and handed
				// over as a drop and options pair.
				List<Drop> drops = dropDAO.createDrops(params[0]);

				FriendDAO fDAO = new FriendDAO(mContext);
				app_user_id = fDAO.getAppUserId();

				for(int i = 0; i < drops.size(); i++) {
					Drop drop = drops.get(i);

					MarkerOptions mo = new MarkerOptions()
					.position(new LatLng(drop.latitude, drop.longitude))
					.title(String.valueOf(drop.iD))
					.snippet(String.valueOf(drop.sender_id))
					.icon(getMarkerBitmap(drop, app_user_id))
					.draggable(draggable);

					// Each drop is published on its own, so markers appear one by one while the
					// rest still load.
					publishProgress(drop, mo);
				}
				return null;
			}
		}.execute(qb);

	}

	public void addDrop(Drop drop) {
		// A drop whose id is already present is ignored, leaving its existing marker in place.
		if(!this.containsDrop(drop)) {
			dropMap.put(drop.iD, drop);

			MarkerOptions mo = new MarkerOptions()
			.position(new LatLng(drop.latitude, drop.longitude))
			.title(String.valueOf(drop.iD))
			.snippet(String.valueOf(drop.sender_id))
			.icon(getMarkerBitmap(drop, app_user_id))
			.draggable(draggable);

			Marker m = mMap.addMarker(mo);
			markerMap.put(drop.iD, m);
		}
	}

	public boolean containsDrop(Drop drop) {
		return dropMap.get(drop.iD) != null;
	}

	public void removeDrop(Drop drop) {
		if(this.containsDrop(drop)) {
			// Both entries go before the marker leaves the map; a drop without a marker is
			// tolerated.
			Marker m = this.markerMap.get(drop.iD);
			this.markerMap.remove(drop.iD);
			this.dropMap.remove(drop.iD);
			if(m != null) {
				m.remove();
			}
		}
	}

	public void updateMyLocation(Location location) {
		// The first call creates a red, fixed marker; later calls only move it until setQuery or
		// removeMyLocationMarker clears it.
		if(myLocation == null) {
			MarkerOptions mo = new MarkerOptions()
			.position(new LatLng(location.getLatitude(), location.getLongitude()))
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
			.draggable(false);
			myLocation = mMap.addMarker(mo);
		} else {
			myLocation.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	public void removeMyLocationMarker() {
		if(this.myLocation != null) {
			this.myLocation.remove();
		}
		this.myLocation = null;
	}

	/**
	 * Called on the worker thread during setQuery and on the caller's thread in addDrop.
	 */
	public abstract BitmapDescriptor getMarkerBitmap(Drop drop, int app_user_id);

	@Override
	public abstract boolean onMarkerClick(Marker marker);

}
