package com.weltetia.gaia;

import java.awt.Point;

/**
 * Outlook represents a bearing and a position on the globe
 */
public class Outlook {
	/**
	 * Bearings whose sine is below the sine of one millionth of a degree count as running along a
	 * meridian in locate.
	 */
	private final static double SIN_ANGLE_ON_LAT = Math.sin(Angle.toRad(1E-6, Angle.Unit.DEG));

	private final Angle bearing;
	private final Location location;

	/**
	 * Constructor
	 * @param latitude Latitude (North / South)
	 * @param longitude Longitude (East / West)
	 * @param bearing Bearing (viewing direction)
	 */
	public Outlook(final Angle latitude, final Angle longitude, final Angle bearing) {
		this.bearing = bearing;
		this.location = new Location(latitude, longitude);
	}
	
	/**
	 * Constructor
	 * @param latitude Latitude (North / South)
	 * @param longitude Longitude (East / West)
	 * @param bearing Bearing (viewing direction)
	 * @param unit Angle unit
	 */
	public Outlook(final double latitude, final double longitude, final double bearing, final Angle.Unit unit) {
		this(new Angle(latitude, unit), new Angle(longitude, unit), new Angle(bearing, unit));
	}

	/**
	 * Constructor
	 * @param location Location of the outlook
	 * @param bearing Bearing (viewing direction)
	 */
	public Outlook(final Location location, final Angle bearing) {
		this.bearing = bearing;
		this.location = location;
	}
	
	/**
	 * Factory method
	 * @param distance Distance moved
	 * @return Outlook moved
	 */
	public Outlook createMoved(final double distance) {
		return new Outlook(locate(distance), bearing);
	}
	
	/**
	 * Factory method
	 * @param angle Angle turned
	 * @return Outlook turned
	 */
	public Outlook createTurned(final Angle angle) {
		final Angle a = new Angle(bearing.get() + angle.get());
		return new Outlook(location, a);
	}
	
	/**
	 * Factory method
	 * @param angle Angle turned
	 * @param unit Angle unit
	 * @return Outlook turned
	 */
	public Outlook createTurned(final double angle, final Angle.Unit unit) {
		final Angle a = new Angle(bearing.get() + Angle.toRad(angle, unit));
		return new Outlook(location, a);
	}

	/**
	 * @return Viewing direction
	 */
	public Angle getBearing() {
		return bearing;
	}
	
	/**
	 * @return North / South
	 */
	public Angle getLatitude() {
		return location.getLatitude();
	}

	/**
	 * @return Location (immutable)
	 */
	public Location getLocation() {
		return location;
	}
	
	/**
	 * @return East / West
	 */
	public Angle getLongitude() {
		return location.getLongitude();
	}
	
	/**
	 * @param location Any location in space
	 * @return Coordinates relative to the outlook
	 */
	public Point getPoint(final Location location) {
		// Projects the location onto a plane centred here, with y along the bearing and x across
		// it, rounded to whole meters. Example: 100 m away at a polar angle of 90 degrees gives
		// (100, 0); at 0 degrees it gives (0, 100).
		final Double d = getPolarDistance(location);
		// Below 0.1 m the bearing to the location is undefined, so the origin is returned without
		// calling getPolarAngle.
		if (d >= Location.DISTANCE_PRECISION) {
			try {
				final Angle angle = getPolarAngle(location);
				final double x = Math.round(d * Math.sin(angle.get()));
				final double y = Math.round(d * Math.cos(angle.get()));
				return new Point((int) x, (int) y);
			} catch(GaiaException e) {
				// Angle undefined, fall back to origin
			}
		}
		return new Point(0, 0);
	}

	/**
	 * @param location Any location in space
	 * @return Angle relative to the outlook
	 * @throws GaiaException thrown when angle is not defined
	 */
	public Angle getPolarAngle(final Location location) throws GaiaException {
		// The bearing to the location minus the viewing direction, so straight ahead is zero.
		return new Angle(this.location.getBearingTo(location).get() - bearing.get());
	}

	/**
	 * @param location Any location in space
	 * @return Distance to the location
	 */
	public Double getPolarDistance(final Location location) {
		return this.location.getDistanceTo(location);
	}
	
	/**
	 * @param distance Polar distance
	 * @return The location reached after polar distance
	 */
	public Location locate(final double distance) {
		return locate(distance, null);
	}
	
	/**
	 * @param distance Polar distance
	 * @param angle	   Polar angle
	 * @return The location reached after polar distance and angle
	 */
	public Location locate(final double distance, final Angle angle) {
		// A null angle means straight along the bearing.
		final double radAngle = (angle == null) ? 0.0d : angle.get(Angle.Unit.RAD); 
		return locate(distance, radAngle, Angle.Unit.RAD);
	}
	
	/**
	 * @param x Offset across the bearing
	 * @param y Offset along the bearing
	 * @return The location by x, y coordinates
	 */
	public Location locate(final double x, final double y) {
		// Inverse of getPoint. Example: x = 30, y = 40 gives d = 50 and asin(0.6), about 36.87
		// degrees. Because asin only covers -90 to 90 degrees, a negative y mirrors the angle to
		// the rear, so x = 0, y = -50 gives 180 degrees.
		final double d = Math.sqrt(x * x + y * y);
		// Offsets under 0.1 m return this location unchanged, which also avoids dividing by a zero
		// d.
		if (d < Location.DISTANCE_PRECISION) {
			return location;
		}
		Angle angle = new Angle(Math.asin(x / d));
		if (y < 0) {
			angle = new Angle(Math.PI - angle.get());
		}
		return locate(d, angle);
	}

	/**
	 * Returns a location on the globe
	 * <p>
	 * The point is determined by glen of segment leading from center of Earth to the center of section,
	 * angle between this segment and section plane, and angle betweem section plane and segment
	 * leading towards the destination location
	 * </p>
	 * 
	 * @param distance Distance to the location on the globe - in meters
	 * @param angle Angle of deviation from bearing measured along the surface in angle unit specified
	 * @param angleUnit Angle unit
	 * 
	 * @return Location on the globe
	 */
	public Location locate(final double distance, final double angle, final Angle.Unit angleUnit) {
		// Distances under 0.1 m in either direction return this location itself.
		if (Math.abs(distance) < Location.DISTANCE_PRECISION) {
			return location;
		}
		final double a = Angle.toRad(bearing.get() + Angle.toRad(angle, angleUnit), Angle.Unit.RAD);
		final double lat =  location.getLatitude().get(Angle.Unit.RAD);
		final double lon =  location.getLongitude().get(Angle.Unit.RAD);
		// alpha is the angular distance fed to the spherical destination formula below, and it
		// grows linearly with distance.
		final double alpha = 2 * distance / Location.EARTH_DIAMETER;
		final double lat2 = Math.asin(Math.cos(a) * Math.cos(lat) * Math.sin(alpha) + Math.sin(lat) * Math.cos(alpha));
		// On a course along a meridian the longitude stays the same and the acos below would be
		// poorly conditioned, so only the latitude moves.
		if (Math.abs(Math.sin(a)) < SIN_ANGLE_ON_LAT) {
			return new Location(lat2, lon, Angle.Unit.RAD);
		}
		// acos yields only the size of the longitude change (0 to pi), so its sign is taken from
		// the sign of a.
		final double abs_acos = Math.acos((Math.cos(alpha) - Math.sin(lat) * Math.sin(lat2))	/ (Math.cos(lat) * Math.cos(lat2)));
		return new Location(lat2, lon + (a > 0 ? abs_acos : -abs_acos), Angle.Unit.RAD);
	}

	/**
	 * @param p Point to be located
	 * @return The location reached after polar distance and angle
	 */
	public Location locate(final Point p) {
		return locate(p.x, p.y);
	}
}
