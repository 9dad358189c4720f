/*
 * Describes one motion of a given Type over a timespan, with optional first and last locations and
 * total distances, a place, a door timespan, line data and three APC holders. Type maps to
 * lowercase names through toString, and parseType maps them back. Package code fills a motion
 * through its setters. The getters hand out the line data and APC objects themselves, so changes
 * made through them change this motion.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;
import com.weltetia.gaia.Location;

public class Motion {
	public enum Type {
		APC,
		APC_ERROR,
		DOOR,
		STAND,
		DEPOT,
		DRIVE,
		GPS_ERROR,
		MISSING;

		/**
		 * MISSING has no case and falls through to the final return.
		 */
		public String toString() {
			switch (this) {
			case APC:
				return "apc";
			case APC_ERROR:
				return "apc error";
			case DOOR:
				return "door";
			case STAND:
				return "stand";
			case DEPOT:
				return "depot";
			case DRIVE:
				return "drive";
			case GPS_ERROR:
				return "gps error";
			}
			return "missing";
		}
	}

	/**
	 * Inverse of Type.toString; a null or unrecognised string throws a CandyException.
	 */
	static Type parseType(String typeString) throws CandyException {
		if (typeString != null) {
			if (typeString.equals("apc")) {
				return Type.APC;
			}
			if (typeString.equals("apc error")) {
				return Type.APC_ERROR;
			}
			if (typeString.equals("door")) {
				return Type.DOOR;
			}
			if (typeString.equals("stand")) {
				return Type.STAND;
			}
			if (typeString.equals("depot")) {
				return  Type.DEPOT;
			}
			if (typeString.equals("drive")) {
				return  Type.DRIVE;
			}
			if (typeString.equals("gps error")) {
				return Type.GPS_ERROR;
			}
			if (typeString.equals("missing")) {
				return Type.MISSING;
			}
		}
		throw new CandyException("Failed to parse motion type");
	}

	private Location firstLocation;
	private Long firstTotalDistance;
	private Location lastLocation = null;
	private Long lastTotalDistance;

	private String place = null;
	private Timespan doorTimespan;
	private Timespan timespan;
	private final Type type;

	final LineData lineData;

	final Apc.Data apcAcc;
	final Apc.Data apcData;
	final Apc.State apcState;

	/**
	 * The second-based and Time-based constructors both wrap their bounds in a SimpleTimespan.
	 */
	Motion(Type type, long beginTimeSec, long endTimeSec) {
		this(type, new SimpleTimespan(beginTimeSec, endTimeSec));
	}

	Motion(Type type, Time beginTime, Time endTime) {
		this(type, new SimpleTimespan(beginTime, endTime));
	}

	Motion(Type type, Timespan timespan) {
		this.lineData = new LineData();
		// Each motion gets its own APC holders, all starting with null slots.
		this.apcAcc = new Apc.Data();
		this.apcData = new Apc.Data();
		this.apcState = new Apc.State();
		this.timespan = timespan;
		this.type = type;
	}

	public Location firstLocation() {
		return firstLocation;
	}

	public Long firstTotalDistance() {
		return firstTotalDistance;
	}

	public Apc.Data getApcAcc() {
		return apcAcc;
	}

	public Apc.Data getApcData() {
		return apcData;
	}

	public Apc.State getApcState() {
		return apcState;
	}

	public Timespan getDoorTimespan() {
		return doorTimespan;
	}

	/**
	 * Straight-line distance from the first to the last location, rounded to the nearest whole
	 * number; null until both locations are set.
	 */
	public Integer getGpsDistance() {
		if (firstLocation == null || lastLocation == null) {
			return null;
		}
		return (int) Math.round(firstLocation.getDistanceTo(lastLocation));
	}

	public LineData getLineData() {
		return lineData;
	}

	/**
	 * Odometer difference between the last and first total distance, truncated to int; null unless
	 * both are set. For example, a first total of 120500 and a last total of 121730 give 1230.
	 */
	public Integer getOdoDistance() {
		if (firstTotalDistance == null || lastTotalDistance == null) {
			return null;
		}
		return (int) (lastTotalDistance - firstTotalDistance);
	}

	public String getPlace() {
		return place;
	}

	public Timespan getTimespan() {
		return timespan;
	}

	public Type getType() {
		return this.type;
	}

	/**
	 * An empty argument list returns false.
	 */
	public boolean hasType(Type... types) {
		for (Type t : types) {
			if (type == t) {
				return true;
			}
		}
		return false;
	}

	public Location lastLocation() {
		return lastLocation;
	}

	public Long lastTotalDistance() {
		return lastTotalDistance;
	}

	void setDoorTimespan(Timespan doorTimespan) {
		this.doorTimespan = doorTimespan;
	}

	void setFirstLocation(Location location) {
		firstLocation = location;
	}

	void setFirstTotalDistance(Long firstTotalDistance) {
		this.firstTotalDistance = firstTotalDistance;
	}

	void setLastLocation(Location location) {
		lastLocation = location;
	}

	/**
	 * Builds a new SimpleTimespan with the same start and the given end.
	 */
	void setLastTime(long timeSec) {
		timespan = new SimpleTimespan(timespan.firstTimeSec(), timeSec);
	}

	void setLastTime(Time time) {
		timespan = new SimpleTimespan(timespan.firstTime(), time);
	}

	void setLastTotalDistance(Long lastTotalDistance) {
		this.lastTotalDistance = lastTotalDistance;
	}

	void setPlace(String place) {
		this.place = place;
	}
}
