/*
 * Builds and reads a day-list table for one archive, with one row per traffic day holding vehicle
 * and data counts. `store` derives the rows from a day-tour tree, checks tour vehicle ids against
 * a vehicle finder, and writes "DayList.xml" into a local folder only when the new table differs
 * from the one already there. `listDays` reads "DayList.xml" below a root URL and returns its
 * distinct days in sorted order. Both directions use the one `FORMAT` built in the constructor, so
 * what is written can be read back.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.TreeSet;

class DayListFile {

  /**
   * Its name is the constructor's name plus "DayList", e.g. "Bus" gives "BusDayList". It has a
   * traffic-day key and four data columns.
   */
  private final Table.Format FORMAT;

  private static final String DAY_COLUMN = "TrafficDay";
  private static final String VEHICLE_COUNTER_EVER_COLUMN = "VehicleCounterEver";
  private static final String VEHICLE_DATA_COUNTER_COLUMN = "VehicleDataCounter";
  private static final String UNKNOWN_DATA_COUNTER_COLUMN = "UnknownDataCounter";
  private static final String PUBLICATION_TIME_COLUMN = "PublicationTime";
  
  private static Table.Format createTableFormat(String name) {
    try {
      Table.Format format = new Table.Format(name+"DayList");
      format.addKey(DAY_COLUMN);
      format.addColumn(VEHICLE_COUNTER_EVER_COLUMN);
      format.addColumn(VEHICLE_DATA_COUNTER_COLUMN);
      format.addColumn(UNKNOWN_DATA_COUNTER_COLUMN);
      format.addColumn(PUBLICATION_TIME_COLUMN);
      return format;
    } 
    catch(CandyException exception) {
      exception.printStackTrace();
      return null;
    }
  }
  
  private static URL getURL(URL root) throws CandyException {
    try {
      // Keeps protocol, host and port and appends to the file part, so a root path "/archive"
      // gives "/archive/DayList.xml".
      return new URL(root.getProtocol(), root.getHost(), root.getPort(), root.getFile()+"/DayList.xml");
    } 
    catch(MalformedURLException malformedURLException) {
      throw new CandyException("Invalid URL '"+root.getPath()+"'");
    }
  }
  
  DayListFile(String name) {
    FORMAT = createTableFormat(name);
  }

  private Day[] createDayList(Table table) throws CandyException {
    // Rejects a table read with another format. The TreeSet then drops duplicate days and sorts
    // the rest by Day's own ordering.
    if(!FORMAT.isCompatibleWith(table))
      throw new CandyException("Incompatible table "+table.getFormatName());
    TreeSet<Day> daySet = new TreeSet<Day>();
    for(Table.Row row : table.listRows()) {
      Day day = row.getDay(DAY_COLUMN);
      // One row without a readable day fails the whole list, and `listDays` then returns an empty
      // array.
      if(day==null)
        throw new CandyException("Invalid column "+DAY_COLUMN);
      daySet.add(day);
    }
    return daySet.toArray(new Day[0]);
  }

  private Table createTable(DayTourTree<?> dayTourTree, VehicleFinder vehicleFinder) {
    Table table = new Table(FORMAT);
    // This set is shared across all days, so the "ever" count grows cumulatively. For example, day
    // 1 has known vehicles A and B, giving ever 2. Day 2 has A plus an unknown X, giving expected
    // 1, unexpected 1 and ever 2.
    HashSet<String> vehicleIds = new HashSet<String>();
    for(Day day : dayTourTree.listDays()) {
      try {
        // number of valid day tour values,
        // that can be assigned to some vehicles
        int nDayTourValuesExpected = 0;
        // number of valid day tour values,
        // that cannot be assigned to some vehicles
        int nDayTourValuesUnexpected = 0;
        // Tours with no data are skipped entirely and count neither as expected nor as unexpected.
        for(DayTour dayTour : dayTourTree.list(day)) {
          // does the day tour have data ?
          if(dayTourTree.getData(dayTour)==null)
            continue;
          // does the day tour have an expected vehicle id ?
          if(vehicleFinder.get(dayTour.getVehicleId())!=null) {
            nDayTourValuesExpected += 1;
            vehicleIds.add(dayTour.getVehicleId());            
          }
          else
            nDayTourValuesUnexpected+= 1;
        }
        // number of vehicles, that contributed at least
        // one valid day tour value
        int nDayTourValuesExpectedEver = vehicleIds.size();
        // exclude purely empty object rows
        if(nDayTourValuesExpectedEver==0&&nDayTourValuesExpected==0&&nDayTourValuesUnexpected==0)
          continue;
        // A row is skipped only when all three counts are zero. Once any known vehicle has
        // contributed, every later day gets a row, even if it has no data.
        Table.Row row = table.createRow();
        row.set(DAY_COLUMN,day);
        row.set(VEHICLE_COUNTER_EVER_COLUMN,nDayTourValuesExpectedEver);
        row.set(VEHICLE_DATA_COUNTER_COLUMN,nDayTourValuesExpected);
        row.set(UNKNOWN_DATA_COUNTER_COLUMN,nDayTourValuesUnexpected);
        row.set(PUBLICATION_TIME_COLUMN,dayTourTree.getPublicationTime(day));
        table.addRow(row);
      }
      catch(CandyException exception) {
        // A failure while filling or adding one day's row only drops that day; the other days are
        // still written.
        exception.printStackTrace();
      }
    }
    return table;
  }

  Day[] listDays(URL root) {
    try {
      XmlReader reader = new XmlReader(getURL(root));
      Table table = reader.readTable(FORMAT);
      // A missing or unreadable file, an incompatible table and an empty table all end in an empty
      // array, so callers cannot tell them apart.
      if(table!=null&&table.getRowCounter()>0)
        return createDayList(table);
    } 
    catch(CandyException exception) {
    }
    return new Day[0];
  }
  
  /**
   * Returns true only when the file was written. It returns false for an empty table, an unchanged
   * table or a failed write.
   */
  boolean store(File root, DayTourTree<?> dayTourTree, VehicleFinder vehicleFinder) {
    // create the table and stop if it is empty
    Table table = createTable(dayTourTree,vehicleFinder);
    if(table.getRowCounter()<=0)
      return false;
    // load existing table and compare it
    File file = new File(root,"DayList.xml");
    // If the previous file cannot be read, for instance because it does not exist yet, the
    // comparison is skipped and the table is written.
    try {
      XmlReader reader = new XmlReader(file);
      Table previousTable = reader.readTable(FORMAT);
      if(table.equals(previousTable))
        return false;
    }
    catch(CandyException exception) {
    }
    try {
      XmlWriter writer = new XmlWriter(FORMAT.getName());
      // The file header takes the tree's overall publication time, while each row carries its own
      // day's publication time.
      writer.setPublicationTime(dayTourTree.getPublicationTime());
      writer.addTable(table);
      writer.write(file);
      return true;
    }
    catch(CandyException exception) {
      exception.printStackTrace();
      return false;
    } 
  }
}
