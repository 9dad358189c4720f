package com.weltetia.candy.position;

import java.util.Date;

/**
 * OdoValidator can be injected.
 * Each injection contains a timestamp, the engine speed and some optional values.
 * If the engine does not run, then speed is set to 0 and totalDistance keeps its value.
 * Speed and totalDistance are only returned if they were updated within 6 seconds of the last engine speed.
 * Speed is only available after the odometer has delivered a changed value at least twice.
 */
class OdoValidator {

    private static final int TIMEOUT = 6; // in s

    private static Long getUTC(Date timestamp) {
        return timestamp.getTime() / 1000;
    }

    private Double engineSpeed = null;
    private Date engineSpeedTimestamp = null;
    private Double speed = null;
    private Date speedTimestamp = null;
    private int speedCounter = 0;
    private Long totalDistance = null;
    private Date totalDistanceTimestamp = null;

    /**
     * Age is measured against the last engine speed timestamp, not wall time. For example, speed
     * at 100 s and engine speed at 105 s still returns it; at 106 s it returns null.
     */
    Double getSpeed() {
        if (engineSpeedTimestamp == null || speedTimestamp == null) return null;
        // speedCounter counts only changes of the reported speed, including the first value after
        // null. The 0.0 forced while the engine is off does not count.
        if (speedCounter > 1 && getUTC(engineSpeedTimestamp) - getUTC(speedTimestamp) < TIMEOUT) return speed;
        return null;
    }

    Long getTotalDistance() {
        if (engineSpeedTimestamp == null || totalDistanceTimestamp == null) return null;
        if (getUTC(engineSpeedTimestamp) - getUTC(totalDistanceTimestamp) < TIMEOUT) return totalDistance;
        return null;
    }

    void inject(Date timestamp, Double engineSpeed, Long totalDistance, Double speed) {
        if (timestamp == null) return;
        if (engineSpeed == null) return;
        // Refreshed even when no optional value follows, which ages out stale speed and distance.
        this.engineSpeedTimestamp = timestamp;
        if (!engineSpeed.equals(this.engineSpeed)) this.engineSpeed = engineSpeed;
        if (totalDistance == null && speed == null) return;
        // at least one optional value is present
        if (this.engineSpeed < 100) {
            this.speed = 0.0;
            this.speedTimestamp = timestamp;
            if (this.totalDistance != null) this.totalDistanceTimestamp = timestamp;
            return;
        }
        // engine is running
        if (totalDistance != null && totalDistance > 0) {
            if (!totalDistance.equals(this.totalDistance)) this.totalDistance = totalDistance;
            this.totalDistanceTimestamp = timestamp;
        }
        if (speed != null && speed >= 0) {
            if (!speed.equals(this.speed)) {
                speedCounter++;
                this.speed = speed;
            }
            this.speedTimestamp = timestamp;
        }
    }


}
