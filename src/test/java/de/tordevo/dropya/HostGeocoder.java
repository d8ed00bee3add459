package de.tordevo.dropya;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host: the platform's geocoding service, which Robolectric lacks for place names. It finds the
 * addresses of its gazetteer whose lines, joined with ", ", hold the name.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	public static final List<Address> gazetteer = new ArrayList<Address>();

	@Implementation
	protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
			double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
		List<Address> found = new ArrayList<Address>();
		for (Address address : gazetteer) {
			String lines = address.getAddressLine(0);
			for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
				lines += ", " + address.getAddressLine(i);
			}
			if (found.size() < maxResults && lines.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
				found.add(address);
			}
		}
		listener.onGeocode(found);
	}
}
