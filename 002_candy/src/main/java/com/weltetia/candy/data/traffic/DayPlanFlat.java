/*
 * Converts between a DayPlan and a flat Table whose columns are fixed by FORMAT, with Block and
 * SeqNo as keys. createDayPlan groups rows by the Block column into local BlockData records. It
 * builds one Journey per row through the two finders and places each journey and its optional
 * vehicle id on timelines keyed by the journey's timespan. It then builds each Block and assigns
 * vehicles by node departure. createTable goes the other way, writing one row per block node plus
 * the vehicle columns when the node has an assignment.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Conversion between day plans and flat tables
 */
class DayPlanFlat {
	static final Table.Format FORMAT = createTableFormat();
	private static final String 
			CONTRACT_COLUMN = "Contract", CONTRACT_NAME_COLUMN = "ContractName",
			DAY_TYPE_COLUMN = "DayType",
			BLOCK_COLUMN = "Block", BLOCK_NAME_COLUMN = "BlockName", SEQ_NO_COLUMN = "SeqNo",
			DEPARTURE_COLUMN = "Departure", LINE_NAME_COLUMN = "LineName", 
			LINE_DIRECTION_COLUMN = "LineDirection", 
			LINE_DESCRIPTION_COLUMN = "LineDescription", 
			DESTINATION_COLUMN = "Destination",
			JOURNEY_COLUMN = "Journey", JOURNEY_NAME_COLUMN = "JourneyName",
			ROUTE_PATTERN_COLUMN = "RoutePattern", 
			JOURNEY_PATTERN_COLUMN = "JourneyPattern", 
			VEHICLE_COLUMN = "Vehicle", ASSIGNMENT_TIME_COLUMN = "AssignmentTime", 
			EQUIPPED_COLUMN = "Equipped";
			
	public static DayPlan createDayPlan(RouteFinder routeFinder, 
			JourneyPatternFinder journeyPatternFinder, Day day,
			Day.WeekDay dayType, Table table) throws CandyException {
		// The input table must match FORMAT before any row is read.
		if (!FORMAT.isCompatibleWith(table))
			throw new CandyException(
				"Incompatible table " + table.getFormatName());
		// verify param and/or calculate day type
		if (dayType == null) {
			dayType = getMostCommonDayType(table);			
			if (dayType == null)
				dayType = day.getWeekDay();
		}
		// some internal structs
		class BlockData { 
			String name;
			Time startTime;
			final Timeline<Journey> journeyTimeline = new Timeline<Journey>(); 
			final Timeline<String> vehicleTimeline = new Timeline<String>();
			
			Journey[] listJourneys() {
				List<Journey> list = new ArrayList<Journey>();
				// Journeys come out in whatever order the timeline yields them, and the Block
				// constructor below throws if one starts before the previous one ends.
				for (Journey journey : this.journeyTimeline.values()) {
					list.add(journey);
				}
				return list.toArray(new Journey[0]);
			}
		}
		Map<String, BlockData> blockMap = new HashMap<String, BlockData>();
		// extract data for blocks
		for (Table.Row row : table.listRows()) {
			try {
				String blockId = row.get(BLOCK_COLUMN);
				if (blockId == null)
					throw new CandyException("Invalid column " + BLOCK_COLUMN);
				BlockData blockData = blockMap.get(blockId);
				if (blockData == null) {
					blockData = new BlockData();
					blockMap.put(blockId, blockData); 
				}
				// Overwritten for each row of the block, so the last row read wins, even when its
				// value is null.
				blockData.name = row.get(BLOCK_NAME_COLUMN);
				blockData.startTime = row.getTime(ASSIGNMENT_TIME_COLUMN); 
				// create the single journey
				Integer routePatternId = row.getInt(ROUTE_PATTERN_COLUMN);
				if (routePatternId == null)
					throw new CandyException("Invalid column " + 
							ROUTE_PATTERN_COLUMN);
				Route route = routeFinder.get(routePatternId);
				if (route == null)
					throw new CandyException("Invalid column " + ROUTE_PATTERN_COLUMN);
				Integer journeyPatternId = row.getInt(JOURNEY_PATTERN_COLUMN);
				if (journeyPatternId == null)
					throw new CandyException("Invalid column " + 
							JOURNEY_PATTERN_COLUMN);
				JourneyPattern journeyPattern = journeyPatternFinder
						.get(routePatternId, journeyPatternId);
				if (journeyPattern == null)
					throw new CandyException("Undefined journey pattern " + 
							routePatternId + ":" + journeyPatternId);
				// Every journey gets the resolved day type of the whole plan, not the DayType
				// value of its own row.
				Journey journey = new Journey(route, journeyPatternId, journeyPattern, dayType);
				journey.setContractId(row.get(CONTRACT_COLUMN));
				journey.setContractName(row.get(CONTRACT_NAME_COLUMN));
				journey.setJourneyId(row.get(JOURNEY_COLUMN));
				journey.setJourneyName(row.get(JOURNEY_NAME_COLUMN));
				journey.setLineName(row.get(LINE_NAME_COLUMN));
				journey.setLineDescription(row.get(LINE_DESCRIPTION_COLUMN));
				blockData.journeyTimeline.insert(journey, journey.getTimespan());
				// add optional vehicle id constraint
				String vehicleId = row.get(VEHICLE_COLUMN);
				// The vehicle id is stored over the journey's timespan so it can be found again by
				// departure time when nodes are assigned.
				if (vehicleId != null) {
					blockData.vehicleTimeline.insert(
							vehicleId, journey.getTimespan());
				}
			} catch (CandyException e) {
				// Any failure in a row aborts the whole import, with the row key added to the
				// message.
				throw new CandyException(
					"Corrupt row " + row.getKeyString() + " " +
					e.getMessage());
			}
		}
		// create day plan
		DayPlan dayPlan = new DayPlan(day, dayType);
		// now for each block to dayPlan
		for (Map.Entry<String, BlockData> blockEntry : blockMap.entrySet()) {
			String blockId = blockEntry.getKey();
			BlockData data = blockEntry.getValue();
			// add optional block settings and prepare
			Block block = new Block(blockId, data.listJourneys());
			if (data.name != null)
				block.setName(data.name);
			// Block ignores a start time later than the first journey's departure, keeping the
			// departure as start.
			if (data.startTime != null)
				block.setStartTime(data.startTime);
			dayPlan.add(block);
			// put all journey patterns to recently added block
			for (BlockPattern.Node node : block.getBlockPattern().list()) {
				// Looks up the vehicle timeline at the node's departure; a node with no vehicle
				// row stays unassigned.
				String vehicleId = data.vehicleTimeline.get(node.getDeparture());
				if (vehicleId != null)
					dayPlan.putOnTimeline(vehicleId, node);
			}
		}
		return dayPlan;
	}
	
	/**
	 * Blocks come in unspecified order; a row that throws CandyException is printed and skipped,
	 * and the rest of the table is still built.
	 */
	static Table createTable(DayPlan dayPlan, VehicleFinder vehicleFinder) {
		Table table = new Table(FORMAT);
		// blocks
		for (Block block : dayPlan.listBlocks()) {
			// journeys
			for (BlockPattern.Node node : block.getBlockPattern().list()) {
				try {
					Table.Row row = table.createRow();
					// block columns
					row.set(BLOCK_COLUMN, block.getId());
					row.set(BLOCK_NAME_COLUMN, block.getName());
					row.set(ASSIGNMENT_TIME_COLUMN, block.getStartTime());
					// journey columns
					row.set(SEQ_NO_COLUMN, node.getIndex() + 1);
					Journey journey = block.getJourney(node.getIndex());
					row.set(CONTRACT_COLUMN, journey.getContractId());
					row.set(CONTRACT_NAME_COLUMN, journey.getContractName());
					// Writing the day type lets a later createDayPlan count it in
					// getMostCommonDayType.
					row.set(DAY_TYPE_COLUMN, journey.getDayType());
					row.set(DEPARTURE_COLUMN, journey.getDeparture());
					row.set(LINE_NAME_COLUMN, journey.getLineName());
					row.set(LINE_DIRECTION_COLUMN, journey.getLineDirection());
					row.set(LINE_DESCRIPTION_COLUMN, journey.getLineDescription());
					row.set(DESTINATION_COLUMN, journey.getDestination());
					// journey and pattern ids
					row.set(JOURNEY_COLUMN, journey.getJourneyId());
					row.set(JOURNEY_NAME_COLUMN, journey.getJourneyName());
					row.set(ROUTE_PATTERN_COLUMN, journey.getRoutePatternId());
					row.set(JOURNEY_PATTERN_COLUMN, journey.getJourneyPatternId());
					// add optional vehicle columns
					String vehicleId = dayPlan.getVehicle(node);
					if (vehicleId != null) {
						row.set(VEHICLE_COLUMN, vehicleId);
						// Equipped is set to "yes" only for vehicles the finder knows; otherwise
						// the column is left unset.
						if (vehicleFinder.get(vehicleId) != null)
							row.set(EQUIPPED_COLUMN, "yes");
					}
					table.addRow(row);
				} catch (CandyException e) {
					e.printStackTrace();
				}
			}
		}
		return table;
	}
	
	private static Table.Format createTableFormat() {
		try {
			// Block and SeqNo are added as keys, so a row is identified by block id plus sequence
			// number.
			Table.Format tableFormat = new Table.Format("DayPlan");
			// contract columns
			tableFormat.addColumn(CONTRACT_COLUMN);
			tableFormat.addColumn(CONTRACT_NAME_COLUMN);
			tableFormat.addColumn(DAY_TYPE_COLUMN);
			// block columns
			tableFormat.addKey(BLOCK_COLUMN);
			tableFormat.addColumn(BLOCK_NAME_COLUMN);
			// journey columns
			tableFormat.addKey(SEQ_NO_COLUMN);
			tableFormat.addColumn(DEPARTURE_COLUMN);
			// line columns
			tableFormat.addColumn(LINE_NAME_COLUMN);
			tableFormat.addColumn(LINE_DIRECTION_COLUMN);
			tableFormat.addColumn(LINE_DESCRIPTION_COLUMN);
			tableFormat.addColumn(DESTINATION_COLUMN);
			// journey and pattern ids
			tableFormat.addColumn(JOURNEY_COLUMN);
			tableFormat.addColumn(JOURNEY_NAME_COLUMN);
			tableFormat.addColumn(ROUTE_PATTERN_COLUMN);
			tableFormat.addColumn(JOURNEY_PATTERN_COLUMN);
			// optional vehicle columns
			tableFormat.addColumn(VEHICLE_COLUMN);
			tableFormat.addColumn(ASSIGNMENT_TIME_COLUMN);
			tableFormat.addColumn(EQUIPPED_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			// On failure FORMAT becomes null.
			return null;
		}		
	}
	
	/**
	 * Tallies rows per parsed week day, skipping rows without one, and returns null if no row has
	 * a day type. Each count is stored as occurrences minus one (first row 0, third row 2). Since
	 * every day type carries the same offset, the ranking is unchanged: three Monday rows (2) beat
	 * one Saturday row (0).
	 */
	private static Day.WeekDay getMostCommonDayType(Table table) 
			throws CandyException {
		TreeMap<Day.WeekDay, Integer> dayTypeCounterMap = 
			new TreeMap<Day.WeekDay, Integer>();
		for (Table.Row row : table.listRows()) {
			String dayTypeString = row.get(DAY_TYPE_COLUMN);
			// A row without a day type does not count: the TreeMap takes no null key.
			if (dayTypeString == null) continue;
			Day.WeekDay dayType = Day.parseWeekDay(dayTypeString);
			Integer counter = dayTypeCounterMap.get(dayType);
			if (counter == null) counter = 0;
			else counter++;
			dayTypeCounterMap.put(dayType, counter);
		}
		Day.WeekDay dayType = null;
		int counter = 0;
		for (Map.Entry<Day.WeekDay, Integer> e : dayTypeCounterMap.entrySet()) {
			// The strict comparison keeps the earliest key in TreeMap order on a tie, and the null
			// test makes the first entry win even with a count of 0.
			if (dayType == null || e.getValue() > counter) {
				dayType = e.getKey();
				counter = e.getValue();
			}
		}
		return dayType;
	}
}
