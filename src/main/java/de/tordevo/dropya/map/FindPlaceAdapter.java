/*
 * Supplies address suggestions to an auto-complete text field. Its filter geocodes the typed text
 * into up to five addresses, joins each address's lines with commas, and replaces the adapter's
 * entries with them. While the device is offline it shows a no-connection toast instead. That
 * toast is paced by address_input_before and text_changed, which all filter runs share.
 */
package de.tordevo.dropya.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Klasse zum Anzeigen von Suchergebnissen in einem EditText Feld
 * 
 */
public class FindPlaceAdapter extends ArrayAdapter<String> {

	private String address_input_before;

	private boolean text_changed;

	private final Geocoder geocoder;

	private List<Address> addresses;

	private Context context;

	public FindPlaceAdapter(final Context context, final int resource,
			final int textViewResourceId) {

		super(context, resource, textViewResourceId);

		this.context = context;
		text_changed = true;
		// Any input other than this initial value counts as changed on the first filter run.
		address_input_before = "no";
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	public FindPlaceAdapter(final Context context, final int resource) {
		super(context, resource);

		this.context = context;
		text_changed = true;
		address_input_before = "no";
		geocoder = new Geocoder(context, Locale.getDefault());

	}

	@Override
	public Filter getFilter() {
		Filter myFilter = new Filter() {
			
			@Override
			protected FilterResults performFiltering(final CharSequence ch) {

				FilterResults res = new FilterResults();
				// no network connection: notify once per changed input
				if (!ErrorCode.isOnline(context) && text_changed) {
					text_changed = false;
					Toast.makeText(context,
							context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT)
							.show();
				} else {
					List<String> addrs = new ArrayList<String>();

					// if there is any input
					if (ch != null) {
						String addressInput = ch.toString();
						if (addressInput.equals(address_input_before)) {
							text_changed = false;
						} else {
							address_input_before = addressInput;
							text_changed = true;
						}
						try {
							addresses = geocoder
									.getFromLocationName(addressInput, 5);
						} catch (IOException | IllegalArgumentException e) {
							// no addresses this time, not the last search's
							addresses = new ArrayList<Address>();
						}
						//Adresse formatieren
						for (Address addr : addresses) {
							StringBuffer sb = new StringBuffer();
							for (int i = 0, j=addr.getMaxAddressLineIndex()+1; i < j; i++) {
								sb.append(addr.getAddressLine(i));
								if (i != j-1){
									sb.append(", ");										
								}
							}
							addrs.add(sb.toString());							
						}
						res.count = addrs.size();
						res.values = addrs;
					} else {
						// Null input yields zero results, and publishResults leaves the current
						// entries in place for that.
						res.count = 0;
					}
				}
				return res;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint,
					final FilterResults results) {

				// With results, the list is cleared and refilled. With none, the old entries stay
				// and only notifyDataSetInvalidated is sent.
				if (results.count > 0) {
					clear();

					for (String address : (List<String>) results.values) {
						add(address);
					}
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};

		return myFilter;
	}
}
