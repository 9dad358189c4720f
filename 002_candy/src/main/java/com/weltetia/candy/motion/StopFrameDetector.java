/*
 * Decides, position by position after a stop, when the vehicle has left and which position marks
 * the end of the stop. The caller feeds positions in order to detect. An open door or a change in
 * passenger counts counts as still at the stop; odometer speed, a change in distance, or GPS
 * movement counts as departure. lastPosition, distancePosition and doorPosition carry state
 * between calls and all start from the stop position.
 */
package com.weltetia.candy.motion;

import com.weltetia.gaia.Location;

class StopFrameDetector {

    private static final int MAX_DISTANCE_STAND_STILL_GPS = 30;
    private static final double MAX_SPEED_STAND_STILL = 3.0;

    private final Position stopPosition;
    private final boolean hasApc;
    private final boolean hasDistance;

    private Position lastPosition;
    private Position distancePosition;
    private Position doorPosition = null;

    StopFrameDetector(Position stopPosition, boolean hasApc, boolean hasDistance) {
        this.stopPosition = stopPosition;
        this.hasApc = hasApc;
        this.hasDistance = hasDistance;
        lastPosition = stopPosition;
        distancePosition = stopPosition;
    }

    /**
     * Returns null while the vehicle is judged still at the stop. On departure it prefers the
     * latest position with a distance reading, then the latest door or passenger position, then
     * the latest stationary one.
     */
    Position detect(Position position) {
        if (!detectInternal(position)) {
            return null;
        }
        if (distancePosition.getTotalDistance() != null) {
            return distancePosition;
        }
        if (doorPosition != null) {
            return doorPosition;
        }
        return lastPosition;
    }

    /**
     * Returns true on departure. Door and passenger checks run before the speed checks, so such
     * activity always returns false. With distance data: if the reference reads 1200 and a new
     * position also reads 1200, the reference moves forward and the method returns false; a
     * reading of 1205 returns true.
     */
    private boolean detectInternal(Position position) {
        if (position.getDoorState() == Position.DoorState.OPEN) {
            doorPosition = position;
            if (position.getTotalDistance() != null) {
                distancePosition = position;
            }
            lastPosition = position;
            return false;
        }
        if (hasApc) {
            Integer theEmbark = lastPosition.apcData.getEmbark();
            Integer theDisembark = lastPosition.apcData.getDisembark();
            Integer embark = position.apcData.getEmbark();
            Integer disembark = position.apcData.getDisembark();
            if ((theEmbark != null && embark != null && ! embark.equals(theEmbark)) ||
                (theDisembark != null && disembark != null && ! disembark.equals(theDisembark))) {
                doorPosition = position;
                if (position.getTotalDistance() != null) {
                    distancePosition = position;
                }
                lastPosition = position;
                return false;
            }
        }
        if (position.getOdoSpeed() != null && position.getOdoSpeed() > MAX_SPEED_STAND_STILL) {
            return true;
        }
        if (hasDistance) {
            if (distancePosition.getTotalDistance() == null) {
                distancePosition = position;
            } else if (position.getTotalDistance() != null) {
                if (! position.getTotalDistance().equals(distancePosition.getTotalDistance())) {
                    return true;
                }
                distancePosition = position;
            }
        } else {
            // Without distance data, a position lacking GPS speed or location counts as departure.
            // Above the speed limit, the position is compared with the distance, door or stop
            // location, in that order: 20 away stays, 40 away departs.
            if (position.getGpsSpeed() == null || position.getLocation() == null) {
                return true;
            }
            if (position.getGpsSpeed() > MAX_SPEED_STAND_STILL) {
                Location theLocation = null;
                if (distancePosition != null)
                    theLocation = distancePosition.getLocation();
                if (theLocation == null && doorPosition != null)
                    theLocation = doorPosition.getLocation();
                if (theLocation == null && stopPosition != null)
                    theLocation = stopPosition.getLocation();
                if (theLocation == null)
                    return true;
                if (theLocation.getDistanceTo(position.getLocation()) > MAX_DISTANCE_STAND_STILL_GPS) {
                    return true;
                }
            }
        }
        lastPosition = position;
        return false;
    }
}
