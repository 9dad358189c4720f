/*
 * Represents a route through a sequence of locations as a sorted map from cumulative distance
 * along the route to an Outlook. Each vertex except the last is stored as a Landline keyed by the
 * distance walked before it. The end point is stored as an Outlook reached by moving along the
 * final segment, keyed by the total length. Queries for any position take the entry at or below it
 * and move from that outlook by the remainder, so points between and beyond vertices are computed
 * rather than stored. The map is filled once in init and not changed afterwards.
 */
package com.weltetia.gaia;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class Path {
	private final TreeMap<Double, Outlook> map;
	
	/**
	 * Builds directly from the given locations, without PathBuilder filtering or simplification;
	 * PathBuilder.getPath uses this constructor.
	 */
	Path(final List<Location> locations) throws GaiaException {
		this.map = new TreeMap<>();
		init(locations.toArray(new Location[0]));
	}

	/**
	 * Filters the locations through PathBuilder, which drops points too close to their predecessor
	 * or to Location.ATLANTIC_OCEAN, and removes nearly collinear vertices before building the
	 * map.
	 */
	public Path(final Location... locations) throws GaiaException {
		this.map = new TreeMap<>();
		final PathBuilder builder = new PathBuilder(locations);
		builder.simplify();
		init(builder.list());
	}

	/**
	 * The last key is the total length; init throws unless it has at least two locations, so the
	 * map is never empty here.
	 */
	public double getDistance() {
		return map.lastKey();
	}
	
	public Location getLocation(final double position) {
		final Outlook outlook = getOutlook(position);
		return outlook.getLocation();
	}
	
	public Outlook getOutlook(final double position) {
		// A position below the first key (0) has no floor entry, so the result is reached by
		// moving from the start outlook by the negative position; positions past the end move on
		// from the final outlook.
		Map.Entry<Double, Outlook> entry = map.floorEntry(position);
		if (entry == null) {
			entry = map.firstEntry();
			Outlook origin = entry.getValue();
			return origin.createMoved(position);
		}
		final Double originPosition = entry.getKey();
		Outlook origin = entry.getValue();
		return origin.createMoved(position - originPosition);
	}
	
	public Double getPositionCloseEnough(final Location location, final Double distanceCloseEnough) {
		Location closestLocation = null;
		Double closestDistance = null;
		Double closestPosition = null;
		// Walks entries in position order and stops early once a threshold is given and the best
		// distance found is within it; with a null threshold every entry is checked.
		for (Map.Entry<Double, Outlook> entry = map.firstEntry(); 
			entry != null && 
			(distanceCloseEnough == null || closestDistance == null || !(closestDistance <= distanceCloseEnough));
			entry = map.higherEntry(entry.getKey())) {
			final Double position = entry.getKey();
			final Outlook outlook = entry.getValue();
			// Only Landline entries have a length, so the final plain Outlook contributes just its
			// own vertex.
			double yMax = 0d;
			if (outlook instanceof Landline) {
				final Landline landline = (Landline) outlook;
				yMax = landline.getDistance();
			}
			final double outlookDistance = outlook.getPolarDistance(location);
			if (closestPosition == null) {
				closestLocation = outlook.getLocation();
				closestDistance = outlookDistance;
				closestPosition = position;				
			} else if (outlookDistance < closestDistance) {
				closestLocation = outlook.getLocation();
				closestDistance = outlookDistance;
				closestPosition = position;
			}
			// Projects the location into the segment's frame, with y along the bearing and x
			// across it. If the foot of the perpendicular lies on the segment and is nearer than
			// the best so far, its position replaces the best. Example: a segment starting at
			// position 100 with length 50 and p = (3, 20) gives candidate position 120.
			final Point p = outlook.getPoint(location);
			if (0 <= p.y && p.y <= yMax) {
				if (Math.abs(p.x) < closestDistance) {
					closestLocation = outlook.locate(p.y);
					closestDistance = closestLocation.getDistanceTo(location);
					closestPosition = position + p.y;
				}
			}
		}
		return closestPosition;
	}
	
	public double getPositionClosest(final Location location) {
		return getPositionCloseEnough(location, null);
	}
	
	/**
	 * Example: locations A, B, C with AB = 100 and BC = 50 give keys 0 (A to B), 100 (B to C) and
	 * 150 (the end point facing along BC).
	 */
	private void init(final Location... locations) throws GaiaException {
		if (locations.length < 2) {
			throw new GaiaException("Path must consist of at least 2 locations");
		}
		double position = 0;
		Landline landline = new Landline(locations[0], locations[1]);
		map.put(position, landline);
		for (int i = 1; i < locations.length - 1; i += 1) {
			position += landline.getDistance();
			landline = new Landline(locations[i], locations[i + 1]);
			map.put(position, landline);
		}
		position += landline.getDistance();
		Outlook outlook = landline.createMoved(landline.getDistance());
		map.put(position, outlook);
	}
	
	public Location[] listLocations() {
		final List<Location> locations = new ArrayList<>();
		for (Outlook outlook : map.values()) {
			locations.add(outlook.getLocation());
		}
		return locations.toArray(new Location[0]);
	}
	
	public Double[] listPositions() {
		return map.keySet().toArray(new Double[0]);
	}

	public Path subPath(final double firstPosition) throws GaiaException {
		return subPath(firstPosition, getDistance());
	}

	/**
	 * Only the end is clamped to the total length; the start is used as given. Stored vertices
	 * strictly inside the range are copied between the computed origin and target, skipping any
	 * that coincide with either within DISTANCE_PRECISION.
	 */
	public Path subPath(final double firstPosition, final double lastPosition) throws GaiaException {
		final Location origin = getLocation(firstPosition);
		double finalPosition = getDistance();
		if (lastPosition < finalPosition) {
			finalPosition = lastPosition;
		}
		final Location target = getLocation(finalPosition);		
		final PathBuilder builder = new PathBuilder();
		builder.add(origin);
		Map.Entry<Double, Outlook> firstIntermediate = map.ceilingEntry(firstPosition);
		if (firstIntermediate != null && firstIntermediate.getValue().getPolarDistance(origin) < Location.DISTANCE_PRECISION) {
			firstIntermediate = map.higherEntry(firstIntermediate.getKey());
		}			
		Map.Entry<Double, Outlook> lastIntermediate = map.floorEntry(finalPosition);
		if (lastIntermediate != null && lastIntermediate.getValue().getPolarDistance(target) < Location.DISTANCE_PRECISION) {
			lastIntermediate = map.lowerEntry(lastIntermediate.getKey());
		}
		if (firstIntermediate != null && 
			lastIntermediate != null &&
			firstIntermediate.getKey() <= lastIntermediate.getKey()) {
			final NavigableMap<Double, Outlook> intermediateMap = map.subMap(firstIntermediate.getKey(), true, lastIntermediate.getKey(), true);
			for (Outlook outlook : intermediateMap.values()) {
				builder.add(outlook.getLocation());
			}
		}
		builder.add(target);
		// Goes through the package constructor, so the result is not simplified; fewer than two
		// distinct locations make it throw GaiaException.
		return builder.getPath();
	}
}
