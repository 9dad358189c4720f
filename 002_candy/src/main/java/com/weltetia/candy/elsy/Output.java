/*
 * Holds the decoded state of one node output: a condition, two currents and a set of event
 * counters. An Output is created through Node.addOutput, which stores it under its immutable
 * identifier. Its setters are package-private, so only code in this package fills it, while public
 * getters expose the values. Every reading field starts null, meaning no frame has supplied it
 * yet.
 */
package com.weltetia.candy.elsy;

public class Output {

    public enum Condition {

        /**
         * Ausgang ok
         */
        OK,
        /**
         * Offene Last
         */
        OPEN_CIRCUIT,
        /**
         * Wackelkontakt
         */
        INTERMITTENT_OPEN_CIRCUIT,
        /**
         * Loggintervall zu niedrig
         */
        CURRENT_BELOW_LOGGING_INTERVAL,
        /**
         * Loggintervall zu hoch
         */
        CURRENT_ABOVE_LOGGING_INTERVAL,
        /**
         * Überlast, abgeschaltet
         */
        TURNED_OFF_OVERLOAD,
        /**
         * Kurzschluss, abgeschaltet
         */
        TURNED_OFF_SHORT_CIRCUIT,
        /**
         * Ausgang nicht belegt
         */
        NOT_USED,
        /**
         * Eingang
         */
        INPUT

    }

    /**
     * Fixed at construction. Node uses it as the key in its output map and hashCode returns it, so
     * it must not change.
     */
    private final int identifier;
    /**
     * Null until setCondition is called with a value.
     */
    private Condition condition;
    /**
     * The two currents are Double and the counters are Integer. All are boxed so that null can
     * mark a value that has not been read.
     */
    private Double fuseCurrent;
    private Double highestCurrent;
    private Integer currentAboveLoggingIntervalCounter;
    private Integer turnOffCounter;
    private Integer activationCounter;
    private Integer largeCurrentStepCounter;
    private Integer openCircuitCounter;
    private Integer shortCircuitCounter;

    Output(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Two outputs are equal only when every field matches, including which fields are still unset.
     * Double.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Output other = (Output) obj;
        // Each boxed field follows one pattern: null must meet null, otherwise the boxed value's
        // equals decides.
        if (activationCounter == null) {
            if (other.activationCounter != null) {
                return false;
            }
        } else if (!activationCounter.equals(other.activationCounter)) {
            return false;
        }
        if (condition != other.condition) {
            return false;
        }
        if (currentAboveLoggingIntervalCounter == null) {
            if (other.currentAboveLoggingIntervalCounter != null) {
                return false;
            }
        } else if (!currentAboveLoggingIntervalCounter.equals(other.currentAboveLoggingIntervalCounter)) {
            return false;
        }
        if (fuseCurrent == null) {
            if (other.fuseCurrent != null) {
                return false;
            }
        } else if (!fuseCurrent.equals(other.fuseCurrent)) {
            return false;
        }
        if (highestCurrent == null) {
            if (other.highestCurrent != null) {
                return false;
            }
        } else if (!highestCurrent.equals(other.highestCurrent)) {
            return false;
        }
        // The position of this check in the chain only changes which mismatch returns false first,
        // not the result.
        if (identifier != other.identifier) {
            return false;
        }
        if (largeCurrentStepCounter == null) {
            if (other.largeCurrentStepCounter != null) {
                return false;
            }
        } else if (!largeCurrentStepCounter.equals(other.largeCurrentStepCounter)) {
            return false;
        }
        if (openCircuitCounter == null) {
            if (other.openCircuitCounter != null) {
                return false;
            }
        } else if (!openCircuitCounter.equals(other.openCircuitCounter)) {
            return false;
        }
        if (shortCircuitCounter == null) {
            if (other.shortCircuitCounter != null) {
                return false;
            }
        } else if (!shortCircuitCounter.equals(other.shortCircuitCounter)) {
            return false;
        }
        if (turnOffCounter == null) {
            if (other.turnOffCounter != null) {
                return false;
            }
        } else if (!turnOffCounter.equals(other.turnOffCounter)) {
            return false;
        }
        return true;
    }

    /**
     * Equal outputs have equal identifiers, so the identifier serves as the hash.
     */
    @Override
    public int hashCode() {
        return identifier;
    }

    public Integer getActivationCounter() {
        return activationCounter;
    }

    public Condition getCondition() {
        return condition;
    }

    public Integer getCurrentAboveLoggingIntervalCounter() {
        return currentAboveLoggingIntervalCounter;
    }

    public Double getFuseCurrent() {
        return fuseCurrent;
    }

    public Double getHighestCurrent() {
        return highestCurrent;
    }

    /**
     * The same value that Node.addOutput was called with.
     */
    public int getIdentifier() {
        return identifier;
    }

    public Integer getLargeCurrentStepCounter() {
        return largeCurrentStepCounter;
    }

    public Integer getOpenCircuitCounter() {
        return openCircuitCounter;
    }

    public Integer getShortCircuitCounter() {
        return shortCircuitCounter;
    }

    public Integer getTurnOffCounter() {
        return turnOffCounter;
    }

    void setActivationCounter(Integer activationCounter) {
        this.activationCounter = activationCounter;
    }

    /**
     * The parameter is named state but sets condition; passing null clears it.
     */
    void setCondition(Condition state) {
        this.condition = state;
    }

    void setCurrentAboveLoggingIntervalCounter(Integer currentAboveLoggingIntervalCounter) {
        this.currentAboveLoggingIntervalCounter = currentAboveLoggingIntervalCounter;
    }

    /**
     * Stores the value as the fuse current; passing null clears it.
     */
    void setFuseCurrent(Double current) {
        this.fuseCurrent = current;
    }

    void setHighestCurrent(Double highestCurrent) {
        this.highestCurrent = highestCurrent;
    }

    void setLargeCurrentStepCounter(Integer largeCurrentStepCounter) {
        this.largeCurrentStepCounter = largeCurrentStepCounter;
    }

    // The logg type is accepted but not stored.
    void setLoggType(Integer loggType) {
    }

    void setOpenCircuitCounter(Integer openCircuitCounter) {
        this.openCircuitCounter = openCircuitCounter;
    }

    void setShortCircuitCounter(Integer shortCircuitCounter) {
        this.shortCircuitCounter = shortCircuitCounter;
    }

    void setTurnOffCounter(Integer turnOffCounter) {
        this.turnOffCounter = turnOffCounter;
    }

}
