/*
 * Indexes a series of Position samples by whole second in a sorted map and answers time-window
 * queries on it: first and last sample, nearest GPS fix, door openings, changes in embark and
 * disembark counts, odometer and GPS distances, and runs of consecutive seconds. The
 * package-private constructor fills the map and derives the has* flags once, and only the
 * constructors write the map or the flags. Many queries check a flag first and return false, null
 * or an empty result when the series lacks that kind of data. Stop detection is chained:
 * nextStopTimespan picks a stop sample, findStopArrival walks backward from it and
 * findStopDeparture walks forward, each feeding samples to a StopFrameDetector built from that
 * stop sample.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;
import com.weltetia.gaia.Circle;
import com.weltetia.gaia.Location;
import com.weltetia.gaia.Region;

import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;

public class PositionFinder {
	/**
	 * A speed below this counts as standing still in both findStopPosition methods and in
	 * findStopDeparture(Position, Region).
	 */
	private static final double EPSILON = 0.001;

	/**
	 * Samples keyed by getTimeSec(); when two samples share a second, the later one in the
	 * constructor's argument order replaces the earlier one.
	 */
	private final TreeMap<Long,Position> map = new TreeMap<Long,Position>();
	private final boolean hasApc;
	/**
	 * One flag per counter index, set when any sample has an embark or disembark value at that
	 * index; read by hasApc(int).
	 */
	private final boolean[] hasApcArray = new boolean[Apc.COUNTER];
	private final boolean hasDistance;
	private final boolean hasDoor;
	private final boolean hasEngine;
	private final boolean hasGps;

	/**
	 * Leaves the map empty and every flag false, so getTimespan() on this instance throws, because
	 * TreeMap.firstKey() throws NoSuchElementException on an empty map.
	 */
	public PositionFinder() {
		this.hasApc = false;
		for (int i=0; i<Apc.COUNTER; i++)
			this.hasApcArray[i] = false;
		this.hasDistance = false;
		this.hasDoor = false;
		this.hasEngine = false;
		this.hasGps = false;
	}

	/**
	 * A flag becomes true when at least one sample carries that kind of data. hasEngine needs an
	 * operation state of ENGINE, not just a non-null state. Locals collect the results because the
	 * final fields may be assigned only once.
	 */
	PositionFinder(Position... positions) {
		boolean hasApc = false;
		boolean hasDistance = false;
		boolean hasDoor = false;
		boolean hasEngine = false;
		boolean hasGps = false;

		for (int i=0; i<Apc.COUNTER; i++)
			this.hasApcArray[i] = false;

		for (Position position : positions) {

			// hasApc looks only at the aggregate getEmbark() value, while hasApcArray below looks
			// at per-index embark or disembark values.
			if (position.apcData.getEmbark() != null)
				hasApc = true;

			if (position.getTotalDistance() != null)
				hasDistance = true;

			if (position.getDoorState() != null)
				hasDoor = true;

			if (position.getOperationState() == Position.OperationState.ENGINE)
				hasEngine = true;

			if (position.getLocation() != null)
				hasGps = true;

			for (int i=0; i<Apc.COUNTER; i++) {
				Integer embark = position.apcData.getEmbark(i);
				Integer disembark = position.apcData.getDisembark(i);
				if ((embark != null) || (disembark != null))
					this.hasApcArray[i] = true;
			}

			this.map.put(position.getTimeSec(), position);
		}

		this.hasApc = hasApc;
		this.hasDistance = hasDistance;
		this.hasDoor = hasDoor;
		this.hasEngine = hasEngine;
		this.hasGps = hasGps;
	}

	/**
	 * Returns true when the aggregate embark or disembark count changes within the inclusive
	 * window. The baseline comes from findApcLower at the start second, so a change against an
	 * earlier sample also counts. With no baseline, the first non-null value in the window becomes
	 * it. Null values are skipped. Example: baseline embark 12, then a sample reporting 14 gives
	 * true.
	 */
	public boolean containsApcActivity(Timespan timespan) {
		if (!this.hasApc) return false;

		Integer theEmbark = null;
		Integer theDisembark = null;

		Position apcPosition = this.findApcLower(timespan.firstTimeSec());
		if (apcPosition != null) {
			theEmbark = apcPosition.apcData.getEmbark();
			theDisembark = apcPosition.apcData.getDisembark();
		}

		// ceilingEntry and higherEntry walk the samples in time order; the walk stops at the first
		// key past lastTimeSec, so both ends are inclusive.
		Entry<Long, Position> entry = map.ceilingEntry(timespan.firstTimeSec());
		while (entry != null) {
			Position p = entry.getValue();
			if (p.getTimeSec() > timespan.lastTimeSec())
				break;

			Integer embark = p.apcData.getEmbark();
			if (theEmbark == null)
				theEmbark = embark;
			else
			if ((embark != null) && (!embark.equals(theEmbark)))
				return true;

			Integer disembark = p.apcData.getDisembark();
			if (theDisembark == null)
				theDisembark = disembark;
			else
			if ((disembark != null) && (!disembark.equals(theDisembark)))
				return true;

			entry = map.higherEntry(entry.getKey());
		}

		return false;
	}

	/**
	 * Returns true as soon as any sample in the inclusive window reports OPEN.
	 */
	public boolean containsDoorOpen(Timespan timespan) {
		if (!this.hasDoor) return false;

		Entry<Long, Position> entry = map.ceilingEntry(timespan.firstTimeSec());
		while (entry != null) {
			Position p = entry.getValue();
			if (p.getTimeSec() > timespan.lastTimeSec())
				break;

			if (p.getDoorState() == Position.DoorState.OPEN)
				return true;

			entry = map.higherEntry(entry.getKey());
		}

		return false;
	}

	/**
	 * Starts from the sample exactly at timeSec and returns null if there is none. It then walks
	 * back one second at a time and returns the first earlier sample that has an embark value when
	 * the start sample has one, or likewise for disembark. Example: 100 embark 5, 99 embark and
	 * disembark null, 98 embark 3 gives the sample at 98. If no such sample is found, it returns
	 * the start sample.
	 */
	private Position findApcLower(long timeSec) {
		Position position = this.map.get(timeSec);
		if (position == null) return null;

		Integer theEmbark = position.apcData.getEmbark();
		Integer theDisembark = position.apcData.getDisembark();

		long sec = timeSec -1;
		while (sec >= 0) {
			Position p = this.map.get(sec);
			// A missing second ends the search, so only a gap-free run of seconds before timeSec
			// is searched.
			if (p == null) break;

			Integer embark = p.apcData.getEmbark();
			if ((theEmbark != null) && (embark != null))
				return p;

			Integer disembark = p.apcData.getDisembark();
			if ((theDisembark != null) && (disembark != null))
				return p;

			sec--;
		}

		return position;
	}

	/**
	 * Skips samples outside the circle until the first located sample inside it. From then on it
	 * keeps the one closest to the center, and the next located sample outside ends the scan. The
	 * result is the closest point of the first visit to the circle, or null if no located sample
	 * falls inside.
	 */
	public Position findNearest(Timespan timespan, Circle circle) {
		if (!this.hasGps) return null;

		Position nearest = null;
		double nearestDistance = Double.MAX_VALUE;

		for (Position p : this.getSubMap(timespan).values()) {
			if (p.getLocation() == null) continue;

			if (nearest == null) {
				if (circle.contains(p.getLocation())) {
					nearest = p;
					nearestDistance = p.getLocation().getDistanceTo(circle.getCenter());
				}
			} else {
				if (circle.contains(p.getLocation())) {
					double d = p.getLocation().getDistanceTo(circle.getCenter());
					if (d < nearestDistance) {
						nearest = p;
						nearestDistance = d;
					}
				} else
					break;
			}
		}

		return nearest;
	}

	/**
	 * A plain minimum over all located samples in the window; ties keep the earlier sample because
	 * only a strictly smaller distance replaces it.
	 */
	public Position findNearest(Timespan timespan, Location location) {
		if (!this.hasGps) return null;

		Position nearest = null;
		double nearestDistance = Double.MAX_VALUE;

		for (Position p : this.getSubMap(timespan).values()) {
			if (p.getLocation() == null) continue;

			double d = p.getLocation().getDistanceTo(location);
			if (d < nearestDistance) {
				nearest = p;
				nearestDistance = d;
			}
		}

		return nearest;
	}

	/**
	 * Walks backward from the second before the stop sample down to firstTimeSec, and the first
	 * non-null detector result is the arrival. If none is found, the first sample at or after
	 * firstTimeSec is returned. Returns null only when stopPosition is null or no sample exists at
	 * or after firstTimeSec.
	 */
	Position findStopArrival(long firstTimeSec, Position stopPosition) {
		if (stopPosition == null) return null;

		Entry<Long,Position> entry = this.map.ceilingEntry(firstTimeSec);
		if (entry == null) return null;

		Position firstPosition = entry.getValue();

		StopFrameDetector detector = new StopFrameDetector(
			stopPosition, this.hasApc, this.hasDistance
		);

		entry = this.map.lowerEntry(stopPosition.getTimeSec());
		while (entry != null) {
			long timeSec = entry.getKey();
			// firstTimeSec itself is still fed to the detector; only earlier keys end the walk.
			if (timeSec < firstTimeSec) break;

			Position framePosition = detector.detect(entry.getValue());
			if (framePosition != null) return framePosition;

			entry = this.map.lowerEntry(timeSec);
		}

		return firstPosition;
	}

	/**
	 * The forward mirror of findStopArrival: it walks from just after the stop sample to the end
	 * of the map and falls back to the last sample in the map.
	 */
	private Position findStopDeparture(Position stopPosition) {
		if (stopPosition == null) return null;

		Entry<Long,Position> entry = this.map.lastEntry();
		if (entry == null) return null;

		Position lastPosition = entry.getValue();

		StopFrameDetector detector = new StopFrameDetector(
			stopPosition, this.hasApc, this.hasDistance
		);

		entry = this.map.higherEntry(stopPosition.getTimeSec());
		while (entry != null) {
			Position framePosition = detector.detect(entry.getValue());
			if (framePosition != null) return framePosition;

			entry = this.map.higherEntry(entry.getKey());
		}

		return lastPosition;
	}

	/**
	 * First collects the last located sample after position that is still inside the region.
	 * Samples without a location are skipped and don't end the run. Returns null if the first
	 * located sample is already outside.
	 */
	public Position findStopDeparture(Position position, Region region) {
		if (position == null) return null;

		Position lastPosition = null;

		Entry<Long,Position> entry = this.map.higherEntry(position.getTimeSec());
		while (entry != null) {
			Position p = entry.getValue();
			if (p.getLocation() != null) {
				if (region.contains(p.getLocation()))
					lastPosition = p;
                else
                	break;
			}

			entry = this.map.higherEntry(entry.getKey());
		}
		if (lastPosition == null) return null;

		// Walks backward from that last in-region sample, itself included, to the latest sample
		// with a location or odometer reading that shows an open door or a speed below EPSILON. If
		// none is found, the last in-region sample is kept as the stop sample.
		entry = map.floorEntry(lastPosition.getTimeSec());
		while (entry != null) {
			Position p = entry.getValue();

			if ((p.getLocation() != null) || (p.getTotalDistance() != null)) {
				if (p.getDoorState() == Position.DoorState.OPEN) {
					lastPosition = p;
					break;
				}

				Double speed = p.getSpeed();
				if ((speed != null) && (p.getSpeed() < EPSILON)) {
					lastPosition = p;
					break;
				}
			}

			entry = map.lowerEntry(entry.getKey());
		}

		return this.findStopDeparture(lastPosition);
	}

	/**
	 * Walks forward from firstTimeSec, skipping samples with neither a location nor an odometer
	 * reading. Returns the first one with an open door, a change in the embark or disembark count
	 * against the findApcLower baseline (only when hasApc), or a speed below EPSILON, testing each
	 * sample in that order. Returns null if none qualifies.
	 */
	private Position findStopPosition(long firstTimeSec) {
		Integer theEmbark = null;
		Integer theDisembark = null;

		if (this.hasApc) {
			Position apcPosition = this.findApcLower(firstTimeSec);
			if (apcPosition != null) {
				theEmbark = apcPosition.apcData.getEmbark();
				theDisembark = apcPosition.apcData.getDisembark();
			}
		}

		Entry<Long, Position> entry = this.map.ceilingEntry(firstTimeSec);
		while (entry != null) {
			Position p = entry.getValue();
			// The entry advances before the skip test, so a skipped sample can't stall the loop.
			entry = this.map.higherEntry(entry.getKey());

			if ((p.getLocation() == null) && (p.getTotalDistance() == null)) continue;

			if (p.getDoorState() == Position.DoorState.OPEN)
				return p;

			if (this.hasApc) {
				Integer embark = p.apcData.getEmbark();
				if (theEmbark == null)
					theEmbark = embark;
				else
				if ((embark != null) && (!embark.equals(theEmbark)))
					return p;

				Integer disembark = p.apcData.getDisembark();
				if (theDisembark == null)
					theDisembark = disembark;
				else
				if ((disembark != null) && (!disembark.equals(theDisembark)))
					return p;
			}

			Double speed = p.getSpeed();
			if ((speed != null) && (speed < EPSILON))
				return p;
		}

		return null;
	}

	/**
	 * Uses the same criteria as the forward search but by priority across the whole window: any
	 * door-open sample wins first, then the first count change, then the first standstill.
	 * Example: a standstill at 10 and a door opening at 40 returns the sample at 40 when hasDoor
	 * is set.
	 */
	Position findStopPosition(Timespan timespan) {
		Position[] positions = this.list(timespan);

		if (this.hasDoor) {
			for (Position p : positions) {
				if ((p.getLocation()!= null) || (p.getTotalDistance() != null)) {
					if (p.getDoorState() == Position.DoorState.OPEN)
						return p;
				}
			}
		}

		if (this.hasApc) {
			Integer theEmbark = null;
			Integer theDisembark = null;

			Position apcPosition = this.findApcLower(timespan.firstTimeSec());
			if (apcPosition != null) {
				theEmbark = apcPosition.apcData.getEmbark();
				theDisembark = apcPosition.apcData.getDisembark();
			}

			for (Position p : positions) {
				if ((p.getLocation() != null) || (p.getTotalDistance() != null)) {
					Integer embark = p.apcData.getEmbark();
					if (theEmbark == null)
						theEmbark = embark;
					else
					if ((embark != null) && (!embark.equals(theEmbark)))
						return p;

					Integer disembark = p.apcData.getDisembark();
					if (theDisembark == null)
						theDisembark = disembark;
					else
					if ((disembark != null) && (!disembark.equals(theDisembark)))
						return p;
				}
			}
		}

		for (Position p : positions) {
			if ((p.getLocation() != null) || (p.getTotalDistance() != null)) {
				Double speed = p.getSpeed();
				if ((speed != null) && (speed < EPSILON))
					return p;
			}
		}

		return null;
	}

	/**
	 * Returns the earliest sample with a key in [firstTimeSec, lastTimeSec], or null if there is
	 * none.
	 */
	public Position first(Timespan timespan) {
		Entry<Long,Position> entry = this.map.ceilingEntry(timespan.firstTimeSec());

		if ((entry == null) || (entry.getKey() > timespan.lastTimeSec()))
			return null;

		return entry.getValue();
	}

	public Location firstLocation() {
		return this.firstLocation(this.getTimespan());
	}

	/**
	 * Either bound may be null for an open end. With no located sample in range, it falls back to
	 * the single sample just before firstTimeSec, whose location may itself be null.
	 */
	private Location firstLocation(Long firstTimeSec, Long lastTimeSec) {
		if (!this.hasGps) return null;

		for (Position p : this.getSubMap(firstTimeSec, lastTimeSec).values()) {
			if (p.getLocation() != null)
				return p.getLocation();
		}

		Entry<Long,Position> entry = this.map.lowerEntry(firstTimeSec);
		if (entry == null) return null;

		Position p = entry.getValue();
		return p.getLocation();
	}

	public Location firstLocation(Timespan timespan) {
		return this.firstLocation(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	public Long firstTotalDistance() {
		return this.firstTotalDistance(this.getTimespan());
	}

	/**
	 * Same scheme as firstLocation, applied to odometer readings.
	 */
	private Long firstTotalDistance(Long firstTimeSec, Long lastTimeSec) {
		if (!this.hasDistance) return null;

		for (Position p : this.getSubMap(firstTimeSec, lastTimeSec).values()) {
			if (p.getTotalDistance() != null)
				return p.getTotalDistance();
		}

		Entry<Long,Position> entry = this.map.lowerEntry(firstTimeSec);
		if (entry == null) return null;

		Position p = entry.getValue();
		return p.getTotalDistance();
	}

	public Long firstTotalDistance(Timespan timespan) {
		return this.firstTotalDistance(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	/**
	 * Exact lookup by second; returns null when no sample has that second.
	 */
	public Position get(long timeSec) {
		return this.map.get(timeSec);
	}

	public Position get(Time time) {
		return this.map.get(time.toLong());
	}

	/** how many ticks were made in the given total timespan? */
	Apc.Data getApcDiff(Timespan timespan) {
		if (!this.hasApc)
			return new Apc.Data();

		NavigableMap<Long, Position> subMap = this.getSubMap(timespan);
		if (subMap.isEmpty())
			return new Apc.Data();

		// The baseline is the findApcLower sample at the start second, or the first sample in the
		// window when none sits exactly there. Example: baseline counters at 10 and the last
		// sample in the window at 17 give 7.
		Position offsetPosition = this.findApcLower(timespan.firstTimeSec());
		if (offsetPosition == null)
			offsetPosition = subMap.firstEntry().getValue();

		Apc.Data apcData = new Apc.Data(subMap.lastEntry().getValue().apcData);
		apcData.remove(offsetPosition.apcData);

		return apcData;
	}

	/** latest known state of each door within the given timespan */
	Apc.State getApcState(Timespan timespan) {
		if (!this.hasApc) return null;

		Apc.State apcState = new Apc.State();

		// Later samples overwrite earlier ones, so for each index the last non-null state string
		// in the window wins; indices never reported keep whatever new Apc.State() holds.
		NavigableMap<Long, Position> subMap = getSubMap(timespan);
		for (Position p : subMap.values()) {
			for (int i=0; i<Apc.COUNTER; i++) {
				String state = p.apcState.get(i);
				if (state != null)
					apcState.set(i, state);
			}
		}

		return apcState;
	}

	/**
	 * Spans from the first to the last OPEN sample in the window; returns null if no sample in the
	 * window reports OPEN.
	 */
	Timespan getDoorTimespan(Timespan timespan) {
		Time firstTime = null;
		Time lastTime = null;

		NavigableMap<Long, Position> subMap = this.getSubMap(timespan);

		for (Position p : subMap.values()) {
			if (p.getDoorState() == Position.DoorState.OPEN) {
				firstTime = p.getTime();
				break;
			}
		}

		if (firstTime == null) return null;

		for (Position p : subMap.descendingMap().values()) {
			if (p.getDoorState() == Position.DoorState.OPEN) {
				lastTime = p.getTime();
				break;
			}
		}

		if (lastTime == null) return null;

		if (firstTime.toLong() <= lastTime.toLong())
			return new SimpleTimespan(firstTime, lastTime);

		return null;
	}

	/**
	 * Measures the straight-line distance between a location at or before the window start and one
	 * at or after its end, falling back to located samples inside the window. The result is
	 * floored, so 1234.7 becomes 1234.
	 */
	public Integer getGpsDistance(Timespan timespan) {
		if (!this.hasGps) return null;

		// A null lower bound scans every sample up to firstTimeSec from the newest, so the start
		// point may come from well before the window.
		Location firstLocation = this.lastLocation(null, timespan.firstTimeSec());
		if (firstLocation == null) firstLocation = this.firstLocation(timespan);

		if (firstLocation == null) return null;

		Location lastLocation = this.firstLocation(timespan.lastTimeSec(), null);
		if (lastLocation == null) lastLocation = this.lastLocation(timespan);

		if (lastLocation == null) return null;

		return (int) Math.floor(firstLocation.getDistanceTo(lastLocation));
	}

	/**
	 * computes distance between the first known trustworthy location and furthest away location from the
	 * first known location. It assumes that the bus travels from A to B and there's a max distance between
	 * A and B.
	 *
	 * This behaviour is surely very tricky if the bus does not roughly travel from A to B.
	 *
	 * This method does not clip the timespan.
	 */
	Integer getGpsDistanceMax() {
		if (!this.hasGps) return null;

		Location origin = null;
		Double distance = null;

		for (Position p : map.values()) {
			if (
				(p.getGpsSatelliteCounter() != null) &&
				(p.getGpsSatelliteCounter() >= Position.MIN_SATELLITE_COUNTER) &&
				(p.getLocation() != null)
			) {
				// The origin is set once, from the first sample with enough satellites and a
				// location; that sample itself contributes a distance of 0.
				if (origin == null) {
					origin = p.getLocation();
					distance = Double.valueOf(0);
				}

				Double d = origin.getDistanceTo(p.getLocation());
				if (d != null) {
					if (d > distance)
						distance = d;
				}
			}
		}

		if (distance == null) return null;

		return distance.intValue();
	}

	Integer getOdoDistance() {
		if (!this.hasDistance) return null;

		Long firstDistance = null;
		Long lastDistance = null;

		// Keeps the first and the last non-null odometer readings over the whole map. Example:
		// 15000 and 15420 give 420.
		for (Position p : this.map.values()) {
			if (p.getTotalDistance() == null) continue;

			lastDistance = p.getTotalDistance();

			if (firstDistance == null)
				firstDistance = lastDistance;
		}

		if ((firstDistance == null) || (lastDistance == null)) return null;

		return (int) (lastDistance - firstDistance);
	}

	/**
	 * Same scheme as getGpsDistance, but with odometer readings: the reading at or before the
	 * start and the one at or after the end, with in-window fallbacks.
	 */
	public Integer getOdoDistance(Timespan timespan) {
		if (!this.hasDistance) return null;

		Long firstDistance = this.lastTotalDistance(null, timespan.firstTimeSec());
		if (firstDistance == null)
			firstDistance = this.firstTotalDistance(timespan);

		if (firstDistance == null) return null;

		Long lastDistance = this.firstTotalDistance(timespan.lastTimeSec(), null);
		if (lastDistance == null)
			lastDistance = this.lastTotalDistance(timespan);

		if (lastDistance == null) return null;

		return (int)(lastDistance - firstDistance);
	}

	/**
	 * Both ends are inclusive, and a null bound means open-ended. It returns a new empty TreeMap
	 * when the map is empty or the bounds cross, because TreeMap.subMap throws
	 * IllegalArgumentException when fromKey > toKey. With both bounds null, it returns the map
	 * itself.
	 */
	private NavigableMap<Long,Position> getSubMap(Long firstTimeSec, Long lastTimeSec) {
		if (this.map.isEmpty())
			return new TreeMap<Long,Position>();

		if ((firstTimeSec != null) && (lastTimeSec != null)) {
			if (firstTimeSec > lastTimeSec)
				return new TreeMap<Long,Position>();

			return this.map.subMap(firstTimeSec, true, lastTimeSec, true);
		}

		if (firstTimeSec != null) {
			// Comparing with the existing last key, and with the first key below, keeps subMap
			// from being called with crossed bounds.
			if (firstTimeSec > this.map.lastKey())
				return new TreeMap<Long,Position>();

			return map.subMap(firstTimeSec, true, map.lastKey(), true);
		}

		if (lastTimeSec != null) {
			if (this.map.firstKey() > lastTimeSec)
				return new TreeMap<Long,Position>();

			return map.subMap(map.firstKey(), true, lastTimeSec, true);
		}

		return this.map;
	}

	private NavigableMap<Long,Position> getSubMap(Timespan timespan) {
		return this.getSubMap(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	/**
	 * Call only when isEmpty() is false; firstKey() and lastKey() throw NoSuchElementException on
	 * an empty map.
	 */
	public Timespan getTimespan() {
		return new SimpleTimespan(
			this.map.firstKey(),
			this.map.lastKey()
		);
	}

	public boolean hasApc() {
		return this.hasApc;
	}

	/** returns true if this time series contains APC data for the given door */
	boolean hasApc(int doorIndex) {
		return this.hasApcArray[doorIndex];
	}

	public boolean hasDistance() {
		return this.hasDistance;
	}

	public boolean hasDoor() {
		return this.hasDoor;
	}

	public boolean hasEngine() {
		return this.hasEngine;
	}

	public boolean hasGps() {
		return this.hasGps;
	}

	public boolean isEmpty() {
		return this.map.isEmpty();
	}

	/**
	 * Returns the latest sample with a key in [firstTimeSec, lastTimeSec], or null if there is
	 * none.
	 */
	public Position last(Timespan timespan) {
		Entry<Long,Position> entry = map.floorEntry(timespan.lastTimeSec());

		if ((entry == null) || (entry.getKey() < timespan.firstTimeSec()))
			return null;

		return entry.getValue();
	}

	public Location lastLocation() {
		return this.lastLocation(this.getTimespan());
	}

	/**
	 * Mirrors firstLocation, scanning newest first; the fallback is the single sample just after
	 * lastTimeSec.
	 */
	private Location lastLocation(Long firstTimeSec, Long lastTimeSec) {
		if (!this.hasGps) return null;

		for (Position p : this.getSubMap(firstTimeSec, lastTimeSec).descendingMap().values()) {
			if (p.getLocation() != null)
				return p.getLocation();
		}

		Entry<Long,Position> entry = this.map.higherEntry(lastTimeSec);
		if (entry == null) return null;

		Position p = entry.getValue();
		return p.getLocation();
	}

	public Location lastLocation(Timespan timespan) {
		return this.lastLocation(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	public Long lastTotalDistance() {
		return this.lastTotalDistance(this.getTimespan());
	}

	/**
	 * Mirrors firstTotalDistance, scanning newest first with the fallback just after lastTimeSec.
	 */
	private Long lastTotalDistance(Long firstTimeSec, Long lastTimeSec) {
		if (!this.hasDistance) return null;

		for (Position p : this.getSubMap(firstTimeSec, lastTimeSec).descendingMap().values()) {
			if (p.getTotalDistance() != null)
				return p.getTotalDistance();
		}

		Entry<Long,Position> entry = this.map.higherEntry(lastTimeSec);
		if (entry == null) return null;

		Position p = entry.getValue();
		return p.getTotalDistance();
	}

	public Long lastTotalDistance(Timespan timespan) {
		return this.lastTotalDistance(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	/**
	 * Samples come out in ascending time order, as the TreeMap iterates.
	 */
	public Position[] list() {
		return this.map.values().toArray(new Position[0]);
	}

	public Position[] list(Timespan timespan) {
		Position[] emptyArray = new Position[0];
		return this.getSubMap(timespan).values().toArray(emptyArray);
	}

	public Timespan[] listTimespans() {
		Timespan[] emptyArray = new Timespan[0];
		TreeMap<Long,Timespan> timespanMap = new TreeMap<Long,Timespan>();

		// A new run starts whenever a sample's second is not exactly one past the current run's
		// end. The extended span is stored again under the same first key, replacing the shorter
		// one. Example: seconds 10, 11, 12, 15, 16 give 10-12 and 15-16.
		for (Position position : this.map.values()) {
			Entry<Long,Timespan> lastEntry = timespanMap.lastEntry();
			if (lastEntry != null) {
				Timespan timespan = lastEntry.getValue();

				if (position.getTimeSec() == timespan.lastTimeSec() +1) {
					// extend
					timespan = new SimpleTimespan(
						timespan.firstTimeSec(),
						position.getTimeSec()
					);

					timespanMap.put(timespan.firstTimeSec(), timespan);
					continue;	// dont add 'new' new timespan
				}
			}

			Timespan timespan = new SimpleTimespan(
				position.getTime(),
				position.getTime()
			);

			timespanMap.put(timespan.firstTimeSec(), timespan);
		}

		return timespanMap.values().toArray(emptyArray);
	}

	public Timespan[] listTimespans(Timespan totalTimespan) {
		Timespan[] emptyArray = new Timespan[0];
		TreeMap<Long,Timespan> timespanMap = new TreeMap<Long,Timespan>();

		// Same grouping as listTimespans(), limited to samples inside the inclusive window.
		for (Position position : this.list(totalTimespan)) {
			Entry<Long,Timespan> lastEntry = timespanMap.lastEntry();
			if (lastEntry != null) {
				Timespan timespan = lastEntry.getValue();

				if (position.getTimeSec() == timespan.lastTimeSec() +1) {
					// extend
					timespan = new SimpleTimespan(
						timespan.firstTimeSec(),
						position.getTimeSec()
					);

					timespanMap.put(timespan.firstTimeSec(), timespan);
					continue;	// dont add 'new' new timespan
				}
			}

			Timespan timespan = new SimpleTimespan(
				position.getTime(),
				position.getTime()
			);

			timespanMap.put(timespan.firstTimeSec(), timespan);
		}

		return timespanMap.values().toArray(emptyArray);
	}

	Timespan nextStopTimespan(long timeSec, boolean inclusive) {
		if (map.isEmpty()) return null;

		// With inclusive set, the first sample in the map is the stop sample; otherwise the
		// forward search from timeSec picks it. The arrival search then runs back to timeSec and
		// the departure search runs forward, and a failure at any step gives null.
		Position stopPosition =
			inclusive ? map.firstEntry().getValue() : this.findStopPosition(timeSec);
		if (stopPosition == null) return null;

		Position arrival = this.findStopArrival(timeSec, stopPosition);
		if (arrival == null) return null;

		Position departure = this.findStopDeparture(stopPosition);
		if (departure == null) return null;

		return new SimpleTimespan(arrival.getTime(), departure.getTime());
	}

}
