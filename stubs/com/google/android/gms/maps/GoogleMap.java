/*
 * Stand-in for Google Maps v2's GoogleMap: keeps markers, circles, the camera, the map type and
 * the listeners in memory. clickMarker, longClick and dragMarker do what a user's touch would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final View mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMapLongClickListener mLongClickListener;
	private OnMarkerDragListener mDragListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap(View view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		return circle;
	}

	public void clear() {
		mMarkers.clear();
		mCircles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.position;
	}

	/**
	 * Jumps to the new position at once; the real map animates there over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight());
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	/**
	 * The flag is only stored; no location dot or button appears, unlike the real map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mDragListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Circle> getCircles() {
		return new ArrayList<Circle>(mCircles);
	}

	/**
	 * A tap on the marker: the listener first; unless it consumed the tap, the info window opens.
	 * @return the info window's view, or null
	 */
	public View clickMarker(Marker marker) {
		if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
			return null;
		}
		// Only getInfoWindow is asked; the real map falls back to getInfoContents when it gives
		// null, and also centers the camera on the marker.
		return mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
	}

	public void longClick(LatLng point) {
		if (mLongClickListener != null) {
			mLongClickListener.onMapLongClick(point);
		}
	}

	/** Drags a draggable marker to the given point. */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.isDraggable()) {
			return;
		}
		if (mDragListener != null) {
			mDragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (mDragListener != null) {
			mDragListener.onMarkerDrag(marker);
			mDragListener.onMarkerDragEnd(marker);
		}
	}
}
