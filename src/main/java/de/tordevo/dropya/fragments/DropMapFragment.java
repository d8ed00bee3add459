/*
 * Lets the user place a drop on a map: a draggable marker with a circle shows location and radius,
 * a seek bar sets the radius, and an OK button toggles the host's tab. The host PlaceDropFActivity
 * receives each change through setLocation and setRadius. The map view of SupportMapFragment is
 * embedded in a custom layout holding the seek bar and buttons. Marker and circle are created in
 * onActivityCreated from the lat, lng and radius arguments, and the stored zoom is reused whenever
 * the camera moves.
 */
package de.tordevo.dropya.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.PlaceDropFActivity;
import de.tordevo.dropya.activities.TutorialActivity;
import de.tordevo.dropyalib.database.FriendDAO;

public class DropMapFragment extends SupportMapFragment implements GoogleMap.OnMarkerDragListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener{
	private SeekBar mRadiusSeekBar;
	private Marker mMarker;
	private Circle mCircle;
	private Button bt_ok;
	/**
	 * Zoom for camera moves: the preference value at start, then the camera's zoom after each
	 * marker drag.
	 */
	private float zoom;
	/**
	 * Host activity, cast in onAttach; a host of any other type throws ClassCastException there.
	 */
	private PlaceDropFActivity controller;
	private ImageView iv_help;

	/**
	 * The radius is in metres like the circle's; the seek bar shows it shifted down by 20.
	 */
	public static DropMapFragment newInstance(double lat, double lng, int radius){
		DropMapFragment f = new DropMapFragment();
		Bundle args = new Bundle();
		args.putDouble("lat", lat);
		args.putDouble("lng", lng);
		args.putInt("radius", radius);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		controller = ((PlaceDropFActivity)activity);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Map type is re-read on each resume, so a type changed in settings shows on return.
		int mapType = pref.getInt("pref_google_map_type", GoogleMap.MAP_TYPE_NORMAL);
		getMap().setMapType(mapType);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout fullLayout = (RelativeLayout)inflater.inflate(R.layout.map_slider, null);
		mRadiusSeekBar = (SeekBar) fullLayout.findViewById(R.id.sb_radius);
		bt_ok = (Button) fullLayout.findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);
		mRadiusSeekBar.setOnSeekBarChangeListener(this);
		iv_help = (ImageView) fullLayout.findViewById(R.id.iv_help);
		iv_help.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				TutorialActivity.startTutorial ( getActivity(), R.drawable.zweiter_screen, false);
			}
			
		});
		// Embed the map view into the slider layout
		FrameLayout contentFrame = (FrameLayout) fullLayout.findViewById(R.id.content_frame);
		// The map view is placed inside the slider layout's content frame, and the whole layout is
		// returned instead.
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		contentFrame.addView(v);
		return fullLayout;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		zoom = pref.getFloat("pref_google_map_zoom", 15.5f);
		// Set up only the first time this instance gets here; mMarker stays set for the rest of
		// its life.
		if(mMarker == null){
			
			
			Bundle args = getArguments();
			double lat = args.getDouble("lat", 0);
			double lng = args.getDouble("lng", 0);
			int radius = args.getInt("radius", 80);
			// The seek bar holds radius minus 20: the default 80 gives progress 60, and
			// onProgressChanged adds 20 back.
			mRadiusSeekBar.setProgress(radius-20);
			moveCamera(new LatLng(lat, lng));
			LatLng latLng = new LatLng(lat, lng);
			
			mMarker = getMap().addMarker(new MarkerOptions()
	        .position(latLng)
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_grau))
	        .draggable(true));
			// The circle is drawn directly with the radius, since onProgressChanged ignores the
			// programmatic setProgress above.
			drawCircle(radius,latLng);
			getMap().setOnMarkerDragListener(this);
			getMap().getUiSettings().setZoomControlsEnabled(false);
		}
		// Show the tutorial once per app user
		int appUser = (new FriendDAO(getActivity())).getAppUserId();
		// Key is per app user, e.g. user 7 gives "7_tut_02"; the flag is written false before the
		// tutorial starts, so it appears once per user.
		String key = appUser+"_tut_02";
		boolean startTut = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(key, true);
		if(startTut){
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean(key, false);
			editor.commit();
			TutorialActivity.startTutorial ( getActivity(), R.drawable.zweiter_screen , true);
		}
	}
	
	private void drawCircle(int radius, LatLng latLng){
		CircleOptions options = new CircleOptions()
			.center(latLng)
			.radius(radius)
			.strokeWidth(3.0f)
			.strokeColor(Color.argb(255, 0, 51, 204))
			.fillColor(Color.argb(50, 0, 102, 204));
		mCircle = getMap().addCircle(options);
	}
	
	@Override
	public void onMarkerDragStart(Marker marker) {}

	@Override
	public void onMarkerDrag(Marker marker) {
		// Keeps the circle centred on the marker while it moves.
		mCircle.setCenter(marker.getPosition());
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		CameraPosition cameraPosition = getMap().getCameraPosition();
		// Keeps the user's current zoom rather than the preference value when recentring on the
		// dropped marker.
		zoom = cameraPosition.zoom;
		moveCamera(marker.getPosition());
		controller.setLocation(marker.getPosition().latitude, marker.getPosition().longitude);
	}
	
	
	private void moveCamera(LatLng position){
		CameraPosition drop = new CameraPosition.Builder()
			.target(position)      // Sets the center of the map to the given position
			.zoom(zoom)                   // Sets the zoom
			.bearing(0)                // Sets the orientation of the camera to north
			.tilt(25)                   // Sets the tilt of the camera to 25 degrees
			.build();                   // Creates a CameraPosition from the builder
		getMap().animateCamera(CameraUpdateFactory.newCameraPosition(drop));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user changes resize the circle right away; the host learns the radius when the
		// touch ends.
		if(fromUser)
			mCircle.setRadius(progress+20);
	}
	
	/**
	 * Needs onActivityCreated to have run, since marker and circle are created there; moves both,
	 * recentres and reports the location to the host.
	 */
	public void setMarkerLocation(double lat, double lng){
		LatLng position = new LatLng(lat, lng);
		mMarker.setPosition(position);
		mCircle.setCenter(position);
		moveCamera(position);
		controller.setLocation(mMarker.getPosition().latitude, mMarker.getPosition().longitude);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reports progress plus 20, the radius in metres, e.g. progress 60 gives 80.
		controller.setRadius(seekBar.getProgress()+20);
	}

	@Override
	public void onClick(View v) {
		// The OK button hands control back to the host's tabs.
		controller.toggleTab();
		
	}
	
	
}
