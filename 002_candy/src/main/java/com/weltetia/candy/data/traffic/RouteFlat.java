/*
 * Converts between a RouteFinder and a flat Table holding one row per point of each route pattern.
 * The rows are keyed by pattern id and 1-based point index. createFinder reads the rows in two
 * passes. The first gathers per-pattern route data, points and index-ordered point ids. The second
 * builds a RoutePattern and a Route for each pattern and adds them to a new RouteFinder.
 * createTable writes the same columns back, so its output can be read again by createFinder.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.GaiaException;
import com.weltetia.gaia.Location;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class RouteFlat {
    static final Table.Format FORMAT=createTableFormat();
    private static final String ROUTE_PATTERN_COLUMN="RoutePattern";
    private static final String TYPE_COLUMN="Type";
    private static final String LINE_COLUMN="Line";
    private static final String DIRECTION_COLUMN="Direction";
    private static final String DESCRIPTION_COLUMN="Description";
    private static final String DESTINATION_COLUMN="Destination";
    private static final String POINT_INDEX_LAST_COLUMN="PointIndexLast";
    private static final String POINT_INDEX_COLUMN="PointIndex";
    private static final String POINT_ID_COLUMN="PointId";
    private static final String POINT_NAME_COLUMN="PointName";
    private static final String STOP_NAME_COLUMN="StopName";
    private static final String DISTANCE_COLUMN="Distance";
    private static final String LATITUDE_COLUMN="Latitude";
    private static final String LONGITUDE_COLUMN="Longitude";
	/**
	 * Any bad row aborts the whole read with a "Corrupt row" message naming the row key; a table
	 * whose format does not fit FORMAT is rejected before any row is read.
	 */
	static RouteFinder createFinder(Table table) throws CandyException {
		if (!FORMAT.isCompatibleWith(table)) throw new CandyException("Incompatible table "+table.getFormatName());
		final PointFinder pointFinder=new PointFinder();
        // Route-level values are taken from the first row seen for each pattern id; the same
        // columns in later rows of that pattern are ignored.
        final class RouteData {
            Route.Type type;
            String line;
            Integer direction;
            String destination;
        }
		final TreeMap<Integer, RouteData> routeMap=new TreeMap<>();
		final class RoutePointData {
			final String pointId;
			final Integer distance;
			RoutePointData(String pointId, Integer distance) {
				this.pointId=pointId;
				this.distance=distance;
			}
		}
        // The inner TreeMap orders each pattern's points by index whatever the row order; gaps in
        // the indices collapse, so indices 1, 2 and 5 give a three-point pattern.
        final Map<Integer, TreeMap<Integer, RoutePointData>> routePointMap=new HashMap<>();
		for (Table.Row row : table.listRows()) {
			try {
				Integer routePatternId=row.getInt(ROUTE_PATTERN_COLUMN);
				if (routePatternId==null) throw new CandyException("Invalid column "+ROUTE_PATTERN_COLUMN);
				Integer pointIndex=row.getInt(POINT_INDEX_COLUMN);
				if (pointIndex==null) throw new CandyException("Invalid column "+POINT_INDEX_COLUMN);
				// The table counts from 1 and patterns from 0; createTable adds the 1 back.
				pointIndex=pointIndex-1;
				String pointId=row.get(POINT_ID_COLUMN);
				if (pointId==null) throw new CandyException("Invalid column "+POINT_ID_COLUMN);
				RouteData routeData=routeMap.get(routePatternId);
                if (routeData==null) {
                    routeData=new RouteData();
                    routeMap.put(routePatternId, routeData);
                    routeData.type=Route.parseType(row.get(TYPE_COLUMN));
                    routeData.line=row.get(LINE_COLUMN);
                    if (routeData.line==null) throw new CandyException("Invalid column "+LINE_COLUMN);
                    routeData.direction=row.getInt(DIRECTION_COLUMN);
                    routeData.destination=row.get(DESTINATION_COLUMN);
                }
				Integer distance=row.getInt(DISTANCE_COLUMN);
				// A point is created once per id from the first row carrying it, so name, stop
				// name and location in later rows with the same id are ignored.
				Point point=pointFinder.get(pointId);
				if (point==null) {
					point=new Point(pointId);
					point.setName(row.get(POINT_NAME_COLUMN));
					point.setStopName(row.get(STOP_NAME_COLUMN));
					String latitudeString=row.get(LATITUDE_COLUMN);
					String longitudeString=row.get(LONGITUDE_COLUMN);
					// A location is set only when both latitude and longitude are present, parsed
					// as degrees as createTable writes them; a parse failure ends the read through
					// the GaiaException handler.
					Location location=latitudeString!=null&&longitudeString!=null?Location.parseLocation(latitudeString, longitudeString, Angle.Unit.DEG):null;
					if (location!=null) point.setLocation(location);
					pointFinder.add(point);
				}
                TreeMap<Integer, RoutePointData> innerMap=routePointMap.get(routePatternId);
                if (innerMap==null) {
                	innerMap=new TreeMap<>();
                	routePointMap.put(routePatternId, innerMap);
                }
                // A repeated index within one pattern replaces the earlier entry.
                innerMap.put(pointIndex, new RoutePointData(pointId, distance));
			} catch (CandyException e) {
				throw new CandyException("Corrupt row "+row.getKeyString()+" "+e.getMessage());
			} catch (GaiaException e) {
				throw new CandyException("Corrupt row "+row.getKeyString()+" "+e.getMessage());
			}
		}
		final RouteFinder routeFinder=new RouteFinder();
        for (Map.Entry<Integer, TreeMap<Integer, RoutePointData>> entry : routePointMap.entrySet()) {
            Integer routePatternId=entry.getKey();
            TreeMap<Integer, RoutePointData> innerMap=entry.getValue();
            RoutePointData[] routePoints=innerMap.values().toArray(new RoutePointData[innerMap.size()]);
            String[] pointIds=new String[routePoints.length];
            Integer[] distances=new Integer[routePoints.length];
            for (int i=0;i<routePoints.length;i++) {
            	RoutePointData routePoint=routePoints[i];
            	pointIds[i]=routePoint.pointId;
            	distances[i]=routePoint.distance;
            }
            // A pattern with fewer than two points throws here, outside the row handlers, and the
            // exception leaves createFinder as is.
            RoutePattern routePattern=new RoutePattern(routePatternId, pointIds);
            final RouteData routeData=routeMap.get(routePatternId);
            Route route=new Route(routePattern, routeData.line, pointFinder.list(routePattern));
			route.setDestination(routeData.destination);
			route.setDirection(routeData.direction);
            route.setType(routeData.type);
			// A rejected distance array is ignored, so the route is still added, only without
			// those distances.
			try {
				route.setDistances(distances);
			} catch (CandyException e) {}
			// An incompatible pattern or a missing line makes add throw, ending the whole read.
			routeFinder.add(route);
        }
		return routeFinder;
	}
	/**
	 * Writes routes in ascending pattern id order and one row per point. A row that fails is
	 * reported and skipped, so the table can lack points of a route.
	 */
	static Table createTable(RouteFinder routeFinder) throws CandyException {
		final Table table=new Table(RouteFlat.FORMAT);
		for (Route route : routeFinder.list()) {
			final int routeSize=route.getSize();
			for (int pointIndex=0;pointIndex<routeSize;pointIndex++) {
				final Point point=route.getPoint(pointIndex);
				try {
					final Table.Row row=table.createRow();
					row.set(ROUTE_PATTERN_COLUMN, route.getRoutePatternId());
					// The PRODUCTIVE type is written as an empty value; every other type is
					// written as is.
					row.set(TYPE_COLUMN, route.getType()==Route.Type.PRODUCTIVE?null:route.getType());
					row.set(LINE_COLUMN, route.getLine());
					row.set(DIRECTION_COLUMN, route.getDirection());
					row.set(DESCRIPTION_COLUMN, route.getDescription());
					row.set(DESTINATION_COLUMN, route.getDestination());
					// Each row also carries the route's point count, next to its own 1-based
					// position.
					row.set(POINT_INDEX_LAST_COLUMN, routeSize);
					row.set(POINT_INDEX_COLUMN, pointIndex+1);
					row.set(POINT_ID_COLUMN, point.getId());
					row.set(POINT_NAME_COLUMN, point.getName());
					row.set(STOP_NAME_COLUMN, point.getStopName());
					row.set(DISTANCE_COLUMN, route.getDistance(pointIndex));
					final Location location=point.getLocation();
					if (location!=null) {
						row.set(LATITUDE_COLUMN, location.getLatitude().toString(Angle.Unit.DEG));
						row.set(LONGITUDE_COLUMN, location.getLongitude().toString(Angle.Unit.DEG));
					}
					table.addRow(row);
				} catch (CandyException e) {
					e.printStackTrace();
				}
			}
		}
		return table;
	}
	/**
	 * RoutePattern and PointIndex are both keys, so each row stands for one position of one
	 * pattern; if building the format throws, the error is printed and FORMAT becomes null.
	 */
	private static Table.Format createTableFormat() {
		try {
			final Table.Format tableFormat=new Table.Format(ROUTE_PATTERN_COLUMN);
			tableFormat.addKey(ROUTE_PATTERN_COLUMN);
			tableFormat.addColumn(TYPE_COLUMN);
			tableFormat.addColumn(LINE_COLUMN);
			tableFormat.addColumn(DIRECTION_COLUMN);
			tableFormat.addColumn(DESCRIPTION_COLUMN);
			tableFormat.addColumn(DESTINATION_COLUMN);
			tableFormat.addColumn(POINT_INDEX_LAST_COLUMN);
			tableFormat.addKey(POINT_INDEX_COLUMN);
			tableFormat.addColumn(POINT_ID_COLUMN);
			tableFormat.addColumn(POINT_NAME_COLUMN);
			tableFormat.addColumn(STOP_NAME_COLUMN);
			tableFormat.addColumn(DISTANCE_COLUMN);
			tableFormat.addColumn(LATITUDE_COLUMN);
			tableFormat.addColumn(LONGITUDE_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			return null;
		}
	}
}
