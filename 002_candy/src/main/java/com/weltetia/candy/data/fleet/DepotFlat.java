/*
 * Reads depot polygons from a keyed table and writes them back to one. createFinder groups vertex
 * rows by depot name and sequence number into Polygon regions held by a DepotFinder. createTable
 * walks a finder's polygon depots and emits one row per vertex. Both share FORMAT, whose keys are
 * the depot name and the sequence number.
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
 * Converts between depot polygons and the flat depot table, where each row
 * holds one vertex of a depot's polygon, ordered by its sequence number.
 */
class DepotFlat {

    /**
     * Built once when the class loads. It is null if the format could not be created, and
     * FleetData derives its depot file names from it.
     */
    static final Table.Format FORMAT = createTableFormat();

    private static final String LOCAL_AREA_MANAGEMENT_COLUMN = "LocalAreaManagement";
    private static final String SEQ_NO_COLUMN = "SeqNo";
    private static final String LATITUDE_COLUMN = "Latitude";
    private static final String LONGITUDE_COLUMN = "Longitude";

    /**
     * Groups rows by depot name and then by sequence number, and turns each group into a polygon
     * depot. Rows without a name are skipped. A row without a sequence number, or a GaiaException
     * while parsing a row, is rethrown as a CandyException naming that row's key.
     */
    static DepotFinder createFinder(Table table) throws CandyException {
        // Rejects a table that FORMAT does not accept as compatible, before any row is read.
        if (!FORMAT.isCompatibleWith(table)) throw new CandyException("Incompatible table " + table.getFormatName());

        // TreeMaps keep depots sorted by name and each depot's vertices sorted by sequence number,
        // whatever order the rows arrive in.
        TreeMap<String, TreeMap<Integer, Location>> name2index2location = new TreeMap<>();
        for (Table.Row row : table.listRows()) {
            try {
                String name = row.get(LOCAL_AREA_MANAGEMENT_COLUMN);
                if (name != null) {
                    Integer seqNo = row.getInt(SEQ_NO_COLUMN);
                    if (seqNo == null) throw new CandyException("Invalid column " + SEQ_NO_COLUMN);
                    String latitudeString = row.get(LATITUDE_COLUMN);
                    String longitudeString = row.get(LONGITUDE_COLUMN);

                    // A row missing either coordinate still occupies its sequence slot, with a
                    // null location.
                    Location location = (latitudeString == null || longitudeString == null)
                            ? null : Location.parseLocation(latitudeString, longitudeString, Angle.Unit.DEG);

                    TreeMap<Integer, Location> index2location = name2index2location.get(name);
                    if (index2location == null) {
                        index2location = new TreeMap<>();
                        name2index2location.put(name, index2location);
                    }
                    // A repeated sequence number for the same depot overwrites the earlier vertex.
                    index2location.put(seqNo, location);
                }
            } catch (GaiaException | CandyException e) {
                throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
            }
        }

        DepotFinder finder = new DepotFinder();
        for (Map.Entry<String, TreeMap<Integer, Location>> depotEntry : name2index2location.entrySet()) {
            String name = depotEntry.getKey();

            TreeMap<Integer, Location> index2location = depotEntry.getValue();
            // Values come out in ascending sequence order, so rows numbered 3, 1, 2 give vertices
            // in the order 1, 2, 3. Depots with fewer than three vertices are skipped silently.
            Location[] locations = index2location.values().toArray(new Location[0]);
            if (locations.length < 3) continue;

            try {
                Region region = new Polygon(locations);
                Depot depot = new Depot(name, region);
                finder.add(depot);

            } catch (GaiaException e) {
                // The Polygon's own error message is dropped; only the depot name is reported.
                throw new CandyException("Invalid depot " + name);
            }
        }
        return finder;
    }

    /**
     * Only depots whose region is a Polygon produce rows. A row that fails to build is printed and
     * left out, so the table may be partial.
     */
    static Table createTable(DepotFinder depotFinder) {
        Table table = new Table(FORMAT);
        for (Depot depot : depotFinder.list()) {
            if (depot.getRegion() instanceof Polygon) {
                Polygon polygon = (Polygon) depot.getRegion();
                Location[] locations = polygon.getBoundary().listLocations();
                // Writes every boundary location except the last, numbering from 1, so a boundary
                // listing five locations yields rows with SeqNo 1 to 4.
                for (int index = 0; index < locations.length - 1; index++) {
                    Location location = locations[index];
                    try {
                        Table.Row row = table.createRow();
                        row.set(LOCAL_AREA_MANAGEMENT_COLUMN, depot.getName());
                        row.set(SEQ_NO_COLUMN, Integer.toString(index + 1));
                        row.set(LATITUDE_COLUMN, location.getLatitude().toString(Angle.Unit.DEG));
                        row.set(LONGITUDE_COLUMN, location.getLongitude().toString(Angle.Unit.DEG));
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
     * Declares the two key columns before the coordinate columns. On failure the stack trace is
     * printed and null is returned.
     */
    private static Table.Format createTableFormat() {
        try {
            Table.Format tableFormat = new Table.Format("DepotData");
            tableFormat.addKey(LOCAL_AREA_MANAGEMENT_COLUMN);
            tableFormat.addKey(SEQ_NO_COLUMN);
            tableFormat.addColumn(LATITUDE_COLUMN);
            tableFormat.addColumn(LONGITUDE_COLUMN);
            return tableFormat;
        } catch (CandyException e) {
            e.printStackTrace();
            return null;
        }
    }


}
