package com.weltetia.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class LocationTreeTest {
	/**
	 * 400 entries in a box of latitudes and longitudes (in degrees, longitudes past 180 wrap),
	 * 200 searches from places in the box with radii between minRadius and maxRadius, each
	 * compared with a scan of all entries.
	 */
	static void assertSearchesEqualAScan(double latitude, double latitudeSpan, double longitude, double longitudeSpan,
			int minRadius, int maxRadius) {
		final Random random = new Random(17);
		final List<Location> locations = new ArrayList<>();
		final LocationTree<Integer> tree = new LocationTree<>();
		for (int i = 0; i < 600; i++) {
			locations.add(new Location(latitude + latitudeSpan * random.nextDouble(), longitude + longitudeSpan * random.nextDouble(), Angle.Unit.DEG));
			if (i < 400) tree.insert(locations.get(i), i);
		}
		for (int search = 400; search < 600; search++) {
			final Location center = locations.get(search);
			final int radius = minRadius + random.nextInt(maxRadius - minRadius + 1);
			final Set<Integer> scan = new TreeSet<>();
			Integer nearest = null;
			for (int i = 0; i < 400; i++) {
				final double distance = center.getDistanceTo(locations.get(i));
				if (distance <= radius) {
					scan.add(i);
					if (nearest == null || distance < center.getDistanceTo(locations.get(nearest))) nearest = i;
				}
			}
			assertEquals(scan, new TreeSet<>(tree.list(center, radius)));
			final LocationTree.Entry<Integer> entry = tree.getNearestEntry(center, radius);
			if (nearest == null) assertSame(null, entry);
			else assertEquals(nearest, entry.list().iterator().next());
		}
	}

	/**
	 * Two entries before any balance, then three on one latitude after it.
	 */
	@Test
	public void insertedEntriesAreFound() {
		final LocationTree<Integer> tree = new LocationTree<>();
		tree.insert(GeodesyTest.deg(48.0, 11.0), 1);
		tree.insert(GeodesyTest.deg(48.1, 11.1), 2);
		assertEquals("[2]", tree.getEntry(GeodesyTest.deg(48.1, 11.1)).list().toString());
		tree.insert(GeodesyTest.deg(48.1, 11.2), 3);
		tree.insert(GeodesyTest.deg(48.1, 11.3), 4);
		for (int i = 0; i < 4; i++)
			assertEquals("[" + (i + 1) + "]", tree.getEntry(GeodesyTest.deg(i == 0 ? 48.0 : 48.1, 11.0 + 0.1 * i)).list().toString());
	}

	@Test
	public void searchesEqualAScanOfAllEntries() {
		assertSearchesEqualAScan(48, 0.2, 11, 0.2, 1500, 1500);
	}

	/**
	 * Far north a box's nearest place lies nearer the pole than the circle center; across 180
	 * degrees a box is measured on its near edge.
	 */
	@Test
	public void searchesEqualAScanFarNorthAndAcross180Degrees() {
		assertSearchesEqualAScan(70, 15, 0, 60, 100_000, 1_500_000);
		assertSearchesEqualAScan(-18, 2, 179, 2, 2_000, 50_000);
	}
}
