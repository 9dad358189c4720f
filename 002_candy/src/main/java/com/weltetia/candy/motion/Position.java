/*
 * Position holds one vehicle sample taken at a fixed time: door state, GPS fix, odometer speed,
 * total distance, operation state and stop name, plus APC and line data objects. Code in the same
 * package fills it through the package-private setters after construction, and public getters read
 * it. Both enums print as lowercase words, and the parse methods map exactly those words back.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.util.Time;
import com.weltetia.gaia.Location;

/**
 * Position at a certain time.
 */
public class Position
{
	public enum DoorState
	{
		OPEN, CLOSED;

		public String toString()
		{
			switch (this)
			{
				case OPEN:
					return "open";
				case CLOSED:
					return "closed";
				default:
					return null;
			}
		}
	}

	/**
	 * The match is exact and case-sensitive against toString, so "open" parses but "Open", unknown
	 * text or null all give null.
	 */
	public static DoorState parseDoorState(String value)
	{
		if (value == null)
		{
			return null;
		}

		for (final DoorState doorState : DoorState.values())
		{
			if (value.equals(doorState.toString()))
			{
				return doorState;
			}
		}

		return null;
	}

	public enum OperationState
	{
		ON, ENGINE, OFF;

		public String toString()
		{
			switch (this)
			{
				case ON:
					return "on";
				case ENGINE:
					return "engine";
				case OFF:
					return "off";
				default:
					return null;
			}
		}
	}

	public static OperationState parseOperationState(String value)
	{
		if (value == null)
		{
			return null;
		}

		for (OperationState state : OperationState.values())
		{
			if (value.equals(state.toString()))
			{
				return state;
			}
		}

		return null;
	}

	private final Time time;
	private DoorState doorState = null;
	private Location location = null;
	private Integer gpsSatelliteCounter = null;
	private Double gpsSpeed = null;
	private Double odoSpeed = null;
	private Long totalDistance = null;
	/**
	 * Unlike the other sample fields, which start null to mean unset, the operation state starts
	 * as ON.
	 */
	private OperationState operationState = OperationState.ON;
	private String stopName;

	public final Apc.Data apcData = new Apc.Data();
	public final Apc.State apcState = new Apc.State();
	public final LineData lineData = new LineData();

	/**
	 * Below this count, getSpeed ignores the GPS speed.
	 */
	static final int MIN_SATELLITE_COUNTER = 3;

	Position(long timeSec)
	{
		time = new Time(timeSec);
	}

	Position(final Time time)
	{
		this.time = new Time(time);
	}

	/**
	 * Location, satellite count and GPS speed are cleared together, while the odometer speed and
	 * other fields stay.
	 */
	void clearGps()
	{
		location = null;
		gpsSatelliteCounter = null;
		gpsSpeed = null;
	}

	public DoorState getDoorState()
	{
		return doorState;
	}

	public Integer getGpsSatelliteCounter()
	{
		return gpsSatelliteCounter;
	}

	public Double getGpsSpeed()
	{
		return gpsSpeed;
	}

	public Location getLocation()
	{
		return location;
	}

	public Double getOdoSpeed()
	{
		return odoSpeed;
	}

	public OperationState getOperationState()
	{
		return operationState;
	}

	/**
	 * Odometer speed wins whenever set. With odoSpeed 12.5 the result is 12.5. With odoSpeed null,
	 * 3 satellites and gpsSpeed 10.0, it is 10.0. With 2 satellites, or a null count, it is null.
	 */
	public Double getSpeed()
	{
		if (odoSpeed != null)
		{
			return odoSpeed;
		}
		if (gpsSatelliteCounter != null &&
				gpsSatelliteCounter >= MIN_SATELLITE_COUNTER)
		{
			return gpsSpeed;
		}
		return null;
	}

	public String getStopName()
	{
		return stopName;
	}

	public Time getTime()
	{
		return time;
	}

	public long getTimeSec()
	{
		return time.toLong();
	}

	public Long getTotalDistance()
	{
		return totalDistance;
	}

	/**
	 * Returns true if the current state equals any argument. Called with no arguments, it returns
	 * false.
	 */
	public boolean hasOperationState(final OperationState... operationStates)
	{
		for (final OperationState operationState : operationStates)
		{
			if (operationState == this.operationState)
			{
				return true;
			}
		}
		return false;
	}

	void setDoorState(DoorState doorState)
	{
		this.doorState = doorState;
	}

	void setGpsSatelliteCounter(Integer gpsSatelliteCounter)
	{
		this.gpsSatelliteCounter = gpsSatelliteCounter;
	}

	void setGpsSpeed(Double gpsSpeed)
	{
		this.gpsSpeed = gpsSpeed;
	}

	void setLocation(Location location)
	{
		this.location = location;
	}

	void setOdoSpeed(Double odoSpeed)
	{
		this.odoSpeed = odoSpeed;
	}

	void setOperationState(OperationState operationState)
	{
		this.operationState = operationState;
	}

	void setStopName(String stopName)
	{
		this.stopName = stopName;
	}

	void setTotalDistance(Long totalDistance)
	{
		this.totalDistance = totalDistance;
	}
}
