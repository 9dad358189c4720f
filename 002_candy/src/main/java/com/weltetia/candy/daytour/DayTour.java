/*
 * Identifies one vehicle on one traffic day by a single name of the form "vehicleId_day", where
 * the day uses Day's filename form. `parse` turns such a name back into a tour. Ordering, equality
 * and hashing all use only this name, so two tours match exactly when their names match.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A combination of a vehicle id and a traffic day.
 * It characterizes a specific vehicle on one specific traffic day.
 */
public class DayTour implements Comparable<DayTour> {
  
  /**
   * Splits at "_" and reads only the first two tokens, so text after a second underscore is
   * ignored. A name without an underscore leaves the day missing and fails with the day message.
   */
  public static DayTour parse(String name) throws CandyException {
    if(name==null)
      throw new CandyException("Missing day-tour string");
    String vehicleId = null;
    String dayString = null;
    Scanner scanner = null;
    try {
      scanner = new Scanner(name);
      scanner.useDelimiter("_");
      vehicleId = scanner.next();
      dayString = scanner.next();
    }
    catch(NoSuchElementException exception) {
    }
    finally {
      if(scanner!=null)
        scanner.close();
    }
    if(vehicleId==null)
      throw new CandyException("Invalid vehicle id in day-tour string "+name);
    if(dayString==null||dayString.isEmpty())
      throw new CandyException("Invalid day in day-tour string "+name);
    return new DayTour(vehicleId,Day.parseDay(dayString));
  }

  public static String toString(String vehicleId, Day day) {
    return vehicleId + "_" + day.toFilenameString();
  }

  private final Day day;

  /**
   * The name is built once in the constructor and serves as the key for comparison, equality and
   * hashing.
   */
  private final String name;
  
  private final String vehicleId; 
  
  public DayTour(DayTour other) { 
    this(other.vehicleId,other.day);
  }
  
  public DayTour(String vehicleId, Day day) {
    this.name = toString(vehicleId,day);
    this.vehicleId = vehicleId; 
    this.day = day;
  }

  @Override
  public int compareTo(DayTour other) {
    // Plain string order on the name, so tours sort by vehicle id first and only then by the day
    // text.
    return this.name.compareTo(other.name);
  }
  
  @Override 
  public boolean equals(Object otherObject) {
    // Requires the exact same class, so an instance of a subclass never equals a plain DayTour.
    if(otherObject==null||otherObject.getClass()!=this.getClass())
      return false;
    DayTour other = (DayTour)otherObject;
    if(!other.name.equals(this.name))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
  
  public Day getDay() {
    return day;
  }
  
  public String getVehicleId() {
    return vehicleId;
  }

  @Override
  public String toString() {
    return name;
  }
}
