/*
 * Extends the library's drop marker overlay and registers itself as the map's info-window-click
 * and long-click listener, with an info window that shows a cached image for each marker. Tapping
 * a drop marker opens the drop when it was seen before, is visible, or was sent by the app user,
 * and marks it as seen both locally and on the server. Map-only drops from others show a locked
 * message instead. A long press on the map opens the screen for placing a new drop at that point.
 * Marker icons are chosen from the drop's package, sender, visibility and seen state.
 */
package de.tordevo.dropya.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.PlaceDropFActivity;
import de.tordevo.dropya.util.DropUtils;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.services.BackendService;
import de.tordevo.dropyalib.utils.ImageUtils;
import de.tordevo.dropyalib.utils.LocationTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DropMarkerOverlay extends de.tordevo.dropyalib.map.DropMarkerOverlay implements GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapLongClickListener {

	public DropMarkerOverlay(Context context, GoogleMap map, boolean draggable) {
		super(context, map, draggable);

		// These calls replace whatever info-window-click listener, long-click listener and
		// info-window adapter the map had before.
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapLongClickListener(this);
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	}

	/**
	 * Diese Methode überschreibt die Standard-Funktionalität der onInfoWindowClickListener in der den de.tordevo.dropyalib.map.DropMarkerOverlay Klasse
	 * 
	 * @param marker
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Clicks on the info window do nothing; opening a drop happens in the marker click
		// instead.
		return;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false hands the click to the map's default handling, which centers the map and
		// shows the info window.
		if (dropMap.size() < 1) {
			return false;
		}
		if (marker.equals(myLocation)) {
			return false;
		} else {
			// Marker titles hold the integer key of the drop in dropMap; a title of "42" looks up
			// key 42.
			Drop drop = dropMap.get(Integer.valueOf(marker.getTitle()).intValue());
			if (drop == null) {
				// Returning true consumes the click, so a marker without a matching drop shows no
				// info window.
				return true;
			} else {
				DropYaConfig.Log(drop.seen + " # " + (drop.visibility == Drop.VISIBILITY_VISIBLE) + " # " + drop.sender_id);
				// Any one condition is enough: seen holds a time once the drop has been read (-1
				// means unread), the drop is fully visible, or the app user sent it.
				if ((drop.seen > -1) || (drop.visibility == Drop.VISIBILITY_VISIBLE) || drop.sender_id == app_user_id) {
					// markAsSeen acts only on unread drops, so opening a drop again sends no
					// second read confirmation.
					markAsSeen(drop);
					Intent i = DropUtils.explode(mContext, drop);
					mContext.startActivity(i);
					return true;
				}
				if (drop.visibility == Drop.VISIBILITY_MAP_ONLY && drop.sender_id != app_user_id) {
					Toast.makeText(mContext, R.string.locked_drop, Toast.LENGTH_SHORT).show();
				}
				// Returning false lets the map show its info window for a marker that was not
				// opened.
				return false;
			}
		}
	}

	/**
	 * Bei Markierung eines Drops als gelesen wird der Drop in der db als gelesen gespeichert und der Server darüber informiert um bei dem nutzer in der
	 * nächsten Abfrage als gelesen markiert zu werden
	 * 
	 * @param drop
	 */
	private void markAsSeen(Drop drop) {

		// A negative seen value means unread, and an already read drop keeps its first seen time.
		if (drop.seen < 0) {

			drop.seen = System.currentTimeMillis();

			DropDAO mDropDAO = new DropDAO(mContext);
			// The timestamp is written to the local database first, and then BackendService is
			// started with the confirm-read action.
			mDropDAO.updateDrop(drop);

			Intent confirmReadIntent = new Intent(BackendService.ACTION_CONFIRM_READ_DROPS);
			mContext.startService(confirmReadIntent);
		}

	}

	@Override
	public BitmapDescriptor getMarkerBitmap(Drop drop, int app_user_id) {

		BitmapDescriptor icon = null;
		// The checks run in order, so a drop with a package id is blue even if the user sent it.
		// The locked icon applies only to unseen map-only drops from others.
		if (drop.packageid > 0) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.drop_blau);

		} else if (drop.sender_id == app_user_id) {
			// sent drops
			icon = BitmapDescriptorFactory.fromResource(R.drawable.drop_grau);

		} else if ((drop.visibility == Drop.VISIBILITY_MAP_ONLY) && (drop.seen == -1)) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.drop_gesperrt);

		} else {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.drop_orange);
		}

		return icon;
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// The pressed map point reaches PlaceDropFActivity as a Location in the extra_location
		// extra.
		Location location = LocationTools.latLngToLocation(point.latitude, point.longitude);
		Intent createDropIntent = new Intent(mContext, PlaceDropFActivity.class);
		createDropIntent.putExtra("extra_location", location);
		mContext.startActivity(createDropIntent);
	}

	/**
	 * CustomInfoWindow Adapter um Dropbild im InfoWindow darzustellen
	 */

	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * A single view is inflated once and reused for every marker, so render has to set the
		 * badge in both branches.
		 */
		private final View mWindow;

		public CustomInfoWindowAdapter() {
			mWindow = LayoutInflater.from(mContext).inflate(R.layout.custom_info_window, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		/**
		 * Maps calls this only when getInfoWindow returns null, and getInfoWindow here always
		 * returns a view.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			// Return null to indicate that the
			// default window (white bubble)
			// should be used
			return null;
		}

		private void render(Marker marker, View view) {
			// The snippet names a JPEG in the app cache directory, so snippet abc gives abc.jpg.
			// That file is decoded with 100 and 100 as the scaling arguments and shown in the
			// badge view.
			File ffile = new File(mContext.getCacheDir(), marker.getSnippet() + ".jpg");
			if (ffile.exists()) {
				Bitmap bMap;
				try {
					bMap = ImageUtils.createScaledBitmapFromStream(new FileInputStream(ffile), 100, 100);
					((ImageView) view.findViewById(R.id.badge)).setImageBitmap(bMap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// the reused view must not keep an earlier marker's image
				((ImageView) view.findViewById(R.id.badge)).setImageResource(R.drawable.avatar);
			}

		}
	}
}
