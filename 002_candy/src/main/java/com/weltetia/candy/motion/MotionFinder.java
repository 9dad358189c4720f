/*
 * Keeps motions in a tree map keyed by start second and answers lookups by a single time or by a
 * timespan, and can merge a run of motions into one. Lookups begin at the floor entry for a time,
 * so a motion that started earlier but still covers that time is found. The constructor and merge
 * both finish by calling calculateApc over every stored motion in key order. This rewrites each
 * motion's running passenger totals to match the current sequence.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

class MotionFinder {

	/**
	 * Walks the motions in order and builds each apcAcc from the previous one. The first motion
	 * takes its own data whatever its type, and each later one adds its own counts only if it is
	 * an APC, APC_ERROR or DEPOT motion.
	 */
	private static void calculateApc(final Motion[] motions) {
		if (motions.length == 0)
			return ;

		motions[0].apcAcc.set(motions[0].apcData);
		for (int n = 1; n < motions.length; n++) {
			
			final Motion cur = motions[n];
			final Motion prev = motions[n - 1];
			
			for (int i = 0; i < Apc.COUNTER; i++) {
				// A counter the previous motion reported but this one lacks is set to 0. Once a
				// channel has appeared, it stays present in every later motion.
				if ((cur.apcData.getDisembark(i) == null) && (prev.apcData.getDisembark(i) != null))
					cur.apcData.setDisembark(i, 0);
				if ((cur.apcData.getEmbark(i) == null) && (prev.apcData.getEmbark(i) != null))
					cur.apcData.setEmbark(i, 0);
			}
					
			// Motions of other types repeat the previous total unchanged. For example, totals of 5
			// after an APC motion stay 5 across a following DRIVE motion.
			cur.apcAcc.set(prev.apcAcc);
			if (cur.hasType(Motion.Type.APC_ERROR, Motion.Type.APC, Motion.Type.DEPOT)) {
				cur.apcAcc.add(cur.apcData);
			}
		}
	}
	
	/**
	 * A null side yields the other side. Otherwise the order of precedence is MISSING, APC_ERROR,
	 * GPS_ERROR, DEPOT, APC, DOOR, STAND, and any other pair gives DRIVE. For example, DOOR with
	 * APC gives APC.
	 */
	static Motion.Type mergeTypes(final Motion.Type a, final Motion.Type b) {
		if (a == null)
			return b;

		if (b == null)
			return a;
		
		if ((a == Motion.Type.MISSING) || (b == Motion.Type.MISSING))
			return Motion.Type.MISSING;

		if ((a == Motion.Type.APC_ERROR) || (b == Motion.Type.APC_ERROR))
			return Motion.Type.APC_ERROR;

		if ((a == Motion.Type.GPS_ERROR) || (b == Motion.Type.GPS_ERROR))
			return Motion.Type.GPS_ERROR;
		
		if ((a == Motion.Type.DEPOT) || (b == Motion.Type.DEPOT))
			return Motion.Type.DEPOT;
		
		if ((a == Motion.Type.APC) || (b == Motion.Type.APC))
			return Motion.Type.APC;
		
		if ((a == Motion.Type.DOOR) || (b == Motion.Type.DOOR))
			return Motion.Type.DOOR;
		
		if ((a == Motion.Type.STAND) || (b == Motion.Type.STAND))
			return Motion.Type.STAND;
		
		return Motion.Type.DRIVE;
	}
	
	/**
	 * Motions keyed by start second. Putting a second motion with the same start replaces the
	 * first.
	 */
	private final TreeMap<Long,Motion> map = new TreeMap<>();

	public MotionFinder() {
	}
	
	/**
	 * When two arguments share a start second, the later one wins. Accumulators follow key order,
	 * not argument order.
	 */
	MotionFinder(final Motion ... motions) {
		for (final Motion motion : motions)
			map.put(motion.getTimespan().firstTimeSec(), motion);
		calculateApc(map.values().toArray(new Motion[0]));
	}

	int count(final Motion.Type ... types) {
		int count = 0;
		for (final Motion motion : map.values())
			if (motion.hasType(types))
				count++;
		return count;
	}

	public Motion first() {
		final Map.Entry<Long,Motion> entry = map.firstEntry();
		return (entry != null) ? entry.getValue() : null;
	}

	/**
	 * Starts from the motion at or before the span start, so one that began earlier but overlaps
	 * is found, or from the first motion when none did. The walk stops once a motion starts after
	 * the span end.
	 */
	public Motion first(final Timespan timespan, final Motion.Type ... types) {
		Map.Entry<Long,Motion> entry = map.floorEntry(timespan.firstTimeSec());
		if (entry == null)
			entry = map.firstEntry();
		while (entry != null) {
			// Skips motions that ended before the span began, such as a floor entry that finished
			// early or the fallback first entry.
			if (entry.getValue().getTimespan().lastTimeSec() >= timespan.firstTimeSec()) {
				if (entry.getKey().longValue() > timespan.lastTimeSec())
					return null;
				if (entry.getValue().hasType(types))
					return entry.getValue();
			}
			entry = map.higherEntry(entry.getKey());
		}
		return null;
	}	

	public Motion floor(final long time) {
		final Map.Entry<Long, Motion> entry = map.floorEntry(time);
		return (entry != null) ? entry.getValue() : null;
	}

	public Motion floor(final Time time) {
		return (time != null) ? floor(time.toLong()) : null;
	}

	/**
	 * Unlike floor, this returns a motion only if the time lies within its span. For a motion
	 * covering 100..159, get(160) is null but floor(160) returns that motion.
	 */
	public Motion get(final long time) {
		final Map.Entry<Long,Motion> entry = map.floorEntry(time);
		if (entry == null)
			return null;
		final Motion motion = entry.getValue();
		if (time <= motion.getTimespan().lastTimeSec())
			return motion;
		return null;
	}

	public Motion get(final Time time) {
		return (time != null) ? get(time.toLong()) : null;
	}

	public int getSize() {
		return map.size();
	}
	
	/**
	 * The lower bound widens to the start of the motion found at the span start when that motion
	 * contains the span's first second, so a motion that overlaps the start is included.
	 */
	private NavigableMap<Long, Motion> getSubMap(final Timespan timespan) {
		// A zero or negative duration yields a new empty map, not a view of the stored one.
		if (timespan.getDurationSec() <= 0L)
			return new TreeMap<>();
		long fromTimeSec = timespan.firstTimeSec();
		final Map.Entry<Long,Motion> floorEntry = map.floorEntry(fromTimeSec);
		if (floorEntry != null) {
			if (floorEntry.getValue().getTimespan().contains(fromTimeSec)) {
				fromTimeSec = floorEntry.getValue().getTimespan().firstTimeSec();				
			}
		}
		// The result is a live view of the map, so callers copy it into arrays before changing the
		// map.
		return map.subMap(fromTimeSec, true, timespan.lastTimeSec(), true);
	}

	public Timespan getTimespan() {
		if (map.isEmpty())
			return null;
		// Covers from the first motion's start to the last motion's end, and is null when the map
		// is empty.
		return new SimpleTimespan(first().getTimespan().firstTime(), last().getTimespan().lastTime());
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Motion last() {
		final Map.Entry<Long, Motion> entry = map.lastEntry();
		return (entry != null) ? entry.getValue() : null;
	}

	public Motion last(final Timespan timespan, final Motion.Type ... types) {
		// Walks backward from the last motion that starts by the span end, and stops at the first
		// motion that ended before the span began.
		Map.Entry<Long, Motion> entry = map.floorEntry(timespan.lastTimeSec());
		while (entry != null) {
			if (entry.getValue().getTimespan().lastTimeSec() < timespan.firstTimeSec())
				break;
			if (entry.getValue().hasType(types))
				return entry.getValue();
			entry = map.lowerEntry(entry.getKey());
		}
		return null;
	}
	
	public Motion[] list() {
		return map.values().toArray(new Motion[0]);
	}

	public Motion[] list(final Timespan timespan) {
		final Motion[] empty = new Motion[0];
		if (timespan.getDurationSec() <= 0L)
			return empty;
		final Map<Long,Motion> map = getSubMap(timespan);
		return map.values().toArray(empty);
	}
	
	public Motion[] list(final Timespan timespan, final Motion.Type ... types) {
		final Motion[] empty = new Motion[0];
		if (timespan.getDurationSec() <= 0L)
			return empty;
		final Map<Long,Motion> map = getSubMap(timespan);
		final ArrayList<Motion> retval = new ArrayList<>();
		for (final Motion motion : map.values()) {
			if (motion.hasType(types))
				retval.add(motion);
		}
		return retval.toArray(empty);
	}

	/**
	 * Motions overlapping the span are replaced by one motion that runs from the first one's start
	 * to the last one's end. Location, distance, line data and place come from the ends, and
	 * running totals are then recomputed for the whole map.
	 */
	public void merge(final Timespan timespan) {
		if (timespan.getDurationSec() <= 0L)
			return ;
		final Motion[] motions = list(timespan);
		// With zero or one motion in the span there is nothing to merge.
		if (motions.length <= 1)
			return ;
		// The merged motion reuses the first motion's start key, so the old entries are removed
		// before it is put.
		for (final Motion motion : motions)
			map.remove(motion.getTimespan().firstTimeSec());
		
		final Motion first = motions[0];
		final Motion last = motions[motions.length - 1];
		// Only the end types count, and middle ones are ignored. DRIVE, APC, STAND gives STAND, so
		// the APC sums below are skipped.
		final Motion.Type type = mergeTypes(first.getType(), last.getType());
		final Motion merge = new Motion(type, first.getTimespan().firstTime(), last.getTimespan().lastTime());
		
		merge.setFirstLocation(first.firstLocation());
		merge.setFirstTotalDistance(first.firstTotalDistance()); 
		merge.setLastLocation(last.lastLocation());
		merge.setLastTotalDistance(last.lastTotalDistance());
		
		if (merge.hasType(Motion.Type.APC, Motion.Type.APC_ERROR)) {
			for (final Motion motion : motions) {
				if (motion.hasType(Motion.Type.APC, Motion.Type.APC_ERROR)) {
					// The state is overwritten on each pass, so the last APC member's state
					// remains, while the counts are summed.
					merge.apcState.set(motion.getApcState());
					merge.apcData.add(motion.getApcData());
				}
			}
		}
		
		if (merge.hasType(Motion.Type.APC, Motion.Type.APC_ERROR, Motion.Type.DOOR, Motion.Type.STAND, Motion.Type.DRIVE, Motion.Type.GPS_ERROR)) {
			merge.lineData.set(last.lineData);
		}

		merge.setPlace(last.getPlace());
		
		map.put(merge.getTimespan().firstTimeSec(), merge);
		// Totals of every later motion depend on the merged one's counts, so all of them are
		// rebuilt.
		calculateApc(map.values().toArray(new Motion[0]));
	}

	public Motion next(final long time) {
		// Returns the motion starting strictly after the time. A motion starting exactly at the
		// time is not returned.
		Map.Entry<Long, Motion> entry = map.higherEntry(time);
		return (entry != null) ? entry.getValue() : null;
	}

	public Motion next(final Time time) {
		return (time != null) ? next(time.toLong()) : null;
	}
}
