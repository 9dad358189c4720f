/*
 * Converts between a VehicleFinder and the flat Table type, using one shared Table.Format named
 * VehicleData with VehicleId as key and one column per Vehicle property. createFinder checks a
 * table against that format and turns each row into a Vehicle through getVehicle, while
 * createTable goes the other way through fillRow. The column-name constants are the only link
 * between both directions, so renaming one changes the format and both mappings together. The
 * nested CostCenter and Dimension values are flattened into their own columns and rebuilt on
 * reading by different rules: any one management level is enough for a cost center, but a
 * dimension needs all three measurements.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

class VehicleFlat {
    /**
     * Initialized before the column constants below appear in source order; this works because
     * they are compile-time constant Strings that the compiler inlines, so createTableFormat never
     * sees them as null. Turning any of them into a non-constant expression would break that. If
     * building the format fails, createTableFormat returns null and FORMAT is left null.
     */
    static final Table.Format FORMAT = createTableFormat();

    /**
     * These strings define FORMAT's key and columns and are also the names fillRow and getVehicle
     * use to address cells, so a changed value affects the format and both mappings at once.
     */
    private static final String VEHICLE_ID_COLUMN = "VehicleId";
    private static final String MANUFACTURER_COLUMN = "Manufacturer";
    private static final String SERIAL_NO_COLUMN = "SerialNo";
    private static final String REGISTRATION_NO_COLUMN = "RegistrationNo";

    private static final String REGIONAL_MANAGEMENT_COLUMN = "RegionalManagement";
    private static final String AREA_MANAGEMENT_COLUMN = "AreaManagement";
    private static final String LOCAL_AREA_MANAGEMENT_COLUMN = "LocalAreaManagement";

    private static final String MODEL_NAME_COLUMN = "ModelName";
    private static final String MODEL_YEAR_COLUMN = "ModelYear";
    private static final String TYPE_COLUMN = "VehicleType";
    private static final String DESCRIPTION_COLUMN = "Description";

    private static final String ENGINE_TYPE_COLUMN = "EngineType";
    private static final String ENGINE_PERFORMANCE_COLUMN = "EnginePerformance";
    private static final String FUEL_TYPE_COLUMN = "FuelType";

    private static final String HEIGHT_COLUMN = "Height";
    private static final String LENGTH_COLUMN = "Length";
    private static final String WIDTH_COLUMN = "Width";
    private static final String GROSS_WEIGHT_COLUMN = "GrossWeight";
    private static final String NET_WEIGHT_COLUMN = "NetWeight";
    private static final String AXLE1_WEIGHT_COLUMN = "Axle1Weight";
    private static final String AXLE2_WEIGHT_COLUMN = "Axle2Weight";
    private static final String AXLE3_WEIGHT_COLUMN = "Axle3Weight";

    private static final String DOOR_COUNTER_COLUMN = "DoorCounter";
    private static final String SEAT_COUNTER_COLUMN = "SeatCounter";
    private static final String STAND_COUNTER_COLUMN = "StandCounter";

    /**
     * Rejects the whole table with a CandyException naming its format before any row is read when
     * the format check fails.
     */
    static VehicleFinder createFinder(Table table) throws CandyException {
        if(!FORMAT.isCompatibleWith(table)){
            throw new CandyException("Incompatible table " + table.getFormatName());
        }

        VehicleFinder finder = new VehicleFinder();
        Table.Row[] rows = table.listRows();
        // Rows are processed in listRows order; because finder.add ignores ids already present, a
        // later row repeating a VehicleId is dropped silently instead of reported.
        for (Table.Row row : rows) {
            try {
                Vehicle vehicle = getVehicle(row);
                finder.add(vehicle);
            } catch (CandyException e) {
                // Any CandyException from reading a row aborts the whole load, rewrapped with the
                // row's key so the faulty row can be located; vehicles from earlier rows are lost
                // together with the finder.
                throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
            }
        }

        return finder;
    }

    /**
     * Writes every vehicle from the finder into a new table of FORMAT in finder.list() order,
     * which follows the HashMap and not the order the vehicles were added.
     */
    static Table createTable(VehicleFinder vehicleFinder) {
        Table table = new Table(FORMAT);
        for(Vehicle vehicle: vehicleFinder.list()){
            try {
                Table.Row row = table.createRow();
                fillRow(row, vehicle);
                table.addRow(row);
            } catch (CandyException e) {
                // A CandyException while creating or adding one row is printed and that vehicle is
                // skipped, so the table can hold fewer rows than the finder has vehicles while the
                // method still returns normally.
                e.printStackTrace();
            }
        }

        return table;
    }

    /**
     * Declares VehicleId as the key and then every other column; a CandyException from building
     * the format is printed and the method returns null instead of throwing.
     */
    private static Table.Format createTableFormat() {
        try {
            Table.Format format = new Table.Format("VehicleData");
            format.addKey(VEHICLE_ID_COLUMN);

            format.addColumn(MANUFACTURER_COLUMN);
            format.addColumn(SERIAL_NO_COLUMN);
            format.addColumn(REGISTRATION_NO_COLUMN);

            format.addColumn(REGIONAL_MANAGEMENT_COLUMN);
            format.addColumn(AREA_MANAGEMENT_COLUMN);
            format.addColumn(LOCAL_AREA_MANAGEMENT_COLUMN);

            format.addColumn(MODEL_NAME_COLUMN);
            format.addColumn(MODEL_YEAR_COLUMN);
            format.addColumn(TYPE_COLUMN);
            format.addColumn(DESCRIPTION_COLUMN);

            format.addColumn(ENGINE_TYPE_COLUMN);
            format.addColumn(ENGINE_PERFORMANCE_COLUMN);
            format.addColumn(FUEL_TYPE_COLUMN);

            format.addColumn(HEIGHT_COLUMN);
            format.addColumn(LENGTH_COLUMN);
            format.addColumn(WIDTH_COLUMN);
            format.addColumn(GROSS_WEIGHT_COLUMN);
            format.addColumn(NET_WEIGHT_COLUMN);
            format.addColumn(AXLE1_WEIGHT_COLUMN);
            format.addColumn(AXLE2_WEIGHT_COLUMN);
            format.addColumn(AXLE3_WEIGHT_COLUMN);

            format.addColumn(DOOR_COUNTER_COLUMN);
            format.addColumn(SEAT_COUNTER_COLUMN);
            format.addColumn(STAND_COUNTER_COLUMN);

            return format;
        } catch (CandyException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies each Vehicle property into its column; nested values are written only when the nested
     * object exists.
     */
    private static void fillRow(Table.Row row, Vehicle vehicle) {
        row.set(VEHICLE_ID_COLUMN, vehicle.getId());
        row.set(MANUFACTURER_COLUMN, vehicle.getManufacturer());
        row.set(SERIAL_NO_COLUMN, vehicle.getManufacturerSerial());
        row.set(REGISTRATION_NO_COLUMN, vehicle.getRegistration());

        // With no cost center, the three management columns are not set at all.
        Vehicle.CostCenter costCenter = vehicle.getCostCenter();
        if(costCenter!=null) {
            row.set(REGIONAL_MANAGEMENT_COLUMN, costCenter.getRegionalManagement());
            row.set(AREA_MANAGEMENT_COLUMN, costCenter.getAreaManagement());
            row.set(LOCAL_AREA_MANAGEMENT_COLUMN, costCenter.getLocalAreaManagement());
        }

        row.set(MODEL_NAME_COLUMN, vehicle.getModelName());
        row.set(MODEL_YEAR_COLUMN, vehicle.getModelYear());
        row.set(TYPE_COLUMN, vehicle.getType());
        row.set(DESCRIPTION_COLUMN, vehicle.getDescription());

        row.set(ENGINE_TYPE_COLUMN, vehicle.getEngineType());
        row.set(ENGINE_PERFORMANCE_COLUMN, vehicle.getEnginePerformance());
        row.set(FUEL_TYPE_COLUMN, vehicle.getFuelType());

        // A Dimension always carries all three values, so a row written here has either all three
        // measurement columns set or none, which matches getVehicle's all-or-nothing rule for
        // rebuilding it.
        Vehicle.Dimension dimension = vehicle.getDimension();
        if(dimension!=null) {
            row.set(HEIGHT_COLUMN, dimension.getHeight());
            row.set(LENGTH_COLUMN, dimension.getLength());
            row.set(WIDTH_COLUMN, dimension.getWidth());
        }
        row.set(GROSS_WEIGHT_COLUMN, vehicle.getGrossWeight());
        row.set(NET_WEIGHT_COLUMN, vehicle.getNetWeight());
        row.set(AXLE1_WEIGHT_COLUMN, vehicle.getAxle1Weight());
        row.set(AXLE2_WEIGHT_COLUMN, vehicle.getAxle2Weight());
        row.set(AXLE3_WEIGHT_COLUMN, vehicle.getAxle3Weight());

        row.set(DOOR_COUNTER_COLUMN, vehicle.getDoorCounter());
        row.set(SEAT_COUNTER_COLUMN, vehicle.getSeatCounter());
        row.set(STAND_COUNTER_COLUMN, vehicle.getStandCounter());
    }

    /**
     * Builds one Vehicle from a row, treating a null from the row accessors as a missing value;
     * only VehicleId is required, and a null id raises a CandyException that createFinder rewraps
     * with the row key.
     */
    private static Vehicle getVehicle(Table.Row row) throws CandyException {
        String id = row.get(VEHICLE_ID_COLUMN);
        if (id == null){
            throw new CandyException("Invalid column " + VEHICLE_ID_COLUMN);
        }

        String manufacturer = row.get(MANUFACTURER_COLUMN);
        String manufacturerSerial = row.get(SERIAL_NO_COLUMN);
        String registration = row.get(REGISTRATION_NO_COLUMN);

        String regionalManagement = row.get(REGIONAL_MANAGEMENT_COLUMN);
        String areaManagement = row.get(AREA_MANAGEMENT_COLUMN);
        String localAreaManagement = row.get(LOCAL_AREA_MANAGEMENT_COLUMN);
        Vehicle.CostCenter costCenter = null;
        // A cost center is created when at least one management column has a value; for example,
        // only AreaManagement set gives a CostCenter with null regional and local levels, while
        // all three null leaves the vehicle without a cost center.
        if(regionalManagement != null || areaManagement != null || localAreaManagement != null){
            costCenter = new Vehicle.CostCenter(regionalManagement, areaManagement, localAreaManagement);
        }

        String modelName = row.get(MODEL_NAME_COLUMN);
        Integer modelYear = row.getInt(MODEL_YEAR_COLUMN);
        String type = row.get(TYPE_COLUMN);
        String description = row.get(DESCRIPTION_COLUMN);

        String engineType = row.get(ENGINE_TYPE_COLUMN);
        Double enginePerformance = row.getDouble(ENGINE_PERFORMANCE_COLUMN);
        String fuelType = row.get(FUEL_TYPE_COLUMN);

        Double height = row.getDouble(HEIGHT_COLUMN);
        Double length = row.getDouble(LENGTH_COLUMN);
        Double width = row.getDouble(WIDTH_COLUMN);
        Vehicle.Dimension dimension = null;
        // A Dimension needs all three measurements because its fields are primitive doubles; for
        // example, Height 3.2 and Length 12.0 with Width missing yields a null dimension, and the
        // two known values are dropped.
        if (height != null && length != null && width != null){
            dimension = new Vehicle.Dimension(height, length, width);
        }
        // Weights and counters stay boxed, so a null from getInt carries through as a null field
        // rather than becoming zero.
        Integer grossWeight = row.getInt(GROSS_WEIGHT_COLUMN);
        Integer netWeight = row.getInt(NET_WEIGHT_COLUMN);
        Integer axle1Weight = row.getInt(AXLE1_WEIGHT_COLUMN);
        Integer axle2Weight = row.getInt(AXLE2_WEIGHT_COLUMN);
        Integer axle3Weight = row.getInt(AXLE3_WEIGHT_COLUMN);

        Integer doorCounter = row.getInt(DOOR_COUNTER_COLUMN);
        Integer seatCounter = row.getInt(SEAT_COUNTER_COLUMN);
        Integer standCounter = row.getInt(STAND_COUNTER_COLUMN);

        return new Vehicle(
                id,
                manufacturer,
                manufacturerSerial,
                registration,
                costCenter,
                modelName,
                modelYear,
                type,
                description,
                engineType,
                enginePerformance,
                fuelType,
                dimension,
                grossWeight,
                netWeight,
                axle1Weight,
                axle2Weight,
                axle3Weight,
                doorCounter,
                seatCounter,
                standCounter);
    }
}
