/*
 * Wraps a signed number of seconds with ordering, equality and "HH:MM:SS" text. parse reads the
 * same form back, and the package-level set lets code in this package change the value.
 */
package com.weltetia.candy.util;

public class Time implements Comparable<Time> {

  @Deprecated
  public static String formatSeconds(long seconds) {
    return formatSecondsInternal(seconds);
  }

  /**
   * A simple representation of the format HH:MM:SS
   * 
   * @param seconds
   *          It's a long :)
   * @return The time as string formated as HH:MM:SS
   */
  private static String formatSecondsInternal(long seconds) {

    String format = "%02d";

    // Digits come from the absolute value and one sign is prefixed. Hours are not capped at 24, so
    // 90061 gives "25:01:01" and -5400 gives "-01:30:00".
    long secs = (seconds > 0) ? seconds : -seconds;

    String secondStr = String.format(format, secs % 60);
    String minuteStr = String.format(format, (secs % 3600) / 60);
    String hourStr = String.format(format, secs / 3600);

    if (seconds < 0) {
      return "-" + hourStr + ":" + minuteStr + ":" + secondStr;
    } else {
      return hourStr + ":" + minuteStr + ":" + secondStr;
    }
  }

  /**
   * Accepts "H:M" or "H:M:S". A leading '-' on the hours negates the whole value, so "-01:30"
   * gives -(3600 + 1800) = -5400, and tokens after the third are ignored.
   */
  public static Time parse(String timeString) throws CandyException {
    if (timeString == null) {
      throw new CandyException("Invalid time string");
    }

    String[] tokens = timeString.split(":");

    if (tokens.length < 2) {
      throw new CandyException("Invalid time string '" + timeString + "'");
    }

    try {
      final String hourString = tokens[0];

      int signum = hourString.startsWith("-") ? -1 : 1;
      int hours = Math.abs(Integer.parseInt(hourString));

      int minutes = Integer.parseInt(tokens[1]);

      int seconds = (tokens.length <= 2) ? 0 : Integer.parseInt(tokens[2]);

      return new Time(signum * (hours * 3600 + minutes * 60 + seconds));
    } catch (NumberFormatException e) {
      throw new CandyException("Invalid time string '" + timeString + "'");
    }
  }

  private long seconds;

  public Time(long seconds) {
    this.seconds = seconds;
  }

  public Time(Time other) {
    this.seconds = other.seconds;
  }

  @Override
  public int compareTo(Time other) {
    return Long.compare(seconds, other.seconds);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Time other = (Time) obj;
    if (seconds != other.seconds)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (seconds ^ (seconds >>> 32));
    return result;
  }

  void set(long seconds) {
    this.seconds = seconds;
  }

  /**
   * A narrowing cast that keeps only the low 32 bits of the seconds.
   */
  public int toInt() {
    return (int) seconds;
  }

  public long toLong() {
    return seconds;
  }

  @Deprecated
  public int toSeconds() {
    return toInt();
  }

  @Override
  public String toString() {
    return formatSecondsInternal(seconds);
  }

}
