/*
 * Converts between a flat table of timed points and a JourneyPatternFinder, in both directions.
 * createFinder collects the table's rows into sorted timespan maps, grouped by route pattern and
 * journey pattern, and then builds one JourneyPattern per group into a new finder. createTable
 * walks a finder and writes one row for each node that has a timespan. Both methods share FORMAT
 * and its column names; point indexes are 1-based in the table and 0-based in the patterns.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class JourneyPatternFlat {

  public static JourneyPatternFinder createFinder(RoutePatternFinder routePatternFinder, Table table) throws CandyException {
    // Incompatible tables are rejected before any row is read.
    if (!FORMAT.isCompatibleWith(table)) {
      throw new CandyException("Incompatible table " + table.getFormatName());
    }

    // Read points and arrival/departure times from the input table
    Map<Integer, Map<Integer, TreeMap<Integer, Timespan>>> collectorMap = new HashMap<Integer, Map<Integer, TreeMap<Integer, Timespan>>>();
    for (Table.Row row : table.listRows()) {
      try {
        Integer routePatternId = row.getInt(ROUTE_PATTERN_COLUMN);
        if (routePatternId == null) {
          throw new CandyException("Invalid column " + ROUTE_PATTERN_COLUMN);
        }
        // The route pattern must already be known, because the build step below fetches it again
        // from the same finder.
        if (routePatternFinder.get(routePatternId) == null) {
          throw new CandyException("Unknwon route pattern " + routePatternId);
        }
        Integer journeyPatternId = row.getInt(JOURNEY_PATTERN_COLUMN);
        if (journeyPatternId == null) {
          throw new CandyException("Invalid column " + JOURNEY_PATTERN_COLUMN);
        }
        Integer pointIndex = row.getInt(POINT_INDEX_COLUMN);
        if (pointIndex == null) {
          throw new CandyException("Invalid column " + POINT_INDEX_COLUMN);
        } else {
          // Table indexes start at 1, so a PointIndex of 1 becomes node index 0.
          pointIndex = pointIndex - 1;
        }

        // Get the timespan if an entry exists
        Time arrival = row.getTime(ARRIVAL_COLUMN);
        Time departure = row.getTime(DEPARTURE_COLUMN);
        Timespan timespan;
        // Arrival plus departure gives a two-time span, and either one alone gives a single-time
        // span; with neither, the row is skipped and that point gets no entry.
        if (arrival != null) {
          if (departure != null) {
            timespan = new SimpleTimespan(arrival, departure);
          } else {
            timespan = new SimpleTimespan(arrival);
          }
        } else if (departure != null) {
          timespan = new SimpleTimespan(departure);
        } else {
          continue;
        }

        // Now store the timespan of this point
        Map<Integer, TreeMap<Integer, Timespan>> innerMap = collectorMap.get(routePatternId);
        if (innerMap == null) {
          innerMap = new HashMap<Integer, TreeMap<Integer, Timespan>>();
          collectorMap.put(routePatternId, innerMap);
        }
        TreeMap<Integer, Timespan> timespanMap = innerMap.get(journeyPatternId);
        if (timespanMap == null) {
          timespanMap = new TreeMap<Integer, Timespan>();
          innerMap.put(journeyPatternId, timespanMap);
        }
        // The TreeMap keeps points in index order; a later row with the same key replaces the
        // earlier timespan.
        timespanMap.put(pointIndex, timespan);
      } catch (CandyException e) {
        // Any row failure is rethrown with the row's key, which aborts the whole read.
        throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
      }
    }

    // Create journey patterns
    JourneyPatternFinder journeyPatternFinder = new JourneyPatternFinder();
    for (Integer routePatternId : collectorMap.keySet()) {
      RoutePattern routePattern = routePatternFinder.get(routePatternId);
      Map<Integer, TreeMap<Integer, Timespan>> innerMap = collectorMap.get(routePatternId);
      for (Map.Entry<Integer, TreeMap<Integer, Timespan>> entry : innerMap.entrySet()) {
        Integer journeyPatternId = entry.getKey();
        Map<Integer, Timespan> timespanMap = entry.getValue();
        // The values come out in index order, and only points with a timed row are included, so
        // every point of the route pattern needs one, or the JourneyPattern constructor throws on
        // the size mismatch.
        SimpleTimespan[] timespans = timespanMap.values().toArray(new SimpleTimespan[0]);
        JourneyPattern journeyPattern = new JourneyPattern(routePattern, journeyPatternId, timespans);
        // The ids come from map keys, so the finder never sees a duplicate within one route
        // pattern.
        journeyPatternFinder.add(journeyPattern);
      }
    }
    return journeyPatternFinder;
  }

  static Table createTable(JourneyPatternFinder journeyPatternFinder) {
    Table table = new Table(FORMAT);
    for (Integer routePatternId : journeyPatternFinder.listRoutePatternIds()) {
      for (JourneyPattern journeyPattern : journeyPatternFinder.list(routePatternId)) {
        if (journeyPattern == null) {
          continue;
        }
        for (int pointIndex = 0; pointIndex < journeyPattern.getSize(); pointIndex++) {
          Timespan timespan = journeyPattern.getNode(pointIndex).getTimespan();
          // Nodes without a timespan write no row.
          if (timespan == null) {
            continue;
          }
          try {
            Table.Row row = table.createRow();
            row.set(ROUTE_PATTERN_COLUMN, routePatternId);
            row.set(JOURNEY_PATTERN_COLUMN, journeyPattern.getId());
            row.set(POINT_INDEX_COLUMN, Integer.toString(pointIndex + 1));
            // A zero-length span is written as an arrival on the last node and as a departure
            // elsewhere, matching how Node.getTime reads it; e.g. 08:00–08:02 writes both Arrival
            // 08:00 and Departure 08:02.
            if (timespan.getDurationSec() <= 0) {
              if (pointIndex == journeyPattern.getSize() - 1) {
                row.set(ARRIVAL_COLUMN, timespan.firstTime());
              } else {
                row.set(DEPARTURE_COLUMN, timespan.firstTime());
              }
            } else {
              row.set(ARRIVAL_COLUMN, timespan.firstTime());
              row.set(DEPARTURE_COLUMN, timespan.lastTime());
            }
            table.addRow(row);
          } catch (CandyException e) {
           e.printStackTrace();
          }

        }
      }
    }
    return table;
  }

  /**
   * The column names are compile-time constants, so createTableFormat sees them even though they
   * are declared after FORMAT.
   */
  static final Table.Format FORMAT = createTableFormat();
  private static final String ROUTE_PATTERN_COLUMN = "RoutePattern";
  private static final String JOURNEY_PATTERN_COLUMN = "JourneyPattern";
  private static final String POINT_INDEX_COLUMN = "PointIndex";
  private static final String ARRIVAL_COLUMN = "Arrival";
  private static final String DEPARTURE_COLUMN = "Departure";

  /**
   * The three key columns identify a row; if building the format fails, null is returned and
   * FORMAT stays null.
   */
  private static Table.Format createTableFormat() {
    try {
      Table.Format tableFormat = new Table.Format("JourneyPattern");
      tableFormat.addKey(ROUTE_PATTERN_COLUMN);
      tableFormat.addKey(JOURNEY_PATTERN_COLUMN);
      tableFormat.addKey(POINT_INDEX_COLUMN);
      tableFormat.addColumn(ARRIVAL_COLUMN);
      tableFormat.addColumn(DEPARTURE_COLUMN);
      return tableFormat;
    } catch (CandyException e) {
      e.printStackTrace();
    }
    return null;
  }
}
