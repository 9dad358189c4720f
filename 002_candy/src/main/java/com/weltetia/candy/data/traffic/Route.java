package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;

/**
 * A route is the geographical representation of a route pattern. A route object
 * (instance) always has a {@link RoutePattern} of which it is an instance. It
 * contains addition data describing the real locations of the points and the
 * distances between them.
 * 
 */
public class Route {
	/**
	 * There are four types of routes: {@code PRODUCTIVE} means scheduled service
	 * routes, other types are non-productive trips to and from garage and
	 * "dead-heading" turning trips at the end of a productive route.
	 * 
	 */
	public enum Type {
		PRODUCTIVE, FROM_DEPOT, TO_DEPOT, TURNING;
		@Override
		public String toString() {
			// These strings are the ones parseType accepts, so toString and parseType round-trip
			// every type.
			switch (this) {
			case PRODUCTIVE:
				return "Productive";
			case FROM_DEPOT:
				return "FromDepot";
			case TO_DEPOT:
				return "ToDepot";
			case TURNING:
				return "Turning";
			}
			return null;
		}
	}

	/**
	 * @param distances
	 * @return were the passed distances consistent, either none or all valid, all
	 *         distances must be strictly increasing
	 */
	private static boolean checkDistances(Integer... distances) {
		boolean someNull = false;
		boolean allNull = true;
		// A null array element or an empty array leaves allNull true and counts as consistent.
		for (int i = 0; i < distances.length; i++) {
			Integer d = distances[i];
			if (d != null) {
				allNull = false;
			} else if (d == null) {
				someNull = true;
			}
		}
		if (allNull)
			return true;
		if (someNull)
			return false;
		// Strictly increasing: 0, 500, 500 is rejected as well as 0, 500, 300.
		for (int i = 1; i < distances.length; i++) {
			Integer c = distances[i - 1];
			Integer d = distances[i];
			if (c >= d) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Interprets a string and returns the resulting type. If the string is not
	 * recognized, PRODUCTIVE is returned.
	 * 
	 * @param string
	 * @return the recognized type
	 */
	public static Type parseType(String string) {
		// Null or unrecognised strings, including "Productive", all give PRODUCTIVE.
		if (string != null) {
			if (string.equals("FromDepot")) {
				return Type.FROM_DEPOT;
			} else if (string.equals("ToDepot")) {
				return Type.TO_DEPOT;
			} else if (string.equals("Turning")) {
				return Type.TURNING;
			}
		}
		return Type.PRODUCTIVE;
	}

	private Type type = Type.PRODUCTIVE;
	private final RoutePattern routePattern;
	private final String line;
	// An array of points and a parallel array of distances
	private final Point[] points;
	private Integer direction;
	private String destination;
	String description;
	final Integer[] distances;

	/**
	 * Creates a new route and assigns it to the passed pattern and line. The list
	 * of points must be in the same order as the pattern list of node, the points
	 * IDs must also match these of the pattern nodes.
	 * 
	 * 
	 * @param routePattern
	 * @param line
	 * @param points       to be assigned
	 * @throws CandyException
	 */
	public Route(RoutePattern routePattern, String line, Point[] points) throws CandyException {
		if (points.length != routePattern.getSize()) {
			throw new CandyException("Number of points doesn't match pattern");
		}
		// Each point must have the id of the pattern node at the same index, so points and pattern
		// nodes stay parallel.
		for (int index = 0; index < points.length; index++) {
			if (!points[index].getId().equals(routePattern.getNode(index).getPointId())) {
				throw new CandyException("Point " + index + " doesn't match pattern");
			}
		}
		this.routePattern = routePattern;
		this.line = line;
		// The passed array is stored as is, while listPoints hands out copies.
		this.points = points;
		// Distances start all null, so getDistance returns null until setDistances succeeds.
		this.distances = new Integer[routePattern.getSize()];
	}

	/**
	 * @return the first element in the point list
	 */
	public Point firstPoint() {
		return this.points[0];
	}

	/**
	 * Returns an optional description of this route instance.
	 * 
	 * @return description of this route instance or {@code null}
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return an optional destination or {@code null}
	 */
	public String getDestination() {
		return this.destination;
	}

	/**
	 * @return the direction of this route or {@code null}
	 */
	public Integer getDirection() {
		return direction;
	}

	/**
	 * @return the distance at the last point of this route
	 */
	public Integer getDistance() {
		// The distance of the last point, which is null while no distances are set.
		return this.distances[this.distances.length - 1];
	}

	/**
	 * Retrieves distance at a safe index.
	 * 
	 * @param index
	 * @return the distance or {@code null} if the index is out of range
	 */
	public Integer getDistance(int index) {
		return (0 <= index && index < this.distances.length) ? this.distances[index] : null;
	}

	/**
	 * @return the name of the line of this route instance
	 */
	public String getLine() {
		return line;
	}

	/**
	 * Retrieves a point at a safe index.
	 * 
	 * @param index
	 * @return the point or {@code null} if the index is out of range
	 */
	public Point getPoint(int index) {
		return (0 <= index && index < this.points.length) ? this.points[index] : null;
	}

	/**
	 * @return the route pattern of this instance of a route
	 */
	public RoutePattern getRoutePattern() {
		return routePattern;
	}

	/**
	 * @return the route pattern ID of this instance of a route
	 */
	public int getRoutePatternId() {
		return routePattern.getId();
	}

	/**
	 * @return the number of points in this route
	 */
	public int getSize() {
		return points.length;
	}

	/**
	 * @return the type of route
	 */
	public Type getType() {
		return this.type;
	}

	/**
	 * @return the last element in the point list
	 */
	public Point lastPoint() {
		return this.points[this.points.length - 1];
	}

	/**
	 * @return list of points
	 */
	public Point[] listPoints() {
		return this.points.clone();
	}

	/**
	 * Sets or removes an optional description.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets an optional destination.
	 * 
	 * @param destination
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Sets route direction.
	 * 
	 * @param direction
	 */
	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	/**
	 * Sets an optional distance list consistent with the number of points.
	 * Either all or none of the distances are set, and they must strictly
	 * increase from point to point.
	 * 
	 * @param distances
	 * @throws CandyException
	 */
	public void setDistances(Integer... distances) throws CandyException {
		// The length must equal the point count; for a route of four points, four entries are
		// needed, all null or all set.
		if (distances.length != this.distances.length) {
			throw new CandyException("Number of distances doesn't match pattern");
		}
		if (!checkDistances(distances)) {
			throw new CandyException("Invalid sequence of distances");
		}
		// Copies into the existing array, keeping the final field and ignoring later changes to
		// the caller's array. Nothing is copied when the check fails.
		for (int i = 0; i < this.distances.length; i++) {
			this.distances[i] = distances[i];
		}
	}

	/**
	 * Sets the type of the route.
	 * 
	 * @param type
	 */
	public void setType(Type type) {
		this.type = type;
	}

}
