/*
 * Location pairs a latitude and a longitude Angle, which Angle keeps in radians within (−π, π].
 * getDistanceTo computes the haversine distance in meters, and both equals and getBearingTo build
 * on it, so points closer than DISTANCE_PRECISION count as one place.
 */
package com.weltetia.gaia;

public class Location {
	
	public static final Location ATLANTIC_OCEAN = new Location(0, 0, Angle.Unit.DEG);

	/** Distance precision in meters. */
	/* package */ static final double DISTANCE_PRECISION = 0.1;
	
	/** Earth diameter. */
	/* package */ static final int EARTH_DIAMETER = 12_734_898;  // Earth diameter


	public static Location parseLocation(String latitude, String longitude, Angle.Unit unit)
		throws GaiaException {
		
		// Latitude is parsed first, and a GaiaException from either string propagates unchanged.
		Angle _latitude = Angle.parseAngle(latitude, unit);
		Angle _longitude = Angle.parseAngle(longitude, unit);
		return new Location(_latitude, _longitude);
	}

	private final Angle latitude;
	private final Angle longitude;
	
	public Location(Angle latitude, Angle longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public Location(double latitude, double longitude, Angle.Unit unit) {
		this(new Angle(latitude, unit), new Angle(longitude, unit));
	}
	
	public Location(Location other) {
		latitude = new Angle(other.latitude);
		longitude = new Angle(other.longitude);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Location other = (Location) obj;
		double d = getDistanceTo(other);
		// Equality is a distance tolerance, so it is not transitive: points 0.06 m apart in a row
		// make A equal B and B equal C, while A and C, 0.12 m apart, differ.
		if (d >= DISTANCE_PRECISION)
			return false;
		return true;
	}
	
	public Angle getBearingTo(Location other)
		throws GaiaException {
		
		double d = getDistanceTo(other);
		// Under 0.1 m apart the direction between the two points is not meaningful, so no bearing
		// is returned.
		if (d < DISTANCE_PRECISION)
			throw new GaiaException("Location too close");
		double lat1 = latitude.get(Angle.Unit.RAD);
		double lon1 = longitude.get(Angle.Unit.RAD);
		double lat2 = other.latitude.get(Angle.Unit.RAD);
		double lon2 = other.longitude.get(Angle.Unit.RAD);

	    // Initial great-circle bearing, clockwise from north with east positive. Example: from (0,
	    // 0) to (0, π/2) gives atan2(1, 0) = π/2, due east.
	    double bearing = Math.atan2(
	    	Math.sin(lon2-lon1) * Math.cos(lat2),
	    	Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1));
	    return new Angle(bearing, Angle.Unit.RAD);
	}

	/**
	 * Returns the distance to another location. Implements the haversine formula.
	 * 
	 * @param other Location to compute distance to
	 * @return Distance to other
	 */
	public double getDistanceTo(Location other) {
		double lat1 = latitude.get(Angle.Unit.RAD);
		double lon1 = longitude.get(Angle.Unit.RAD);
		double lat2 = other.latitude.get(Angle.Unit.RAD);
		double lon2 = other.longitude.get(Angle.Unit.RAD);
		
	    double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + 
	    			Math.cos(lat1) * Math.cos(lat2) *
	    			Math.pow(Math.sin((lon2 - lon1) / 2), 2);
	    // The haversine central angle is 2·atan2(√a, √(1−a)), so diameter times one atan2 equals
	    // radius times that angle. Example: equator to pole gives a = 0.5, atan2 = π/4, about
	    // 10,002 km.
	    return EARTH_DIAMETER * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public Angle getLatitude() {
		return latitude;
	}

	public Angle getLongitude() {
		return longitude;
	}

	/**
	 * Locations closer than DISTANCE_PRECISION are equal, and no grid of hashes keeps every such
	 * pair in one cell, so all locations share one hash.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return toString(Angle.Unit.RAD);
	}
	
	public String toString(Angle.Unit outputUnit) {
		StringBuilder builder = new StringBuilder();
		builder.append('(')
			.append(latitude.toString(outputUnit))
			.append(',')
			.append(longitude.toString(outputUnit))
			.append(')');
		return builder.toString();
	}
	
}
