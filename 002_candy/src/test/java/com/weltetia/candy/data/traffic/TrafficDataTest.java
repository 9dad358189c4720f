/*
 * Builds traffic data from an XML route pattern table, a tab-separated journey pattern table and a
 * day plan file named after its day, then checks routes, points, blocks, journeys and vehicles.
 * writeSources and assertTrafficData are shared with the publish tests, which pass the point name
 * each version expects. The last test builds routes and journey patterns directly to check how
 * they are validated.
 */
package com.weltetia.candy.data.traffic;

import static com.weltetia.candy.TestFiles.writeURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Location;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrafficDataTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String point(int index, String id, String name, String latitude) {
		return "<r><f name=\"RoutePattern\">1</f><f name=\"PointIndex\">" + index + "</f><f name=\"Line\">7</f><f name=\"Direction\">1</f>"
				+ "<f name=\"Destination\">Zoo</f><f name=\"PointId\">" + id + "</f><f name=\"PointName\">" + name + "</f>"
				+ "<f name=\"Latitude\">" + latitude + "</f><f name=\"Longitude\">11.0</f></r>";
	}

	/**
	 * Route pattern 1 of line 7 runs from Station to Zoo (Zoo Gate from version 2 on); block B1 of
	 * 2024-01-01 drives its journey patterns 1 (08:00 to 08:05) and 2 (09:00 to 09:06) with bus1.
	 */
	public static URL[] writeSources(File folder, int version) throws Exception {
		// The route rows are keyed by RoutePattern together with PointIndex, and the day plan rows
		// by Block together with SeqNo.
		return new URL[] {
				writeURL(new File(folder, "RoutePattern.xml"), "<candy-flat name=\"RoutePattern\"><table name=\"RoutePattern\">"
						+ "<f name=\"RoutePattern\" key=\"yes\"/><f name=\"PointIndex\" key=\"yes\"/><f name=\"Line\"/><f name=\"Direction\"/>"
						+ "<f name=\"Destination\"/><f name=\"PointId\"/><f name=\"PointName\"/><f name=\"Latitude\"/><f name=\"Longitude\"/>"
						+ point(1, "A", "Station", "48.0") + point(2, "B", version >= 2 ? "Zoo Gate" : "Zoo", "48.01") + "</table></candy-flat>"),
				writeURL(new File(folder, "JourneyPattern.csv"), "RoutePattern\tJourneyPattern\tPointIndex\tArrival\tDeparture\n"
						+ "1\t1\t1\t\t08:00:00\n1\t1\t2\t08:05:00\t\n1\t2\t1\t\t09:00:00\n1\t2\t2\t09:06:00\t\n"),
				writeURL(new File(folder, "20240101.xml"), "<candy-flat name=\"DayPlan\"><table name=\"DayPlan\">"
						+ "<f name=\"Block\" key=\"yes\"/><f name=\"SeqNo\" key=\"yes\"/><f name=\"BlockName\"/><f name=\"RoutePattern\"/>"
						+ "<f name=\"JourneyPattern\"/><f name=\"Vehicle\"/>"
						+ "<r><f name=\"Block\">B1</f><f name=\"SeqNo\">1</f><f name=\"BlockName\">Early</f><f name=\"RoutePattern\">1</f>"
						+ "<f name=\"JourneyPattern\">1</f><f name=\"Vehicle\">bus1</f></r>"
						+ "<r><f name=\"Block\">B1</f><f name=\"SeqNo\">2</f><f name=\"BlockName\">Early</f><f name=\"RoutePattern\">1</f>"
						+ "<f name=\"JourneyPattern\">2</f><f name=\"Vehicle\">bus1</f></r></table></candy-flat>") };
	}

	/**
	 * Reads what writeSources wrote; the name of point B depends on the version.
	 */
	public static void assertTrafficData(TrafficData trafficData, String zooName) throws Exception {
		final RouteFinder routeFinder = trafficData.getRouteFinder();
		final Point[] points = routeFinder.get(1).listPoints();
		assertEquals(2, points.length);
		assertEquals("Station", points[0].getName());
		assertEquals(zooName, points[1].getName());
		// Point B must lie within 0.5 of 48.01 N, 11.0 E, as measured by getDistanceTo.
		assertEquals(0, points[1].getLocation().getDistanceTo(new Location(48.01, 11.0, Angle.Unit.DEG)), 0.5);
		// The journey pattern finder and the day plan are both built on the same route finder.
		final DayPlan dayPlan = trafficData.getDayPlan(routeFinder, trafficData.getJourneyPatternFinder(routeFinder), Day.parseDay("20240101"));
		// without a day type in the file, the day's own weekday
		assertEquals(Day.WeekDay.MONDAY, dayPlan.getDayType());
		assertEquals(1, dayPlan.listBlocks().length);
		final Block block = dayPlan.getBlock("B1");
		assertEquals("Early", block.getName());
		final Journey[] journeys = block.listJourneys();
		// A journey runs from the departure at its first point to the arrival at its last, for
		// example 08:00:00 to 08:05:00 for journey pattern 1.
		assertEquals("08:00:00-08:05:00 09:00:00-09:06:00", journeys[0].getDeparture() + "-" + journeys[0].getFinalTime()
				+ " " + journeys[1].getDeparture() + "-" + journeys[1].getFinalTime());
		// The destination comes from the Destination column, so it stays Zoo even when version 2
		// renames point B to Zoo Gate.
		assertEquals("Zoo", journeys[1].getDestination());
		// Node 1 of the block pattern gets bus1 from the day plan's Vehicle column.
		assertEquals("bus1", dayPlan.getVehicle(block.getBlockPattern().getNode(1)));
	}

	@Test
	public void routesAndDayPlan() throws Exception {
		assertTrafficData(new TrafficData(writeSources(folder.getRoot(), 1)), "Zoo");
	}

	/**
	 * A route pattern given again under another line moves to that line; a journey pattern needs
	 * a time at its last point.
	 */
	@Test
	public void routeAndJourneyPatternRules() throws Exception {
		// Both routes share the same array of two points.
		final Point[] points = { new Point("A"), new Point("B") };
		final RouteFinder routeFinder = new RouteFinder(new Route(new RoutePattern(1, "A", "B"), "7", points),
				new Route(new RoutePattern(1, "A", "B"), "8", points));
		assertEquals(1, routeFinder.list("8").length);
		assertEquals(0, routeFinder.list("7").length);
		// A journey pattern whose last point has a null time is rejected with a CandyException.
		assertThrows(CandyException.class, () -> new JourneyPattern(routeFinder.get(1).getRoutePattern(), 1,
				new SimpleTimespan(Time.parse("08:00:00")), null));
	}
}
