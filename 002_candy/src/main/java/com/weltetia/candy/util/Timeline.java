/*
 * Stores values over inclusive ranges of whole seconds, keyed in a TreeMap by each range's first
 * second. Each accepted insert first cuts its range out of the existing entries through remove, so
 * stored entries never overlap and a later insert overrides earlier ones where they meet. Lookups
 * use floorEntry to find the one entry that can cover a second. Range queries (entryList, values,
 * listGaps) combine that floor entry with a subMap over the start keys inside the range. Overloads
 * taking Time or Timespan convert with toLong or the span's bounds and delegate to the long
 * versions.
 */
package com.weltetia.candy.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Timeline<DATA_TYPE> {
	/**
	 * Immutable range plus value; the constructor is private, so only Timeline creates entries,
	 * either when storing them or when clipping them for entryList.
	 */
	public static class Entry<DATA_TYPE> extends Timespan {
		private final long firstTimeSec;
		private final long lastTimeSec;
		private final DATA_TYPE value;

		private Entry(long firstTimeSec, long lastTimeSec, DATA_TYPE value) {
			super();
			this.firstTimeSec = firstTimeSec;
			this.lastTimeSec = lastTimeSec;
			this.value = value;
		}

		@Override
		public long firstTimeSec() {
			return firstTimeSec;
		}

		public DATA_TYPE getValue() {
			return value;
		}

		@Override
		public long lastTimeSec() {
			return lastTimeSec;
		}
	}

	/**
	 * Each key equals its entry's firstTimeSec; remove relies on this when it deletes by
	 * entry.firstTimeSec.
	 */
	private final TreeMap<Long, Entry<DATA_TYPE>> map;

	public Timeline() {
		super();
		map = new TreeMap<>();
	}

	/**
	 * Rebuilds from the entries of line over its whole span, so new Entry objects are made while
	 * the values are the same references.
	 */
	public Timeline(Timeline<DATA_TYPE> line) {
		this();
		for (Entry<DATA_TYPE> entry : line.entryList()) {
			insert(entry);
		}
	}

	public void clear() {
		map.clear();
	}

	public boolean contains(long timeSec) {
		return contains(timeSec, timeSec);
	}

	/**
	 * Tests overlap, not full cover. Entries don't overlap, so the entry starting last at or
	 * before lastTimeSec also ends latest among those, and the range meets some entry only if that
	 * one reaches firstTimeSec; with [0,5] stored, contains(3,10) is true.
	 */
	public boolean contains(long firstTimeSec, long lastTimeSec) {
		Entry<DATA_TYPE> entry = floorEntry(lastTimeSec);
		if (entry == null) {
			return false;
		} else {
			return entry.lastTimeSec() >= firstTimeSec;
		}
	}

	public boolean contains(Time time) {
		return contains(time.toLong(), time.toLong());
	}

	public boolean contains(Time firstTime, Time lastTime) {
		return contains(firstTime.toLong(), lastTime.toLong());
	}

	public boolean contains(Timespan timespan) {
		return contains(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	public List<Entry<DATA_TYPE>> entryList() {
		return entryList(getTimespan());
	}

	public List<Entry<DATA_TYPE>> entryList(long firstTimeSec, long lastTimeSec) {
		return entryList(new SimpleTimespan(firstTimeSec, lastTimeSec));
	}

	public List<Entry<DATA_TYPE>> entryList(Time firstTime, Time lastTime) {
		return entryList(firstTime.toLong(), lastTime.toLong());
	}

	/**
	 * Returns entries clipped to timespan, in time order. With A=[0,9], B=[10,19] and C=[20,29],
	 * entryList(5,24) gives [5,9]A from the preceding-entry step, B from the loop, and [20,24]C
	 * clipped at the end. Entries lying fully inside are the stored objects themselves.
	 */
	public List<Entry<DATA_TYPE>> entryList(Timespan timespan) {
		List<Entry<DATA_TYPE>> resultList = new ArrayList<>();
		// Empty or reversed spans, whose duration is zero or less, yield an empty list.
		if (timespan.getDurationSec() <= 0) {
			return resultList;
		}
		// an entry starting before the timespan is clipped to its start
		Entry<DATA_TYPE> precedingEntry = floorEntry(timespan.firstTimeSec());
		// An entry starting exactly at firstTimeSec is left to the subMap loop, which includes
		// that key, so it is not added twice.
		if (precedingEntry != null && precedingEntry.contains(timespan.firstTimeSec()) && precedingEntry.firstTimeSec() < timespan.firstTimeSec()) {
			resultList.add(new Timeline.Entry<DATA_TYPE>(timespan.firstTimeSec(), Math.min(precedingEntry.lastTimeSec(), timespan.lastTimeSec()), precedingEntry.getValue()));
		}
		for (Entry<DATA_TYPE> entry : map.subMap(timespan.firstTimeSec(), true, timespan.lastTimeSec(), true).values()) {
			// Only entries starting inside the span reach here, so the only possible overhang is
			// past its end.
			if (!timespan.contains(entry.lastTimeSec())) {
				resultList.add(new Timeline.Entry<DATA_TYPE>(entry.firstTimeSec(), timespan.lastTimeSec(), entry.getValue()));
				continue;
			}
			resultList.add(entry);
		}
		return resultList;
	}

	public Entry<DATA_TYPE> firstEntry() {
		Map.Entry<Long, Entry<DATA_TYPE>> e = map.firstEntry();
		return e != null ? e.getValue() : null;
	}

	private Entry<DATA_TYPE> floorEntry(long timeSec) {
		Map.Entry<Long, Entry<DATA_TYPE>> e = map.floorEntry(timeSec);
		return e != null ? e.getValue() : null;
	}

	/**
	 * Only the floor entry can cover timeSec, because entries don't overlap; null means either no
	 * entry covers it or the stored value is null.
	 */
	public DATA_TYPE get(long timeSec) {
		Entry<DATA_TYPE> entry = floorEntry(timeSec);
		return (entry != null) && entry.contains(timeSec) ? entry.getValue() : null;
	}

	public DATA_TYPE get(Time time) {
		return get(time.toLong());
	}

	public Entry<DATA_TYPE> getEntry(long timeSec) {
		Entry<DATA_TYPE> entry = floorEntry(timeSec);
		return (entry != null) && entry.contains(timeSec) ? entry : null;
	}

	public Entry<DATA_TYPE> getEntry(Time time) {
		return getEntry(time.toLong());
	}

	public int getSize() {
		return map.size();
	}

	public Timespan getTimespan() {
		if (map.isEmpty()) {
			return new SimpleTimespan(0l);
		} else {
			return new SimpleTimespan(firstEntry().firstTime(), lastEntry().lastTime());
		}
	}

	public void insert(DATA_TYPE value, long timeSec) {
		insert(value, timeSec, timeSec);
	}

	/**
	 * Reversed ranges are ignored. Removing the range first trims or splits any older entries it
	 * overlaps; a single-second insert makes an entry of duration 1.
	 */
	public void insert(DATA_TYPE value, long firstTimeSec, long lastTimeSec) {
		if (firstTimeSec > lastTimeSec) {
			return;
		}
		remove(firstTimeSec, lastTimeSec);
		map.put(firstTimeSec, new Entry<DATA_TYPE>(firstTimeSec, lastTimeSec, value));
	}

	public void insert(DATA_TYPE value, Time time) {
		insert(value, time.toLong(), time.toLong());
	}

	public void insert(DATA_TYPE value, Time firstTime, Time lastTime) {
		insert(value, firstTime.toLong(), lastTime.toLong());
	}

	public void insert(DATA_TYPE value, Timespan timespan) {
		insert(value, timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	public void insert(Entry<DATA_TYPE> entry) {
		insert(entry.value, entry.firstTimeSec, entry.lastTimeSec);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Entry<DATA_TYPE> lastEntry() {
		Map.Entry<Long, Entry<DATA_TYPE>> e = map.lastEntry();
		return e != null ? e.getValue() : null;
	}

	public Timespan[] listGaps() {
		return listGaps(getTimespan());
	}

	/**
	 * Walks the entries in order, tracking the first second not yet covered. With [0,9] and
	 * [20,29] stored, listGaps(5,40) starts at 10 because the first entry covers 5, emits [10,19]
	 * before the second entry, moves to 30, then emits the tail [30,40].
	 */
	public Timespan[] listGaps(long firstTimeSec, long lastTimeSec) {
		Entry<DATA_TYPE> currentEntry = floorEntry(firstTimeSec);
		long currentTimeSec = firstTimeSec;
		if (currentEntry != null && currentEntry.contains(firstTimeSec)) {
			currentTimeSec = currentEntry.lastTimeSec + 1;
		}
		List<Timespan> resultList = new ArrayList<>();
		// An entry covering the whole range, or an empty range, leaves no gap.
		if (currentTimeSec > lastTimeSec) {
			return resultList.toArray(new Timespan[0]);
		}
		// An entry that ends past lastTimeSec pushes currentTimeSec beyond it, so the tail check
		// below adds nothing.
		for (Entry<DATA_TYPE> nextEntry : map.subMap(currentTimeSec, true, lastTimeSec, true).values()) {
			if (currentTimeSec < nextEntry.firstTimeSec) {
				resultList.add(new SimpleTimespan(currentTimeSec, nextEntry.firstTimeSec - 1));
			}
			currentTimeSec = nextEntry.lastTimeSec + 1;
		}
		if (currentTimeSec <= lastTimeSec) {
			resultList.add(new SimpleTimespan(currentTimeSec, lastTimeSec));
		}
		Timespan[] resultArray = {};
		return resultList.toArray(resultArray);
	}

	public Timespan[] listGaps(Time firstTime, Time lastTime) {
		return listGaps(firstTime.toLong(), lastTime.toLong());
	}

	public Timespan[] listGaps(Timespan timespan) {
		return listGaps(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	/**
	 * Expands every entry into one Time per second, so long spans give large arrays.
	 */
	public Time[] listTimes() {
		List<Time> resultList = new ArrayList<>();
		for (Entry<DATA_TYPE> entry : map.values()) {
			for (Time time : entry.listTimes()) {
				resultList.add(time);
			}
		}
		Time[] resultArray = {};
		return resultList.toArray(resultArray);
	}

	/**
	 * higherEntry needs a strictly later start key, so an entry starting at timeSec is skipped.
	 */
	public Entry<DATA_TYPE> nextEntry(long timeSec) {
		Map.Entry<Long, Entry<DATA_TYPE>> e = map.higherEntry(timeSec);
		return e != null ? e.getValue() : null;
	}

	public Entry<DATA_TYPE> nextEntry(Time time) {
		return nextEntry(time.toLong());
	}

	public Entry<DATA_TYPE> nextEntry(Timespan timespan) {
		return nextEntry(timespan.lastTimeSec());
	}

	/**
	 * Returns the latest entry ending before timeSec; a floor entry that covers timeSec is passed
	 * over in favour of the one before it.
	 */
	public Entry<DATA_TYPE> previousEntry(long timeSec) {
		Map.Entry<Long, Entry<DATA_TYPE>> e = map.floorEntry(timeSec);
		if (e == null) {
			return null;
		}
		if (e.getValue().contains(timeSec)) {
			e = map.lowerEntry(e.getKey());
		}
		return e != null ? e.getValue() : null;
	}

	public Entry<DATA_TYPE> previousEntry(Time time) {
		return previousEntry(time.toLong());
	}

	public Entry<DATA_TYPE> previousEntry(Timespan timespan) {
		return previousEntry(timespan.firstTimeSec());
	}

	/**
	 * Cuts the inclusive range out of the timeline. Removing [20,30] from a single entry [10,50]:
	 * the first cut replaces it with [10,19] at key 10. The lastEntry found earlier is still the
	 * original [10,50], and the two-argument remove below leaves key 10 alone because that key now
	 * holds [10,19]. Then [31,50] is stored at 31, so the entry is split in two.
	 */
	public void remove(long firstTimeSec, long lastTimeSec) {
		if (firstTimeSec > lastTimeSec) {
			return;
		}
		// entries overlapping either bound are cut, keeping the part outside the range; the entry
		// at lastTimeSec is found first, as it may be the one that the cut at firstTimeSec shortens
		Entry<DATA_TYPE> lastEntry = floorEntry(lastTimeSec);
		Entry<DATA_TYPE> entry = floorEntry(firstTimeSec);
		if (entry != null && entry.contains(firstTimeSec)) {
			map.remove(entry.firstTimeSec);
			Entry<DATA_TYPE> precedingEntry = new Entry<DATA_TYPE>(entry.firstTimeSec, firstTimeSec - 1, entry.value);
			// A piece of zero duration, from an entry starting exactly at the bound, is dropped
			// rather than stored.
			if (precedingEntry.getDurationSec() > 0) {
				map.put(precedingEntry.firstTimeSec, precedingEntry);
			}
		}
		entry = lastEntry;
		if (entry != null && entry.contains(lastTimeSec)) {
			map.remove(entry.firstTimeSec, entry);
			Entry<DATA_TYPE> followingEntry = new Entry<DATA_TYPE>(lastTimeSec + 1, entry.lastTimeSec, entry.value);
			if (followingEntry.getDurationSec() > 0) {
				map.put(followingEntry.firstTimeSec, followingEntry);
			}
		}
		// Keys are copied to an array first, because removing from the map while iterating its
		// subMap view would throw ConcurrentModificationException. An entry starting here and
		// running past lastTimeSec was already moved to key lastTimeSec + 1 above.
		for (Long timeSec : map.subMap(firstTimeSec, true, lastTimeSec, true).keySet().toArray(new Long[0])) {
			map.remove(timeSec);
		}
	}

	public void remove(Time firstTime, Time lastTime) {
		remove(firstTime.toLong(), lastTime.toLong());
	}

	public void remove(Timespan timespan) {
		remove(timespan.firstTimeSec(), timespan.lastTimeSec());
	}

	public List<DATA_TYPE> values() {
		return values(getTimespan());
	}

	public List<DATA_TYPE> values(long firstTimeSec, long lastTimeSec) {
		return values(new SimpleTimespan(firstTimeSec, lastTimeSec));
	}

	public List<DATA_TYPE> values(Time firstTime, Time lastTime) {
		return values(firstTime.toLong(), lastTime.toLong());
	}

	/**
	 * Values come from entryList, so each clipped entry gives one value, in time order, and
	 * nothing marks the gaps between them.
	 */
	public List<DATA_TYPE> values(Timespan timespan) {
		List<DATA_TYPE> resultList = new ArrayList<>();
		for (Entry<DATA_TYPE> entry : entryList(timespan)) {
			resultList.add(entry.getValue());
		}
		return resultList;
	}
}
