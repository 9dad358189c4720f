package com.weltetia.gaia;

public class Landline extends Outlook {

	private final Location locationAhead;

	private final double distance;
	
	/**
	 * Constructor for a landline from given follow and target locations.
	 * 
	 * @param follow Location where to follow line from
	 * @param target Location where to go to
	 * @throws GaiaException if the locations are too close to compute a bearing
	 */
	public Landline(Location follow, Location target)
		throws GaiaException {
		
		 // getBearingTo throws when follow and target are closer than DISTANCE_PRECISION, so the
		 // constructor fails for such pairs.
		 super(follow, follow.getBearingTo(target));
		 this.locationAhead = target;
		 // The distance is computed once from the inherited outlook and then cached.
		 distance = getPolarDistance(target);
	}
	
	/**
	 * Returns the distance along the line for the given parameters.
	 * 
	 * @return double distance
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Returns the landline location ahead.
	 * @return Location at the end of line
	 */
	public Location getLocationAhead() {
		return locationAhead;
	}
	
}
