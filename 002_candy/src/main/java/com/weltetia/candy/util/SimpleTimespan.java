/*
 * Immutable Timespan that holds its first and last second directly, built from seconds, from Time
 * values or as a snapshot of another Timespan.
 */
package com.weltetia.candy.util;

public class SimpleTimespan extends Timespan {

  private final long firstTimeSec;
  private final long lastTimeSec;

  /**
   * With only a start given, the last second is set one before the first.
   */
  public SimpleTimespan(long firstTimeSec) {
    this(firstTimeSec, firstTimeSec - 1);
  }

  public SimpleTimespan(long firstTimeSec, long lastTimeSec) {
    this.firstTimeSec = firstTimeSec;
    this.lastTimeSec = lastTimeSec;
  }

  public SimpleTimespan(Time firstTime) {
    this(firstTime.toLong());
  }

  public SimpleTimespan(Time firstTime, Time lastTime) {
    this.firstTimeSec = firstTime.toLong();
    this.lastTimeSec = lastTime.toLong();
  }

  public SimpleTimespan(Timespan other) {
    this(other.firstTimeSec(), other.lastTimeSec());
  }

  @Override
  public long firstTimeSec() {
    return firstTimeSec;
  }

  @Override
  public long lastTimeSec() {
    return lastTimeSec;
  }

}
