/*
 * Keeps day tours with attached data in two sorted indexes, one by day then vehicle ID and one by
 * vehicle ID then day, and both point at the same entry objects. put writes an entry into both
 * indexes. Each remove variant deletes from both and drops any day or vehicle bucket left empty,
 * so the two views hold the same set of tours. Each entry, day bucket and vehicle bucket carries a
 * publication time. A bucket holds the latest non-null time of its entries, which put raises and
 * removal recomputes. Queries return arrays rather than live views, so callers may change the tree
 * while looping over a result.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.util.Day;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * DATA_TYPE is the payload stored beside each tour; a stored null payload makes getData return
 * null, the same as for a missing tour.
 */
public class DayTourTree<DATA_TYPE>
{
    /**
     * Bucket for one day: vehicle ID to entry, sorted by ID, plus the latest non-null publication
     * time among its entries.
     */
    private class DayData
    {
        final TreeMap<String, EntryItem> map = new TreeMap<String, EntryItem>();

        Date publicationTime;

        DayData(Date publicationTime)
        {
            this.publicationTime = publicationTime;
        }
    }

    /**
     * One stored tour with its payload and the time given to put; the same instance is referenced
     * from both a day bucket and a vehicle bucket.
     */
    private class EntryItem
    {
        final DayTour dayTour;

        final Date publicationTime;

        final DATA_TYPE data;

        EntryItem(DayTour dayTour, DATA_TYPE data, Date publicationTime)
        {
            this.dayTour = dayTour;
            this.publicationTime = publicationTime;
            this.data = data;
        }
    }

    /**
     * Bucket for one vehicle: day to entry, sorted by day, plus the latest non-null publication
     * time among its entries.
     */
    private class VehicleData
    {
        final TreeMap<Day, EntryItem> map = new TreeMap<Day, EntryItem>();

        Date publicationTime = null;

        VehicleData(Date publicationTime)
        {
            this.publicationTime = publicationTime;
        }
    }

    /**
     * Day index; its key set is what listDays, getFirstDay and getLastDay report.
     */
    private final TreeMap<Day, DayData> dayMap = new TreeMap<Day, DayData>();

    /**
     * Vehicle index; it always holds the same entries as dayMap, regrouped by vehicle ID.
     */
    private final TreeMap<String, VehicleData> vehicleMap = new TreeMap<String, VehicleData>();

    public void clear()
    {
        dayMap.clear();
        vehicleMap.clear();
    }

    public boolean contains(Day day)
    {
        return dayMap.containsKey(day);
    }

    /**
     * Matches by vehicle ID and day only, so any tour stored for that pair counts, even a
     * different DayTour object.
     */
    public boolean contains(DayTour dayTour)
    {
        String vehicleId = dayTour.getVehicleId();
        Day day = dayTour.getDay();

        VehicleData vehicleData = vehicleMap.get(vehicleId);
        if (vehicleData == null)
        {
            return false;
        }

        return vehicleData.map.containsKey(day);
    }

    public boolean contains(String vehicleId)
    {
        return vehicleMap.containsKey(vehicleId);
    }

    public DATA_TYPE getData(DayTour dayTour)
    {
        return getData(dayTour.getVehicleId(), dayTour.getDay());
    }

    private DATA_TYPE getData(String vehicleId, Day day)
    {
        EntryItem entryItem = getEntryItem(vehicleId, day);
        if (entryItem == null)
        {
            return null;
        }

        return entryItem.data;
    }

    public int getDayCounter()
    {
        return dayMap.size();
    }

    public DayTour getDayTour(String vehicleId, Day day)
    {
        EntryItem entryItem = getEntryItem(vehicleId, day);
        if (entryItem == null)
        {
            return null;
        }

        return entryItem.dayTour;
    }

    private EntryItem getEntryItem(String vehicleId, Day day)
    {
        VehicleData vehicleData = vehicleMap.get(vehicleId);
        if (vehicleData == null)
        {
            return null;
        }

        return vehicleData.map.get(day);
    }

    /**
     * Throws NoSuchElementException when the tree is empty, as TreeMap.firstKey does.
     */
    public Day getFirstDay()
    {
        return dayMap.firstKey();
    }

    /**
     * Throws NoSuchElementException when the tree is empty, as TreeMap.lastKey does.
     */
    public Day getLastDay()
    {
        return dayMap.lastKey();
    }

    /**
     * Returns the latest non-null time over all day buckets, or null if every bucket's time is
     * null. A leading null is replaced by the next value, and later nulls are skipped. Example:
     * times null, 10:00, null, 12:00 give 12:00.
     */
    public Date getPublicationTime()
    {
        Date publicationTime = null;

        for (DayData item : dayMap.values())
        {
            if (publicationTime == null)
            {
                publicationTime = item.publicationTime;
            }
            else if (item.publicationTime != null)
            {
                if (publicationTime.getTime() < item.publicationTime.getTime())
                {
                    publicationTime = item.publicationTime;
                }
            }
        }

        return publicationTime;
    }

    /**
     * Same maximum rule as above, applied to one bucket's entries; the remove methods use it to
     * recompute a bucket's time after an entry leaves.
     */
    private Date getPublicationTime(Collection<EntryItem> itemList)
    {
        Date publicationTime = null;

        for (EntryItem item : itemList)
        {
            if (publicationTime == null)
            {
                publicationTime = item.publicationTime;
            }
            else if (item.publicationTime != null)
            {
                if (publicationTime.getTime() < item.publicationTime.getTime())
                {
                    publicationTime = item.publicationTime;
                }
            }
        }

        return publicationTime;
    }

    public Date getPublicationTime(Day day)
    {
        DayData dayData = dayMap.get(day);
        if (dayData == null)
        {
            return null;
        }

        return dayData.publicationTime;
    }

    public Date getPublicationTime(DayTour dayTour)
    {
        EntryItem entryItem = getEntryItem(dayTour.getVehicleId(), dayTour.getDay());
        if (entryItem == null)
        {
            return null;
        }

        return entryItem.publicationTime;
    }

    public Date getPublicationTime(String vehicleId)
    {
        VehicleData vehicleData = vehicleMap.get(vehicleId);
        if (vehicleData == null)
        {
            return null;
        }

        return vehicleData.publicationTime;
    }

    /**
     * Counts entries through the day index; each entry sits in exactly one day bucket, so none is
     * counted twice.
     */
    public int getSize()
    {
        int size = 0;
        for (DayData dayData : dayMap.values())
        {
            size += dayData.map.size();
        }

        return size;
    }

    public int getVehicleCounter()
    {
        return vehicleMap.size();
    }

    /**
     * Checking only vehicleMap is enough because both indexes are emptied together.
     */
    public boolean isEmpty()
    {
        return vehicleMap.isEmpty();
    }

    /**
     * Tours come out in vehicle ID order because the day bucket is a TreeMap; an unknown day gives
     * an empty array.
     */
    public DayTour[] list(Day day)
    {
        DayTour[] ret = new DayTour[0];

        DayData dayData = dayMap.get(day);
        if (dayData == null)
        {
            return ret;
        }

        ArrayList<DayTour> list = new ArrayList<DayTour>();

        for (EntryItem entryItem : dayData.map.values())
        {
            list.add(entryItem.dayTour);
        }

        return list.toArray(ret);
    }

    /**
     * Tours come out in day order; an unknown vehicle gives an empty array.
     */
    public DayTour[] list(String vehicleId)
    {
        DayTour[] ret = new DayTour[0];

        VehicleData vehicleData = vehicleMap.get(vehicleId);
        if (vehicleData == null)
        {
            return ret;
        }

        ArrayList<DayTour> list = new ArrayList<DayTour>();

        for (EntryItem entryItem : vehicleData.map.values())
        {
            list.add(entryItem.dayTour);
        }

        return list.toArray(ret);
    }

    public Day[] listDays()
    {
        return dayMap.keySet().toArray(new Day[0]);
    }

    /**
     * A null bound means the first or last stored day, and both bounds are inclusive. A bound need
     * not be a stored day. A first bound after the last one makes TreeMap.subMap throw
     * IllegalArgumentException.
     */
    public Day[] listDays(Day first, Day last)
    {
        Day[] ret = new Day[0];

        if (dayMap.isEmpty())
        {
            return ret;
        }

        if (first == null)
        {
            first = dayMap.firstKey();
        }
        if (last == null)
        {
            last = dayMap.lastKey();
        }

        NavigableMap<Day, DayData> daySubMap = dayMap.subMap(first, true, last, true);

        return daySubMap.keySet().toArray(ret);
    }

    public String[] listVehicleIds()
    {
        return vehicleMap.keySet().toArray(new String[0]);
    }

    /**
     * The TreeSet merges vehicles across days and sorts them. Example: a vehicle with tours on
     * three days inside the range is listed once.
     */
    public String[] listVehicleIds(Day first, Day last)
    {
        String[] ret = new String[0];

        if (dayMap.isEmpty())
        {
            return ret;
        }

        if (first == null)
        {
            first = dayMap.firstKey();
        }
        if (last == null)
        {
            last = dayMap.lastKey();
        }

        NavigableMap<Day, DayData> daySubMap = dayMap.subMap(first, true, last, true);

        TreeSet<String> list = new TreeSet<String>();

        for (DayData dayData : daySubMap.values())
        {
            for (String vehicleId : dayData.map.keySet())
            {
                list.add(vehicleId);
            }
        }

        return list.toArray(ret);
    }

    public void put(DayTour dayTour, DATA_TYPE data)
    {
        this.put(dayTour, data, null);
    }

    /**
     * A second put for the same vehicle and day replaces the entry in both indexes, but the bucket
     * times only ever rise here. Example: a vehicle bucket at 12:00 keeps 12:00 after a put at
     * 11:00, even if the replaced entry was the 12:00 one. A null publication time leaves both
     * bucket times unchanged.
     */
    public void put(DayTour dayTour, DATA_TYPE data, Date publicationTime)
    {
        String vehicleId = dayTour.getVehicleId();
        Day day = dayTour.getDay();

        EntryItem entryItem = new EntryItem(dayTour, data, publicationTime);

        VehicleData vehicleData = vehicleMap.get(vehicleId);
        if (vehicleData == null)
        {
            // A new bucket starts with this call's time, which may be null; the maximum step below
            // then changes nothing.
            vehicleData = new VehicleData(publicationTime);
            vehicleMap.put(vehicleId, vehicleData);
        }
        vehicleData.map.put(day, entryItem);

        if (publicationTime != null)
        {
            if (vehicleData.publicationTime == null)
            {
                vehicleData.publicationTime = publicationTime;
            }
            else if (publicationTime.getTime() > vehicleData.publicationTime.getTime())
            {
                vehicleData.publicationTime = publicationTime;
            }
        }

        DayData dayData = dayMap.get(day);
        if (dayData == null)
        {
            dayData = new DayData(publicationTime);
            dayMap.put(day, dayData);
        }
        dayData.map.put(vehicleId, entryItem);

        if (publicationTime != null)
        {
            if (dayData.publicationTime == null)
            {
                dayData.publicationTime = publicationTime;
            }
            else if (publicationTime.getTime() > dayData.publicationTime.getTime())
            {
                dayData.publicationTime = publicationTime;
            }
        }
    }

    /**
     * listVehicleIds returns a copy, so removing vehicles inside the loop does not disturb
     * iteration. Every vehicle bucket is visited, and a vehicle without that day still gets its
     * time recomputed.
     */
    public void remove(Day day)
    {
        dayMap.remove(day);

        for (String vehicleId : listVehicleIds())
        {
            VehicleData vehicleData = vehicleMap.get(vehicleId);
            vehicleData.map.remove(day);
            if (vehicleData.map.isEmpty())
            {
                vehicleMap.remove(vehicleId);
            }
            else
            {
                vehicleData.publicationTime = getPublicationTime(vehicleData.map.values());
            }
        }
    }

    public void remove(DayTour dayTour)
    {
        remove(dayTour.getVehicleId(), dayTour.getDay());
    }

    /**
     * Mirrors remove(Day) with the roles of the two indexes swapped; listDays supplies a copied
     * key array for the same reason.
     */
    public void remove(String vehicleId)
    {
        vehicleMap.remove(vehicleId);

        for (Day day : listDays())
        {
            DayData dayData = dayMap.get(day);
            dayData.map.remove(vehicleId);
            if (dayData.map.isEmpty())
            {
                dayMap.remove(day);
            }
            else
            {
                dayData.publicationTime = getPublicationTime(dayData.map.values());
            }
        }
    }

    /**
     * Each index is handled on its own, so a pair missing from one index is still removed from the
     * other.
     */
    private void remove(String vehicleId, Day day)
    {
        DayData dayData = dayMap.get(day);
        if (dayData != null)
        {
            dayData.map.remove(vehicleId);
            if (dayData.map.isEmpty())
            {
                dayMap.remove(day);
            }
            else
            {
                dayData.publicationTime = getPublicationTime(dayData.map.values());
            }
        }

        VehicleData vehicleData = vehicleMap.get(vehicleId);
        if (vehicleData != null)
        {
            vehicleData.map.remove(day);
            if (vehicleData.map.isEmpty())
            {
                vehicleMap.remove(vehicleId);
            }
            else
            {
                vehicleData.publicationTime = getPublicationTime(vehicleData.map.values());
            }
        }
    }
}
