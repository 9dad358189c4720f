/*
 * Registers route patterns by unique id in ascending order. It also finds an existing pattern with
 * a given point id list or creates one under the next free id.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;

import java.util.Map;
import java.util.TreeMap;

public class RoutePatternFinder {
	private final TreeMap<Integer, RoutePattern> map=new TreeMap<>();
	/**
	 * Patterns whose id is already taken are reported and skipped, so the first pattern given for
	 * an id wins.
	 */
	public RoutePatternFinder(RoutePattern... routePatterns) {
		for (RoutePattern routePattern : routePatterns) try {
			add(routePattern);
		} catch (CandyException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A repeated id throws and keeps the stored pattern.
	 */
	public void add(RoutePattern routePattern) throws CandyException {
		if (map.containsKey(routePattern.getId())) throw new CandyException("Route pattern "+routePattern.getId()+" already defined");
		map.put(routePattern.getId(), routePattern);
	}
	/**
	 * Returns the lowest-id pattern that matches; otherwise the new id is one above the highest,
	 * so ids 3 and 7 give 8 and an empty registry gives 1.
	 */
	public RoutePattern add(String[] pointIds) throws CandyException {
		for (Map.Entry<Integer, RoutePattern> e : map.entrySet()) {
			if (e.getValue().matches(pointIds)) return e.getValue();
		}
		final Integer routePatternId=(map.isEmpty()?0:map.lastKey())+1;
		final RoutePattern routePattern=new RoutePattern(routePatternId, pointIds);
		add(routePattern);
		return routePattern;
	}
	public RoutePattern get(int routePatternId) {
		return map.get(routePatternId);
	}
	public int getSize() {
		return map.size();
	}
	public RoutePattern[] list() {
		return map.values().toArray(new RoutePattern[map.size()]);
	}
}
