package com.weltetia.candy.data.traffic;

import com.weltetia.gaia.Location;

/** Point - A place on a route, such as a stop, identified by its ID */
public class Point {
	private final String id;
	String name;
	String stopName;
	Location location;

	public Point(String id) {
		this.id = id;
	}
	/** ID of the point */
	public String getId() { return id; }
	/** Location, may be undefined */
	public Location getLocation() { return location; }
	/** Point name, may be undefined */
	public String getName() { return name; }
	/** Name of the stop at the point, may be undefined */
	public String getStopName() { return stopName; }
	/** Set location */
	public void setLocation(Location location) { this.location = location; }
	/** Set point name */
	public void setName(String name) { this.name = name; }
	/** Set stop name */
	public void setStopName(String stopName) { this.stopName = stopName; }
}
