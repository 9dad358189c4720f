/*
 * Reads a day-tour archive stored below a root URL. Days come from "DayList.xml", vehicles come
 * from a vehicle list file, and per-day base entries come from "<day>_mirror.xml" files at the
 * root. Day-tour files sit in a per-day subfolder, and subclasses reach them through the protected
 * URL helpers. Base entries are read again on every call, and read failures give empty results
 * rather than exceptions.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * An archive of day-tour data, read from a root URL.
 *
 * The archive maintains files that characterize its state:
 *
 * <ol>
 * <li>"DayList.xml" lists the provided traffic days.
 * <li>A mirror file per traffic day contains basis information
 * for all day tours of that day.
 * </ol>
 */
public abstract class DayTourArchive {

  private final DayListFile dayListFile;
  
  private final URL rootURL;
  
  private final VehicleListFile vehicleListFile;
  
  static String getDayFileName(Day day) {
    return day.toFilenameString()+"_day.xml";
  }

  static String getDayTourFileName(DayTour dayTour) {
    return dayTour.toString()+".xml";
  }
  
  static String getMirrorFileName(Day day) {
    return day.toFilenameString()+"_mirror.xml";
  }

  static String getVehicleFileName(String vehicleId) {
    return vehicleId+"_vehicle.xml";
  }
  
  /**
   * "rootURL" points to the root folder of the 
   * day tour archive.
   */
  public DayTourArchive(URL rootURL, String name) {
    this.rootURL = rootURL;
    dayListFile = new DayListFile(name);
    vehicleListFile = new VehicleListFile(name);
  }
  
  /**
   * Loads the whole mirror file of the tour's day just to pick out one entry. It returns whatever
   * the tree holds for the tour, which is null if the mirror could not be read.
   */
  public BaseEntry getBaseEntry(DayTour dayTour) {
    DayTourTree<BaseEntry> tree = new DayTourTree<BaseEntry>();
    loadBaseEntryTree(tree,dayTour.getDay());
    return tree.getData(dayTour);
  }

  protected URL getDayTourURL(DayTour dayTour) throws CandyException {
    return getURL(dayTour.getDay(),getDayTourFileName(dayTour));
  }

  protected URL getRootURL() {
    return rootURL;
  }
  
  /**
   * Puts the file inside a subfolder named after the day's filename form, e.g.
   * "<day>/<vehicleId>_<day>.xml" for a day tour.
   */
  protected URL getURL(Day day, String fileName) throws CandyException {
    return getURL(day.toFilenameString() + "/" + fileName);
  }

  protected URL getURL(String fileName) throws CandyException {
    try {
      // Builds the URL the same way as the day-list file does, by keeping protocol, host and port
      // and appending "/" plus the name to the root's file part.
      return new URL(rootURL.getProtocol(),rootURL.getHost(),rootURL.getPort(),rootURL.getFile()+"/"+fileName);  
    } 
    catch(MalformedURLException malformedURLException) {
      throw new CandyException("Invalid URL '"+rootURL.getPath()+"'");
    }
  }
  
  public BaseEntry[] listBaseEntries(Day day) {
    DayTourTree<BaseEntry> tree = new DayTourTree<BaseEntry>();
    loadBaseEntryTree(tree,day);
    ArrayList<BaseEntry> list = new ArrayList<BaseEntry>();
    for(DayTour dayTour : tree.list(day)) {
      BaseEntry baseEntry = tree.getData(dayTour);
      // The list skips tours that are listed for the day but have no data.
      if(baseEntry!=null)
        list.add(baseEntry);
    }
    return list.toArray(new BaseEntry[0]);
  }

  public Day[] listDays() {
    return dayListFile.listDays(rootURL);
  }
  
  /**
   * Both bounds are inclusive, and a null bound leaves that side open. For example, a firstDay D
   * with a null lastDay keeps every listed day from D onward. The TreeSet keeps the result sorted
   * and free of duplicates.
   */
  public Day[] listDays(Day firstDay, Day lastDay) {
    TreeSet<Day> days = new TreeSet<Day>();
    for(Day day : listDays()) {
		if (firstDay==null || day.compareTo(firstDay)>=0) {
	       if (lastDay==null || day.compareTo(lastDay)<=0) {
  		       days.add(day);
		   }
		}
	}
    return days.toArray(new Day[0]);
  }

  public VehicleList listVehicles() {
    return vehicleListFile.listVehicles(rootURL);
  }
   
  /**
   * Any read or parse failure, such as a mirror file that is not found, is swallowed. The tree
   * then stays empty for that day and callers get empty results.
   */
  private void loadBaseEntryTree(DayTourTree<BaseEntry> tree, Day day) {
    try {
      URL url = getURL(getMirrorFileName(day));
      XmlReader reader = new XmlReader(url);
      Table table = reader.readTable(BaseEntryFlat.FORMAT);
      if(table!=null)
        BaseEntryFlat.parseTable(tree,table);
    }
    catch(CandyException error) {
      // ~404
    }

  }

}
