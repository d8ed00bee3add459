/*
 * Checks GeoHashUtils in two ways: its encoding against a known geohash, and that the
 * neighbourhood of a six-letter cell has nine distinct cells, with the cell itself at index 4.
 */
package de.tordevo.dropyalib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.tordevo.dropyalib.geohash.GeoHashUtils;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class GeoHashTest {
	@Test
	public void encodesTheStandardGeohash() {
		assertEquals("u4pruydqqvj", GeoHashUtils.encode(57.64911, 10.40744).substring(0, 11));
	}

	@Test
	public void neighboursReachAcrossTheCellEdges() {
		String cell = GeoHashUtils.encode(52.5200, 13.4000).substring(0, 6);
		List<String> nine = GeoHashUtils.getAllAdjacentAreasList(cell);
		assertEquals(9, nine.size());
		// The list is turned into a set to prove that no cell repeats.
		assertEquals(9, new HashSet<String>(nine).size());
		assertEquals(cell, nine.get(4));
		// a six-letter cell is 360/2^15 degrees wide and 180/2^15 high
		double w = 360.0 / 32768, h = 180.0 / 32768;
		assertTrue(nine.contains(GeoHashUtils.encode(52.5200, 13.4000 + w).substring(0, 6)));
		assertTrue(nine.contains(GeoHashUtils.encode(52.5200 - h, 13.4000 - w).substring(0, 6)));
		// Two widths east always lands past the outer column, wherever 13.40 lies inside its cell.
		assertTrue(!nine.contains(GeoHashUtils.encode(52.5200, 13.4000 + 2 * w).substring(0, 6)));
	}
}
