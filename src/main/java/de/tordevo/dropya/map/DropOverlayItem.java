/*
 * Wraps a Drop as a map overlay item, with the drop's text as title and its sender id as snippet,
 * and keeps the drop reachable to callers.
 */
package de.tordevo.dropya.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import de.tordevo.dropyalib.pojo.Drop;

/**
 * Overlay-Item, das einen Drop auf der Karte darstellt
 * 
 */

public class DropOverlayItem extends OverlayItem {
	public Drop drop;

	public DropOverlayItem(Drop drop) {

		super(getGeoPoint(drop), drop.text, String.valueOf(drop.sender_id));
		this.drop = drop;
	}
	
	public DropOverlayItem(Drop drop, GeoPoint newPoint) {
		super(newPoint, drop.text, String.valueOf(drop.sender_id));
		this.drop = drop;
		// This constructor changes the passed Drop itself: the drop gets the new point's
		// coordinates back in degrees.
		this.drop.latitude = newPoint.getLatitudeE6()/1E6;
		this.drop.longitude = newPoint.getLongitudeE6()/1E6;
	}	
	
	public static GeoPoint getGeoPoint(Drop drop) {
		return new GeoPoint((int) (drop.latitude * 1E6), (int) (drop.longitude * 1E6));
	}	
}
