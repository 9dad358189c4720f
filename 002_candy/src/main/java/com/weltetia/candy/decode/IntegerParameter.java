/*
 * Defines an integer parameter with inclusive bounds and an optional unit, along with the
 * IntegerValue type it produces. Numeric input outside the bounds is rejected with null. Text
 * input is clamped to the nearest bound instead. createValueIgnoreBounds skips the check, so
 * bounds and reader settings can be wrapped as values. IntegerValue reads unit from its enclosing
 * parameter, so each value prints with the unit of the parameter that created it.
 */
package com.weltetia.candy.decode;

public class IntegerParameter extends Parameter {

	class IntegerValue extends Value {
		private final long value;

		IntegerValue(long value) {
			this.value = value;
		}

		/**
		 * Compares numerically when the other value converts through toLong. If that throws
		 * NumberFormatException, it falls back to comparing decimal strings, where "10" sorts
		 * before "9".
		 */
		@Override
		public int compareTo(Value other) {
			try {
				return Long.compare(value, other.toLong());
			} catch (NumberFormatException e) {
				return toString().compareTo(other.toString());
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
			IntegerValue other = (IntegerValue) obj;
			// Values from different IntegerParameter instances are never equal, even when they
			// hold the same number.
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (value != other.value) {
				return false;
			}
			return true;
		}

		private IntegerParameter getOuterType() {
			return IntegerParameter.this;
		}

		@Override
		public double toDouble() {
			return value;
		}

		@Override
		public int toInt() {
			// The narrowing cast keeps only the low 32 bits of the long.
			return (int) value;
		}

		@Override
		public long toLong() {
			return value;
		}

		@Override
		public String toString() {
			return Long.toString(value);
		}

		@Override
		public String toStringPretty() {
			if (unit == null) {
				return toString();
			}
			else {
				StringBuilder builder = new StringBuilder();
				builder.append(toString());
				builder.append(" ");
				builder.append(unit);
				return builder.toString();
			}
		}
	}

	private final long lower;
	private final long upper;
	/**
	 * Read by IntegerValue.toStringPretty and getRangeDescription, which add " unit" only when
	 * this is non-null.
	 */
	private final String unit;

	public IntegerParameter(String identifier,
		Long lower, Long upper, String unit)
	{
		super(identifier);
		// A null bound means the parameter is unbounded on that side.
		this.lower = (lower == null ? Long.MIN_VALUE : lower);
		this.upper = (upper == null ? Long.MAX_VALUE : upper);
		// An empty unit is stored as null, so neither the pretty string nor the range description
		// gets a trailing space.
		this.unit = ((unit == null || ! unit.isEmpty()) ? unit : null);
	}

	@Override
	public Value createValue(Long value) {
		if (value == null) {
			return null;
		}
		else if (lower <= value && value <= upper) {
			return new IntegerValue(value);
		}
		else {
			return null;
		}
	}

	@Override
	public Value createValue(String value) {
		try {
			if (value == null) {
				return null;
			}
			Long v = Long.parseLong(value);
			// Out-of-range text is clamped rather than rejected: with bounds [0, 100], "150"
			// yields 100 and "-5" yields 0.
			if (v < lower) {
				return createValue(lower);
			}
			else if (v > upper) {
				return createValue(upper);
			}
			else {
				return createValue(v);
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Value createValueIgnoreBounds(long value) {
		return new IntegerValue(value);
	}

	public Value getLower() {
		return createValueIgnoreBounds(lower);
	}

	@Override
	public String getRangeDescription() {
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(getLower()).append(", ").append(getUpper()).append("]");
		if (unit != null) {
			builder.append(" ").append(unit);
		}
		return builder.toString();
	}

	public String getUnit() {
		return unit;
	}

	public Value getUpper() {
		return createValueIgnoreBounds(upper);
	}
}
