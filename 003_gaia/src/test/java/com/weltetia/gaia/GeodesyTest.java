/*
 * Tests the geodesy types against known values: great-circle distance and bearing, containment in
 * polygons and circles, path measures and sub-paths, travel along a bearing or a landline, and
 * Transverse Mercator grid conversion. Places are built with deg from degrees, and each result is
 * checked within a stated tolerance.
 */
package com.weltetia.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GeodesyTest {
	static final Location PARIS = new Location(48.8566, 2.3522, Angle.Unit.DEG);
	static final Location LONDON = new Location(51.5074, -0.1278, Angle.Unit.DEG);

	static Location deg(double latitude, double longitude) {
		return new Location(latitude, longitude, Angle.Unit.DEG);
	}

	@Test
	public void distanceAndBearing() throws Exception {
		// Paris to London is compared in kilometres, to within half a kilometre.
		assertEquals(343.4, PARIS.getDistanceTo(LONDON) / 1000, 0.5);
		// places 3 cm apart are one place, in a hash set too
		assertEquals(1, new HashSet<>(Arrays.asList(deg(48.0, 11.0), deg(48.0000003, 11.0))).size());
		// A negative bearing points west of north, so London lies about 30 degrees west of due
		// north from Paris.
		assertEquals(-29.9, PARIS.getBearingTo(LONDON).get(Angle.Unit.DEG), 0.2);
		assertEquals(90, deg(0, 0).getBearingTo(deg(0, 1)).get(Angle.Unit.DEG), 1e-9);
	}

	@Test
	public void polygonAndCircleContainPlacesInside() throws Exception {
		final Polygon square = new Polygon(deg(48.0, 11.0), deg(48.0, 11.1), deg(48.1, 11.1), deg(48.1, 11.0));
		assertTrue(square.contains(deg(48.05, 11.05)));
		assertFalse(square.contains(deg(48.05, 11.15)));
		final Circle circle = new Circle(PARIS, 1000);
		// Travelling 990 m from the circle's center stays inside the 1000 m radius, and 1010 m
		// goes outside it.
		assertTrue(circle.contains(new Outlook(PARIS, new Angle(0.5)).locate(990)));
		assertFalse(circle.contains(new Outlook(PARIS, new Angle(0.5)).locate(1010)));
		assertEquals("Radius needs to be at least 0",
				assertThrows(IllegalArgumentException.class, () -> new Circle(PARIS, -500)).getMessage());
	}

	/**
	 * A path east along the equator from 10 E, 0.02 degrees long, then 0.01 degrees north.
	 */
	@Test
	public void pathLengthClosestPositionAndPart() throws Exception {
		final Path path = new PathBuilder(deg(0, 10), deg(0, 10.01), deg(0, 10.02), deg(0.01, 10.02)).getPath();
		// The length of one degree of longitude on the equator is the unit for the expected path
		// positions.
		final double degree = deg(0, 0).getDistanceTo(deg(0, 1));
		assertEquals(0.03 * degree, path.getDistance(), 0.5);
		assertEquals(0.005 * degree, path.getPositionClosest(deg(0.001, 10.005)), 0.5);
		// This place lies beside the northward last leg, 0.005 degrees up it, so its position is
		// 0.02 + 0.005 = 0.025 degrees.
		assertEquals(0.025 * degree, path.getPositionClosest(deg(0.005, 10.021)), 0.5);
		final Path part = path.subPath(100, 2500);
		assertEquals(2400, part.getDistance(), 0.5);
		// The cut at 100 m starts the part 100 m east of 10 E, which is 100 / degree degrees of
		// longitude.
		assertEquals(0, part.listLocations()[0].getDistanceTo(deg(0, 10 + 100 / degree)), 0.5);
		// the one vertex between the cuts is the corner at 10.02 E
		final Path corner = path.subPath(2000, 2500);
		// The corner at 0.02 degree, about 2.2 km along the path, lies between the cuts at 2000
		// and 2500 m.
		assertEquals(500, corner.getDistance(), 0.5);
		assertEquals(3, corner.listLocations().length);
	}

	@Test
	public void outlookAndLandline() throws Exception {
		// Following the bearing from Paris for the full distance should arrive within 1 m of
		// London.
		final Location ahead = new Outlook(PARIS, PARIS.getBearingTo(LONDON)).locate(PARIS.getDistanceTo(LONDON));
		assertEquals(0, ahead.getDistanceTo(LONDON), 1);
		final Landline landline = new Landline(PARIS, LONDON);
		assertEquals(PARIS.getDistanceTo(LONDON), landline.getDistance(), 1e-6);
		// The landline's midpoint lies half its length from Paris.
		assertEquals(0, landline.locate(landline.getDistance() / 2).getDistanceTo(PARIS) - landline.getDistance() / 2, 0.5);
	}

	/**
	 * Grid coordinates of zone 33: northing first, easting 500000 on the central meridian 15 E.
	 */
	@Test
	public void transverseMercatorGridToLatitudeAndLongitude() {
		final TransverseMercator transverseMercator = new TransverseMercator();
		assertEquals(0, transverseMercator.convert(5538631, 500000).getDistanceTo(deg(50, 15)), 1);
		// Northing 0 on the central meridian is the equator at 15 E.
		assertEquals(0, transverseMercator.convert(0, 500000).getDistanceTo(deg(0, 15)), 1);
	}
}
