/*
 * A Timespan whose start and end each carry an operation state, with fixed lowercase text forms
 * for the states that parseState and getStateString convert in both directions.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

class OperationTimespan extends Timespan
{
    enum State
    {
        DAYSHIFT, DETECTED, INTERRUPT
    }

    /**
     * A null state throws NullPointerException at the switch; the default branch cannot be reached
     * with the three constants.
     */
    static String getStateString(State state)
    {
        switch (state)
        {
        case DAYSHIFT:
            return "dayshift";
        case DETECTED:
            return "detected";
        case INTERRUPT:
            return "interrupt";
        default:
            return null;
        }
    }

    /**
     * Matching is exact and case-sensitive, so only the three strings produced by getStateString
     * are accepted; null and anything else throw CandyException.
     */
    static State parseState(String string)
        throws CandyException
    {
        String errorString = "Invalid operation state string";

        if (string == null)
        {
            throw new CandyException(errorString);
        }

        if (string.equals("dayshift"))
        {
            return State.DAYSHIFT;
        }
        if (string.equals("detected"))
        {
            return State.DETECTED;
        }
        if (string.equals("interrupt"))
        {
            return State.INTERRUPT;
        }

        throw new CandyException(errorString + " '" + string + "'");
    }

    private final long firstTimeSec;

    /**
     * The end state and time are package-private and mutable so code in this package can extend
     * the span, while the start time is final.
     */
    State firstState;

    State lastState;

    long lastTimeSec;

    /**
     * A new span has zero length: the end equals the start in both time and state.
     */
    OperationTimespan(State state, long timeSec)
    {
        this.firstTimeSec = timeSec;
        this.firstState = state;

        this.lastTimeSec = this.firstTimeSec;
        this.lastState = state;
    }

    OperationTimespan(State state, Time time)
    {
        this(state, time.toLong());
    }

    @Override
    public long firstTimeSec()
    {
        return firstTimeSec;
    }

    String getFirstStateString()
    {
        return getStateString(this.firstState);
    }

    String getLastStateString()
    {
        return getStateString(this.lastState);
    }

    @Override
    public long lastTimeSec()
    {
        return lastTimeSec;
    }
}
