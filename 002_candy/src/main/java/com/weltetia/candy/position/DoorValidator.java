package com.weltetia.candy.position;

import java.util.Date;

/**
 * DoorValidator can be injected.
 * Each injection contains a timestamp and the open state of each door signal.
 * A door signal counts only after its state has changed at least twice.
 * isOpen() returns true if at least one door is open,
 * false if no door is open but at least one is closed, otherwise null.
 */
class DoorValidator {

    /**
     * State of one door signal. A null value clears the current state but keeps lastOpen and utc
     * for the timeout fallback.
     */
    private class Item {

        Long utc = null;
        Boolean isOpen = null;

        Boolean lastOpen = null;
        int updateCounter = 0;

        void inject(Date timestamp, Boolean isOpen) {
            this.isOpen = isOpen;
            if (isOpen != null) {
                utc = getUTC(timestamp);
                // The first non-null value already counts as a change from null, so a counter of 2
                // means the signal has reported both open and closed.
                if (!isOpen.equals(lastOpen)) {
                    lastOpen = isOpen;
                    updateCounter++;
                }
            }
        }

        boolean isClosed() {
            if (utc == null || updateCounter < 2) return false;
            if (isOpen != null) return !isOpen;
            // Without a current value, the last state holds while it is younger than TIMEOUT
            // relative to the validator's newest timestamp. For example, set at 100 s it is still
            // used at 105 s but dropped at 106 s.
            if (lastOpen != null && (DoorValidator.this.getUTC() - utc) < TIMEOUT) return !lastOpen;
            return false;
        }

        boolean isOpen() {
            if (utc == null || updateCounter < 2) return false;
            if (isOpen != null) return isOpen;
            if (lastOpen != null && (DoorValidator.this.getUTC() - utc) < TIMEOUT) return lastOpen;
            return false;
        }
    }

    private static final int TIMEOUT = 6; // in s

    private static Long getUTC(Date timestamp) {
        return timestamp.getTime() / 1000;
    }

    private Date timestamp = null;

    private final Item[] items;

    DoorValidator(int numberOfDoorSignals) {
        items = new Item[numberOfDoorSignals];
        for (int i = 0; i < items.length; i++) items[i] = new Item();
    }

    Date getTimestamp() {
        return timestamp;
    }

    private Long getUTC() {
        return getUTC(timestamp);
    }

    void inject(Date timestamp, Boolean... doorsAreOpen) {
        if (timestamp == null) return;
        // Extra values are ignored. Signals without a value keep their previous state untouched.
        int n = Math.min(doorsAreOpen.length, items.length);
        for (int i = 0; i < n; i++) {
            items[i].inject(timestamp, doorsAreOpen[i]);
        }
        this.timestamp = timestamp;
    }

    /**
     * Open takes precedence: one open signal wins over any number of closed ones.
     */
    Boolean isOpen() {
        for (int i = 0; i < items.length; i++) {
            final Item item = items[i];
            if (item.isOpen()) return true;
        }
        for (int i = 0; i < items.length; i++) {
            final Item item = items[i];
            if (item.isClosed()) return false;
        }
        return null;
    }
}
