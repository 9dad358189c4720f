/*
 * Sums up one day tour's motions into a single timespan record. The record holds operating time
 * and odometer distance, first and last total distance and location, per-category event counts,
 * error duration and the passenger counts carried by the last motion. One constructor builds the
 * record by walking a MotionFinder. The other takes values already stored in a flat table.
 * getOffDistance and getOffDuration derive the part of the span that operation does not cover.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.daytour.BaseFileIdentifier;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;
import com.weltetia.gaia.Location;

import java.util.Date;

class MotionEntry extends Timespan
{
final BaseFileIdentifier baseFileIdentifier;
final Date publicationTime;        // optional
final Long firstTotalDistance;      // optional
final Long lastTotalDistance;      // optional
final Long operationDistance;       // optional
final Time operationDuration;
final Location firstLocation;      // optional
final Location lastLocation;       // optional
final Apc.Data apcAcc;
final int eventCounter;
final int eventCounterDepot;
final int eventCounterStop;
final int eventCounterMove;
final Time gpsErrorDuration;
final int errorCounterApc;
final long firstTimeSec;
long lastTimeSec;

/**
 * Fails on a finder with no last motion, so an empty finder never produces an entry.
 */
MotionEntry(BaseFileIdentifier baseFileIdentifier, Date publicationTime, MotionFinder motionFinder) throws CandyException
{
  firstTimeSec = motionFinder.getTimespan().firstTimeSec();
  lastTimeSec = motionFinder.getTimespan().lastTimeSec();
  Motion lastMotion = motionFinder.last();

  if (lastMotion == null)
  {
    throw new CandyException("Missing last motion");
  }

  long operationDurationSec = 0;
  // This stays null unless some non-MISSING motion reports an odometer distance, so "unknown" is
  // kept apart from zero.
  Long operationDistance = null;
  long gpsErrorDurationSec = 0;
  Long firstTotalDistance = null;
  Long lastTotalDistance = null;
  Location firstLocation = null;
  Location lastLocation = null;
  int eventCounterDepot = 0;
  int eventCounterStop = 0;
  int eventCounterMove = 0;
  int errorCounterApc = 0;

  for (Motion motion : motionFinder.list())
  {
    // MISSING motions add neither time nor distance to the operation totals.
    if (motion.getType() != Motion.Type.MISSING)
    {
      operationDurationSec += motion.getTimespan().getDurationSec();
      Integer odoDistance = motion.getOdoDistance();

      if (odoDistance != null)
      {
        operationDistance = (operationDistance == null ? 0 : operationDistance) + odoDistance;
      }
    }

    // APC_ERROR time is added to the GPS error duration as well, and both error types also count
    // as operation time because they are not MISSING.
    if (motion.hasType(Motion.Type.GPS_ERROR, Motion.Type.APC_ERROR))
    {
      gpsErrorDurationSec += motion.getTimespan().getDurationSec();
    }

    // The first total distance comes from the earliest motion reporting either end: if motion 1
    // has neither and motion 2 has only a last value of 1200, the result is 1200.
    if (firstTotalDistance == null)
    {
      firstTotalDistance = motion.firstTotalDistance();
    }

    if (firstTotalDistance == null)
    {
      firstTotalDistance = motion.lastTotalDistance();
    }

    // The last non-null value wins, so a trailing motion without a reading does not erase an
    // earlier one.
    if (motion.lastTotalDistance() != null)
    {
      lastTotalDistance = motion.lastTotalDistance();
    }

    if (firstLocation == null)
    {
      firstLocation = motion.firstLocation();
    }

    if (firstLocation == null)
    {
      firstLocation = motion.lastLocation();
    }

    if (motion.lastLocation() != null)
    {
      lastLocation = motion.lastLocation();
    }

    // Types not listed here add to no counter, and APC_ERROR counts both as a move and as an APC
    // error, so the category counters need not add up to eventCounter.
    switch (motion.getType())
    {
      case DEPOT:
        eventCounterDepot++;

        break;

      case MISSING:
      case DRIVE:
      case GPS_ERROR:
        eventCounterMove++;

        break;

      case DOOR:
      case STAND:
      case APC:
        eventCounterStop++;

        break;

      case APC_ERROR:
        errorCounterApc++;
        eventCounterMove++;

        break;
    }
  }

  this.baseFileIdentifier = baseFileIdentifier;
  this.firstLocation = firstLocation;
  this.lastLocation = lastLocation;
  this.firstTotalDistance = firstTotalDistance;
  this.lastTotalDistance = lastTotalDistance;
  this.publicationTime = publicationTime;
  this.operationDistance = operationDistance;
  this.operationDuration = new Time(operationDurationSec);
  // eventCounter is the finder's size, which counts every motion including ones not sorted into a
  // category.
  this.eventCounter = motionFinder.getSize();
  this.eventCounterDepot = eventCounterDepot;
  this.eventCounterStop = eventCounterStop;
  this.eventCounterMove = eventCounterMove;
  this.gpsErrorDuration = new Time(gpsErrorDurationSec);
  this.errorCounterApc = errorCounterApc;
  // Only the last motion's passenger data is kept, as it holds the values accumulated by the end
  // of the tour.
  this.apcAcc = lastMotion.apcAcc;
}

/**
 * Takes already-computed values as given, with no aggregation or checks; the flat table reader
 * uses it.
 */
MotionEntry(BaseFileIdentifier baseFileIdentifier, Date publicationTime, Timespan timespan, Time operationDuration,
            Location firstLocation, Location lastLocation, Long firstTotalDistance, Long lastTotalDistance,
            Long operationDistance, int eventCounter, int eventCounterDepot, int eventCounterStop, int eventCounterMove,
            Time gpsErrorDuration, int errorCounterApc, Apc.Data apcAcc)
{
  this.baseFileIdentifier = baseFileIdentifier;
  this.firstTimeSec = timespan.firstTimeSec();
  this.lastTimeSec = timespan.lastTimeSec();
  this.firstLocation = firstLocation;
  this.lastLocation = lastLocation;
  this.firstTotalDistance = firstTotalDistance;
  this.lastTotalDistance = lastTotalDistance;
  this.publicationTime = publicationTime;
  this.operationDistance = operationDistance;
  this.operationDuration = operationDuration;
  this.eventCounter = eventCounter;
  this.eventCounterDepot = eventCounterDepot;
  this.eventCounterStop = eventCounterStop;
  this.eventCounterMove = eventCounterMove;
  this.gpsErrorDuration = gpsErrorDuration;
  this.errorCounterApc = errorCounterApc;
  this.apcAcc = apcAcc;
}

@Override
public long firstTimeSec()
{
  return this.firstTimeSec;
}

@Override
public long lastTimeSec()
{
  return this.lastTimeSec;
}

/**
 * Distance covered outside operation: with first 10000, last 10500 and operation 400, the result
 * is 100. Any null input or a negative difference gives null.
 */
Long getOffDistance()
{
  if (this.firstTotalDistance == null || this.lastTotalDistance == null || this.operationDistance == null)
  {
    return null;
  }

  else
  {
    long difference = this.lastTotalDistance - this.firstTotalDistance - this.operationDistance;

    if (difference < 0)
    {
      return null;
    }
    else
    {
      return difference;
    }
  }
}

/**
 * Span duration minus operating time: 3600 s minus 3000 s gives 600 s. The sign is not checked
 * here, unlike getOffDistance.
 */
Time getOffDuration()
{
  return new Time(this.getDurationSec() - this.operationDuration.toLong());
}
}
