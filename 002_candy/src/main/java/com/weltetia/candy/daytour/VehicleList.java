/*
 * Maps each vehicle identifier to the first and last day it appears, sorted by identifier. The
 * lookups use only the first day: a vehicle counts as in the system on any day from its first day
 * onward, and the last day is never checked.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class VehicleList {

    public static class Period {

        public final Day firstDay;

        public final Day lastDay;

        Period(Day firstDay, Day lastDay) {
            this.firstDay = firstDay;
            this.lastDay = lastDay;
        }
    }

    private final TreeMap<String,Period> map = new TreeMap<String, Period>();

    /**
     * All three arguments must be non-null. Adding the same vehicle again replaces its period.
     */
    void add(String vehicle, Day firstDay, Day lastDay) throws CandyException {
        if ( vehicle == null ) {
            throw new CandyException("Missing vehicle identifier");
        }
        if ( firstDay == null ) {
            throw new CandyException("Missing first day");
        }
        if ( lastDay == null ) {
            throw new CandyException("Missing last day");
        }
        map.put(vehicle,new Period(firstDay,lastDay));
    }

    public Period getPeriod(String vehicle) {
        return map.get(vehicle);
    }

    /**
     * Returns true when the first day is on or before the given day, so a first day equal to the
     * given day counts. A vehicle whose last day is already past still returns true.
     */
    public boolean isVehicleIdInSystem(String vehicleId, Day day) {
        if ( vehicleId == null ) {
            return false;
        }
        Period period = map.get(vehicleId);
        if ( period == null ) {
            return false;
        }
        return (period.firstDay.compareTo(day) <= 0);
    }

    public String[] listVehicleIds() {
        return map.keySet().toArray(new String[] {});
    }

    /**
     * Uses the same first-day rule as isVehicleIdInSystem; the TreeSet keeps the ids sorted.
     */
    public String[] listVehicleIdsInSystem(Day day) {
        Set<String> result = new TreeSet<String>();
        for (Map.Entry<String,Period> entry : map.entrySet()) {
            Period period = entry.getValue();
            if ( period.firstDay.compareTo(day) <= 0 ) {
                result.add(entry.getKey());
            }
        }
        return result.toArray(new String[] {});
    }
}
