package com.weltetia.candy.data.traffic;

import com.weltetia.gaia.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PointFinder {
	private static final double DISTANCE_PRECISION = 1.0;
	private final Map<String, Point> map = new HashMap<String, Point>();

	/**
	 * Used to initialize an instance with predefined points
	 * 
	 * @param points
	 */
	public PointFinder(Point... points) {
		// Keeps the first point for each id; later duplicates are ignored rather than merged as
		// add would do.
		for (Point point : points) {
			if (this.get(point.getId()) == null) {
				add(point);
			}
		}
	}

	/**
	 * Adds or enhances a point
	 * 
	 * @param point
	 * @return a point with the same ID which is just enhanced or the new point
	 */
	public Point add(Point point) {
		Point old = this.map.get(point.getId());
		if (old == null) {
			this.map.put(point.getId(), point);
			return point;
		}
		// Merging only overwrites with non-null values, so a null name or stopName never clears an
		// existing one.
		if (point.name != null && !point.name.equals(old.name)) {
			old.name = point.name;
		}
		if (point.stopName != null && !point.stopName.equals(old.stopName)) {
			old.stopName = point.stopName;
		}
		if (point.location != null) {
			// A location within DISTANCE_PRECISION of Location.ATLANTIC_OCEAN is ignored and never
			// replaces a stored location. A new location only replaces the old one if it differs
			// by more than DISTANCE_PRECISION.
			if (point.location.getDistanceTo(Location.ATLANTIC_OCEAN) > DISTANCE_PRECISION) {
				if (old.location == null) {
					old.location = point.location;
				} else if (point.location.getDistanceTo(old.location) > DISTANCE_PRECISION) {
					old.location = point.location;
				}
			}
		}
		return old;
	}

	/**
	 * @param id
	 * @return the point identified by the ID
	 */
	public Point get(String id) {
		return this.map.get(id);
	}

	/**
	 * @return the number of points in this finder
	 */
	public int getSize() {
		return this.map.size();
	}

	/**
	 * @return all points in this finder
	 */
	public Point[] list() {
		return this.map.values().toArray(new Point[0]);
	}

	/**
	 * @param routePattern
	 * @return ordered points of a route pattern
	 */
	public Point[] list(RoutePattern routePattern) {
		ArrayList<Point> points = new ArrayList<Point>();
		for (RoutePattern.Node node : routePattern.list()) {
			// Route pattern points missing from this finder are left out, so the result can be
			// shorter than the pattern.
			Point point = map.get(node.getPointId());
			if (point != null) {
				points.add(point);
			}
		}
		return points.toArray(new Point[0]);
	}
}
