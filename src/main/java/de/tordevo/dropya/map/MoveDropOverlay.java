/*
 * Lets the user move one drop on a MapView from the com.google.android.maps library. It draws the
 * items plus a translucent blue circle for the drop's radius. On touch it either drags the item
 * under the finger, shown meanwhile by a separate ImageView, or places the item where the finger
 * lifts. Each placement writes the new coordinates into the shared Drop, refills the item list,
 * calls populate and animates the map to the point. Items come in through addItem or updateItem,
 * both of which call populate.
 */
package de.tordevo.dropya.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.utils.LocationTools;

import java.util.ArrayList;
import java.util.List;

public class MoveDropOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable marker = null;
	private OverlayItem inDrag = null;
	private ImageView dragImage = null;
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private Paint radiusPaint = new Paint();
	private Drop mDrop;

	public MoveDropOverlay(Drawable defaultMarker, ImageView dragImage, Drop drop) {
		super(defaultMarker);
		marker = defaultMarker;
		this.dragImage = dragImage;
		mDrop = drop;
		// The drag image is anchored at its bottom center like the marker, so the offsets are half
		// its width and its full height.
		xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
		yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return (items.get(i));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		boundCenterBottom(marker);
		super.draw(canvas, mapView, shadow);
		// The circle follows mDrop rather than the item, so it shows the last placed position.
		GeoPoint p = LocationTools.latLngToGeoPoint(mDrop.latitude, mDrop.longitude);
		float accuracy;
		Projection projection = mapView.getProjection();
		accuracy = projection.metersToEquatorPixels(mDrop.radius);
		// pixel-coords
		Point loc = projection.toPixels(p, null);
		radiusPaint.setAntiAlias(true);
		radiusPaint.setColor(Color.BLUE);
		radiusPaint.setAlpha(50);
		canvas.drawCircle(loc.x, loc.y, accuracy, radiusPaint);
	}

	public int size() {
		return (items.size());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;
		if (action == MotionEvent.ACTION_DOWN) {
			touchTime = event.getEventTime();
			// Each item's point is converted to pixels and the touch is hit-tested relative to it,
			// and the first hit starts the drag.
			for (OverlayItem item : items) {
				Point p = new Point(0, 0);
				mapView.getProjection().toPixels(item.getPoint(), p);
				if (hitTest(item, marker, x - p.x, y - p.y)) {
					result = true;
					inDrag = item;
					// The dragged item leaves the list, so the map stops drawing it while the drag
					// image stands in for it.
					items.remove(inDrag);
					populate();
					// The offsets are zeroed first so the image lands exactly over the marker.
					// They are then set to where inside the marker the finger went down, so a
					// touch at 110,205 on a point at 100,200 gives 10,5.
					xDragTouchOffset = 0;
					yDragTouchOffset = 0;
					setDragImagePosition(p.x, p.y);
					dragImage.setVisibility(View.VISIBLE);
					xDragTouchOffset = x - p.x;
					yDragTouchOffset = y - p.y;
					break;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			touchTime = event.getEventTime();
			if (inDrag != null) {
				setDragImagePosition(x, y);
				result = true;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// An up places the item when a drag is under way, or otherwise when more than 100 ms
			// passed since the last down or move.
			if (inDrag != null || event.getEventTime() - touchTime > 100) {
				GeoPoint pt;
				OverlayItem toDrop;
				if (inDrag != null) {
					dragImage.setVisibility(View.GONE);
					// Subtracting the touch offsets puts the item's anchor, not the finger, at the
					// new point, and the title and snippet are carried over.
					pt = mapView.getProjection().fromPixels(x - xDragTouchOffset, y - yDragTouchOffset);
					toDrop = new OverlayItem(pt, inDrag.getTitle(), inDrag.getSnippet());
				} else {
					// Without a drag, the first item is replaced by a new one under the lifted
					// finger.
					items.remove(0);
					pt = mapView.getProjection().fromPixels(x, y);
					toDrop = new OverlayItem(pt, "Drop", "");
				}
				// Microdegrees go back to degrees, so 52500000 becomes 52.5.
				mDrop.latitude = pt.getLatitudeE6() / 1E6;
				mDrop.longitude = pt.getLongitudeE6() / 1E6;
				items.add(toDrop);
				populate();
				mapView.getController().animateTo(pt);
				inDrag = null;
				result = true;
			}
		}
		// When this overlay used the event, true is returned and the base class is not called;
		// otherwise the base class decides.
		return (result || super.onTouchEvent(event, mapView));
	}

	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
		// Margins in the parent RelativeLayout set the image's top left corner. A finger at
		// 300,400 with image offsets 16,32 and touch offsets 10,5 gives 274,363.
		int newX = x - xDragImageOffset - xDragTouchOffset;
		int newY = y - yDragImageOffset - yDragTouchOffset;
		lp.setMargins(newX, newY, 0, 0);
		dragImage.setLayoutParams(lp);
	}

	private long touchTime;

	public void addItem(OverlayItem item) {
		items.add(item);
		populate();
	}

	public void updateItem(OverlayItem item) {
		// Keeps exactly this one item, dropping any earlier ones.
		items.clear();
		items.add(item);
		populate();
	}
}
