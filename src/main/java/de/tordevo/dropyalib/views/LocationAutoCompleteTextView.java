/*
 * Shows a ProgressBar while the suggestions are filtering and hides it again once filtering
 * finishes. setIndicator must be called before any typing, because both overrides use the
 * indicator without a null check.
 */
package de.tordevo.dropyalib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class LocationAutoCompleteTextView extends AutoCompleteTextView {
    
    private ProgressBar indicator;

    public LocationAutoCompleteTextView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }
    
    public void setIndicator(ProgressBar pg_bar) {
	indicator = pg_bar;
    }
    
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
	indicator.setVisibility(View.VISIBLE);
	super.performFiltering(text, keyCode);
    }
    
    @Override
    public void onFilterComplete(int count) {
	// INVISIBLE keeps the bar's space in the layout, so the views around it don't shift.
	indicator.setVisibility(View.INVISIBLE);
	super.onFilterComplete(count);
    }
}
