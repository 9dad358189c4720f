/*
 * Loads one day tour's motion records from an XML document into a timeline keyed by each record's
 * timespan, and its position records from a delimited file into a position finder. A motion
 * document that cannot be read is reported as an error. A position file that cannot be read gives
 * an empty finder instead, so position data is optional while motion data is required.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.daytour.DayTour;
import com.weltetia.candy.daytour.DayTourArchive;
import com.weltetia.candy.flat.DsvReader;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Timeline;

import java.net.URL;

public class MotionArchive extends DayTourArchive
{
private static final DsvReader dsvReader = new DsvReader();

/**
 * The name is the day tour's string form followed by the suffix, so a tour whose toString is "T"
 * maps to "T_position.csv.gz".
 */
static String getPositionFileName(DayTour dayTour)
{
  return dayTour.toString() + "_position.csv.gz";
}

public MotionArchive(URL rootURL)
{
  super(rootURL, "Motion");
}

public Timeline<Motion> getMotionTimeline(DayTour dayTour) throws CandyException
{
  Table table;

  try
  {
    XmlReader reader = new XmlReader(getDayTourURL(dayTour));

    table = reader.readTable(MotionFlat.FORMAT);
  }
  catch (CandyException e)
  {
    // The cause's message is dropped here, so callers see only "Missing motion" whatever the read
    // failure was.
    throw new CandyException("Missing motion");
  }

  MotionFinder motionFinder = MotionFlat.createFinder(table);
  Timeline<Motion> timeline = new Timeline<>();

  for (Motion motion : motionFinder.list())
  {
    timeline.insert(motion, motion.getTimespan());
  }

  return timeline;
}

public PositionFinder getPositionFinder(DayTour dayTour) throws CandyException
{
  Table table = null;

  try
  {
    table = dsvReader.readTable(getURL(dayTour.getDay(), getPositionFileName(dayTour)), PositionFlat.POSITION_FORMAT);
  }
  catch (CandyException e)
  {
    // an unreadable position file is treated like a missing one
  }

  // The table stays null only when the read threw, and an empty finder then stands for "no
  // positions".
  if (table == null)
  {
    return new PositionFinder();
  }

  return PositionFlat.getPositionFinder(table);
}
}
