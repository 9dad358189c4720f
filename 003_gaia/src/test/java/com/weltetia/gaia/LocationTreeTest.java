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
	static Location random(Random random) {
		return new Location(48 + 0.2 * random.nextDouble(), 11 + 0.2 * random.nextDouble(), Angle.Unit.DEG);
	}

	/**
	 * 400 entries within 0.2 degrees, 200 searches of 1.5 km, each compared with a scan of all
	 * entries.
	 */
	@Test
	public void searchesEqualAScanOfAllEntries() {
		final Random random = new Random(17);
		final LocationTree<Integer> tree = new LocationTree<>();
		final List<Location> locations = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			locations.add(random(random));
			tree.insert(locations.get(i), i);
		}
		for (int search = 0; search < 200; search++) {
			final Location center = random(random);
			final Set<Integer> scan = new TreeSet<>();
			Integer nearest = null;
			for (int i = 0; i < locations.size(); i++) {
				final double distance = center.getDistanceTo(locations.get(i));
				if (distance <= 1500) {
					scan.add(i);
					if (nearest == null || distance < center.getDistanceTo(locations.get(nearest))) nearest = i;
				}
			}
			assertEquals(scan, new TreeSet<>(tree.list(center, 1500)));
			final LocationTree.Entry<Integer> entry = tree.getNearestEntry(center, 1500);
			if (nearest == null) assertSame(null, entry);
			else assertEquals(nearest, entry.list().iterator().next());
		}
	}
}
