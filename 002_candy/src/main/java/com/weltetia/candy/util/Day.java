/*
 * Represents a calendar date as a Calendar fixed at midnight UTC, so equality, hashing and
 * ordering come down to comparing epoch milliseconds. Days come from the current time, a Date,
 * 1-based numbers or parsed "yyyy-MM-dd" and "yyyyMMdd" text, and addDay returns new instances
 * instead of changing the held calendar. getLocalMidnightUTC re-creates the same date in the
 * default zone, and getAge and getLocalMidnight build on it.
 */
package com.weltetia.candy.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Day implements Comparable<Day> {

  /**
   * The lowercase names from toString are the exact strings parseWeekDay accepts.
   */
  public enum WeekDay {

    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    @Override
    public String toString() {
      switch (this) {
      case MONDAY:
        return "monday";
      case TUESDAY:
        return "tuesday";
      case WEDNESDAY:
        return "wednesday";
      case THURSDAY:
        return "thursday";
      case FRIDAY:
        return "friday";
      case SATURDAY:
        return "saturday";
      case SUNDAY:
        return "sunday";
      default:
        return null;
      }
    }
  }

  /**
   * A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe, is
   * shared. UTC matches the held calendar, so the calendar's own date is printed.
   */
  private static DateFormat createDateFormat() {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat;
  }

  private static DateFormat createDateFormatFileName() {
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat;
  }

  public static Day parseDay(String dayString) throws CandyException {
    if (dayString == null) {
      throw new CandyException("Invalid day string");
    }

    try {
      // Removing hyphens and keeping the first 8 characters lets both text forms through and
      // ignores anything after the date. A non-digit among those 8 makes parseInt fail, which ends
      // as a CandyException.
      String dateString = dayString.replace("-", "");
      if (dateString.length() < 8) {
        throw new CandyException("Invalid length");
      }

      dateString = dateString.substring(0, 8);
      int dateNumber = Integer.parseInt(dateString);

      // For a number ending in 1231, % 10000 / 100 gives month 12 and % 100 gives day 31.
      int month = dateNumber % 10000 / 100;
      if (1 > month || month > 12) {
        throw new CandyException("Invalid month");
      }

      int day = dateNumber % 100;
      if (1 > day || day > 31) {
        throw new CandyException("Invalid day");
      }

      Date midnightDate = createDateFormatFileName().parse(dateString);

      Calendar calendar = Calendar.getInstance();
      calendar.clear();
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTime(midnightDate);
      return new Day(calendar);
    } catch (ParseException | NumberFormatException ex) {
      throw new CandyException("Invalid day string");
    }
  }

  /**
   * The match is case-sensitive, and a null argument throws NullPointerException from equals.
   */
  public static WeekDay parseWeekDay(String weekDayString) throws CandyException {

    if (weekDayString.equals("monday")) {
      return WeekDay.MONDAY;
    }
    if (weekDayString.equals("tuesday")) {
      return WeekDay.TUESDAY;
    }
    if (weekDayString.equals("wednesday")) {
      return WeekDay.WEDNESDAY;
    }
    if (weekDayString.equals("thursday")) {
      return WeekDay.THURSDAY;
    }
    if (weekDayString.equals("friday")) {
      return WeekDay.FRIDAY;
    }
    if (weekDayString.equals("saturday")) {
      return WeekDay.SATURDAY;
    }
    if (weekDayString.equals("sunday")) {
      return WeekDay.SUNDAY;
    }

    throw new CandyException("Invalid weekday string '" + weekDayString + "'");
  }

  /**
   * Holds midnight UTC of the date and is never changed after construction; addDay clones it.
   */
  private final Calendar calendar;

  public Day() {
    this(new Date());
  }

  private Day(Calendar calendar) {
    this.calendar = calendar;
  }

  /**
   * The fields are read in the default zone, then the calendar is cleared and set to those fields
   * at 00:00 UTC, so two Dates on the same local day give equal Days.
   */
  public Day(Date date) {
    calendar = Calendar.getInstance();
    calendar.setTime(date);

    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int monthDay = calendar.get(Calendar.DAY_OF_MONTH);

    calendar.clear();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

    calendar.set(year, month, monthDay, 0, 0, 0);
  }

  /**
   * month is 1-based, as getMonth returns it, and is shifted to Calendar's 0-based month.
   */
  public Day(int year, int month, int monthDay) {
    calendar = Calendar.getInstance();
    calendar.clear();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

    calendar.set(year, month - 1, monthDay, 0, 0, 0);
  }

  /**
   * Calendar.add rolls over months and years, so adding 1 to the 31st of a 31-day month gives the
   * 1st of the next month; negative counts go back.
   */
  public Day addDay(int dayCounter) {
    Calendar calendar = (Calendar) this.calendar.clone();
    calendar.add(Calendar.DAY_OF_MONTH, dayCounter);

    return new Day(calendar);
  }

  @Override
  public int compareTo(Day other) {
    if (calendar.getTimeInMillis() < other.calendar.getTimeInMillis()) {
      return -1;
    }
    if (calendar.getTimeInMillis() > other.calendar.getTimeInMillis()) {
      return 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object otherObject) {
    if (otherObject == null) {
      return false;
    }
    if (otherObject.getClass() != getClass()) {
      return false;
    }
    Day other = (Day) otherObject;
    return (other.calendar.getTimeInMillis() == calendar.getTimeInMillis());
  }

  @Override
  public int hashCode() {
    return Long.hashCode(calendar.getTimeInMillis());
  }

  /**
   * Whole days from this to now, negative if now is earlier. The difference is rounded, so a day
   * shortened or lengthened by a daylight saving change still counts as one.
   */
  public int getAge(Day now) {
    // A 23-hour day gives 82800 / 86400 ≈ 0.96 here, which rounds to 1.
    final long nowUTC = now.getLocalMidnightUTC();
    final long thisUTC = getLocalMidnightUTC();

    // 1 day = 86400 seconds
    return (int) Math.round((nowUTC - thisUTC) / 86400.0);
  }

  /**
   * The seconds value is scaled back to milliseconds.
   */
  public Date getLocalMidnight() {
    return new Date(getLocalMidnightUTC() * 1000L);
  }

  /**
   * Rebuilds this date at 12:00 in the default zone and subtracts 12 hours, giving local midnight
   * in epoch seconds.
   */
  public long getLocalMidnightUTC() {
    Calendar noon = Calendar.getInstance();
    noon.clear();
    noon.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 12, 0);

    return noon.getTimeInMillis() / 1000L - 12L * 3600L;
  }

  public int getMonth() {
    return calendar.get(Calendar.MONTH) + 1;
  }

  public int getMonthDay() {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public WeekDay getWeekDay() {
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    switch (dayOfWeek) {
    case Calendar.MONDAY:
      return WeekDay.MONDAY;
    case Calendar.TUESDAY:
      return WeekDay.TUESDAY;
    case Calendar.WEDNESDAY:
      return WeekDay.WEDNESDAY;
    case Calendar.THURSDAY:
      return WeekDay.THURSDAY;
    case Calendar.FRIDAY:
      return WeekDay.FRIDAY;
    case Calendar.SATURDAY:
      return WeekDay.SATURDAY;
    case Calendar.SUNDAY:
      return WeekDay.SUNDAY;
    default:
      break;
    }

    return null;
  }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  /**
   * Gives the same date as toString without hyphens, a form parseDay also accepts.
   */
  public String toFilenameString() {
    return createDateFormatFileName().format(calendar.getTime());
  }

  @Override
  public String toString() {
    return createDateFormat().format(calendar.getTime());
  }
}
