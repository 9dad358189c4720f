/*
 * Writes a traffic data set into the target folder of a DataBuilder and reports data-quality
 * findings through feedback. addFiles reads routes, journey patterns and day plans from a
 * TrafficData. It writes the route pattern XML, the journey pattern CSV and one XML file per day
 * with journeys. The route file is written as a diff when the archive's current routes exist and
 * differ. Gaps in route distances, destinations and stop names are collected across all days. They
 * are reported only after every day is written, and only for attributes that some route or point
 * does have.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.DataBuilder;
import com.weltetia.candy.data.fleet.Vehicle;
import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.flat.DsvWriter;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.TableDiff;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Timeline;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TrafficDataBuilder extends DataBuilder {

	/**
	 * Pair of tallies: counter counts the items that meet a condition, total counts all items
	 * seen.
	 */
	private static class Counter {
		int counter = 0;
		int total = 0;
	}

	private static final DsvWriter dsvWriter = new DsvWriter();

	/**
	 * Warns about unnamed blocks only when named and unnamed blocks are mixed; if no block or
	 * every block has a name, nothing is emitted. With 10 blocks, 7 of them named, the message
	 * reads "day: 3 invalid blocks of 10".
	 */
	private static void feedbackBlockNameRatio(DayPlan dayPlan) {
		Counter counter = new Counter();
		for (Block block : dayPlan.listBlocks()) {
			counter.total++;
			if (block.getName() != null) {
				counter.counter++;
			}
		}

		if (counter.counter == 0 || counter.counter == counter.total) {
			return;
		}

		Feedback.Level level = (counter.total == counter.counter) ? Feedback.Level.INFORMATION
				: Feedback.Level.WARNING;
		StringBuilder message = new StringBuilder();
		message.append(dayPlan.getDay()).append(":").append(" ").append(
				counter.total - counter.counter).append(
				" invalid blocks of ").append(counter.total);
		feedback.emit(level, message.toString());
	}

	/**
	 * For each contract name, total counts the day's journeys and counter counts the vehicle
	 * timeline nodes whose journey belongs to that contract. A contract found only through
	 * vehicles shows a total of 0. Messages come out sorted by contract name because the map is a
	 * TreeMap.
	 */
	private static void feedbackContractAssignmentRatio(DayPlan dayPlan,
			VehicleFinder vehicleFinder) {
		Map<String, Counter> contractCounterMap = new TreeMap<String, Counter>();
		for (Journey journey : dayPlan.listJourneys()) {
			String contractName = journey.getContractName();
			if (contractName != null) {
				Counter counter = contractCounterMap.get(contractName);
				// A new Counter only enters the map through the put below, which also stores back
				// the updated tally.
				if (counter == null){
					counter = new Counter();
				}
				counter.total++;
				contractCounterMap.put(contractName, counter);
			}
		}

		// Vehicles without a timeline for this day are skipped.
		for (Vehicle vehicle : vehicleFinder.list()) {
			Timeline<BlockPattern.Node> vehicleTimeline = dayPlan.getVehicleTimeline(vehicle
					.getId());
			if (vehicleTimeline == null) {
				continue;
			}
			for (BlockPattern.Node node : vehicleTimeline.values()) {
				Journey journey = dayPlan.getJourney(node);
				if (journey == null) {
					continue;
				}
				String contractName = journey.getContractName();
				if (contractName == null) {
					continue;
				}
				Counter counter = contractCounterMap.get(contractName);
				if (counter == null){
					counter = new Counter();
				}
				counter.counter++;
				contractCounterMap.put(contractName, counter);
			}
		}

		for (Map.Entry<String, Counter> entry : contractCounterMap.entrySet()) {
			String contractName = entry.getKey();
			Counter counter = entry.getValue();
			StringBuilder message = new StringBuilder();
			message.append(dayPlan.getDay()).append(":").append(" ").append(
					contractName).append(" has ").append(counter.counter)
					.append(" equipped vehicle assignments of totally ")
					.append(counter.total).append(" journeys");
			feedback.emit(Feedback.Level.INFORMATION, message.toString());
		}
	}

	/**
	 * Rejects archives of any other type, so the files written here go only to an archive of the
	 * type TrafficData reads.
	 */
	public TrafficDataBuilder(File targetFolder, DataArchive dataArchive)
			throws CandyException {
		super(targetFolder, dataArchive);
		if( ! dataArchive.getType().equals(TrafficData.TYPE)) {
			throw new CandyException("Invalid data archive type");
		}
	}

	public void addFiles(TrafficData trafficData, VehicleFinder vehicleFinder) throws CandyException {
		RouteFinder routeFinder = trafficData.getRouteFinder();
		// Descriptions are generated for both the new routes and the current routes before their
		// tables are built, so the comparison below sees them on both sides.
		routeFinder.generateDescriptions();
		if (routeFinder.getSize() > 0) {
			// Reads the archive's current version to compare against; if that fails, its route
			// finder is simply empty.
			TrafficData currentData = new TrafficData(getDataArchive());
			File file = new File(getTargetFolder(),
					TrafficData.ROUTE_PATTERN_XML);
			Table table = RouteFlat.createTable(routeFinder);
			
			try {
				RouteFinder currentRouteFinder = currentData.getRouteFinder();
				currentRouteFinder.generateDescriptions();
				Table currentTable = RouteFlat.createTable(currentRouteFinder);
				// A diff is written only when the current version has routes and they differ; an
				// equal table writes nothing here.
				if (currentTable.getRowCounter() > 0 && ! currentTable.equals(table)) {
					TableDiff diff = new TableDiff(currentTable, table);
					XmlWriter writer = new XmlWriter(table.getFormatName());
					writer.addTable(diff);
					writer.write(file);
				}
			} catch (CandyException e) {
			}
			// Writes the full table when no diff was written, for example when the archive had no
			// routes, the tables were equal or reading them failed. A file already present, such
			// as the diff just written, is left as it is.
			if(! file.isFile()){
				XmlWriter writer = new XmlWriter(table.getFormatName());
				writer.addTable(table);
				writer.write(file);
			}
		}

		// Journey patterns are resolved against the route patterns of the routes just read, so
		// both come from the same TrafficData.
		JourneyPatternFinder journeyPatternFinder = trafficData
				.getJourneyPatternFinder(routeFinder.getRoutePatternFinder());
		if (journeyPatternFinder.getSize() > 0) {
			File file = new File(getTargetFolder(),
					TrafficData.JOURNEY_PATTERN_DSV);
			Table table = JourneyPatternFlat.createTable(journeyPatternFinder);
			dsvWriter.write(file, table);
		}

		// Each flag records whether any route or point has the attribute. Each map collects the
		// routes or points lacking it, keyed by route pattern id or point id, so each one is
		// reported once across all days.
		boolean routesHaveDistance = false;
		Map<Integer, Route> routePatternsMissingDistance = new HashMap<Integer, Route>();

		boolean routesHaveDestination = false;
		Map<Integer, Route> routesMissingDestination = new HashMap<Integer, Route>();

		boolean pointsHasStopName = false;
		Map<String, Point> pointsMissingStop = new HashMap<String, Point>();

		TreeMap<Day, Integer> journeyCounterMap = new TreeMap<Day, Integer>();
		for (Day day : trafficData.listDays()) {
			DayPlan dayPlan = trafficData.getDayPlan(routeFinder,
					journeyPatternFinder, day);
			int journeyCounter = dayPlan.countJourneys();
			// Days without journeys get no file and no feedback.
			if (journeyCounter > 0) {
				journeyCounterMap.put(day, journeyCounter);
	
				File file = new File(getTargetFolder(), day.toFilenameString()
						+ ".xml");
				Table table = DayPlanFlat.createTable(dayPlan, vehicleFinder);
				XmlWriter writer = new XmlWriter(DayPlanFlat.FORMAT.getName());
				// Header values stored with the day plan; DayType is the one
				// TrafficData.getDayPlan reads back.
				writer.setInformation("TrafficDay", day);
				writer.setInformation("JourneyCounterAssigned", Integer
						.toString(dayPlan.countAssignedJourneys()));
				writer.setInformation("JourneyCounterEquipped", Integer
						.toString(dayPlan.countEquippedJourneys(vehicleFinder)));
				writer.setInformation("WeekDay", day.getWeekDay());
				writer.setInformation("DayType", dayPlan.getDayType());
				writer.addTable(table);
				writer.write(file);
	
				for (Journey journey : dayPlan.listJourneys()) {
					int routePatternId = journey.getRoutePatternId();
					Route route = journey.getRoute();
					if (route.getDistance() == null) {
						routePatternsMissingDistance.put(routePatternId, route);
					} else {
						routesHaveDistance = true;
					}
					if (route.getDestination() == null) {
						routesMissingDestination.put(routePatternId, route);
					} else {
						routesHaveDestination = true;
					}
					for (Point point : route.listPoints()) {
						if(point.stopName == null){
							pointsMissingStop.put(point.getId(), point);
						} else {
							pointsHasStopName = true;
						}
					}
				}
	
				// Contract ratios depend on vehicle assignments, so they are reported only for
				// plans that carry vehicle timelines.
				feedbackBlockNameRatio(dayPlan);
				if (dayPlan.containsVehicleTimeline()) {
					feedbackContractAssignmentRatio(dayPlan, vehicleFinder);
				}
			}
		}

		// If no route has a distance at all, the missing distances are not reported one by one;
		// destinations and stop names below follow the same rule.
		if (routesHaveDistance) {
			for (Map.Entry<Integer, Route> entry : routePatternsMissingDistance
					.entrySet()) {
				Integer routePatternId = entry.getKey();
				Route route = entry.getValue();
				StringBuilder message = new StringBuilder();
				message.append("RoutePattern").append(" ").append(
						route.getLine()).append(":").append(
						route.getDirection()).append(" (").append(
						routePatternId).append(")")
						.append(" has missing distance");
				feedback.emit(Feedback.Level.WARNING, message.toString());
			}
		}
		if (routesHaveDestination) {
			for (Map.Entry<Integer, Route> entry : routesMissingDestination
					.entrySet()) {
				Integer routePatternId = entry.getKey();
				Route route = entry.getValue();
				StringBuilder message = new StringBuilder();
				message.append("RoutePattern").append(" ").append(
						route.getLine()).append(":").append(
						route.getDirection()).append(" (").append(
						routePatternId).append(")")
						.append(" has missing destination");
				feedback.emit(Feedback.Level.WARNING, message.toString());
			}
		}
		if (pointsHasStopName) {
			for (Point point : pointsMissingStop.values()) {
				StringBuilder message = new StringBuilder();
				message.append("Point").append(" ").append(
						point.getId()).append(" (")
						.append(point.getName()).append(")")
						.append(" has missing stop name");
				feedback.emit(Feedback.Level.WARNING, message.toString());
			}
		}
	}
}
