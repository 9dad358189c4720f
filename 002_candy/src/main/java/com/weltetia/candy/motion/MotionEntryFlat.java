/*
 * Turns the MotionEntry records held in a DayTourTree into flat tables and reads such tables back.
 * There are two layouts: a per-day table with one row per vehicle, and a per-vehicle table with
 * one row per day. The two differ only in their second column. createTable walks the tree and
 * calls fillRow for each usable entry. parseTable accepts either layout, rebuilds each row with
 * getEntry, checking the required columns, and puts the entry back into the tree under its
 * source's day tour.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.data.fleet.Vehicle;
import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.daytour.BaseFileIdentifier;
import com.weltetia.candy.daytour.DayTour;
import com.weltetia.candy.daytour.DayTourTree;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.GaiaException;
import com.weltetia.gaia.Location;

import java.util.Date;

class MotionEntryFlat
{
private final static String SEQ_NO_COLUMN = "SeqNo";
private final static String VEHICLE_COLUMN = "Vehicle";
private final static String DAY_COLUMN = "TrafficDay";
private final static String PUBLICATION_TIME_COLUMN = "PublicationTime";
private final static String SOURCE_COLUMN = "Source";
private final static String DOOR_COUNTER_COLUMN = "DoorCounter";
private final static String DAY_TOUR_COLUMN = "Name";
private final static String FIRST_TIME_COLUMN = "BeginTime";
private final static String LAST_TIME_COLUMN = "EndTime";
private final static String OPERATION_TIME_COLUMN = "OperationTime";
private final static String LATITUDE_COLUMN = "Latitude";
private final static String LONGITUDE_COLUMN = "Longitude";
private final static String LAST_LATITUDE_COLUMN = "LatitudeLast";
private final static String LAST_LONGITUDE_COLUMN = "LongitudeLast";
private final static String GPS_DISTANCE_COLUMN = "GpsDistance";
private final static String TOTAL_DISTANCE_COLUMN = "TotalDistance";
private final static String LAST_TOTAL_DISTANCE_COLUMN = "TotalDistanceLast";
private final static String ODO_DISTANCE_COLUMN = "OdoDistance";
private final static String EMBARK_COLUMN = "Embark";
private final static String EMBARK1_COLUMN = "Embark1";
private final static String EMBARK2_COLUMN = "Embark2";
private final static String EMBARK3_COLUMN = "Embark3";
private final static String EMBARK4_COLUMN = "Embark4";
private final static String EMBARK5_COLUMN = "Embark5";
private final static String EMBARK6_COLUMN = "Embark6";
private final static String EMBARK7_COLUMN = "Embark7";
private final static String EMBARK8_COLUMN = "Embark8";
private final static String DISEMBARK_COLUMN = "Disembark";
private final static String DISEMBARK1_COLUMN = "Disembark1";
private final static String DISEMBARK2_COLUMN = "Disembark2";
private final static String DISEMBARK3_COLUMN = "Disembark3";
private final static String DISEMBARK4_COLUMN = "Disembark4";
private final static String DISEMBARK5_COLUMN = "Disembark5";
private final static String DISEMBARK6_COLUMN = "Disembark6";
private final static String DISEMBARK7_COLUMN = "Disembark7";
private final static String DISEMBARK8_COLUMN = "Disembark8";
private final static String EVENT_COUNTER_COLUMN = "EventCounter";
private final static String EVENT_COUNTER_DEPOT_COLUMN = "EventCounterDepot";
private final static String EVENT_COUNTER_STOP_COLUMN = "EventCounterStop";
private final static String EVENT_COUNTER_MOVE_COLUMN = "EventCounterMove";
private final static String APC_ERROR_COUNTER_COLUMN = "ApcErrorCounter";
private final static String GPS_ERROR_DURATION_COLUMN = "GpsErrorDuration";
private final static String MISSING_DURATION_COLUMN = "MissingDuration";
private final static String MISSING_DISTANCE_COLUMN = "MissingDistance";
/**
 * Both formats are built when the class loads; the day table carries a Vehicle column and the
 * vehicle table a TrafficDay column.
 */
static final Table.Format DAY_FORMAT = createTableFormat("MotionDay", VEHICLE_COLUMN);
static final Table.Format VEHICLE_FORMAT = createTableFormat("MotionVehicle", DAY_COLUMN);

/**
 * Builds the per-day table. Entries that are absent or have no source identifier are skipped, and
 * SeqNo counts only written rows from 1. With three tours where the middle one has no entry, the
 * rows get SeqNo 1 and 2 with no gap.
 */
static Table createTable(DayTourTree<MotionEntry> dayTourTable, Day day, VehicleFinder vehicleFinder)
{
  Table table = new Table(DAY_FORMAT);
  int i = 0;

  for (DayTour dayTour : dayTourTable.list(day))
  {
    try
    {
      MotionEntry motionEntry = dayTourTable.getData(dayTour);

      if (motionEntry != null && motionEntry.baseFileIdentifier != null)
      {
        Table.Row row = table.createRow();
        // The vehicle is looked up per row because each row of a day table may belong to a
        // different vehicle; when it is null, the door counter column stays unset.
        Vehicle vehicle = vehicleFinder.get(dayTour.getVehicleId());

        fillRow(row, i + 1, motionEntry, vehicle);
        table.addRow(row);
        i++;
      }
    }
    catch (CandyException e)
    {
      // A failure on one tour is printed and that tour's row is dropped, while the remaining tours
      // are still written.
      e.printStackTrace();
    }
  }

  return table;
}

/**
 * Builds the per-vehicle table; the vehicle is looked up once because every row shares it.
 */
static Table createTable(DayTourTree<MotionEntry> dayTourTable, String vehicleId, VehicleFinder vehicleFinder)
{
  Vehicle vehicle = vehicleFinder.get(vehicleId);
  Table table = new Table(VEHICLE_FORMAT);
  int i = 0;

  for (DayTour dayTour : dayTourTable.list(vehicleId))
  {
    try
    {
      MotionEntry motionEntry = dayTourTable.getData(dayTour);

      if (motionEntry != null && motionEntry.baseFileIdentifier != null)
      {
        Table.Row row = table.createRow();

        fillRow(row, i + 1, motionEntry, vehicle);

        table.addRow(row);
        i++;
      }
    }
    catch (CandyException e)
    {
      e.printStackTrace();
    }
  }

  return table;
}

/**
 * Both layouts use the same column list except the second column, which lets fillRow and getEntry
 * serve either one. SeqNo is the key column.
 */
private static Table.Format createTableFormat(String name, String column)
{
  try
  {
    Table.Format format = new Table.Format(name);

    format.addKey(SEQ_NO_COLUMN);
    format.addColumn(column);
    format.addColumn(PUBLICATION_TIME_COLUMN);
    format.addColumn(SOURCE_COLUMN);
    format.addColumn(DOOR_COUNTER_COLUMN);
    format.addColumn(DAY_TOUR_COLUMN);
    format.addColumn(FIRST_TIME_COLUMN);
    format.addColumn(LAST_TIME_COLUMN);
    format.addColumn(OPERATION_TIME_COLUMN);
    format.addColumn(LATITUDE_COLUMN);
    format.addColumn(LONGITUDE_COLUMN);
    format.addColumn(LAST_LATITUDE_COLUMN);
    format.addColumn(LAST_LONGITUDE_COLUMN);
    format.addColumn(GPS_DISTANCE_COLUMN);
    format.addColumn(TOTAL_DISTANCE_COLUMN);
    format.addColumn(LAST_TOTAL_DISTANCE_COLUMN);
    format.addColumn(ODO_DISTANCE_COLUMN);
    format.addColumn(EMBARK_COLUMN);
    format.addColumn(EMBARK1_COLUMN);
    format.addColumn(EMBARK2_COLUMN);
    format.addColumn(EMBARK3_COLUMN);
    format.addColumn(EMBARK4_COLUMN);
    format.addColumn(EMBARK5_COLUMN);
    format.addColumn(EMBARK6_COLUMN);
    format.addColumn(EMBARK7_COLUMN);
    format.addColumn(EMBARK8_COLUMN);
    format.addColumn(DISEMBARK_COLUMN);
    format.addColumn(DISEMBARK1_COLUMN);
    format.addColumn(DISEMBARK2_COLUMN);
    format.addColumn(DISEMBARK3_COLUMN);
    format.addColumn(DISEMBARK4_COLUMN);
    format.addColumn(DISEMBARK5_COLUMN);
    format.addColumn(DISEMBARK6_COLUMN);
    format.addColumn(DISEMBARK7_COLUMN);
    format.addColumn(DISEMBARK8_COLUMN);
    format.addColumn(EVENT_COUNTER_COLUMN);
    format.addColumn(EVENT_COUNTER_DEPOT_COLUMN);
    format.addColumn(EVENT_COUNTER_STOP_COLUMN);
    format.addColumn(EVENT_COUNTER_MOVE_COLUMN);
    format.addColumn(APC_ERROR_COUNTER_COLUMN);
    format.addColumn(GPS_ERROR_DURATION_COLUMN);
    format.addColumn(MISSING_DURATION_COLUMN);
    format.addColumn(MISSING_DISTANCE_COLUMN);

    return format;
  }
  catch (CandyException e)
  {
    e.printStackTrace();
  }

  return null;
}

/**
 * Writes one entry into a row; the day tour comes from the entry's source identifier, not from the
 * tree it was listed in.
 */
private static void fillRow(Table.Row row, int seqNo, MotionEntry motionEntry, Vehicle vehicle)
{
  DayTour dayTour = motionEntry.baseFileIdentifier.getDayTour();

  row.set(SEQ_NO_COLUMN, Integer.toString(seqNo));

  // Whichever of the two distinguishing columns the row's format has decides whether the vehicle
  // or the day is written.
  if (row.hasColumn(VEHICLE_COLUMN))
  {
    row.set(VEHICLE_COLUMN, dayTour.getVehicleId());
  }
  else if (row.hasColumn(DAY_COLUMN))
  {
    row.set(DAY_COLUMN, dayTour.getDay());
  }

  row.set(PUBLICATION_TIME_COLUMN, motionEntry.publicationTime);
  row.set(SOURCE_COLUMN, motionEntry.baseFileIdentifier);

  if (vehicle != null)
  {
    Integer doorCounter = vehicle.getDoorCounter();

    row.set(DOOR_COUNTER_COLUMN, doorCounter);
  }

  row.set(DAY_TOUR_COLUMN, dayTour);

  row.set(FIRST_TIME_COLUMN, motionEntry.firstTime());
  row.set(LAST_TIME_COLUMN, motionEntry.lastTime());
  row.set(OPERATION_TIME_COLUMN, motionEntry.operationDuration);
  // MissingDuration is the span minus operating time, as computed by getOffDuration.
  row.set(MISSING_DURATION_COLUMN, motionEntry.getOffDuration());

  if (motionEntry.firstLocation != null)
  {
    row.set(LATITUDE_COLUMN, motionEntry.firstLocation.getLatitude().toString(Angle.Unit.DEG));
    row.set(LONGITUDE_COLUMN, motionEntry.firstLocation.getLongitude().toString(Angle.Unit.DEG));
  }

  if (motionEntry.lastLocation != null)
  {
    row.set(LAST_LATITUDE_COLUMN, motionEntry.lastLocation.getLatitude().toString(Angle.Unit.DEG));
    row.set(LAST_LONGITUDE_COLUMN, motionEntry.lastLocation.getLongitude().toString(Angle.Unit.DEG));

    // The GPS distance needs both locations; it is the distance between first and last location
    // rounded to an int, so 1234.6 becomes 1235.
    if (motionEntry.firstLocation != null)
    {
      Integer distance = (int) Math.round(motionEntry.lastLocation.getDistanceTo(motionEntry.firstLocation));

      row.set(GPS_DISTANCE_COLUMN, distance);
    }
  }

  row.set(TOTAL_DISTANCE_COLUMN, motionEntry.firstTotalDistance);
  row.set(LAST_TOTAL_DISTANCE_COLUMN, motionEntry.lastTotalDistance);
  row.set(ODO_DISTANCE_COLUMN, motionEntry.operationDistance);
  // MissingDistance is left null when a total or the odometer distance is missing, or when the
  // difference is negative.
  row.set(MISSING_DISTANCE_COLUMN, motionEntry.getOffDistance());

  // The eight per-channel columns are written only when the total is known; channel indices 0 to 7
  // map to Embark1 to Embark8.
  Integer embark = motionEntry.apcAcc.getEmbark();

  if (embark != null)
  {
    row.set(EMBARK_COLUMN, embark);
    row.set(EMBARK1_COLUMN, motionEntry.apcAcc.getEmbark(0));
    row.set(EMBARK2_COLUMN, motionEntry.apcAcc.getEmbark(1));
    row.set(EMBARK3_COLUMN, motionEntry.apcAcc.getEmbark(2));
    row.set(EMBARK4_COLUMN, motionEntry.apcAcc.getEmbark(3));
    row.set(EMBARK5_COLUMN, motionEntry.apcAcc.getEmbark(4));
    row.set(EMBARK6_COLUMN, motionEntry.apcAcc.getEmbark(5));
    row.set(EMBARK7_COLUMN, motionEntry.apcAcc.getEmbark(6));
    row.set(EMBARK8_COLUMN, motionEntry.apcAcc.getEmbark(7));
  }

  Integer disembark = motionEntry.apcAcc.getDisembark();

  if (disembark != null)
  {
    row.set(DISEMBARK_COLUMN, disembark);
    row.set(DISEMBARK1_COLUMN, motionEntry.apcAcc.getDisembark(0));
    row.set(DISEMBARK2_COLUMN, motionEntry.apcAcc.getDisembark(1));
    row.set(DISEMBARK3_COLUMN, motionEntry.apcAcc.getDisembark(2));
    row.set(DISEMBARK4_COLUMN, motionEntry.apcAcc.getDisembark(3));
    row.set(DISEMBARK5_COLUMN, motionEntry.apcAcc.getDisembark(4));
    row.set(DISEMBARK6_COLUMN, motionEntry.apcAcc.getDisembark(5));
    row.set(DISEMBARK7_COLUMN, motionEntry.apcAcc.getDisembark(6));
    row.set(DISEMBARK8_COLUMN, motionEntry.apcAcc.getDisembark(7));
  }

  row.set(EVENT_COUNTER_COLUMN, motionEntry.eventCounter);
  row.set(EVENT_COUNTER_DEPOT_COLUMN, motionEntry.eventCounterDepot);
  row.set(EVENT_COUNTER_STOP_COLUMN, motionEntry.eventCounterStop);
  row.set(EVENT_COUNTER_MOVE_COLUMN, motionEntry.eventCounterMove);
  row.set(APC_ERROR_COUNTER_COLUMN, motionEntry.errorCounterApc);
  row.set(GPS_ERROR_DURATION_COLUMN, motionEntry.gpsErrorDuration);
}

/**
 * Rebuilds an entry from one row and throws on a missing Source, BeginTime, EndTime,
 * OperationTime, EventCounter, EventCounterStop, EventCounterMove, ApcErrorCounter or
 * GpsErrorDuration. Other columns may be absent.
 */
private static MotionEntry getEntry(Table.Row row) throws CandyException
{
  String sourceString = row.get(SOURCE_COLUMN);

  if (sourceString == null)
  {
    throw new CandyException("Invalid column " + SOURCE_COLUMN);
  }

  BaseFileIdentifier baseFileIdentifier = BaseFileIdentifier.parse(sourceString);

  Date publicationTime = row.getDate(PUBLICATION_TIME_COLUMN);
  Time firstTime = row.getTime(FIRST_TIME_COLUMN);

  if (firstTime == null)
  {
    throw new CandyException("Invalid column " + FIRST_TIME_COLUMN);
  }

  Time lastTime = row.getTime(LAST_TIME_COLUMN);

  if (lastTime == null)
  {
    throw new CandyException("Invalid column " + LAST_TIME_COLUMN);
  }

  Time operationDuration = row.getTime(OPERATION_TIME_COLUMN);

  if (operationDuration == null)
  {
    throw new CandyException("Invalid column " + OPERATION_TIME_COLUMN);
  }

  Location firstLocation;

  try
  {
    String latitudeString = row.get(LATITUDE_COLUMN);
    String longitudeString = row.get(LONGITUDE_COLUMN);

    // A location is built only when both coordinates are present; one missing coordinate gives
    // null without an error, while an unparsable pair throws naming both columns.
    firstLocation = (latitudeString != null) && (longitudeString != null) ? Location.parseLocation(latitudeString, longitudeString, Angle.Unit.DEG) :
                    null;
  }
  catch (GaiaException e)
  {
    throw new CandyException("Invalid columns " + LATITUDE_COLUMN + " " + LONGITUDE_COLUMN);
  }

  Location lastLocation;

  try
  {
    String lastLatitudeString = row.get(LAST_LATITUDE_COLUMN);
    String lastLongitudeString = row.get(LAST_LONGITUDE_COLUMN);

    lastLocation = (lastLatitudeString != null) && (lastLongitudeString != null) ? Location.parseLocation(lastLatitudeString, lastLongitudeString,
                                                                                                          Angle.Unit.DEG) : null;
  }
  catch (GaiaException e)
  {
    throw new CandyException("Invalid columns " + LAST_LATITUDE_COLUMN + " " + LAST_LONGITUDE_COLUMN);
  }

  Long firstTotalDistance = row.getLong(TOTAL_DISTANCE_COLUMN);

  Long lastTotalDistance = row.getLong(LAST_TOTAL_DISTANCE_COLUMN);

  Long operationDistance = row.getLong(ODO_DISTANCE_COLUMN);

  // Only the eight per-channel columns are read back; the Embark and Disembark total columns
  // written by fillRow are not read.
  Apc.Data apcAcc = new Apc.Data();

  apcAcc.setEmbark(0, row.getInt(EMBARK1_COLUMN));
  apcAcc.setEmbark(1, row.getInt(EMBARK2_COLUMN));
  apcAcc.setEmbark(2, row.getInt(EMBARK3_COLUMN));
  apcAcc.setEmbark(3, row.getInt(EMBARK4_COLUMN));
  apcAcc.setEmbark(4, row.getInt(EMBARK5_COLUMN));
  apcAcc.setEmbark(5, row.getInt(EMBARK6_COLUMN));
  apcAcc.setEmbark(6, row.getInt(EMBARK7_COLUMN));
  apcAcc.setEmbark(7, row.getInt(EMBARK8_COLUMN));
  apcAcc.setDisembark(0, row.getInt(DISEMBARK1_COLUMN));
  apcAcc.setDisembark(1, row.getInt(DISEMBARK2_COLUMN));
  apcAcc.setDisembark(2, row.getInt(DISEMBARK3_COLUMN));
  apcAcc.setDisembark(3, row.getInt(DISEMBARK4_COLUMN));
  apcAcc.setDisembark(4, row.getInt(DISEMBARK5_COLUMN));
  apcAcc.setDisembark(5, row.getInt(DISEMBARK6_COLUMN));
  apcAcc.setDisembark(6, row.getInt(DISEMBARK7_COLUMN));
  apcAcc.setDisembark(7, row.getInt(DISEMBARK8_COLUMN));

  Integer eventCounter = row.getInt(EVENT_COUNTER_COLUMN);

  if (eventCounter == null)
  {
    throw new CandyException("Invalid column " + EVENT_COUNTER_COLUMN);
  }

  Integer eventCounterDepot = row.getInt(EVENT_COUNTER_DEPOT_COLUMN);

  // A missing depot counter counts as zero, unlike the other counters, which are required.
  if (eventCounterDepot == null)
  {
    eventCounterDepot = 0;
  }

  Integer eventCounterStop = row.getInt(EVENT_COUNTER_STOP_COLUMN);

  if (eventCounterStop == null)
  {
    throw new CandyException("Invalid column " + EVENT_COUNTER_STOP_COLUMN);
  }

  Integer eventCounterMove = row.getInt(EVENT_COUNTER_MOVE_COLUMN);

  if (eventCounterMove == null)
  {
    throw new CandyException("Invalid column " + EVENT_COUNTER_MOVE_COLUMN);
  }

  Integer errorCounterApc = row.getInt(APC_ERROR_COUNTER_COLUMN);

  if (errorCounterApc == null)
  {
    throw new CandyException("Invalid column " + APC_ERROR_COUNTER_COLUMN);
  }

  Time gpsErrorDuration = row.getTime(GPS_ERROR_DURATION_COLUMN);

  if (gpsErrorDuration == null)
  {
    throw new CandyException("Invalid column " + GPS_ERROR_DURATION_COLUMN);
  }

  // The entry's timespan is rebuilt from the stored begin and end times rather than from motions.
  Timespan timespan = new SimpleTimespan(firstTime, lastTime);

  return new MotionEntry(baseFileIdentifier, publicationTime, timespan, operationDuration, firstLocation, lastLocation, firstTotalDistance,
                         lastTotalDistance, operationDistance, eventCounter, eventCounterDepot, eventCounterStop, eventCounterMove, gpsErrorDuration,
                         errorCounterApc, apcAcc);
}

/**
 * Rejects a table matching neither layout. A bad row stops the parse, and rows before it have
 * already been put into the tree.
 */
public static void parseTable(DayTourTree<MotionEntry> dayTourTable, Table table) throws CandyException
{
  if (!DAY_FORMAT.isCompatibleWith(table) && !VEHICLE_FORMAT.isCompatibleWith(table))
  {
    throw new CandyException("Incompatible table " + table.getFormatName());
  }

  for (Table.Row row : table.listRows())
  {
    try
    {
      MotionEntry motionEntry = getEntry(row);

      // The tree key comes from the Source column's day tour, not from the Vehicle or TrafficDay
      // column, and the publication time is passed along with the entry.
      dayTourTable.put(motionEntry.baseFileIdentifier.getDayTour(), motionEntry, motionEntry.publicationTime);
    }
    catch (CandyException e)
    {
      // The row's key string is put in front of the cause's message so the failing row can be
      // found.
      throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
    }
  }
}
}
