/*
 * Floating-point parameter type that holds the allowed range, a precision and an optional unit. It
 * creates FloatValue instances that format, compare and test equality according to that precision.
 * createValue(Double) rejects out-of-range numbers with null, while createValue(String) clamps
 * parsed text to the bounds. createValueIgnoreBounds serves the limits and reader offsets, which
 * may lie outside the range.
 */
package com.weltetia.candy.decode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FloatParameter extends Parameter {

  class FloatValue extends Value {

    private final double value;

    FloatValue(double value) {
      this.value = value;
    }

    @Override
    public int compareTo(Value o) {
      try {
        return Double.compare(value, o.toDouble());
      }
      catch (NumberFormatException e) {
        // Falls back to comparing formatted text when the other value cannot give a double.
        return toString().compareTo(o.toString());
      }
    }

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
      FloatValue other = (FloatValue) obj;
      if (!getOuterType().equals(other.getOuterType())) {
        return false;
      }
      // Equality is a tolerance test: with precision 0.1, values 1.00 and 1.05 are equal, and
      // values of different FloatParameter instances never are.
      return Math.abs(value - other.value) < precision;
    }

    private FloatParameter getOuterType() {
      return FloatParameter.this;
    }

    @Override
    public double toDouble() {
      return value;
    }

    @Override
    public int toInt() {
      return (int) Math.round(value);
    }

    @Override
    public long toLong() {
      return Math.round(value);
    }

    @Override
    public String toString() {
      return decimalFormat.format(value);
    }

    @Override
    public String toStringPretty() {
      if (unit == null) {
        return toString();
      }
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(toString());
      stringBuilder.append(" ");
      stringBuilder.append(unit);
      return stringBuilder.toString();
    }
  }

  /**
   * Adds one fraction digit per factor of ten until the precision reaches 1: precision 0.5 gives
   * "0.0", 0.05 gives "0.00", and 1 gives "0" with no fraction. The separator is always a dot and
   * grouping is off, whatever the default locale.
   */
  private static DecimalFormat createDecimalFormat(double precision) {
    String formatString = "0";
    double p = precision;
    if ((0 < p) && (p < 1)) {
      formatString += '.';
      while (p < 1) {
        p *= 10;
        formatString += '0';
      }
    }
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    DecimalFormat decimalFormat = new DecimalFormat(formatString, dfs);
    decimalFormat.setGroupingUsed(false);
    return decimalFormat;
  }

  private final double lower;
  private final double upper;

  private final double precision;

  private final DecimalFormat decimalFormat;
  private final String unit;

  public FloatParameter(String identifier, Double lower, Double upper, Double precision, String unit) {
    super(identifier);

    this.lower = lower == null ? Double.NEGATIVE_INFINITY : lower.doubleValue();
    this.upper = upper == null ? Double.POSITIVE_INFINITY : upper.doubleValue();

    // A missing precision, or one outside the open interval (0, 1), becomes 1, so values print as
    // integers.
    this.precision = (precision != null) && (0 < precision.doubleValue()) && (precision.doubleValue() < 1) ? precision
        .doubleValue() : 1;

    decimalFormat = createDecimalFormat(this.precision);
    // An empty unit string is stored as null so no trailing blank is printed.
    this.unit = (unit == null) || !unit.isEmpty() ? unit : null;
  }

  @Override
  public Value createValue(Double value) {
    if (value == null) {
      return null;
    }

    if ((lower <= value) && (value <= upper)) {
      return new FloatValue(value);
    }

    return null;
  }

  /**
   * Werte außerhalb des Wertebereichs werden auf die Grenzen gesetzt.
   */
  @Override
  public Value createValue(String value) {
    try {
      if (value == null) {
        return null;
      }
      // Example with range 0 to 100: "150" yields 100, "-3" yields 0 and "abc" yields null. "NaN"
      // parses but fails the range check and yields null.
      Double v = Double.parseDouble(value);
      if (v < lower) {
        return createValue(Double.valueOf(lower)); // löst FloatValue-Konstruktion aus.
      }
      if (v > upper) {
        return createValue(Double.valueOf(upper));
      }
      return createValue(v);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  Value createValueIgnoreBounds(Double value) {
    if (value == null) {
      return null;
    }
    return new FloatValue(value);
  }

  public Value getLower() {
    return createValueIgnoreBounds(Double.valueOf(lower));
  }

  public Value getPrecision() {
    return createValueIgnoreBounds(Double.valueOf(precision));
  }

  @Override
  public String getRangeDescription() {
    StringBuilder stringBuilder = new StringBuilder();
    // E.g. range 0 to 100 with precision 0.1 and unit V gives "[0.0, 100.0] V".
    stringBuilder.append("[").append(getLower()).append(", ").append(getUpper()).append("]");
    if (unit != null) {
      stringBuilder.append(" ").append(unit);
    }
    return stringBuilder.toString();
  }

  public String getUnit() {
    return unit;
  }

  public Value getUpper() {
    return createValueIgnoreBounds(Double.valueOf(upper));
  }
}
