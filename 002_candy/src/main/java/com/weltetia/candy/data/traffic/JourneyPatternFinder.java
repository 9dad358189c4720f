package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Timespan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JourneyPatternFinder {
	/**
	 * Maps route pattern id to journey patterns keyed by journey pattern id. The TreeMap keeps ids
	 * ascending, which lastKey and the list methods rely on.
	 */
	private final Map<Integer, TreeMap<Integer, JourneyPattern>> patternMap = new HashMap<Integer, TreeMap<Integer, JourneyPattern>>();

	/**
	 * Used to initialize an instance with predefined journey patterns
	 * 
	 * @param journeyPatterns
	 */
	public JourneyPatternFinder(JourneyPattern... journeyPatterns) {
		// A duplicate id is printed and dropped, so the first pattern with a given route/journey
		// id wins.
		for (JourneyPattern journeyPattern : journeyPatterns) {
			try {
				add(journeyPattern);
			} catch (CandyException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds a journey pattern. It must be consistent with all other patterns!
	 * 
	 * @param journeyPattern
	 * @throws CandyException
	 */
	public void add(JourneyPattern journeyPattern) throws CandyException {
		TreeMap<Integer, JourneyPattern> innerMap = patternMap.get(journeyPattern.getRoutePatternId());
		if (innerMap == null) {
			innerMap = new TreeMap<Integer, JourneyPattern>();
			patternMap.put(journeyPattern.getRoutePattern().getId(), innerMap);
		}
		// Ids are unique per route pattern. A second add with the same id throws and the stored
		// pattern stays unchanged.
		if (innerMap.containsKey(journeyPattern.getId())) {
			throw new CandyException("Journey pattern " + journeyPattern.getRoutePatternId() + ":"
					+ journeyPattern.getId() + " already defined");
		}
		innerMap.put(journeyPattern.getId(), journeyPattern);
	}

	/**
	 * Retrieves an existing journey pattern from the collection or produces a new
	 * one. Be sure to have created the underlying route pattern!
	 * 
	 * @param routePattern
	 * @param timespans
	 * @return the matching existing or the newly created journey pattern
	 * @throws CandyException
	 */
	public JourneyPattern add(RoutePattern routePattern, Timespan... timespans) throws CandyException {
		// Look first, create second...
		TreeMap<Integer, JourneyPattern> innerMap = patternMap.get(routePattern.getId());
		// Scans in ascending id order and returns the first pattern whose timespans match, so
		// equal timings reuse one pattern.
		if (innerMap != null) {
			for (Map.Entry<Integer, JourneyPattern> e : innerMap.entrySet()) {
				if (e.getValue().matches(timespans))
					return e.getValue();
			}
		} else {
			innerMap = new TreeMap<Integer, JourneyPattern>();
		}

		// New journey with a new ID...
		Integer journeyPatternId = innerMap.isEmpty() ? 1 : innerMap.lastKey() + 1;
		// The constructor may throw on a size mismatch or decreasing times; in that case nothing
		// is stored.
		JourneyPattern journeyPattern = new JourneyPattern(routePattern, journeyPatternId, timespans);
		innerMap.put(journeyPatternId, journeyPattern);
		patternMap.put(routePattern.getId(), innerMap);
		return journeyPattern;
	}

	/**
	 *
	 * @param routeId
	 * @param journeyId
	 * @return the journey pattern identified by route and journey ID
	 */
	public JourneyPattern get(int routeId, int journeyId) {
		Map<Integer, JourneyPattern> innerMap = this.patternMap.get(routeId);
		if (innerMap == null) {
			return null;
		}
		return innerMap.get(journeyId);
	}

	/**
	 * @return the total number of all journey patterns for all route patterns
	 */
	public int getSize() {
		int journeyCounter = 0;
		for (Map<Integer, JourneyPattern> innerMap : this.patternMap.values()) {
			journeyCounter += innerMap.size();
		}
		return journeyCounter;
	}

	/**
	 * @param routeId
	 * @return number of journey patterns for a route
	 */
	public int getSize(int routeId) {
		Map<Integer, JourneyPattern> innerMap = this.patternMap.get(routeId);
		return (innerMap != null) ? innerMap.size() : 0;
	}

	/**
	 * @param routePatternId
	 * @return list of journey patterns for a route, may return an empty array
	 */
	public JourneyPattern[] list(int routePatternId) {
		JourneyPattern[] emptyArray = new JourneyPattern[0];
		Map<Integer, JourneyPattern> innerMap = this.patternMap.get(routePatternId);
		// Values come from a TreeMap, so the array is ordered by journey pattern id.
		return (innerMap != null) ? innerMap.values().toArray(emptyArray) : emptyArray;
	}

	/**
	 * @param routePatternId
	 * @param timespan
	 * @return list of journey patterns of a route departing within a timespan
	 */
	public JourneyPattern[] list(int routePatternId, Timespan timespan) {
		JourneyPattern[] emptyArray = new JourneyPattern[0];
		Map<Integer, JourneyPattern> innerMap = this.patternMap.get(routePatternId);
		if (innerMap == null) {
			return emptyArray;
		}
		List<JourneyPattern> list = new ArrayList<JourneyPattern>();
		for (JourneyPattern p : innerMap.values()) {
			// Only the departure (first node time) is tested against the timespan, not the whole
			// journey.
			if (timespan.contains(p.getDeparture())) {
				list.add(p);
			}
		}
		return list.toArray(emptyArray);
	}

	/**
	 * @return all route pattern IDs containing journey patterns
	 */
	public Integer[] listRoutePatternIds() {
		return this.patternMap.keySet().toArray(new Integer[0]);
	}
}
