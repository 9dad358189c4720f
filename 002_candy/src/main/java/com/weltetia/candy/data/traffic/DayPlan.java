/*
 * Collects the blocks of one day by block id and records which vehicle runs which block node.
 * putOnTimeline keeps two maps in step: node to vehicle id, and vehicle id to a Timeline of that
 * vehicle's nodes keyed by their timespans. Moving a node to another vehicle takes it off the old
 * vehicle's timeline and drops that timeline once it is empty. The list methods walk every block's
 * journeys and keep one entry per route pattern id, in HashMap iteration order.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Plan of blocks corresponding to a day */
public class DayPlan {
	private final Day day;
	private final Day.WeekDay dayType;
	private final Map<String, Block> blockMap = 
		new HashMap<String, Block>();
	/** Mapping from journeys to allocated vehicle by vehicle id */
	private final Map<BlockPattern.Node, String> vehicleAssignmentMap = 
		new HashMap<BlockPattern.Node, String>();
	/** Mapping from vehicle id to vehicle space/time collection */
	private final Map<String, Timeline<BlockPattern.Node>> vehicleTimelineMap = 
		new HashMap<String, Timeline<BlockPattern.Node>>();
	
	public DayPlan(Day day) {
		this(day, day.getWeekDay());
	}
	
	public DayPlan(Day day, Day.WeekDay dayType) {
		this.day = day;
		this.dayType = dayType;
	}
	
	/**
	 * A block with an already present id replaces the earlier one.
	 */
	public void add(Block block) { blockMap.put(block.getId(), block); }
	/** Indicates that some vehicle has been assigned */
	public boolean containsVehicleTimeline() {
		// True once putOnTimeline has run and not every timeline has since been emptied.
		return !vehicleTimelineMap.isEmpty();
		}
	/** Count only vehicle assigned journeys */
	int countAssignedJourneys() { return vehicleAssignmentMap.size();
		}
	/** Count only journeys that has been vehicle assigned 
	 * and the vehicle has equipment */
	int countEquippedJourneys(VehicleFinder vehicleFinder) {
		// Sums timeline sizes only for vehicles the finder returns; each timeline entry counts as
		// one journey.
		int n = 0;
		for (Map.Entry<String, Timeline<BlockPattern.Node>> e : 
			vehicleTimelineMap.entrySet()) {
			if (vehicleFinder.get(e.getKey()) != null)
				n += e.getValue().getSize();
		}
		return n;
	}
	/** Count all journeys */
	public int countJourneys() { 
		// Counts nodes per block pattern, which equals the journeys of each block since its
		// pattern is built one node per journey.
		int n = 0;
		for (Block block : blockMap.values()) {
			n += block.getBlockPattern().getSize();
		}
		return n;
	}
	public Block getBlock(String blockId) { return blockMap.get(blockId); }
	public Day getDay() { return day; }
	public Day.WeekDay getDayType() { return dayType; }
	/** Journey at the node position of its block */
	public Journey getJourney(BlockPattern.Node node) {
		// Finds the block by the node's block pattern id and then the journey by position; null if
		// the block is unknown or the index is out of range.
		Block block = blockMap.get(node.getBlockPatternId());
		if (block == null) return null;
		return block.getJourney(node.getIndex());
	}
	public String getVehicle(BlockPattern.Node node) {
		return vehicleAssignmentMap.get(node);
	}
	public Timeline<BlockPattern.Node> getVehicleTimeline(String vehicleId) {
		Timeline<BlockPattern.Node> blockPatternTimeline =
			vehicleTimelineMap.get(vehicleId);
		// An unknown vehicle gets a fresh empty timeline that is not stored, so inserting into it
		// leaves the plan unchanged.
		if (blockPatternTimeline == null)
			blockPatternTimeline = 
				new Timeline<BlockPattern.Node>();
		return blockPatternTimeline;
	}
	/** Unordered block list */
	public Block[] listBlocks() {
		return blockMap.values().toArray(new Block[0]);
	}
	public JourneyPattern[] listJourneyPatterns() {
		List<JourneyPattern> list = new ArrayList<JourneyPattern>();
		for (Block block : blockMap.values()) {
			for (Journey journey : block.listJourneys()) {
				list.add(journey.getJourneyPattern());
			}
		}
		return list.toArray(new JourneyPattern[0]);
	}
	public Journey[] listJourneys() {
		List<Journey> list = new ArrayList<Journey>();
		for (Block block : blockMap.values()) {
			for (Journey journey : block.listJourneys()) {
				list.add(journey);
			}
		}
		return list.toArray(new Journey[0]);
	}
	/**
	 * Deduplicates twice: a route pattern id already seen skips its whole route, and a point id
	 * already seen is skipped even when it appears on another route.
	 */
	public Point[] listPoints() {
		List<Point> list = new ArrayList<Point>();
		Set<Integer> routePatternIds = new HashSet<Integer>();
		Set<String> pointIds = new HashSet<String>();
		for (Block block : blockMap.values()) {
			for (Journey journey : block.listJourneys()) {
				int routePatternId = journey.getRoutePatternId();
				if (!routePatternIds.contains(routePatternId)) {
					routePatternIds.add(routePatternId);
					for (Point point : journey.getRoute().listPoints()) {
						String pointId = point.getId();
						if (!pointIds.contains(pointId)) {
							pointIds.add(pointId);
							list.add(point);
						}
					}
				}
			}
		}
		return list.toArray(new Point[0]);
	}
	public RoutePattern[] listRoutePatterns() {
		List<RoutePattern> list = new ArrayList<RoutePattern>();
		Set<Integer> routePatternIds = new HashSet<Integer>();
		for (Block block : blockMap.values()) {
			for (Journey journey : block.listJourneys()) {
				int routePatternId = journey.getRoutePatternId();
				if (!routePatternIds.contains(routePatternId)) {
					routePatternIds.add(routePatternId);
					list.add(journey.getRoutePattern());
				}
			}
		}
		return list.toArray(new RoutePattern[0]);
	}
	public Route[] listRoutes() {
		List<Route> list = new ArrayList<Route>();
		Set<Integer> routePatternIds = new HashSet<Integer>();
		for (Block block : blockMap.values()) {
			for (Journey journey : block.listJourneys()) {
				int routePatternId = journey.getRoutePatternId();
				if (!routePatternIds.contains(routePatternId)) {
					routePatternIds.add(routePatternId);
					list.add(journey.getRoute());
				}
			}
		}
		return list.toArray(new Route[0]);
	}
	/** Unordered */
	public String[] listVehicleIds() {
		return vehicleTimelineMap.keySet().toArray(
				new String[0]); 
		}
	public void putOnTimeline(String vehicleId, BlockPattern.Node node) {
		// Records the new vehicle first, then removes the node from the previous vehicle's
		// timeline; if the same vehicle is assigned again, the node is removed and reinserted.
		String otherVehicleId = vehicleAssignmentMap.get(node);
		vehicleAssignmentMap.put(node, vehicleId);
		if (otherVehicleId != null) {
			Timeline<BlockPattern.Node> blockPatternTimeline =
				vehicleTimelineMap.get(otherVehicleId);
			if (blockPatternTimeline != null) {
				// Removal is by the node's timespan, matching the key used by insert below.
				blockPatternTimeline.remove(node.getTimespan());
				if (blockPatternTimeline.isEmpty()) {
					vehicleTimelineMap.remove(otherVehicleId);
				}
			}
		}
		Timeline<BlockPattern.Node> blockPatternTimeline =
			vehicleTimelineMap.get(vehicleId);
		if (blockPatternTimeline == null)  {
			blockPatternTimeline = 
				new Timeline<BlockPattern.Node>();
			vehicleTimelineMap.put(vehicleId, blockPatternTimeline);
		}
		// The node is stored under its journey pattern timespan, the same key remove uses above.
		blockPatternTimeline.insert(node, node.getTimespan());
	}
}
