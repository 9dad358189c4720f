/*
 * Converts in both directions between the Position objects of a PositionFinder and a flat Table in
 * the "Position" format. createTable walks finder.list() and writes one row per Position, keyed by
 * time. getPositionFinder checks a table's format against POSITION_FORMAT, turns each row back
 * into a Position through parseRow and returns them sorted by time. Both directions rely on the
 * shared column-name constants and on POSITION_FORMAT. A column added to the format therefore
 * needs a matching write in createTable and a matching read in parseRow.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Time;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.GaiaException;
import com.weltetia.gaia.Location;

import java.util.Map;
import java.util.TreeMap;

class PositionFlat {

    /**
     * Built once when the class loads. If building fails, this field is null, because
     * createPositionTableFormat returns null instead of throwing. Reading the column constants
     * here works although they are declared below: string-literal static finals are compile-time
     * constants and are inlined.
     */
    static final Table.Format POSITION_FORMAT = createPositionTableFormat();

    /**
     * Column names as stored in the table. The format, the writer and the reader all use the same
     * constant, so renaming one changes the name under which data is both written and looked up.
     */
    private static final String TIME_COLUMN = "Time";
    private static final String DISTANCE_COLUMN = "Distance";
    private static final String SPEED_COLUMN = "Speed";
    private static final String GPS_SATELLITE_COUNTER_COLUMN = "GpsSatelliteCount";
    private static final String GPS_SPEED_COLUMN = "GpsSpeed";
    private static final String LATITUDE_COLUMN = "Latitude";
    private static final String LONGITUDE_COLUMN = "Longitude";
    private static final String OPERATION_COLUMN = "Operation";
    private static final String DOOR_COLUMN = "Door";
    private static final String LINE_COLUMN = "LineName";
    private static final String LINE_NUMBER_COLUMN = "LineNumber";
    private static final String LINE_VARIANT_COLUMN = "VariantNumber";
    private static final String LINE_VARIANT_DS002_COLUMN = "VariantNumberDS002";
    private static final String STOP_NAME_COLUMN = "StopName";
    private static final String EMBARK_COLUMN = "Embark";
    /**
     * The numbered columns 1 to 8 map to indexes 0 to 7 of apcData and of apcState.
     */
    private static final String EMBARK1_COLUMN = "Embark1";
    private static final String EMBARK2_COLUMN = "Embark2";
    private static final String EMBARK3_COLUMN = "Embark3";
    private static final String EMBARK4_COLUMN = "Embark4";
    private static final String EMBARK5_COLUMN = "Embark5";
    private static final String EMBARK6_COLUMN = "Embark6";
    private static final String EMBARK7_COLUMN = "Embark7";
    private static final String EMBARK8_COLUMN = "Embark8";
    private static final String DISEMBARK_COLUMN = "Disembark";
    private static final String DISEMBARK1_COLUMN = "Disembark1";
    private static final String DISEMBARK2_COLUMN = "Disembark2";
    private static final String DISEMBARK3_COLUMN = "Disembark3";
    private static final String DISEMBARK4_COLUMN = "Disembark4";
    private static final String DISEMBARK5_COLUMN = "Disembark5";
    private static final String DISEMBARK6_COLUMN = "Disembark6";
    private static final String DISEMBARK7_COLUMN = "Disembark7";
    private static final String DISEMBARK8_COLUMN = "Disembark8";
    private static final String APC_STATE1_COLUMN = "ApcState1";
    private static final String APC_STATE2_COLUMN = "ApcState2";
    private static final String APC_STATE3_COLUMN = "ApcState3";
    private static final String APC_STATE4_COLUMN = "ApcState4";
    private static final String APC_STATE5_COLUMN = "ApcState5";
    private static final String APC_STATE6_COLUMN = "ApcState6";
    private static final String APC_STATE7_COLUMN = "ApcState7";
    private static final String APC_STATE8_COLUMN = "ApcState8";

    /**
     * Declares Time as the key column and every other column after it, in the order shown. A
     * CandyException raised by the format is printed and turned into a null return rather than
     * propagated.
     */
    private static Table.Format createPositionTableFormat() {
        try {
            Table.Format theFormat = new Table.Format("Position");
            theFormat.addKey(TIME_COLUMN);
            theFormat.addColumn(DISTANCE_COLUMN);
            theFormat.addColumn(SPEED_COLUMN);
            theFormat.addColumn(GPS_SATELLITE_COUNTER_COLUMN);
            theFormat.addColumn(GPS_SPEED_COLUMN);
            theFormat.addColumn(LATITUDE_COLUMN);
            theFormat.addColumn(LONGITUDE_COLUMN);
            theFormat.addColumn(OPERATION_COLUMN);
            theFormat.addColumn(DOOR_COLUMN);
            theFormat.addColumn(LINE_COLUMN);
            theFormat.addColumn(LINE_NUMBER_COLUMN);
            theFormat.addColumn(LINE_VARIANT_COLUMN);
            theFormat.addColumn(LINE_VARIANT_DS002_COLUMN);
            theFormat.addColumn(STOP_NAME_COLUMN);
            theFormat.addColumn(EMBARK_COLUMN);
            theFormat.addColumn(EMBARK1_COLUMN);
            theFormat.addColumn(EMBARK2_COLUMN);
            theFormat.addColumn(EMBARK3_COLUMN);
            theFormat.addColumn(EMBARK4_COLUMN);
            theFormat.addColumn(EMBARK5_COLUMN);
            theFormat.addColumn(EMBARK6_COLUMN);
            theFormat.addColumn(EMBARK7_COLUMN);
            theFormat.addColumn(EMBARK8_COLUMN);
            theFormat.addColumn(DISEMBARK_COLUMN);
            theFormat.addColumn(DISEMBARK1_COLUMN);
            theFormat.addColumn(DISEMBARK2_COLUMN);
            theFormat.addColumn(DISEMBARK3_COLUMN);
            theFormat.addColumn(DISEMBARK4_COLUMN);
            theFormat.addColumn(DISEMBARK5_COLUMN);
            theFormat.addColumn(DISEMBARK6_COLUMN);
            theFormat.addColumn(DISEMBARK7_COLUMN);
            theFormat.addColumn(DISEMBARK8_COLUMN);
            theFormat.addColumn(APC_STATE1_COLUMN);
            theFormat.addColumn(APC_STATE2_COLUMN);
            theFormat.addColumn(APC_STATE3_COLUMN);
            theFormat.addColumn(APC_STATE4_COLUMN);
            theFormat.addColumn(APC_STATE5_COLUMN);
            theFormat.addColumn(APC_STATE6_COLUMN);
            theFormat.addColumn(APC_STATE7_COLUMN);
            theFormat.addColumn(APC_STATE8_COLUMN);
            return theFormat;
        } catch (CandyException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each Position becomes one row, and the row is added only after all its values are set. A
     * CandyException during a set or addRow is printed and that Position is left out, so the table
     * can hold fewer rows than finder.list() returned.
     */
    static Table createTable(PositionFinder finder) {
        Table theTable = new Table(POSITION_FORMAT);
        for (Position thePosition : finder.list()) {
            try {
                Table.Row theRow = theTable.createRow();
                theRow.set(TIME_COLUMN, thePosition.getTime());
                theRow.set(DISTANCE_COLUMN, thePosition.getTotalDistance());
                // Speed is rounded to a whole number on write, so 12.6 becomes 13. parseRow reads
                // it back as a double, so the fraction does not survive a round trip. A null speed
                // leaves the cell unset.
                if (thePosition.getOdoSpeed() != null) {
                    theRow.set(SPEED_COLUMN, Math.round(thePosition.getOdoSpeed()));
                }
                Location theLocation = thePosition.getLocation();
                // Latitude, longitude, satellite count and GPS speed are written only when a
                // location exists. parseRow relies on the same grouping: it reads the last two
                // only when both coordinates are present.
                if (theLocation != null) {
                    // Coordinates are written as degree strings so that parseRow can parse them
                    // back with Location.parseLocation in the same unit.
                    theRow.set(LATITUDE_COLUMN, theLocation.getLatitude().toString(Angle.Unit.DEG));
                    theRow.set(LONGITUDE_COLUMN, theLocation.getLongitude().toString(Angle.Unit.DEG));
                    theRow.set(GPS_SATELLITE_COUNTER_COLUMN, thePosition.getGpsSatelliteCounter());
                    if (thePosition.getGpsSpeed() != null) {
                        theRow.set(GPS_SPEED_COLUMN, Math.round(thePosition.getGpsSpeed()));
                    }
                }
                theRow.set(OPERATION_COLUMN, thePosition.getOperationState());
                theRow.set(DOOR_COLUMN, thePosition.getDoorState());
                theRow.set(LINE_COLUMN, thePosition.lineData.getLine());
                theRow.set(LINE_NUMBER_COLUMN, thePosition.lineData.getLineNumber());
                theRow.set(LINE_VARIANT_COLUMN, thePosition.lineData.getLineVariant());
                theRow.set(LINE_VARIANT_DS002_COLUMN, thePosition.lineData.getLineVariantDS002());
                theRow.set(STOP_NAME_COLUMN, thePosition.getStopName());
                // The total Embark and Disembark values are written next to the eight per-index
                // values. parseRow restores only the per-index ones.
                theRow.set(EMBARK_COLUMN, thePosition.apcData.getEmbark());
                theRow.set(EMBARK1_COLUMN, thePosition.apcData.getEmbark(0));
                theRow.set(EMBARK2_COLUMN, thePosition.apcData.getEmbark(1));
                theRow.set(EMBARK3_COLUMN, thePosition.apcData.getEmbark(2));
                theRow.set(EMBARK4_COLUMN, thePosition.apcData.getEmbark(3));
                theRow.set(EMBARK5_COLUMN, thePosition.apcData.getEmbark(4));
                theRow.set(EMBARK6_COLUMN, thePosition.apcData.getEmbark(5));
                theRow.set(EMBARK7_COLUMN, thePosition.apcData.getEmbark(6));
                theRow.set(EMBARK8_COLUMN, thePosition.apcData.getEmbark(7));
                theRow.set(DISEMBARK_COLUMN, thePosition.apcData.getDisembark());
                theRow.set(DISEMBARK1_COLUMN, thePosition.apcData.getDisembark(0));
                theRow.set(DISEMBARK2_COLUMN, thePosition.apcData.getDisembark(1));
                theRow.set(DISEMBARK3_COLUMN, thePosition.apcData.getDisembark(2));
                theRow.set(DISEMBARK4_COLUMN, thePosition.apcData.getDisembark(3));
                theRow.set(DISEMBARK5_COLUMN, thePosition.apcData.getDisembark(4));
                theRow.set(DISEMBARK6_COLUMN, thePosition.apcData.getDisembark(5));
                theRow.set(DISEMBARK7_COLUMN, thePosition.apcData.getDisembark(6));
                theRow.set(DISEMBARK8_COLUMN, thePosition.apcData.getDisembark(7));
                theRow.set(APC_STATE1_COLUMN, thePosition.apcState.get(0));
                theRow.set(APC_STATE2_COLUMN, thePosition.apcState.get(1));
                theRow.set(APC_STATE3_COLUMN, thePosition.apcState.get(2));
                theRow.set(APC_STATE4_COLUMN, thePosition.apcState.get(3));
                theRow.set(APC_STATE5_COLUMN, thePosition.apcState.get(4));
                theRow.set(APC_STATE6_COLUMN, thePosition.apcState.get(5));
                theRow.set(APC_STATE7_COLUMN, thePosition.apcState.get(6));
                theRow.set(APC_STATE8_COLUMN, thePosition.apcState.get(7));
                theTable.addRow(theRow);
            } catch (CandyException e) {
                e.printStackTrace();
            }
        }
        return theTable;
    }

    /**
     * Rejects a table whose format is not compatible with POSITION_FORMAT before reading any row.
     * Rows go into a TreeMap keyed by time, so the result is sorted by time whatever the row
     * order. When two rows carry the same time, the later row replaces the earlier one. The first
     * row that fails to parse aborts the whole call, and the error message names that row's key
     * and the cause.
     */
    public static PositionFinder getPositionFinder(Table table) throws CandyException {
        if (!POSITION_FORMAT.isCompatibleWith(table)) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        Map<Time, Position> map = new TreeMap<Time, Position>();
        Table.Row[] rows = table.listRows();
        for (Table.Row row : rows) {
            try {
                Position p = parseRow(row);
                map.put(p.getTime(), p);
            } catch (CandyException e) {
                throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
            }
        }
        // The TreeMap yields its values in ascending time order, and PositionFinder receives them
        // in that order.
        return new PositionFinder(map.values().toArray(new Position[0]));
    }

    /**
     * Time is the only required column, because it keys both the Position and the TreeMap in
     * getPositionFinder. A null time is reported as an invalid Time column.
     */
    private static Position parseRow(Table.Row row) throws CandyException {
        Time theTime = row.getTime(TIME_COLUMN);
        if (theTime == null) {
            throw new CandyException("Invalid column " + TIME_COLUMN);
        }
        Position p = new Position(theTime);
        p.setTotalDistance(row.getLong(DISTANCE_COLUMN));
        p.setOdoSpeed(row.getDouble(SPEED_COLUMN));
        // A GaiaException from parsing the coordinates is swallowed. parseLocation runs before
        // setLocation, so the Position keeps no location. Because the exception also skips the
        // rest of the block, satellite count and GPS speed are not set either. The same three stay
        // unset when only one coordinate is present.
        try {
            String latitudeString = row.get(LATITUDE_COLUMN);
            String longitudeString = row.get(LONGITUDE_COLUMN);
            if (latitudeString != null && longitudeString != null) {
                p.setLocation(Location.parseLocation(latitudeString, longitudeString, Angle.Unit.DEG));
                p.setGpsSatelliteCounter(row.getInt(GPS_SATELLITE_COUNTER_COLUMN));
                p.setGpsSpeed(row.getDouble(GPS_SPEED_COLUMN));
            }
        } catch (GaiaException e) {
            // do nothing
        }
        // Operation and door state are stored as text and converted back through Position's parse
        // helpers.
        p.setOperationState(Position.parseOperationState(row.get(OPERATION_COLUMN)));
        p.setDoorState(Position.parseDoorState(row.get(DOOR_COLUMN)));
        p.lineData.setLine(row.get(LINE_COLUMN));
        p.lineData.setLineNumber(row.getLong(LINE_NUMBER_COLUMN));
        p.lineData.setLineVariant(row.getLong(LINE_VARIANT_COLUMN));
        p.lineData.setLineVariantDS002(row.getInt(LINE_VARIANT_DS002_COLUMN));
        p.setStopName(row.get(STOP_NAME_COLUMN));
        // Index i is read from the column numbered i + 1; for example, index 0 comes from Embark1.
        p.apcData.setEmbark(0, row.getInt(EMBARK1_COLUMN));
        p.apcData.setEmbark(1, row.getInt(EMBARK2_COLUMN));
        p.apcData.setEmbark(2, row.getInt(EMBARK3_COLUMN));
        p.apcData.setEmbark(3, row.getInt(EMBARK4_COLUMN));
        p.apcData.setEmbark(4, row.getInt(EMBARK5_COLUMN));
        p.apcData.setEmbark(5, row.getInt(EMBARK6_COLUMN));
        p.apcData.setEmbark(6, row.getInt(EMBARK7_COLUMN));
        p.apcData.setEmbark(7, row.getInt(EMBARK8_COLUMN));
        p.apcData.setDisembark(0, row.getInt(DISEMBARK1_COLUMN));
        p.apcData.setDisembark(1, row.getInt(DISEMBARK2_COLUMN));
        p.apcData.setDisembark(2, row.getInt(DISEMBARK3_COLUMN));
        p.apcData.setDisembark(3, row.getInt(DISEMBARK4_COLUMN));
        p.apcData.setDisembark(4, row.getInt(DISEMBARK5_COLUMN));
        p.apcData.setDisembark(5, row.getInt(DISEMBARK6_COLUMN));
        p.apcData.setDisembark(6, row.getInt(DISEMBARK7_COLUMN));
        p.apcData.setDisembark(7, row.getInt(DISEMBARK8_COLUMN));
        p.apcState.set(0, row.get(APC_STATE1_COLUMN));
        p.apcState.set(1, row.get(APC_STATE2_COLUMN));
        p.apcState.set(2, row.get(APC_STATE3_COLUMN));
        p.apcState.set(3, row.get(APC_STATE4_COLUMN));
        p.apcState.set(4, row.get(APC_STATE5_COLUMN));
        p.apcState.set(5, row.get(APC_STATE6_COLUMN));
        p.apcState.set(6, row.get(APC_STATE7_COLUMN));
        p.apcState.set(7, row.get(APC_STATE8_COLUMN));
        return p;
    }
}
