/*
 * Tracks the failures reported by each mobile over a stream of CAN lists. insert(CanList) finds or
 * creates the mobile's MobileData. MobileData creates a DM1, Evobus or EvoEvent decoder once such
 * frames appear, passes each list through an EngineSpeedValidator, then decodes failures and
 * merges them into Items keyed by failure identifier. Items keep the active flag, the current
 * active span and its first and last locations. Texts and levels come from one FailureTextFinder
 * shared by all items, and clean drops mobiles that have gone quiet too long.
 */
package com.weltetia.candy.failure;

import com.weltetia.candy.data.failure.FailureData;
import com.weltetia.candy.data.failure.FailureLevel;
import com.weltetia.candy.data.failure.FailureText;
import com.weltetia.candy.data.failure.FailureTextFinder;
import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.Mobile;
import com.weltetia.candy.position.MobileLocation;
import com.weltetia.candy.position.MobileLocationExtractor;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Timespan;
import com.weltetia.gaia.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FailureList
  {
  /**
   * Active period in whole seconds; Item.set moves lastTimeSec forward while the failure stays
   * active.
   */
  private class FailureSpan extends Timespan
    {
    final long firstTimeSec;

    long lastTimeSec;

    FailureSpan(long timeSec)
      {
      this.firstTimeSec = timeSec;
      this.lastTimeSec = timeSec;
      }

    @Override
    public long firstTimeSec()
      {return firstTimeSec;}

    @Override
    public long lastTimeSec()
      {return lastTimeSec;}
    }

  /**
   * One tracked failure of one mobile; Items are created only through MobileData.getItem.
   */
  public class Item
    {
    private final Mobile mobile;
    private AbstractFailure failure;
    private Date timestamp;
    private boolean isActive = false;
    private FailureSpan activeTimespan;
    private Location activeLocation;
    private Location lastActiveLocation;
    private Integer occurrenceCounter;

    private Item(Mobile mobile, AbstractFailure failure)
      {
      this.mobile = mobile;
      this.failure = failure;
      }

    public Location getActiveLocation()
      {return activeLocation;}

    public Timespan getActiveTimespan()
      {return activeTimespan;}

    public AbstractFailure getFailure()
      {return failure;}

    public FailureIdentifier getFailureIdentifier()
      {return failure.getIdentifier();}

    public Location getLastActiveLocation()
      {return lastActiveLocation;}

    /**
     * A text level wins. Otherwise a DM1 failure falls back to its ECU lamps in the order red
     * stop, amber warning, protect, then malfunction indicator on or in error, giving RED, YELLOW,
     * WHITE, WHITE. Other families without a text level give null.
     */
    public FailureLevel getLevel()
      {
      FailureText failureText = getText();
      if (failureText != null)
        {
        FailureLevel level = failureText.getLevel();
        if (level != null) return level;
        }

      if (failure instanceof DM1.Failure)
        {
        DM1.Ecu ecu = ((DM1.Failure)failure).getEcu();
        if (ecu.getRedStopLamp() == DM1.LampStatus.ON)
          return FailureLevel.RED;
        if (ecu.getAmberWarningLamp() == DM1.LampStatus.ON)
          return FailureLevel.YELLOW;
        if (ecu.getProtectLamp() == DM1.LampStatus.ON)
          return FailureLevel.WHITE;
        if ((ecu.getMalfunctionIndicatorLamp() == DM1.LampStatus.ON) || (ecu.getMalfunctionIndicatorLamp() == DM1.LampStatus.ERROR))
          return FailureLevel.WHITE;
        }

      return null;
      }

    public Mobile getMobile()
      {return mobile;}

    public Integer getOccurrenceCounter()
      {return occurrenceCounter;}

    public FailureText getText()
      {
      // The lookup is chosen by failure family and uses the finder current at call time, so
      // results change after setFailureData.
      if (failure instanceof DM1.Failure)
        {
        DM1.Failure f = (DM1.Failure)failure;
        return failureTextFinder.getDM1Text(f.getEcu().getIdentifier(), f.getSPN(), f.getFMI());
        }

      if (failure instanceof Evobus.Failure)
        {
        Evobus.Failure f = (Evobus.Failure)failure;
        return failureTextFinder.getEvobusText(f.getEcu().getIdentifier(), f.getCode(), f.getEnvironment());
        }

      if (failure instanceof EvoEvent.Failure)
        {
        EvoEvent.Failure f = (EvoEvent.Failure)failure;
        return failureTextFinder.getEvoEventCodeText(f.getCode());
        }

      return null;
      }

    public Date getTimestamp()
      {return timestamp;}

    public boolean isActive()
      {return isActive;}

    private void set(Date timestamp, Location location, boolean isActive, Integer occurrenceCounter)
      {
      this.timestamp = timestamp;

      // An inactive report clears only the flag; the last span and locations stay readable.
      if (isActive)
        {
        // Still active: extend the span; a non-null location updates the last location and fills
        // the first only if it was empty.
        if (this.isActive)
          {
          // Milliseconds are truncated to whole seconds.
          activeTimespan.lastTimeSec = timestamp.getTime() / 1000L;
          if (location != null)
            {
            if (activeLocation == null) activeLocation = location;
            lastActiveLocation = location;
            }
          }
        else
          {
          // Newly active, on first report or after being inactive: start a new span at this second
          // and reset both locations, null included.
          this.isActive = true;
          long activeTimeSec = timestamp.getTime() / 1000L;
          activeTimespan = new FailureSpan(activeTimeSec);
          activeLocation = location;
          lastActiveLocation = location;
          }
        }
      else
        this.isActive = false;

      // The counter is replaced on every report, null included.
      this.occurrenceCounter = occurrenceCounter;
      }
    }

  public class MobileData
    {
    private final Mobile mobile;
    private final EngineSpeedValidator engineSpeedValidator;
    /**
     * TreeMap, so items iterate in FailureIdentifier order.
     */
    private final Map<FailureIdentifier, Item> failureMap = new TreeMap<>();

    /**
     * Starts at creation time, then takes the time of each validated list; clean ages the mobile
     * by it.
     */
    private Date timestamp = new Date();

    /**
     * Each decoder is created at most once and then kept for this mobile.
     */
    private DM1.Decoder dm1Decoder = null;

    private Evobus.Decoder evobusDecoder = null;

    private EvoEvent.Decoder evoEventDecoder = null;

    private MobileData(Mobile mobile)
      {
      this.mobile = mobile;
      this.engineSpeedValidator = new EngineSpeedValidator(engineSpeedExtractor, VALIDATOR_SIZE);
      }

    /**
     * Truncates to whole days: 36 hours gives 1.
     */
    private int getAgeInDays(Date now)
      {return (int)((now.getTime() - timestamp.getTime()) / 86400000L);}

    private Item getItem(AbstractFailure failure)
      {
      Item item = failureMap.get(failure.getIdentifier());
      if (item == null)
        {
        item = new Item(mobile, failure);
        failureMap.put(failure.getIdentifier(), item);
        }
      // The item takes the latest report, whose ECU lamps give the current level.
      item.failure = failure;
      return item;
      }

    public Mobile getMobile()
      {return mobile;}

    public Date getTimestamp()
      {return timestamp;}

    public boolean hasDM1()
      {return dm1Decoder != null;}

    public boolean hasEvobus()
      {return evobusDecoder != null;}

    public boolean hasEvoEvent()
      {return evoEventDecoder != null;}

    private boolean hasFailureDecoder()
      {return (dm1Decoder != null) || (evobusDecoder != null) || (evoEventDecoder != null);}

    private void insert(CanList canList)
      {
      long[] identifierList = canList.listIdentifiers();
      byte[][] dataList = canList.listData();

      // Detection on the raw list decides which decoders exist; once one exists, later lists go
      // through the validator even without failure frames.
      boolean hasDM1 = DM1.hasMatchingIdentifiers(identifierList);
      boolean hasEvobus = Evobus.hasMatchingIdentifiers(identifierList);
      boolean hasEvoEvent = EvoEvent.hasMatchingIdentifiers(identifierList);

      if (hasDM1 && (dm1Decoder == null))
        dm1Decoder = new DM1.Decoder();

      if (hasEvobus && (evobusDecoder == null))
        evobusDecoder = new Evobus.Decoder();

      if (hasEvoEvent && (evoEventDecoder == null))
        evoEventDecoder = new EvoEvent.Decoder();

      // Until some failure family has been seen, lists never reach the validator.
      if (!hasFailureDecoder()) return;

      canList = engineSpeedValidator.validate(canList);
      // Null means the validator has no list to release yet, so nothing is decoded.
      if (canList == null) return;

      // The validator hands back an older list: the failures are decoded from it, whose time and
      // location they carry.
      identifierList = canList.listIdentifiers();
      dataList = canList.listData();
      // Detection is repeated because the released list may hold different frames than the
      // incoming one.
      hasDM1 = DM1.hasMatchingIdentifiers(identifierList);
      hasEvobus = Evobus.hasMatchingIdentifiers(identifierList);
      hasEvoEvent = EvoEvent.hasMatchingIdentifiers(identifierList);

      MobileLocation mobileLocation = mobileLocationExtractor.extract(canList);
      Location location = (mobileLocation != null) ? mobileLocation.getLocation() : null;

      // Every item updated below is stamped with this time, and the sweeps compare against it.
      this.timestamp = canList.getTimestamp();

      if (hasDM1)
        insert(location, dm1Decoder.listFailures(identifierList, dataList));

      if (hasEvobus)
        insert(location, evobusDecoder.listFailures(identifierList, dataList));

      if (hasEvoEvent)
        insert(location, evoEventDecoder.listFailures(identifierList, dataList));
      }

    /**
     * Each valid DM1 failure is set active; afterwards any DM1 item not stamped with this list's
     * time was not reported and is marked inactive but kept.
     */
    private void insert(Location location, DM1.Failure[] failures)
      {
      for (DM1.Failure failure : failures)
        {
        if (failure.isValid())
          {
          Item item = getItem(failure);
          item.set(timestamp, location, true, failure.getOccurrenceCounter());
          }
        }

      for (Item item : failureMap.values())
        {
        if (item.failure instanceof DM1.Failure)
          {
          // Compared by millisecond value, so an item updated earlier from a list with the same
          // timestamp also counts as reported.
          if (item.timestamp.getTime() != timestamp.getTime())
            item.isActive = false;
          }
        }
      }

    /**
     * Evobus failures carry their own active state; Evobus items not reported in this list are
     * removed, not deactivated, and the loop walks a copy so removal does not disturb the
     * iteration.
     */
    private void insert(Location location, Evobus.Failure[] failures)
      {
      for (Evobus.Failure failure : failures)
        {
        if (failure.isValid())
          {
          Item item = getItem(failure);
          item.set(timestamp, location, failure.isActive(), failure.getOccurrenceCounter());
          }
        }

      for (Item item : failureMap.values().toArray(new Item[0]))
        {
        if (item.failure instanceof Evobus.Failure)
          {
          if (item.timestamp.getTime() != timestamp.getTime())
            failureMap.remove(item.getFailureIdentifier());
          }
        }
      }

    /**
     * EvoEvent failures are set active with no counter; unreported EvoEvent items are marked
     * inactive and kept.
     */
    private void insert(Location location, EvoEvent.Failure[] failures)
      {
      for (EvoEvent.Failure failure : failures)
        {
        if (failure.isValid())
          {
          Item item = getItem(failure);
          item.set(timestamp, location, true, null);
          }
        }

      for (Item item : failureMap.values())
        {
        if (item.failure instanceof EvoEvent.Failure)
          {
          if (item.timestamp.getTime() != timestamp.getTime())
            item.isActive = false;
          }
        }
      }

    public Item[] list()
      {
      List<Item> list = new ArrayList<>();
      for (Item item : failureMap.values())
        {
        // Items without a timestamp are left out.
        if (item.timestamp != null)
          list.add(item);
        }
      return list.toArray(new Item[0]);
      }
    }

  /**
   * Passed to each new EngineSpeedValidator.
   */
  private static int VALIDATOR_SIZE = 10;

  /**
   * Next local midnight after the last clean pass; null until the first pass.
   */
  private Date cleanDate = null;

  private final EngineSpeedExtractor engineSpeedExtractor;
  private final MobileLocationExtractor mobileLocationExtractor;
  private final Map<Mobile, MobileData> mobileMap = new TreeMap<>();

  private FailureTextFinder failureTextFinder = new FailureTextFinder();

  public FailureList(Decoder decoder)
    {
    this.engineSpeedExtractor = new EngineSpeedExtractor(decoder);
    this.mobileLocationExtractor = new MobileLocationExtractor(decoder);
    }

  /**
   * Runs at most once per local day: after a pass, calls before the next local midnight do
   * nothing. Removes mobiles whose age in whole days exceeds maxAgeInDays, e.g. with 7 a mobile 7
   * days old stays and one 8 days old goes.
   */
  public void clean(int maxAgeInDays)
    {
    Date now = new Date();
    if ((cleanDate == null) || (now.getTime() >= cleanDate.getTime()))
      {
      // Walks a copy so mobiles can be removed from the map inside the loop.
      for (MobileData mobileData : mobileMap.values().toArray(new MobileData[0]))
        {
        if ((mobileData.timestamp == null) || (mobileData.getAgeInDays(now) > maxAgeInDays))
          mobileMap.remove(mobileData.mobile);
        }

      Day today = new Day(now);
      cleanDate = today.addDay(1).getLocalMidnight();
      }
    }

  public MobileData getMobileData(Mobile mobile)
    {
    MobileData mobileData = mobileMap.get(mobile);
    // Null for unknown mobiles and for data without a timestamp.
    return (((mobileData != null) && (mobileData.timestamp != null)) ? mobileData : null);
    }

  /**
   * A new MobileData is stored only once its mobile has shown a failure family; until then nothing
   * is kept and null is returned.
   */
  public MobileData insert(CanList canList)
    {
    Mobile mobile = canList.getMobile();

    MobileData mobileData = mobileMap.get(mobile);
    if (mobileData == null)
      mobileData = new MobileData(mobile);

    mobileData.insert(canList);

    if (mobileData.hasFailureDecoder())
      {
      if (!mobileMap.containsKey(mobileData.mobile))
        mobileMap.put(mobileData.mobile, mobileData);
      
      return ((mobileData.timestamp != null) ? mobileData : null);
      }
    return null;
    }

  /**
   * Collects every item of every mobile, ordered by mobile and then failure identifier, skipping
   * items without a timestamp.
   */
  public Item[] list()
    {
    List<Item> list = new ArrayList<>();

    for (MobileData mobileData : mobileMap.values())
      {
      for (Item item : mobileData.failureMap.values())
        {
        if (item.timestamp != null)
          list.add(item);
        }
      }

    return list.toArray(new Item[0]);
    }

  /**
   * Only mobiles whose data has a timestamp are listed.
   */
  public MobileData[] listMobileData()
    {
    List<MobileData> list = new ArrayList<>();

    for (MobileData mobileData : mobileMap.values())
      {
      if (mobileData.timestamp != null)
        list.add(mobileData);
      }

    return list.toArray(new MobileData[0]);
    }

  public void setFailureData(FailureData failureData)
    {
    // From now on every item's getText and getLevel use this finder.
    failureTextFinder = failureData.getFailureTextFinder();
    }
  }
