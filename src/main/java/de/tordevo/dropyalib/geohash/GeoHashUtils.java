/*
 * Turns a latitude and longitude into a base-32 geohash by halving the longitude and latitude
 * ranges in turn, each halving giving one bit and every five bits one character. decode replays
 * the bits to get the cell's bounding box. getAllAdjacentAreasList decodes a cell, steps from its
 * centre by one cell height and width in each direction and encodes those points at the same
 * length. No state is kept.
 */
package de.tordevo.dropyalib.geohash;

import java.util.ArrayList;
import java.util.List;

/**
 * Base-32 geohashes: a drop's cell and the cells around a position.
 */
public class GeoHashUtils {
	/**
	 * A character's index here is its 5-bit value; the letters a, i, l and o do not occur.
	 */
	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
	private static final int PRECISION = 12;

	public static String encode(double lat, double lng) {
		return encode(lat, lng, PRECISION);
	}

	private static String encode(double lat, double lng, int precision) {
		double[] latRange = {-90, 90};
		double[] lngRange = {-180, 180};
		StringBuilder hash = new StringBuilder();
		boolean even = true;
		int bit = 0;
		int ch = 0;
		// Example: for lng 10, lat 50 the first bit is 1 (10 >= 0, lng range becomes 0..180), the
		// second is 1 (50 >= 0, lat range becomes 0..90).
		while (hash.length() < precision) {
			double[] range = even ? lngRange : latRange;
			double value = even ? lng : lat;
			double mid = (range[0] + range[1]) / 2;
			ch <<= 1;
			if (value >= mid) {
				ch |= 1;
				range[0] = mid;
			} else {
				range[1] = mid;
			}
			even = !even;
			// After five bits ch holds 0..31, an index into BASE32.
			if (++bit == 5) {
				hash.append(BASE32.charAt(ch));
				bit = 0;
				ch = 0;
			}
		}
		return hash.toString();
	}

	/**
	 * @return {minLat, maxLat, minLng, maxLng} of the cell
	 */
	private static double[] decode(String hash) {
		double[] latRange = {-90, 90};
		double[] lngRange = {-180, 180};
		boolean even = true;
		for (char c : hash.toCharArray()) {
			int cd = BASE32.indexOf(c);
			// Masks 16 down to 1 read the bits most significant first, the order in which encode
			// shifted them in.
			for (int mask = 16; mask > 0; mask >>= 1) {
				double[] range = even ? lngRange : latRange;
				double mid = (range[0] + range[1]) / 2;
				if ((cd & mask) != 0) {
					range[0] = mid;
				} else {
					range[1] = mid;
				}
				even = !even;
			}
		}
		return new double[] {latRange[0], latRange[1], lngRange[0], lngRange[1]};
	}

	/**
	 * @return the cell itself and its eight neighbours, all of the same length
	 */
	public static List<String> getAllAdjacentAreasList(String hash) {
		double[] box = decode(hash);
		double height = box[1] - box[0];
		double width = box[3] - box[2];
		double lat = (box[0] + box[1]) / 2;
		double lng = (box[2] + box[3]) / 2;
		List<String> areas = new ArrayList<String>(9);
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				// Latitude is clamped half a cell inside the poles, so at a pole the row beyond
				// repeats the cell's own row and the list then holds duplicates.
				double nLat = Math.max(-90 + height / 2, Math.min(90 - height / 2, lat + dy * height));
				double nLng = lng + dx * width;
				// Wraps across the antimeridian, e.g. a centre of 179 with width 4 gives 183,
				// which becomes -177.
				if (nLng > 180) {
					nLng -= 360;
				} else if (nLng < -180) {
					nLng += 360;
				}
				// Encoding at the input's length gives neighbours of the same precision.
				areas.add(encode(nLat, nLng, hash.length()));
			}
		}
		return areas;
	}
}
