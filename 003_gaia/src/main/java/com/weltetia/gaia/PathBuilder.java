/*
 * Collects locations in order for a Path, rejecting near-duplicates as they are added, and can
 * thin out nearly collinear points or close the list into a ring before building. Polygon calls
 * simplify, then closeUp, then getPath; the public Path constructor calls simplify and then list.
 */
package com.weltetia.gaia;

import java.awt.Point;
import java.util.ArrayList;

/**
 * PathBuilder builds a Path by addition of locations and eventually simplifies it 
 */
public class PathBuilder {
	private final static int SIMPLIFY_PRECISION = 1; // meters
	private final ArrayList<Location> locationList;
	
	public PathBuilder(final Location... locations) {
		locationList = new ArrayList<>();
		for (Location location : locations) {
			add(location);
		}
	}

	/**
	 * Appends location to Path
	 * <p>
	 * Location won't be added if it is too close to the last added Location
	 * </p>
	 * @param location Location to append
	 * @return true if location has been added
	 */
	public boolean add(final Location location) {
		// Locations within DISTANCE_PRECISION of Location.ATLANTIC_OCEAN are rejected outright.
		if (location.getDistanceTo(Location.ATLANTIC_OCEAN) < Location.DISTANCE_PRECISION) {
			return false;
		}
		if (!locationList.isEmpty()) {
			final Location last = locationList.get(locationList.size() - 1);
			if (last.getDistanceTo(location) < Location.DISTANCE_PRECISION) {
				return false;
			}
		}
		locationList.add(location);
		return true;
	}

	public void clear() {
		locationList.clear();
	}
	
	/**
	 * Needs at least three points. If the ends are at least 1 apart, the first point is appended.
	 * If the ends nearly coincide, the last point is replaced by the first, which needs four
	 * points so that three distinct vertices remain. Otherwise it throws GaiaException.
	 */
	public void closeUp() throws GaiaException {
		if (locationList.size() >= 3) {
			final Location first = locationList.get(0);
			final Location last = locationList.get(locationList.size() - 1);
			if (last.getDistanceTo(first) >= 1d) {
				locationList.add(first);
				return;
			}			
			if (locationList.size() >= 4) {
				locationList.set(locationList.size() - 1, first);
				return;				
			}
		}
		throw new GaiaException("Path has not enough locations");
	}
	
	public Path getPath() throws GaiaException {
		return new Path(locationList);
	}

	Location[] list() {
		return locationList.toArray(new Location[0]);
	}
	
	/**
	 * Keeps a point only if it lies at least SIMPLIFY_PRECISION across the line from the last kept
	 * point to the next input point. Points near the last kept one, or whose Landline throws, are
	 * dropped. The last input point is then reattached after removing kept points that lie within
	 * DISTANCE_PRECISION of it.
	 */
	public void simplify() {
		if (locationList.size() < 3) {
			return;
		}
		final Location[] locations = locationList.toArray(new Location[0]);
		locationList.clear();
		Location origin = locations[0];
		locationList.add(origin);
		for (int index = 1; index < locations.length - 1; index += 1) {
			final Location location = locations[index];
			if (origin.getDistanceTo(location) < Location.DISTANCE_PRECISION) {
				continue;
			}
			final Location next = locations[index + 1];
			try {
				final Outlook originOutlook = new Landline(origin, next);
				final Point p = originOutlook.getPoint(location);
				if (Math.abs(p.x) < SIMPLIFY_PRECISION) {
					continue;
				}
				origin = location;
				locationList.add(origin);
			} catch(GaiaException e) {
				// Location is skipped
			}
		}
		final Location last = locations[locations.length - 1];
		if (last == locationList.get(locationList.size() - 1)) {
			return;
		}
		while (locationList.size() > 1) {
			final Location location = locationList.get(locationList.size() - 1);
			if (location.getDistanceTo(last) > Location.DISTANCE_PRECISION) {
				break;
			}
			locationList.remove(locationList.size() - 1);
		}
		if (locationList.size() == 1) {
			locationList.add(last);
			return;
		}
		final Location location = locationList.get(locationList.size() - 1);
		if (location.getDistanceTo(last) < Location.DISTANCE_PRECISION) {
			locationList.add(locationList.size() - 1, last);
		} else {
			locationList.add(last);
		}
	}
}
