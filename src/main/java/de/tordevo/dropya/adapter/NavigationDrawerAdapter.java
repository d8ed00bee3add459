/*
 * Shows the navigation drawer menu, each row a title with its icon, kept in two lists that share
 * positions. The constructor sets entry four to the location on or off label and icon from
 * DropService.SERVICE_RUNNING. switchLocationEntry later flips that entry from the state of the
 * GPS and network providers, and remove drops a title together with its icon so both lists stay
 * aligned for getView.
 */
package de.tordevo.dropya.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropya.service.DropService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The adapter used to represent the menu items
 * together with their icons.
 * 
 */
public class NavigationDrawerAdapter extends ArrayAdapter<String> {

	private Context mContext;
	private List<String> items;
	private List<Drawable> icons;
	
	public NavigationDrawerAdapter(Context context, String[] titles, int[] icons) {
		// The titles are copied into an ArrayList because Arrays.asList gives a fixed-size list
		// and remove needs to shrink it.
		this(context, R.layout.friends_row, new ArrayList<String>(Arrays.asList(titles)), icons);
	}

	private NavigationDrawerAdapter(Context context, int textViewResourceId,
		      List<String> items, int[] icons) {
	    super(context, textViewResourceId, items);
	    mContext = context;
	    this.items = items;
	    this.icons = new ArrayList<Drawable>();
	    // Exactly six icons are read; the array must hold at least six entries, and items
	    // must match positions one to one.
	    for (int i=0; i<6; i++) {
	    	this.icons.add(context.getResources().getDrawable(icons[i]));
	    }
	    
	    // Position four is the location entry; while the service is stopped it offers to switch
	    // location on and keeps the icon loaded from the array.
	    if (!DropService.SERVICE_RUNNING) {
	    	items.set(4, mContext.getResources().getString(R.string.location_on));
	    } else {
	    	Drawable icon = mContext.getResources().getDrawable(R.drawable.m_service_active);
	    	items.set(4, mContext.getResources().getString(R.string.location_off));
	    	this.icons.set(4, icon);
	    }
	    
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if(v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
    		v = inflater.inflate(R.layout.friends_row, null);
		}
			
		// Title and icon are read at the same position, so both lists must keep equal order and
		// length.
		String title = items.get(position);
		((TextView)v.findViewById(R.id.name)).setText(title);
		((ImageView)v.findViewById(R.id.user_image)).setImageDrawable(icons.get(position));
			
		return v;
	  }

	  @Override
	  public void remove(String object) {
    	// The object must be in the list: indexOf returns -1 otherwise, and icons.remove(-1)
    	// throws an IndexOutOfBoundsException.
    	int index = items.indexOf(object);
    	icons.remove(index);
	    super.remove(object);
	  }
	  
	  public void switchLocationEntry() {

		  String locOn = mContext.getResources().getString(R.string.location_on);
		  String locOff = mContext.getResources().getString(R.string.location_off);
		  
		  LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// set the drawable of the location menu item to use the on/off sign
			Drawable icon = mContext.getResources().getDrawable(R.drawable.m_service);
			
			// With both providers off the entry is always reset to the on label with the plain
			// icon; otherwise the label toggles, so on becomes off with the active icon and a
			// toast.
			if (!isGPSEnabled && !isNetworkEnabled) {
				items.set(4, locOn);
			} else {
				
				if (items.get(4).equals(locOn))  {
					items.set(4, locOff);
					// set the activated drawable of the location menu item
					icon = mContext.getResources().getDrawable(R.drawable.m_service_active);
					Toast.makeText(mContext, R.string.location_switched_on, Toast.LENGTH_LONG).show();
				} else {
					items.set(4, locOn);
				}
				
			}
			
			icons.set(4, icon);
	  }
	}
