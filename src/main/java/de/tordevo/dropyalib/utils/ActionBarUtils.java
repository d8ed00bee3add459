/*
 * Rebuilds each ActionBarSherlock tab with a view inflated from R.layout.custom_tab, whose
 * R.id.tab_name text holds the tab's title in upper case, optionally at a given text size. Both
 * overloads walk the tabs by index. Call them after all tabs are added, because tabs added
 * afterwards keep their default look.
 */
package de.tordevo.dropyalib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import de.tordevo.dropyalib.R;

public class ActionBarUtils {

	/**
	 * Replaces every tab of the action bar with a custom view showing the tab
	 * title in upper case
	 */
	public static void changeActionBarTextSize(Context context, ActionBar actionBar) {
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// With a null parent, the layout params on the root of custom_tab are not applied;
			// setCustomView then attaches the view to the tab.
			View customView = inflater.inflate(R.layout.custom_tab, null);
			TextView title = (TextView) customView.findViewById(R.id.tab_name);
			// Every tab needs text, since a null getText() throws here. toUpperCase() follows the
			// default locale.
			title.setText(actionBar.getTabAt(i).getText().toString().toUpperCase());
			actionBar.getTabAt(i).setCustomView(customView);
		}
	}

	/**
	 * Replaces every tab of the action bar with a custom view showing the tab
	 * title in upper case with the given text size
	 */
	@SuppressWarnings("deprecation")
	public static void changeActionBarTextSize(Context context, ActionBar actionBar, float fontSize) {
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View customView = inflater.inflate(R.layout.custom_tab, null);
			TextView title = (TextView) customView.findViewById(R.id.tab_name);
			title.setText(actionBar.getTabAt(i).getText().toString().toUpperCase());
			// setTextSize(float) reads the value as scaled pixels, so 18f means 18sp.
			title.setTextSize(fontSize);
			actionBar.getTabAt(i).setCustomView(customView);
		}
	}
}
