/*
 * Holds what was seen for one decoded parameter: its first and latest value, the timespan from
 * first to latest sample, and two counters. The firstValue and parameter fields are fixed, while
 * lastValue, the counters and the end of the timespan change as samples arrive.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

class ParameterState {

    private Timespan timespan;

    final Parameter parameter;

    final Value firstValue;

    Value lastValue;

    int counter;

    int counterUpdate;

    ParameterState(Parameter parameter, Timespan timespan,
            Value firstValue, Value lastValue, int counter, int counterUpdate) {
       this.timespan = timespan;
       this.parameter = parameter;
       this.counter = counter;
       this.counterUpdate = counterUpdate;
       this.firstValue = firstValue;
       this.lastValue = lastValue;
    }

    /**
     * A single sample gives a zero-length timespan, the same first and last value, and both
     * counters at 1.
     */
    ParameterState(Parameter parameter, Time time, Value value) {
        this(parameter,new SimpleTimespan(time,time),value,value,1,1);
    }

    Timespan getTimespan() {
        return this.timespan;
    }

    /**
     * The timespan is replaced by a new one that keeps the first time, so only the end moves.
     */
    void setLastTime(long timeSec) {
        this.timespan = new SimpleTimespan(timespan.firstTimeSec(),timeSec);
    }
}
