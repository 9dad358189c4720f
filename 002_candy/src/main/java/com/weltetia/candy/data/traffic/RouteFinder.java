/*
 * Keeps routes keyed by route pattern id, together with an index from line to pattern ids, a
 * shared point registry and a shared pattern registry, all filled through add.
 * generateDescriptions then builds a readable text for each route from its point names. It groups
 * each line's routes by first and last point name, and within each group it splits the routes by
 * the inner point names that tell them apart. It recurses until one route is left or no name
 * separates the rest. Routes of a single point are named by that point alone.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RouteFinder {
	private static final String SEPARATOR = " - ";
	/**
	 * Keeps the routes whose first point name equals point, in input order; a route whose first
	 * point has a null name never matches.
	 */
	private static Route[] filterMatchingFirst(Route[] routes, String point) {
		final ArrayList<Route> routeList=new ArrayList<>();
		for (Route route : routes) {
			final String name=route.firstPoint().getName();
			if (name!=null) {
				if (name.equals(point)) routeList.add(route);	
			}
		}
		return routeList.toArray(new Route[routeList.size()]);
	}
	private static Route[] filterMatchingLast(Route[] routes, String point) {
		final ArrayList<Route> routeList=new ArrayList<>();
		for (Route route : routes) {
			final String name=route.lastPoint().getName();
			if (name!=null) {
				if (name.equals(point)) routeList.add(route);	
			}
		}
		return routeList.toArray(new Route[routeList.size()]);
	}
	/**
	 * Returns the routes with at least two points that still have a null description;
	 * generateDescriptions has already named single-point routes and nulled the rest, so these are
	 * the ones left to describe.
	 */
	private static Route[] filterMissingDescriptions(Route[] routes) {
		final ArrayList<Route> routeList=new ArrayList<>();
		for (Route route : routes) {
			if (route.getSize()<2) continue;
			if (route.description==null) routeList.add(route);	
		}
		return routeList.toArray(new Route[routeList.size()]);
	}
	/**
	 * Describes routes that share first and last names by naming the inner points that tell them
	 * apart. usedPoints collects the separating names chosen so far. Example: A-X-B, A-Y-B and
	 * A-X-Y-B give inner names X, Y; X splits off A-X-B and A-X-Y-B with X used, leaving A-Y-B
	 * alone as "A - B"; inside the X group Y splits again, giving "A - X - B" and "A - X - Y - B".
	 */
	private static void generateDescriptionForRoutesWithSameFirstAndLast(Route[] routes, String... usedPoints) {
		if (routes.length<1) return;
		if (routes.length==1) {
    		final Route route=routes[0];
			route.description=route.firstPoint().getName();
			final TreeSet<String> pointNameSet=new TreeSet<>();
			for (String usedPoint : usedPoints) pointNameSet.add(usedPoint);
     		// A lone route is finished: only its inner names already in usedPoints are added, in
     		// route order, so a name repeated in the route appears again.
     		for (int i=1;i<route.getSize()-1;i++) {
    			final String name=route.getPoint(i).getName();
				if (pointNameSet.contains(name)) route.description+=SEPARATOR+name;
    		}
			route.description+=SEPARATOR+route.lastPoint().getName();
			return;
		}
        // Names are tried in sorted order, and only the first name that some but not all routes
        // contain is used for the split.
        for (String name : listPointNamesIntermediate(routes)) {
            final ArrayList<Route> matchingList=new ArrayList<>();
            final ArrayList<Route> missingList=new ArrayList<>();
            for (Route route : routes) {
				boolean hasPointName=false;
				for (int i=1;i<route.getSize()-1;i++) {
					if (name.equals(route.getPoint(i).getName())) {
						hasPointName=true;
						break;
					}
				}
				if (hasPointName) {
                    matchingList.add(route);
                }
                else {
                    missingList.add(route);
                }
            }
			// Both groups are non-empty here, because the name came from an inner point of at
			// least one route and at least one route lacks it, so each recursive call gets fewer
			// routes and the recursion ends.
			if (matchingList.size()<routes.length) {
				final ArrayList<String> moreNames=new ArrayList<>();
				for (String usedPoint : usedPoints) moreNames.add(usedPoint);
				moreNames.add(name);
				// The routes without the name keep the old usedPoints, while the routes with it
				// get the name added, so only the matching side shows it.
				generateDescriptionForRoutesWithSameFirstAndLast(missingList.toArray(new Route[missingList.size()]), usedPoints);
				generateDescriptionForRoutesWithSameFirstAndLast(matchingList.toArray(new Route[matchingList.size()]), moreNames.toArray(new String[moreNames.size()]));
				return;
			}
        }
		// Reached when every inner name is in all routes, for example the same stops in another
		// order; only a pair is handled there, so larger groups keep a null description.
		generateDescriptionForRoutesWithSameStops(routes, usedPoints);
	}
	/**
	 * Describes exactly two routes, walking their inner positions in parallel; any other count
	 * returns and leaves descriptions unset. Besides the used names, it adds the names at the
	 * first two positions where the routes differ. Example: A-B-C-D and A-C-B-D differ at
	 * positions 1 and 2, giving "A - B - C - D" and "A - C - B - D".
	 */
	private static void generateDescriptionForRoutesWithSameStops(Route[] routes, String... usedPoints) {
		if (routes.length!=2) return;
		final TreeSet<String> pointNameSet=new TreeSet<>();
		for (String usedPoint : usedPoints) pointNameSet.add(usedPoint);
		final Route route0=routes[0];
		final Route route1=routes[1];
		final Point[] points0=route0.listPoints();
		final Point[] points1=route1.listPoints();
		final int minLength=Math.min(points0.length, points1.length);
		route0.description=route0.firstPoint().getName();
		route1.description=route1.firstPoint().getName();
		int counter=0;
		for (int i=1;i<minLength-1;i++) {
			final Point point0=points0[i];
			boolean point0Done=false;
			if (pointNameSet.contains(point0.getName())) {
				route0.description+=SEPARATOR+point0.getName();
				point0Done=true;
			}
			final Point point1=points1[i];
			boolean point1Done=false;
			if (pointNameSet.contains(point1.getName())) {
				route1.description+=SEPARATOR+point1.getName();
				point1Done=true;
			}
			// counter caps the added differing positions at two; a name already added as a used
			// name is not added twice.
			if (!point0.getName().equals(point1.getName())&&counter<2) {
				counter++;
				if (!point0Done) route0.description+=SEPARATOR+point0.getName();
				if (!point1Done) route1.description+=SEPARATOR+point1.getName();
			}
		}
		// If one route is longer, its first point beyond the shared length is added, so routes
		// that match over the shorter length still read differently.
		if (minLength<points0.length) route0.description+=SEPARATOR+points0[minLength].getName();
		else if (minLength<points1.length) route1.description+=SEPARATOR+points1[minLength].getName();
		route0.description+=SEPARATOR+route0.lastPoint().getName();
		route1.description+=SEPARATOR+route1.lastPoint().getName();
	}
	private static String[] listPointNamesFirst(Route[] routes) {
		final TreeSet<String> pointNames=new TreeSet<>();
		for (Route route : routes) {
			final String name=route.firstPoint().getName();
			if (name!=null) pointNames.add(name);
		}
		return pointNames.toArray(new String[pointNames.size()]);
	}
	/**
	 * List the point names for every point except the first and the last point.
	 * @param routes array of routes.
	 * @return names of intermediate points.
	 */
	private static String[] listPointNamesIntermediate(Route[] routes) {
		// Besides skipping the end positions, names that are null or equal to that route's own
		// first or last name are left out; the TreeSet makes the result sorted and unique across
		// all routes.
		final TreeSet<String> pointNames=new TreeSet<>();
		for (Route route : routes) for (int i=1;i<route.getSize()-1;i++) {
			final String name=route.getPoint(i).getName();
			if (name!=null&&!name.equals(route.firstPoint().getName())&&!name.equals(route.lastPoint().getName())) pointNames.add(name);
		}
		return pointNames.toArray(new String[pointNames.size()]);
	}
	private static String[] listPointNamesLast(Route[] routes) {
		final TreeSet<String> pointNames=new TreeSet<>();
		for (Route route : routes) {
			final String name=route.lastPoint().getName();
			if (name!=null) pointNames.add(name);
		}
		return pointNames.toArray(new String[pointNames.size()]);
	}
	private final PointFinder pointFinder=new PointFinder();
	private final RoutePatternFinder patternFinder=new RoutePatternFinder();
	/**
	 * Routes by pattern id; the TreeMap makes list return them in ascending id order.
	 */
	private final TreeMap<Integer, Route> map=new TreeMap<>();
	/**
	 * Pattern ids per line, sorted; an id is held under one line and moves when a route with the
	 * same id arrives under another line.
	 */
	private final Map<String, Set<Integer>> line2PatternIdMap=new TreeMap<>();
	/**
	 * Routes that add rejects are reported through printStackTrace and skipped, so the finder may
	 * hold fewer routes than given.
	 */
	public RouteFinder(Route... routes) {
		for (Route route : routes) try {
			add(route);
		} catch (CandyException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The line must be non-null, and each check that throws comes before this finder's maps are
	 * changed.
	 */
	public void add(Route route) throws CandyException {
		if (route.getLine()==null) throw new CandyException("Missing line");
		// A repeated pattern id must carry the same point ids. The stored route is kept, and only
		// its non-null destination, direction and distances are overwritten. Under another line
		// the id moves to that line.
		if (map.containsKey(route.getRoutePatternId())) {
			final Route old=map.get(route.getRoutePatternId());
			if (!old.getRoutePattern().matches(route.getRoutePattern().listPointIds())) throw new CandyException("Incompatible route pattern");
			if (route.getDestination()!=null) old.setDestination(route.getDestination());
			if (route.getDirection()!=null) old.setDirection(route.getDirection());
			if (route.getDistance()!=null) for (int i=0;i<route.distances.length;i++) {
				old.distances[i]=route.distances[i];
			}
			if (!route.getLine().equals(old.getLine())) {
            	final Set<Integer> set=line2PatternIdMap.get(old.getLine());
            	set.remove(old.getRoutePatternId());
            	line2PatternIdMap.computeIfAbsent(route.getLine(), line -> new TreeSet<>()).add(route.getRoutePatternId());
        	}
		}
		else {
			// A new pattern id is checked against the shared pattern registry, so a pattern
			// registered there earlier must carry the same point ids.
			RoutePattern routePattern=patternFinder.get(route.getRoutePatternId());
			if (routePattern==null) {
				routePattern=route.getRoutePattern();
				patternFinder.add(routePattern);
			}
			else {
				final RoutePattern rp=route.getRoutePattern();
				if (!routePattern.matches(rp.listPointIds())) throw new CandyException("Incompatible route pattern");
			}
			map.put(route.getRoutePatternId(), route);
        	Set<Integer> set=line2PatternIdMap.get(route.getLine());
        	if (set==null) {
        		set=new TreeSet<>();
        		line2PatternIdMap.put(route.getLine(), set);
        	}
			set.add(route.getRoutePatternId());
		}
		// Points are registered on both the new and the repeated path.
		for (Point point : route.listPoints()) pointFinder.add(point);
	}
	/**
	 * Regenerate the description of every route.
	 */
	public void generateDescriptions() {
		// Every description is rebuilt from scratch: single-point routes get their point name at
		// once and all others are cleared for the grouping below.
		for (Route route : map.values()) {
			if (route.getSize()==1) route.description=route.firstPoint().getName();
			else route.description=null;
		}
		// Routes whose first or last point name is null never enter a group and keep a null
		// description.
		for (String line : listLines()) {
			final Route[] routes=filterMissingDescriptions(list(line));
			for (String firstName : listPointNamesFirst(routes)) {
				final Route[] firstNameRoutes=filterMatchingFirst(routes, firstName);
				for (String lastName : listPointNamesLast(firstNameRoutes)) {
					final Route[] lastNameRoutes=filterMatchingLast(firstNameRoutes, lastName);
					if (lastNameRoutes.length<1) break;
					generateDescriptionForRoutesWithSameFirstAndLast(lastNameRoutes);
				}
			}
		}
	}
	public Route get(int routePatternId) {
		return map.get(routePatternId);
	}
	public PointFinder getPointFinder() {
		return pointFinder;
	}
	public RoutePatternFinder getRoutePatternFinder() {
		return patternFinder;
	}
	public int getSize() {
		return map.size();
	}
	public Route[] list() {
		return map.values().toArray(new Route[map.size()]);
	}
	/**
	 * Routes come in ascending pattern id order; an unknown line gives an empty array, and ids
	 * with no stored route are skipped.
	 */
	public Route[] list(String line) {
    	final Route[] emptyArray=new Route[0];
        final Set<Integer> routePatternIds=line2PatternIdMap.get(line);
        if (routePatternIds==null) return emptyArray;
        final ArrayList<Route> routes=new ArrayList<>();
        for (int routePatternId : routePatternIds) {
            final Route route=map.get(routePatternId);
            if (route==null) continue;
            routes.add(route);
        }
        return routes.toArray(emptyArray);
    }
	/**
	 * Lines come sorted, including a line whose ids have all moved to another line, which then
	 * lists no routes.
	 */
	public String[] listLines() {
        return this.line2PatternIdMap.keySet().toArray(new String[this.line2PatternIdMap.size()]);
    }
}
