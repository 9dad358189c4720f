package com.weltetia.candy.daytour;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * A mirror of a day-tour archive at local storage.
 * It keeps one mirror file per traffic day in its root folder.
 * The mirror can be updated based on a comparison
 * to a (remote) archive.
 */
public class DayTourArchiveMirror {

  private final DayTourTree<BaseEntry> baseTree;

  private final File rootFolder;

  private final Day firstDay;

  private final Day lastDay;
  
  /**
   * Accepts all days from the default first day on.
   * 
   * See: getRootFolder, listDays, listBaseEntries, update
   */
  public DayTourArchiveMirror(File rootFolder) throws CandyException {
	  // A null firstDay becomes the fixed default day in the three-argument constructor. A null
	  // lastDay means no upper limit.
	  this(rootFolder,null,null);
  }

  /*
     Only accepts days from "firstDay"
  */
  public DayTourArchiveMirror(File rootFolder, Day firstDay) throws CandyException {
	  this(rootFolder,firstDay,null);
  }

  /*
     Only accepts days from "firstDay" and up to "lastDay".
  */
  public DayTourArchiveMirror(File rootFolder, Day firstDay, Day lastDay) throws CandyException {
    // Fails early so that later reads, writes and deletes in the folder can assume it exists.
    if(!rootFolder.isDirectory())
      throw new CandyException("Missing target folder '"+rootFolder+"'");
	this.baseTree = new DayTourTree<BaseEntry>();
	this.firstDay = firstDay == null ? new Day(2012,4,26):firstDay;
	this.lastDay = lastDay;
    this.rootFolder = rootFolder;
  }

  /**
   * Removes the entries from memory and then rewrites each affected day's mirror file once.
   * Returns true if at least one file was rewritten.
   */
  public boolean delete(BaseEntry... baseEntries) {
    if(baseEntries.length<=0)
      return false;
    TreeSet<Day> daySet = new TreeSet<Day>();
    // remove each given entry from the tree
    for(BaseEntry baseEntry : baseEntries) {
      DayTour dayTour = baseEntry.getDayTour();
      daySet.add(dayTour.getDay());
      baseTree.remove(dayTour);
    }
    boolean hasUpdated = false;
    for(Day day : daySet) {
      try {
        // A failing day is skipped so the remaining days are still written.
        if(updateDay(day))
        	hasUpdated = true;
      }
      catch(CandyException candyException) {
    	  // do not stop the complete process ...
      }
    }
    return hasUpdated;
  }

  // handle removed remote archive days
  void deleteDay(DayTourArchive remoteArchive, Day day) {
    // purge all traffic day entries of the day from the tree;
    // the remote archive may no longer list them ...
    for(BaseEntry localEntry : listBaseEntries(day)) {
      DayTour dayTour = localEntry.getDayTour();
      if(baseTree.contains(dayTour))
    	  baseTree.remove(dayTour);
    }
    File mirrorFile = new File(rootFolder,DayTourArchive.getMirrorFileName(day));
    mirrorFile.delete();
  }

  BaseEntry getBaseEntry(DayTour dayTour) {
    return baseTree.getData(dayTour);
  }
  
  public File getRootFolder() {
    return rootFolder;
  }
  
  public BaseEntry[] listBaseEntries(Day day) {
    ArrayList<BaseEntry> list = new ArrayList<BaseEntry>();
    for(DayTour dayTour : baseTree.list(day)) {
      BaseEntry baseEntry = baseTree.getData(dayTour);
      if(baseEntry!=null)
    	  list.add(baseEntry);
    }
    return list.toArray(new BaseEntry[0]);
  }
  
  public Day[] listDays() {
    return baseTree.listDays(firstDay, lastDay);
  }

  public Day[] listDays(DayTourArchive remoteArchive) {
    return remoteArchive.listDays(firstDay, lastDay);
  }
  
  /**
   * Lists all day tours, that are marked as modified
   * according to the information of this mirrors local
   * copy and the base entries ("listBaseEntries")
   * of the given remote archive.
   */
  public BaseEntry[] listModifiedBaseEntries(DayTourArchive remoteArchive, Day day) { 
      ArrayList<BaseEntry> baseEntryList = new ArrayList<BaseEntry>();
      File mirrorFile = new File(rootFolder,DayTourArchive.getMirrorFileName(day));
      // If the mirror file has vanished, the day is dropped from memory. Every remote entry then
      // counts as modified and is fetched again.
      if(!mirrorFile.isFile())
    	  baseTree.remove(day);
      for(BaseEntry remoteEntry : remoteArchive.listBaseEntries(day)) {
        DayTour dayTour = remoteEntry.getDayTour();
        BaseEntry localEntry = baseTree.getData(dayTour);
        // Because && binds tighter than ||, an entry counts as modified if it is absent locally,
        // or if both its checksum differs and the remote publication time is later. A differing
        // checksum with an older or equal remote time is not reported.
        if(localEntry==null||!localEntry.getChecksum().equals(remoteEntry.getChecksum())&&
                localEntry.getPublicationTime().getTime()<remoteEntry.getPublicationTime().getTime())
          baseEntryList.add(remoteEntry); 
      }
      return baseEntryList.toArray(new BaseEntry[0]);
  }

  /**
   * Loads the tree content of the archive mirror 
   * from the root folder.
   */
  public void load() {
    // Accepts only regular files named "*_mirror.xml".
    FileFilter fileFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        if(!file.isFile())
          return false;
        String fileName = file.getName();
        if(!fileName.endsWith("_mirror.xml"))
          return false;
        return true;
      }
    };
    // The tree is not cleared first, so loaded entries merge with those already held in memory.
    for(File file : rootFolder.listFiles(fileFilter)) {
      // find the relevant day from file-name ...
      String dayString = null;
      Scanner scanner = null;
      try {
        scanner = new Scanner(file.getName());
        scanner.useDelimiter("_");
        // The day is the token before the first "_" of the file name, matching getMirrorFileName.
        dayString = scanner.next();
      }
      catch(NoSuchElementException exception) {
      }
      finally {
        if(scanner!=null)
          scanner.close();
      }
      if(dayString==null)
        continue;
      Day day = null;
      try {
        // only accept days in range ...
        day = Day.parseDay(dayString);
        // Files outside the day range are kept on disk but not loaded.
        if (firstDay==null || day.compareTo(firstDay)>=0) 
        	if (lastDay==null || day.compareTo(lastDay)<=0) { 
		      XmlReader reader = new XmlReader(file);
		      Table table = reader.readTable(BaseEntryFlat.FORMAT);
		      if(table!=null)
		        BaseEntryFlat.parseTable(baseTree,table);
    	    }
      } 
      catch(CandyException exception) {
        // not a valid day-tour archive mirror file
        file.delete();
      }
    }    
  }
  
  /**
   * Synchronizes an amount of day tours to its 
   * local archive mirror and rewrites the mirror.
   */
  public boolean update(BaseEntry... baseEntries) {
    // Stores all entries in memory first, so each affected day is rewritten only once, however
    // many of its entries were given.
    if(baseEntries.length<=0)
      return false;
    TreeSet<Day> daySet = new TreeSet<Day>();
    // for each given base object create it's tree entry
    for(BaseEntry baseEntry : baseEntries) {
      DayTour dayTour = baseEntry.getDayTour();
      daySet.add(dayTour.getDay());
      // keep the entry's own publication time
      baseTree.put(dayTour,baseEntry,baseEntry.getPublicationTime());
    }
    // store all days
    boolean hasUpdated = false;
    for(Day day : daySet) {
      try {
        if(updateDay(day))
        	hasUpdated = true;
      }
      catch(CandyException candyException) {
    	  // do not stop the complete process ...
      }
    }
    return hasUpdated;
  }

  /**
   * Returns false when the rebuilt table equals the stored one, and true after a write. Write
   * errors propagate to the caller.
   */
  private boolean updateDay(Day day) throws CandyException {
    // (re)create table
    Table table = BaseEntryFlat.createTable(baseTree,day);
    // compare with existing table
    File mirrorFile = new File(rootFolder,DayTourArchive.getMirrorFileName(day));
    if(mirrorFile.isFile()) {
        try {
          XmlReader reader = new XmlReader(mirrorFile);
          Table previousTable = reader.readTable(BaseEntryFlat.FORMAT);
          if(table.equals(previousTable)) {
            // do not update
            return false;
          }
        } 
        catch(CandyException exception) {
          exception.printStackTrace();
        }    
    }
    // write new table
    try {
      XmlWriter writer = new XmlWriter(table.getFormatName());
      // The file takes the tree-wide publication time, not the time of this day's entries.
      writer.setPublicationTime(baseTree.getPublicationTime());
      // redundant information
      writer.setInformation("TrafficDay",day.toString());
      writer.addTable(table);
      writer.write(mirrorFile);
      return true;
    }
    catch(CandyException exception) {
      throw exception;
    } 
  }
}
