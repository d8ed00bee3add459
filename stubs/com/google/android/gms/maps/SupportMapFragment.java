/*
 * Stand-in for Google Maps v2's SupportMapFragment: a support Fragment that shows a plain view
 * and holds a GoogleMap stand-in. No tiles are drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xe8, 0xf0, 0xd8));
		if (mMap == null) {
			mMap = new GoogleMap(view);
		}
		return view;
	}

	/**
	 * @return the map once the fragment's view exists, else null
	 */
	public final GoogleMap getMap() {
		return mMap;
	}
}
