package com.weltetia.gaia;

/**
 * Class Circle represents an earth circle Region of geographical center and radius.
 * 
 */
public class Circle extends Region {

	private final Location center;
	private final Double radius;

	/**
	 * Creates a new Circle of given center and radius.
	 *
	 * @param center Location of center
	 * @param radius double distance from center
	 * @throws IllegalArgumentException
	 */
	public Circle(Location center, double radius)
		throws IllegalArgumentException {
		
		// The center is kept by reference, not copied.
		this.center = center;
		this.radius = radius;
		
		if (this.radius.doubleValue() < (0 - Location.DISTANCE_PRECISION))
			throw new IllegalArgumentException("Radius needs to be at least 0");
	}
	
	@Override
	public boolean contains(Location location) {
		// The bound is inclusive, so a location at exactly the radius in meters is contained.
		return center.getDistanceTo(location) <= radius;
	}

	/**
	 * Returns the circle center location.
	 * @return Location of center
	 */
	public Location getCenter() {
		return center;
	}

	/**
	 * Returns the circle radius distance.
	 * @return Double value of the radius
	 */
	public Double getRadius() {
		return radius;
	}

}
