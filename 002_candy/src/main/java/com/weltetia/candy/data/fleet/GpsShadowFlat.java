/*
 * Converts GPS shadow tables to and from a GpsShadowFinder. Rows are keyed by place, major
 * sequence (which polygon) and sequence (which vertex). createFinder nests them into sorted maps
 * and builds one GpsShadow per place. createTable flattens each polygon back into numbered rows
 * that carry the place's distance.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.GaiaException;
import com.weltetia.gaia.Location;
import com.weltetia.gaia.Polygon;
import com.weltetia.gaia.Region;

import java.util.Map;
import java.util.TreeMap;

/**
 * Converts between GPS shadows and the flat GPS shadow table, where each row
 * holds one vertex of one of a place's polygons together with its distance.
 */
class GpsShadowFlat {

    /**
     * Vertices of one polygon keyed by sequence number; the TreeMap returns them in ascending
     * order.
     */
    private static class RegionItem {
        final TreeMap<Integer, Location> map = new TreeMap<>();
    }

    static final Table.Format FORMAT = createTableFormat();

    private static final String PLACE_COLUMN = "Place";
    private static final String MAJOR_SEQ_NO_COLUMN = "MajorSeqNo";
    private static final String SEQ_NO_COLUMN = "SeqNo";
    private static final String LATITUDE_COLUMN = "Latitude";
    private static final String LONGITUDE_COLUMN = "Longitude";
    private static final String DISTANCE_COLUMN = "Distance";

    /**
     * Rows without a place are skipped. A GaiaException while parsing becomes a CandyException
     * naming the row's key.
     */
    static GpsShadowFinder createFinder(Table table) throws CandyException {
        if (!FORMAT.isCompatibleWith(table)) throw new CandyException("Incompatible table " + table.getFormatName());

        TreeMap<String, TreeMap<Integer, RegionItem>> name2Index2Item = new TreeMap<>();
        TreeMap<String, Integer> name2Distance = new TreeMap<>();

        for (Table.Row row : table.listRows()) {
            try {
                String name = row.get(PLACE_COLUMN);
                if (name != null) {
                    int majorSeqNo = row.getInt(MAJOR_SEQ_NO_COLUMN);
                    int minorSeqNo = row.getInt(SEQ_NO_COLUMN);

                    // The distance may appear on any row of a place. The last non-null value in
                    // row order wins, and a place with no distance is dropped below.
                    Integer distance = row.getInt(DISTANCE_COLUMN);
                    if (distance != null) {
                        name2Distance.put(name, distance);
                    }

                    String latitudeString = row.get(LATITUDE_COLUMN);
                    String longitudeString = row.get(LONGITUDE_COLUMN);

                    // A row missing a coordinate keeps its slot with a null location.
                    Location location = (latitudeString == null || longitudeString == null)
                            ? null : Location.parseLocation(latitudeString, longitudeString, Angle.Unit.DEG);

                    TreeMap<Integer, RegionItem> index2Item = name2Index2Item.get(name);
                    if (index2Item == null) {
                        index2Item = new TreeMap<>();
                        name2Index2Item.put(name, index2Item);
                    }

                    // Rows sharing a place and a major number form one polygon; a repeated
                    // sequence number overwrites the earlier vertex.
                    RegionItem item = index2Item.get(majorSeqNo);
                    if (item == null) {
                        item = new RegionItem();
                        index2Item.put(majorSeqNo, item);
                    }
                    item.map.put(minorSeqNo, location);
                }

            } catch (GaiaException e) {
                throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
            }
        }

        GpsShadowFinder finder = new GpsShadowFinder();
        for (Map.Entry<String, TreeMap<Integer, RegionItem>> entry : name2Index2Item.entrySet()) {
            String name = entry.getKey();
            Integer distance = name2Distance.get(name);
            if (distance == null) continue;

            // Created before its regions are checked, but added to the finder only once a polygon
            // succeeds. A place whose polygons all have fewer than three vertices is therefore
            // left out.
            GpsShadow gpsShadow = new GpsShadow(name, distance);

            TreeMap<Integer, RegionItem> index2Item = entry.getValue();
            for (RegionItem item : index2Item.values()) {
                Location[] locations = item.map.values().toArray(new Location[0]);
                // Polygons with fewer than three vertices are skipped silently.
                if (locations.length < 3) continue;

                try {
                    Region region = new Polygon(locations);
                    gpsShadow.addRegion(region);
                    // Adding the same shadow again for each polygon replaces it under its own
                    // name, leaving one entry per place.
                    finder.add(gpsShadow);

                } catch (GaiaException e) {
                    throw new CandyException("Invalid region in GPS shadow " + name);
                }
            }
        }

        return finder;
    }

    /**
     * A row that fails to build is printed and skipped, so the table may be partial.
     */
    static Table createTable(GpsShadowFinder finder) {
        Table table = new Table(FORMAT);

        for (GpsShadow gpsShadow : finder.list()) {
            Region[] regions = gpsShadow.listRegions();
            // majorIndex counts every region, including non-Polygon ones that produce no rows.
            // Regions [Polygon, other, Polygon] therefore give MajorSeqNo 1 and 3.
            for (int majorIndex = 0; majorIndex < regions.length; majorIndex++) {
                if (regions[majorIndex] instanceof Polygon) {
                    Polygon polygon = (Polygon) regions[majorIndex];
                    Location[] locations = polygon.getBoundary().listLocations();
                    // Every boundary location except the last is written, numbered from 1. The
                    // distance is repeated on each row, so any row can supply it when the table is
                    // read.
                    for (int minorIndex = 0; minorIndex < locations.length - 1; minorIndex++) {
                        Location location = locations[minorIndex];
                        try {
                            Table.Row row = table.createRow();
                            row.set(PLACE_COLUMN, gpsShadow.getName());
                            row.set(MAJOR_SEQ_NO_COLUMN, majorIndex + 1);
                            row.set(SEQ_NO_COLUMN, minorIndex + 1);
                            row.set(LATITUDE_COLUMN, location.getLatitude().toString(Angle.Unit.DEG));
                            row.set(LONGITUDE_COLUMN, location.getLongitude().toString(Angle.Unit.DEG));
                            row.set(DISTANCE_COLUMN, gpsShadow.getDistance());
                            table.addRow(row);
                        } catch (CandyException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return table;
    }

    /**
     * Three key columns, then the coordinates and the distance. On failure the stack trace is
     * printed and FORMAT becomes null.
     */
    private static Table.Format createTableFormat() {
        try {
            Table.Format tableFormat = new Table.Format("GpsShadow");
            tableFormat.addKey(PLACE_COLUMN);
            tableFormat.addKey(MAJOR_SEQ_NO_COLUMN);
            tableFormat.addKey(SEQ_NO_COLUMN);
            tableFormat.addColumn(LATITUDE_COLUMN);
            tableFormat.addColumn(LONGITUDE_COLUMN);
            tableFormat.addColumn(DISTANCE_COLUMN);
            return tableFormat;
        } catch (CandyException e) {
            e.printStackTrace();
            return null;
        }
    }

}
