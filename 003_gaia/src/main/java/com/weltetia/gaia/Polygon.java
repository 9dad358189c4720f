/*
 * Tests whether a location lies in an area bounded by the given locations. It first checks an
 * enclosing circle around the mean of the closed boundary's vertex coordinates, then a planar
 * polygon of those vertices in integer coordinates around that center.
 */
package com.weltetia.gaia;

import java.awt.Point;

public class Polygon extends Region {
	private final Outlook center;
	private final Circle circle; // Small scale convex frame
	private final Path boundary;
	private final java.awt.Polygon polygon; // Medium scale concave frame
	
	public Polygon(final Location... boundary) throws GaiaException {
		polygon = new java.awt.Polygon();
		final PathBuilder builder = new PathBuilder(boundary);
		builder.simplify();
		builder.closeUp();
		this.boundary = builder.getPath();
		final Location[] locations = this.boundary.listLocations();
		double meanLat = 0d, meanLon = 0d;
		for (Location location : locations) {
			meanLat += location.getLatitude().get();
			meanLon += location.getLongitude().get();
		}
		meanLat /= locations.length;
		meanLon /= locations.length;
		center = new Outlook(meanLat, meanLon, 0d, Angle.Unit.RAD);
		// The radius is the distance of the farthest vertex from the center, rounded up so that no
		// vertex is farther than the circle's radius.
		Double radius = 0d;
		for (Location location : locations) {
			final Double distance = center.getPolarDistance(location);
			if (distance > radius) {
				radius = distance;
			}
		}
		circle = new Circle(center.getLocation(), Math.ceil(radius));
		final Point firstPoint = center.getPoint(locations[0]);
		polygon.addPoint(firstPoint.x, firstPoint.y);
		// The closed boundary repeats the first location at its end, so the loop stops before it
		// and the ring is closed with the first point explicitly.
		for (int i = 1; i < locations.length - 1; i += 1) {
			final Location location = locations[i];
			final Point p = center.getPoint(location);
			polygon.addPoint(p.x, p.y);
		}
		polygon.addPoint(firstPoint.x, firstPoint.y);
	}

	@Override
	public boolean contains(final Location location) {
		if (!circle.contains(location)) {
			return false;
		}
		final Point p = center.getPoint(location);
		return polygon.contains(p);
	}
	
	public Path getBoundary() {
		return boundary;
	}	
}
