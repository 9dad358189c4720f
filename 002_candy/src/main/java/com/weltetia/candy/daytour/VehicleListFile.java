/*
 * Reads and writes the VehicleList.xml table that records, for each vehicle, its fleet details and
 * the first and last day tours that have data. store builds the table from a DayTourTree and an
 * optional VehicleFinder, and rewrites the file only when the new table differs from the one
 * already on disk. listVehicles reads the file from a base URL into a VehicleList holding only
 * vehicle id, first day and last day. Both directions use a table format whose name is prefixed by
 * the key given to the constructor.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.data.fleet.Vehicle;
import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

class VehicleListFile {

    /**
     * An instance field rather than a static one, because the format name depends on the key; it
     * is null if building the format failed.
     */
    private final Table.Format FORMAT;

    private static final String VEHICLE_COLUMN = "Vehicle";

    private static final String MANUFACTURER_COLUMN = "Manufacturer";

    private static final String SERIAL_NO_COLUMN = "SerialNo";

    private static final String MODEL_NAME_COLUMN = "ModelName";

    private static final String MODEL_YEAR_COLUMN = "ModelYear";

    private static final String REGISTRATION_NO_COLUMN = "RegistrationNo";

    private static final String ENGINE_TYPE_COLUMN = "EngineType";

    private static final String REGIONAL_MANAGEMENT_COLUMN = "RegionalManagement";

    private static final String AREA_MANAGEMENT_COLUMN = "AreaManagement";

    private static final String LOCAL_AREA_MANAGEMENT_COLUMN = "LocalAreaManagement";

    private static final String VEHICLE_TYPE_COLUMN = "VehicleType";

    private static final String DOOR_COUNTER_COLUMN = "DoorCounter";

    private static final String FIRST_NAME_COLUMN = "FirstName";

    private static final String FIRST_DAY_COLUMN = "FirstDay";

    private static final String LAST_NAME_COLUMN = "LastName";

    private static final String LAST_DAY_COLUMN = "LastDay";

    private static final String DAY_COUNTER_COLUMN = "DayCounter";

    private static Table.Format createTableFormat(String key) {
        try {
            // The key becomes a prefix of the format name, so files written for one key fail the
            // compatibility check for another.
            Table.Format format = new Table.Format(key + "VehicleList");
            format.addKey(VEHICLE_COLUMN);
            format.addColumn(MANUFACTURER_COLUMN);
            format.addColumn(SERIAL_NO_COLUMN);
            format.addColumn(MODEL_NAME_COLUMN);
            format.addColumn(MODEL_YEAR_COLUMN);
            format.addColumn(REGISTRATION_NO_COLUMN);
            format.addColumn(ENGINE_TYPE_COLUMN);
            format.addColumn(REGIONAL_MANAGEMENT_COLUMN);
            format.addColumn(AREA_MANAGEMENT_COLUMN);
            format.addColumn(LOCAL_AREA_MANAGEMENT_COLUMN);
            format.addColumn(VEHICLE_TYPE_COLUMN);
            format.addColumn(DOOR_COUNTER_COLUMN);
            format.addColumn(FIRST_NAME_COLUMN);
            format.addColumn(FIRST_DAY_COLUMN);
            format.addColumn(LAST_NAME_COLUMN);
            format.addColumn(LAST_DAY_COLUMN);
            format.addColumn(DAY_COUNTER_COLUMN);
            return format;
        }
        catch (CandyException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps protocol, host and port and appends "/VehicleList.xml" to the file part, so a base URL
     * with path "/data" yields path "/data/VehicleList.xml".
     */
    private static URL getURL(URL url) throws CandyException {
        try {
            return new URL(url.getProtocol(),url.getHost(), url.getPort(),
                    url.getFile() + "/VehicleList.xml");
        }
        catch (MalformedURLException e) {
            throw new CandyException("Invalid URL '" + url.getPath() + "'");
        }
    }

    VehicleListFile(String key) {
        this.FORMAT = createTableFormat(key);
    }

    /**
     * One row per vehicle in the tree that has at least one day tour with data. Fleet details come
     * from vehicleFinder, which may be null.
     */
    private Table createTable(DayTourTree<?> tree, VehicleFinder vehicleFinder) {
        Table table = new Table(FORMAT);
        String[] vehicleIds = tree.listVehicleIds();
        for (String vehicleId : vehicleIds) {
            try {
                DayTour[] dayTours = listDayToursWithData(tree,vehicleId);
                // Vehicles whose day tours all lack data get no row.
                if ( dayTours.length >= 1 ) {
                    Table.Row row = table.createRow();
                    row.set(VEHICLE_COLUMN,vehicleId);
                    // With no finder, or a vehicle the finder does not know, only the vehicle id
                    // and the day-tour columns are filled.
                    Vehicle vehicle = (vehicleFinder == null) ? null :
                            vehicleFinder.get(vehicleId);
                    if ( vehicle != null ) {
                        row.set(MANUFACTURER_COLUMN,vehicle.getManufacturer());
                        row.set(SERIAL_NO_COLUMN,vehicle.getManufacturerSerial());
                        row.set(MODEL_NAME_COLUMN,vehicle.getModelName());
                        row.set(MODEL_YEAR_COLUMN,vehicle.getModelYear());
                        row.set(REGISTRATION_NO_COLUMN,vehicle.getRegistration());
                        row.set(ENGINE_TYPE_COLUMN,vehicle.getEngineType());
                        Vehicle.CostCenter costCenter = vehicle.getCostCenter();
                        // Without a cost center the three management columns stay unset.
                        if ( costCenter != null ) {
                            row.set(REGIONAL_MANAGEMENT_COLUMN,costCenter.getRegionalManagement());
                            row.set(AREA_MANAGEMENT_COLUMN,costCenter.getAreaManagement());
                            row.set(LOCAL_AREA_MANAGEMENT_COLUMN,costCenter.getLocalAreaManagement());
                        }
                        row.set(VEHICLE_TYPE_COLUMN,vehicle.getType());
                        row.set(DOOR_COUNTER_COLUMN,vehicle.getDoorCounter());
                    }
                    // First and last are simply the first and last entries in the order tree.list
                    // returned them.
                    DayTour firstDayTour = dayTours[0];
                    Object data = tree.getData(firstDayTour);
                    // The name is the file identifier name when the tour data is a BaseEntry, and
                    // otherwise the day tour's own string form.
                    String name = (data instanceof BaseEntry) ? (((BaseEntry)data).getFileIdentifier().getName()) :
                            firstDayTour.toString();
                    row.set(FIRST_NAME_COLUMN,name);
                    row.set(FIRST_DAY_COLUMN,firstDayTour.getDay());
                    DayTour lastDayTour = dayTours[dayTours.length - 1];
                    data = tree.getData(lastDayTour);
                    name = (data instanceof BaseEntry) ? (((BaseEntry)data).getFileIdentifier().getName()) :
                        lastDayTour.toString();
                    row.set(LAST_NAME_COLUMN,name);
                    row.set(LAST_DAY_COLUMN,lastDayTour.getDay());
                    // Counts only tours with data, not every tour listed for the vehicle.
                    row.set(DAY_COUNTER_COLUMN,Integer.toString(dayTours.length));
                    table.addRow(row);
                }
            }
            catch (CandyException e) {
                // A row that fails is printed and skipped, and the remaining vehicles are still
                // written.
                e.printStackTrace();
            }
        }
        return table;
    }

    /**
     * Only the vehicle, first day and last day columns are read back; the fleet details are
     * ignored. A single bad row aborts the whole read.
     */
    private VehicleList createVehicleList(Table table) throws CandyException {
        if ( !FORMAT.isCompatibleWith(table) ) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        VehicleList vehicleList = new VehicleList();
        for (Table.Row row : table.listRows()) {
            try {
                String vehicleId = row.get(VEHICLE_COLUMN);
                Day firstDay = row.getDay(FIRST_DAY_COLUMN);
                Day lastDay = row.getDay(LAST_DAY_COLUMN);
                vehicleList.add(vehicleId,firstDay,lastDay);
            }
            catch (CandyException e) {
                throw new CandyException("Corrupt row " + row.getKeyString() + " "
                        + e.getMessage());
            }
        }
        return vehicleList;
    }

    /**
     * Keeps the order of tree.list and drops tours whose data is null.
     */
    private DayTour[] listDayToursWithData(DayTourTree<?> tree, String vehicleId) {
        ArrayList<DayTour> result = new ArrayList<DayTour>();
        for (DayTour dayTour : tree.list(vehicleId)) {
            Object data = tree.getData(dayTour);
            if ( (data != null) ) {
                result.add(dayTour);
            }
        }
        return result.toArray(new DayTour[] {});
    }

    /**
     * Any read error, a missing table or an empty table gives an empty VehicleList, so callers
     * cannot tell a missing file from a file with no vehicles.
     */
    VehicleList listVehicles(URL url) {
        try {
            XmlReader reader = new XmlReader(getURL(url));
            Table table = reader.readTable(FORMAT);
            if ( (table != null) && (table.getRowCounter() > 0) ) {
                return createVehicleList(table);
            }
        }
        catch (CandyException e) {
            // ignore exceptions
        }
        return new VehicleList();
    }

    /**
     * Returns true only when a file was written. It returns false when no vehicle has data, when
     * the table equals the stored one, or when writing fails.
     */
    boolean store(File rootPath, DayTourTree<?> tree, VehicleFinder vehicleFinder) {
        Table table = createTable(tree,vehicleFinder);
        if ( table.getRowCounter() <= 0 ) {
            return false;
        }
        File file = new File(rootPath,"VehicleList.xml");
        try {
            // Any failure to read the old file, such as the file not existing yet, is ignored so
            // that the new table is still written.
            XmlReader reader = new XmlReader(file);
            Table oldTable = reader.readTable(FORMAT);
            // Skipping an unchanged table avoids rewriting the file, and with it a new publication
            // time.
            if ( table.equals(oldTable) ) {
                return false;
            }
        }
        catch (CandyException e) {
            // ignore
        }
        try {
            XmlWriter writer = new XmlWriter(FORMAT.getName());
            // The file carries the tree's publication time, not the time it was written.
            writer.setPublicationTime(tree.getPublicationTime());
            writer.addTable(table);
            writer.write(file);
            return true;
        }
        catch (CandyException e) {
            e.printStackTrace();
        }
        return false;
    }
}
