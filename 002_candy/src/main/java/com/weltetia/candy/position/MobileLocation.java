/*
 * Holds one mobile's estimated position, bearing, speed and odometer total at one moment, with
 * fields fixed at construction; any value may be null while the validators feeding it have not
 * settled.
 */
package com.weltetia.candy.position;

import com.weltetia.candy.io.Mobile;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Location;

import java.util.Date;

public class MobileLocation {

    private final Mobile mobile;
    private final Date timestamp;
    private final Location location;
    private final Angle bearing;
    private final Double speed;
    private final Long totalDistance;

    /**
     * Package-private, so outside code only reads these snapshots; MobileLocationExtractor builds
     * a new one on each extract.
     */
    MobileLocation(Mobile mobile, Date timestamp, Location location, Angle bearing, Double speed, Long totalDistance) {
        this.mobile = mobile;
        this.timestamp = timestamp;
        this.location = location;
        this.bearing = bearing;
        this.speed = speed;
        this.totalDistance = totalDistance;
    }

    public Angle getBearing() {
        return bearing;
    }

    public Location getLocation() {
        return location;
    }

    public Mobile getMobile() {
        return mobile;
    }

    public Double getSpeed() {
        return speed;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Long getTotalDistance() {
        return totalDistance;
    }
}
