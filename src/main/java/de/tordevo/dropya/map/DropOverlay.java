/*
 * Draws a list of drops as items on a MapView overlay from the com.google.android.maps library. It
 * can add a translucent blue circle for each drop's radius, and it reports taps on drops through a
 * TapCallback. The item list is built once in the constructor, and populate then makes the base
 * class call createItem for each index. Raw touch events are also checked to detect double taps,
 * single taps and long presses on the map.
 */
package de.tordevo.dropya.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.tordevo.dropyalib.pojo.Drop;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer zum Darstellen der Drops in der Kartenanzeige
 * 
 */
public class DropOverlay extends ItemizedOverlay<DropOverlayItem> {

	private TapCallback mCallback;
	private List<DropOverlayItem> items;
	private Drawable marker;
	private boolean showRadius = false;
	private Paint radiusPaint = new Paint();

	public DropOverlay(Drawable defaultMarker, List<Drop> drops, TapCallback cb) {
		super(defaultMarker);
		marker = defaultMarker;
		mCallback = cb;

		items = new ArrayList<DropOverlayItem>();
		for (Drop drop : drops) {
			DropOverlayItem doi = new DropOverlayItem(drop);
			items.add(doi);
		}

		radiusPaint.setAntiAlias(true);
		radiusPaint.setColor(Color.BLUE);
		radiusPaint.setAlpha(50);

		// populate must follow the filling of items, because the base class reads size and
		// createItem from it before drawing or tapping.
		populate();
	}

	@Override
	protected DropOverlayItem createItem(int i) {
		return items.get(i);
	}

	public int size() {
		return (items.size());
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The shadow pass is skipped entirely, so markers and circles are drawn once per frame.
		if (!shadow) {
			// Anchors the marker drawable at its bottom center on the point, like a pin.
			boundCenterBottom(marker);
			super.draw(canvas, mapView, shadow);
			if (showRadius) {
				for (DropOverlayItem doi : items) {
					Drop drop = doi.drop;
					// Degrees become microdegrees, so latitude 52.5 becomes 52500000.
					GeoPoint p = new GeoPoint((int) (drop.latitude * 1E6), (int) (drop.longitude * 1E6));
					float accuracy;

					Projection projection = mapView.getProjection();

					// Converts the radius in meters to pixels at the equator scale of the current
					// zoom.
					accuracy = projection.metersToEquatorPixels(drop.radius);
					// pixel-coords
					Point loc = projection.toPixels(p, null);

					canvas.drawCircle(loc.x, loc.y, accuracy, radiusPaint);
				}
			}
		}
	}

	@Override
	public boolean onTap(int i) {
		// Reports the tap as handled only when a callback exists to receive the drop.
		boolean cbExecuted = false;
		if (mCallback != null) {
			Drop drop = items.get(i).drop;
			mCallback.dropTapped(drop);
			cbExecuted = true;
		}
		return cbExecuted;
	}

	private long touchTime = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			if (touchTime != -1) {
				long time = event.getEventTime();
				long delta = time - touchTime;
				// Two downs less than 250 ms apart count as a double tap, timed from the last down
				// or move.
				if (delta < 250) {
					// double tap
					if (mCallback != null) {
						mCallback.doubleTap(x, y);
					}
				}
			}
			touchTime = event.getEventTime();
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Moves refresh the time, so the up's duration is measured from the last move and not
			// from the down.
			touchTime = event.getEventTime();
		} else if (action == MotionEvent.ACTION_UP) {
			// single tap
			if (mCallback != null) {
				// Every up is reported as a single tap, including one that also counts as a long
				// tap below.
				mCallback.mapTap(x, y);
			}
			// long tap 500ms
			long time = event.getEventTime();
			long delta = time - touchTime;
			// For example, a down at 1000 ms and an up at 1600 ms with no move gives 600 ms, so
			// longTap also fires with the map point under the finger.
			if (delta > 500) {
				if (mCallback != null) {
					GeoPoint pt = mapView.getProjection().fromPixels(x, y);
					mCallback.longTap(pt);
				}
			}
		}
		// The event always goes on to the base class, so taps on items still reach onTap.
		return super.onTouchEvent(event, mapView);
	}

	public void setShowRadius(boolean showRadius) {
		this.showRadius = showRadius;
	}

	public static interface TapCallback {
		public void mapTap(int x, int y);

		public void doubleTap(int x, int y);

		public void dropTapped(Drop drop);

		public void longTap(GeoPoint point);
	}
}
