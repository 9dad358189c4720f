/*
 * Filters GPS fixes into a standing or moving position estimate. inject drops incomplete fixes,
 * fixes with fewer than three satellites and fixes closer than DISTANCE_PRECISION to
 * Location.ATLANTIC_OCEAN. It keeps the last three accepted fixes in list and counts how many
 * arrived one second apart in a row. After six such fixes a state machine decides whether to
 * change state and which outputs to refresh, using the odometer speed if given, else GPS speed,
 * distance, bearing and door state. The getters return these outputs, which are null until first
 * set.
 */
package com.weltetia.candy.position;

import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Location;

import java.util.ArrayList;
import java.util.Date;

class GpsValidator {

    private static class Item {

        final Date timestamp;
        final Location gpsLocation;
        final Angle gpsBearing;
        final int gpsSpeed;

        Item(Date timestamp, Location gpsLocation, Angle gpsBearing, int gpsSpeed) {
            this.timestamp = timestamp;
            this.gpsLocation = gpsLocation;
            this.gpsBearing = gpsBearing;
            this.gpsSpeed = gpsSpeed;
        }

        /**
         * Whole seconds since the epoch, truncated by integer division, so two fixes within the
         * same second share one value.
         */
        Long getUTC() {
            return timestamp.getTime() / 1000;
        }
    }

    private enum State {INIT, INIT_STAND, STAND, MOVE}

    private static final Angle ANGLE_PRECISION = new Angle(1.0, Angle.Unit.DEG);
    private static final double DISTANCE_PRECISION = 1.0;
    /**
     * Per-position thresholds over list, oldest fix first. STOP limits only the newest speed to 0,
     * since no int exceeds Integer.MAX_VALUE. START asks for 0, 1, 1, so speeds 0, 2, 3 pass.
     * START_INIT asks for at least 5 in all three fixes.
     */
    private static final int[] GPS_SPEED_STOP = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0};
    private static final int[] GPS_SPEED_START = {0, 1, 1};
    private static final int[] GPS_SPEED_START_INIT = {5, 5, 5};
    private static final int MEMORY_SIZE = 3;
    /**
     * Each state checks this before deciding, and it exceeds MEMORY_SIZE, so the continuousSize
     * checks inside the predicates always pass when they are reached from inject.
     */
    private static final int RELIABLE_CONTINUOUS_SIZE = 6; // count
    private static final int MIN_NUMBER_OF_SATELLITES = 3;
    private static final int MAX_GPS_SPEED_WITH_OPEN_DOORS = 20;

    private static Long getUTC(Date timestamp) {
        return timestamp.getTime() / 1000;
    }

    private State state = State.INIT;
    /**
     * The time of the fix the outputs were taken from, not of the latest injection.
     */
    private Date timestamp = null;
    private int continuousSize = 0;
    private Location location = null;
    private Angle bearing = null;
    private Double speed = null;

    private final ArrayList<Item> list = new ArrayList<>();

    Angle getBearing() {
        return bearing;
    }

    private Item getLast() {
        int listSize = list.size();
        return listSize > 0 ? list.get(listSize - 1) : null;
    }

    Location getLocation() {
        return location;
    }

    Double getSpeed() {
        return speed;
    }

    Date getTimestamp() {
        return timestamp;
    }

    void inject(Date timestamp, Integer gpsSatelliteCount, Location gpsLocation, Angle gpsBearing, Integer gpsSpeed, Double odoSpeed, Boolean hasOpenDoor) {
        if (timestamp == null) return;
        if (gpsSatelliteCount == null) return;
        if (gpsLocation == null) return;
        if (gpsBearing == null) return;
        if (gpsSpeed == null) return;

        // A rejected fix neither enters list nor changes continuousSize, so the next accepted fix
        // after a gap of a second or more restarts the count at 1.
        if (gpsSatelliteCount < MIN_NUMBER_OF_SATELLITES) return;
        if (gpsLocation.getDistanceTo(Location.ATLANTIC_OCEAN) < DISTANCE_PRECISION) return;

        // last is read before the new fix is added, so it is the previous fix. The state updates
        // below take location, bearing and timestamp from it, while getLast() there already
        // returns the new fix and supplies the GPS speed.
        final Item last = getLast();
        // Example: fixes at seconds 100, 101 and 102 give continuousSize 1, 2 and 3; a further fix
        // at 102 or at 104 resets it to 1.
        if (last != null && last.getUTC() + 1 == getUTC(timestamp)) {
            continuousSize++;
        } else {
            continuousSize = 1;
        }
        list.add(new Item(timestamp, gpsLocation, gpsBearing, gpsSpeed));

        // Nothing is decided until three fixes are kept; after that the window is trimmed back to
        // three by dropping the oldest.
        if (list.size() < MEMORY_SIZE) return;
        while (list.size() > MEMORY_SIZE) list.remove(0);

        switch (state) {
            case INIT:
                if (continuousSize < RELIABLE_CONTINUOUS_SIZE) break;
                // Standing is checked first, so a zero odometer speed leads to INIT_STAND with
                // bearing still unset.
                if (isInitiallyStanding(odoSpeed)) {
                    this.location = last.gpsLocation;
                    this.speed = 0.0;
                    this.timestamp = last.timestamp;
                    state = State.INIT_STAND;
                } else if (isInitiallyMoving(odoSpeed)) {
                    this.location = last.gpsLocation;
                    this.bearing = last.gpsBearing;
                    this.speed = odoSpeed != null ? odoSpeed : getLast().gpsSpeed;
                    this.timestamp = last.timestamp;
                    state = State.MOVE;
                }
                break;
            case INIT_STAND:
                if (continuousSize < RELIABLE_CONTINUOUS_SIZE) break;
                if (isInitiallyMoving(odoSpeed)) {
                    this.location = last.gpsLocation;
                    this.bearing = last.gpsBearing;
                    this.speed = odoSpeed != null ? odoSpeed : getLast().gpsSpeed;
                    this.timestamp = last.timestamp;
                    state = State.MOVE;
                }
                break;
            case MOVE:
                if (continuousSize < RELIABLE_CONTINUOUS_SIZE) break;
                if (isStopping(hasOpenDoor, odoSpeed)) {
                    this.location = last.gpsLocation;
                    this.speed = 0.0;
                    this.timestamp = last.timestamp;
                    state = State.STAND;
                    break;
                }
                this.location = last.gpsLocation;
                this.bearing = last.gpsBearing;
                this.speed = odoSpeed != null ? odoSpeed : getLast().gpsSpeed;
                this.timestamp = last.timestamp;
                break;
            // While standing, location stays fixed and only timestamp is refreshed. On starting,
            // bearing keeps its value from the last MOVE.
            case STAND:
                if (continuousSize < RELIABLE_CONTINUOUS_SIZE) break;
                if (isStarting(hasOpenDoor, odoSpeed)) {
                    this.location = last.gpsLocation;
                    this.speed = odoSpeed != null ? odoSpeed : getLast().gpsSpeed;
                    this.timestamp = last.timestamp;
                    state = State.MOVE;
                    break;
                }
                this.timestamp = last.timestamp;
                break;
        }
    }

    /**
     * True when GPS speed never rises across the window from oldest to newest: 15, 12, 12 gives
     * true, while 10, 12, 8 gives false.
     */
    private boolean isGpsSpeedDecreasing() {
        if (continuousSize < MEMORY_SIZE) return false;
        int gpsSpeed = list.get(0).gpsSpeed;
        for (int i = 1; i < MEMORY_SIZE; i++) {
            final Item item = list.get(i);
            if (item.gpsSpeed > gpsSpeed) return false;
            gpsSpeed = item.gpsSpeed;
        }
        return true;
    }

    /**
     * A present odometer speed decides alone. Otherwise all three fixes need a GPS speed of at
     * least 5, each step must cover at least DISTANCE_PRECISION, and consecutive bearings,
     * compared through Angle.get(), must differ by less than ANGLE_PRECISION.
     */
    private boolean isInitiallyMoving(Double odoSpeed) {
        if (continuousSize < MEMORY_SIZE) return false;
        if (odoSpeed != null)
            return odoSpeed > 0;
        // check gpsSpeed
        for (int i = 0; i < MEMORY_SIZE; i++) {
            if (list.get(i).gpsSpeed < GPS_SPEED_START_INIT[i]) return false;
        }
        // check gpsLocation
        for (int i = 0; i < MEMORY_SIZE - 1; i++) {
            final Item item1 = list.get(i);
            final Item item2 = list.get(i + 1);
            if (item1.gpsLocation.getDistanceTo(item2.gpsLocation) < DISTANCE_PRECISION) return false;
        }
        // check gpsBearing
        for (int i = 0; i < MEMORY_SIZE - 1; i++) {
            final Item item1 = list.get(i);
            final Item item2 = list.get(i + 1);
            final Angle diff = new Angle(item1.gpsBearing.get() - item2.gpsBearing.get(), Angle.Unit.RAD);
            if (Math.abs(diff.get()) >= ANGLE_PRECISION.get()) return false;
        }
        return true;
    }

    /**
     * With an odometer speed, only exactly 0.0 counts, compared with Double.equals. Without one,
     * all three GPS speeds must be 0 or less and each step must be shorter than
     * DISTANCE_PRECISION.
     */
    private boolean isInitiallyStanding(Double odoSpeed) {
        if (continuousSize < MEMORY_SIZE) return false;
        if (odoSpeed != null)
            return odoSpeed.equals(0.0);
        // check gpsSpeed
        for (int i = 0; i < MEMORY_SIZE; i++) {
            if (list.get(i).gpsSpeed > 0) return false;
        }
        // check gpsLocation
        for (int i = 0; i < MEMORY_SIZE - 1; i++) {
            final Item item1 = list.get(i);
            final Item item2 = list.get(i + 1);
            if (item1.gpsLocation.getDistanceTo(item2.gpsLocation) >= DISTANCE_PRECISION) return false;
        }
        return true;
    }

    /**
     * The odometer decides when present. Otherwise an open door with a newest GPS speed below 20
     * blocks the start, and a null door state acts like closed. The speeds must also meet
     * GPS_SPEED_START, with every step at least DISTANCE_PRECISION long.
     */
    private boolean isStarting(Boolean hasOpenDoor, Double odoSpeed) {
        if (continuousSize < MEMORY_SIZE) return false;
        if (odoSpeed != null)
            return odoSpeed > 0;
        // an open door at low gps speed means not starting
        if (hasOpenDoor != null && hasOpenDoor) {
            if (getLast().gpsSpeed < MAX_GPS_SPEED_WITH_OPEN_DOORS) return false;
        }
        // check gpsSpeed
        for (int i = 0; i < MEMORY_SIZE; i++) {
            if (list.get(i).gpsSpeed < GPS_SPEED_START[i]) return false;
        }
        // check gpsLocation
        for (int i = 0; i < MEMORY_SIZE - 1; i++) {
            final Item item1 = list.get(i);
            final Item item2 = list.get(i + 1);
            if (item1.gpsLocation.getDistanceTo(item2.gpsLocation) < DISTANCE_PRECISION) return false;
        }
        return true;
    }

    /**
     * The odometer decides when present. Otherwise an open door with a newest speed below 20 and
     * non-increasing speeds, such as 18, 15, 12, means stopping. Failing that, only a newest GPS
     * speed of 0 or less counts as stopping.
     */
    private boolean isStopping(Boolean hasOpenDoor, Double odoSpeed) {
        if (continuousSize < MEMORY_SIZE) return false;
        if (odoSpeed != null)
            return odoSpeed.equals(0.0);
        // an open door at low, decreasing gps speed means stopping
        if (hasOpenDoor != null && hasOpenDoor) {
            if (getLast().gpsSpeed < MAX_GPS_SPEED_WITH_OPEN_DOORS && isGpsSpeedDecreasing()) return true;
        }
        // check gpsSpeed
        for (int i = 0; i < MEMORY_SIZE; i++) {
            if (list.get(i).gpsSpeed > GPS_SPEED_STOP[i]) return false;
        }
        return true;
    }


}
