/*
 * Integer parameter shown in upper-case hex. It raises the lower bound to at least 0, sets the
 * upper bound to Long.MAX_VALUE when none is given, and derives a zero-padded width from the upper
 * bound, so every in-range value prints with the same number of digits. HexValue instances compare
 * and test equality by exact value within the same parameter.
 */
package com.weltetia.candy.decode;

public class HexParameter extends Parameter {

  class HexValue extends Value {

    private final long value;

    HexValue(long value) {
      this.value = value;
    }

    @Override
    public int compareTo(Value o) {
      try {
        return Long.compare(value, o.toLong());
      }
      catch (NumberFormatException e) {
        // Falls back to text comparison when the other value cannot give a long.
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
      HexValue other = (HexValue) obj;
      if (!getOuterType().equals(other.getOuterType())) {
        return false;
      }
      if (value != other.value) {
        return false;
      }
      return true;
    }

    private HexParameter getOuterType() {
      return HexParameter.this;
    }

    @Override
    public double toDouble() {
      return value;
    }

    @Override
    public int toInt() {
      return (int) value;
    }

    @Override
    public long toLong() {
      return value;
    }

    @Override
    public String toString() {
      return String.format(formatString, Long.valueOf(value & 0xffffffffffffffffL));
    }
  }

  private static String createFormatString(double upper) {
    // The digit count is the smallest n with 16^n greater than upper: upper 1000 gives 3 and the
    // format "%03X", so 1000 prints as 3E8 and 5 as 005.
    int nBytes = (int) Math.ceil(Math.log(upper + 1) / Math.log(16));
    return "%0" + nBytes + "X";
  }

  private final long lower;

  private final long upper;

  private final String formatString;

  public HexParameter(String identifier, Long lower, Long upper) {
    super(identifier);
    this.lower = lower == null ? 0 : Math.max(lower.longValue(), 0);
    this.upper = upper == null ? Long.MAX_VALUE : upper.longValue();
    formatString = createFormatString(this.upper);
  }

  @Override
  public Value createValue(Long value) {
    if (value == null) {
      return null;
    }

    if ((lower <= value) && (value <= upper)) {
      return new HexValue(value);
    }

    return null;
  }

  @Override
  public Value createValue(String value) {
    try {
      if (value == null) {
        return null;
      }
      // Text is read as base 16 and clamped: with range 0 to 1000, "FFF" gives 1000, "-1" gives 0
      // and "G" gives null.
      Long v = Long.parseLong(value, 16);
      if (v < lower) {
        return createValue(Long.valueOf(lower)); // löst HexValue-Konstruktion aus.
      }
      if (v > upper) {
        return createValue(Long.valueOf(upper));
      }
      return createValue(v);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public Value getLower() {
    // Returns null if lower exceeds upper, since createValue enforces the range.
    return createValue(Long.valueOf(lower));
  }

  @Override
  public String getRangeDescription() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("[").append(getLower()).append(", ").append(getUpper()).append("]");
    return stringBuilder.toString();
  }

  public Value getUpper() {
    return createValue(Long.valueOf(upper));
  }
}
