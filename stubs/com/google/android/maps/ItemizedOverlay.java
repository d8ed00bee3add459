/*
 * Stand-in for Google Maps v1's ItemizedOverlay, only so that the first commit's unused Maps v1
 * overlays compile.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
	private final List<Item> mItems = new ArrayList<Item>();

	/**
	 * The default marker is dropped here.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
				marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	/**
	 * Draws nothing, unlike the real overlay, which draws each item's marker.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}
}
