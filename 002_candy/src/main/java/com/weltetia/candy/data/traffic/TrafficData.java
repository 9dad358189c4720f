/*
 * Indexes the files of one traffic data set, given as URLs or as one version of a DataArchive. It
 * recognises day plan files, whose names are a day followed by .xml, one route pattern XML file
 * and one journey pattern CSV file. Each constructor fills dayMap from the day plan names and
 * urlList from the day plans plus the two pattern files, and the getters parse those files on
 * demand. Routes come first, because the route finder feeds the journey pattern finder and both
 * feed getDayPlan. Parsing failures are swallowed and give empty results.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.flat.DsvReader;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.UrlList;

import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class TrafficData {
	public static String TYPE = "data-traffic";

	public static final Feedback feedback = new Feedback();

	/**
	 * Fixed file names, package-visible so that TrafficDataBuilder writes files under the same
	 * names this class looks for.
	 */
	static final String JOURNEY_PATTERN_DSV = JourneyPatternFlat.FORMAT
			.getName()
			+ ".csv";
	static final String ROUTE_PATTERN_XML = RouteFlat.FORMAT.getName()
			+ ".xml";

	private static final DsvReader dsvReader = new DsvReader();

	/**
	 * Scans versions from the last listed to the first and returns the first one whose files
	 * include a day plan for the given day. A version whose files cannot be listed is skipped. It
	 * throws only when no version has that day.
	 */
	public static int getLatestVersion(DataArchive archive, Day day)
			throws CandyException {
		DataArchive.Version[] versions = archive.listVersions();
		for (int versionIndex = versions.length - 1; versionIndex >= 0; versionIndex--) {
			DataArchive.Version version = versions[versionIndex];
			try {
				Map<Day, URL> dayMap = new TreeMap<Day, URL>();
				initDayMap(dayMap, archive.listFiles(version.getNumber()));
				if (!dayMap.containsKey(day)) {
					continue;
				}

				return version.getNumber();
			} catch (CandyException e) {
				continue;
			}
		}
		throw new CandyException("Missing traffic data for " + day);
	}

	private static void initDayMap(Map<Day, URL> dayMap, URL... sources) {
		for (URL source : sources) {
			String fileName = Files.getFileName(source);
			Day day = parseDayPlanFileName(fileName);
			if (day != null) {
				dayMap.put(day, source);
			}
		}
	}

	/**
	 * Adds the day plan URLs in ascending day order, since dayMap is a TreeMap, then each source
	 * named exactly like the journey pattern or route pattern file; all other files are dropped.
	 */
	private static void initUrlList(UrlList urlList, Map<Day, URL> dayMap,
			URL... sources) {
		for (URL source : dayMap.values()) {
			urlList.add(source);
		}

		for (URL source : sources) {
			if (UrlList.urlHasName(source, JOURNEY_PATTERN_DSV)) {
				urlList.add(source);
				continue;
			}

			if (UrlList.urlHasName(source, ROUTE_PATTERN_XML)) {
				urlList.add(source);
				continue;
			}
		}
	}

	/**
	 * Returns the files a TrafficData built from these sources would use, or none at all: the
	 * result is empty when no source is a day plan or when either pattern file is absent.
	 */
	public static URL[] listUsableSources(URL... sources) {
		UrlList urlList = new UrlList();
		Map<Day, URL> dayMap = new TreeMap<Day, URL>();
		initDayMap(dayMap, sources);
		if (!dayMap.isEmpty()) {
			initUrlList(urlList, dayMap, sources);
			if (!urlList.contains(ROUTE_PATTERN_XML)
					|| !urlList.contains(JOURNEY_PATTERN_DSV)) {
				// Ignore DayPlans without Routes or JourneyPatterns.
				urlList.clear();
			}
		}
		return urlList.list();
	}

	/**
	 * Names are compared in lower case, so "X.XML" is checked with the stem "x". The stem must
	 * parse as a Day and print back identically through toFilenameString, so differently spelled
	 * dates are rejected; every failure yields null.
	 */
	private static Day parseDayPlanFileName(String fileName) {
		fileName = fileName.toLowerCase();

		int beginSuffix = fileName.lastIndexOf(".xml");
		// An index of 0 means the name is only ".xml", with no day before it.
		if (beginSuffix <= 0) {
			return null;
		}

		// Rejects names where text follows the last ".xml", such as "a.xml.bak".
		if (!fileName.substring(beginSuffix).equals(".xml")) {
			return null;
		}

		String dateString = fileName.substring(0, beginSuffix);
		try {
			Day day = Day.parseDay(dateString);
			if (!dateString.equals(day.toFilenameString())) {
				return null;
			}
			return day;
		} catch (CandyException e) {
		}
		return null;
	}

	private final UrlList urlList = new UrlList();
	private final Map<Day, URL> dayMap = new TreeMap<Day, URL>();
	private final Integer versionNumber;

	/**
	 * Uses the archive's current version. If that version cannot be determined, versionNumber
	 * stays null. If its files cannot be listed, the object stays empty but keeps the number.
	 */
	public TrafficData(DataArchive archive) {
		Integer versionNumber = null;
		try {
			versionNumber = archive.getVersion().getNumber();
			URL[] sources = archive.listFiles(versionNumber);
			initDayMap(dayMap, sources);
			initUrlList(urlList, dayMap, sources);
		} catch (CandyException e) {
		}
		this.versionNumber = versionNumber;
	}

	public TrafficData(DataArchive archive, int versionNumber)
			throws CandyException {
		this.versionNumber = versionNumber;
		URL[] sources = archive.listFiles(versionNumber);
		initDayMap(dayMap, sources);
		initUrlList(urlList, dayMap, sources);
	}

	public TrafficData(DataArchive archive, DataArchive.Version version)
			throws CandyException {
		this(archive, version.getNumber());
	}

	/**
	 * Built from loose URLs, so getVersionNumber will throw.
	 */
	public TrafficData(URL... sources) {
		this.versionNumber = null;
		initDayMap(dayMap, sources);
		initUrlList(urlList, dayMap, sources);
	}

	/**
	 * Returns an empty DayPlan for a day without a file or whose file fails to parse. The optional
	 * DayType header, which TrafficDataBuilder writes, sets the plan's day type.
	 */
	public DayPlan getDayPlan(RouteFinder routeFinder,
			JourneyPatternFinder journeyPatternFinder, Day day) {
		try {
			URL source = dayMap.get(day);
			if (source != null) {
				XmlReader reader = new XmlReader(source);
				String dayTypeString = reader.getInformation("DayType");
				Day.WeekDay dayType = (dayTypeString == null) ? null
						: Day.parseWeekDay(dayTypeString);
				Table table = reader.readTable(DayPlanFlat.FORMAT);
				return DayPlanFlat.createDayPlan(routeFinder,
						journeyPatternFinder, day, dayType, table);
			}
		} catch (CandyException e) {
			e.printStackTrace();
		}
		return new DayPlan(day);
	}

	public final JourneyPatternFinder getJourneyPatternFinder(
			RouteFinder routeFinder) {
		return getJourneyPatternFinder(routeFinder.getRoutePatternFinder());
	}

	/**
	 * Falls back to an empty finder when the CSV file is absent or unreadable; getRouteFinder
	 * below does the same for routes.
	 */
	public JourneyPatternFinder getJourneyPatternFinder(
			RoutePatternFinder routePatternFinder) {
		try {
			URL source = urlList.get(JOURNEY_PATTERN_DSV);
			if (source != null) {
				Table table = dsvReader.readTable(source,
						JourneyPatternFlat.FORMAT);
				return JourneyPatternFlat.createFinder(routePatternFinder,
						table);
			}
		} catch (CandyException e) {
		}
		return new JourneyPatternFinder();
	}

	public RouteFinder getRouteFinder() {
		try {
			URL source = urlList.get(ROUTE_PATTERN_XML);
			if (source != null) {
				XmlReader reader = new XmlReader(source);
				Table table = reader.readTable(RouteFlat.FORMAT);
				return RouteFlat.createFinder(table);
			}
		} catch (CandyException e) {
		}
		return new RouteFinder();
	}

	public int getVersionNumber() throws CandyException {
		if(versionNumber == null) {
			throw new CandyException("Version number not available");
		}
		return versionNumber;
	}

	/**
	 * Days come out in ascending order because dayMap is a TreeMap.
	 */
	public Day[] listDays() {
		return dayMap.keySet().toArray(new Day[0]);
	}
}
