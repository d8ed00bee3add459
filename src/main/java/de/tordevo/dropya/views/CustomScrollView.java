/*
 * A ScrollView that stops intercepting touches landing on two registered views, so those views
 * keep their own gestures instead of the scroll view taking them. Until both setMap and setList
 * have been called, it behaves like a plain ScrollView.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private View map = null;
	private View list = null;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		
		if (map == null || list == null) {
			result = super.onInterceptTouchEvent(ev);
		} else {
			// Raw coordinates and getLocationOnScreen both use screen space. A touch inside either
			// view leaves result false, so the child keeps the gesture.
			if (!inRegion(ev.getRawX(), ev.getRawY(), map) && !inRegion(ev.getRawX(), ev.getRawY(), list)
					) {
				result = super.onInterceptTouchEvent(ev);
			}
		}

		return result;
	}

	
	private boolean inRegion(float x, float y, View v) {
		boolean result = false;
		int[] mCoordBuffer = new int[2];
		
		//Get the bounds of the View v
		v.getLocationOnScreen(mCoordBuffer);
		//Checks if the touched point is inside View v
		result = (mCoordBuffer[0]+v.getWidth()>x && mCoordBuffer[1]+v.getHeight()>y);
		// The comparisons are strict, so a point exactly on a view's left or top edge counts as
		// outside.
		result = result && (mCoordBuffer[0]<x && mCoordBuffer[1]<y);
		return result;
	}
	
	public void setMap(View map){
		this.map = map;
	}
	
	public void setList(View list){
		this.list=list;
	}
}
