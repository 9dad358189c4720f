/*
 * Defines a timestamp parameter whose values count whole seconds since the Unix epoch, wrapping a
 * Date that holds milliseconds. Numbers and numeric text are multiplied by 1000 to build the Date.
 * Every numeric view divides by 1000 again. The pretty form prints the date in GMT through one
 * shared formatter.
 */
package com.weltetia.candy.decode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampParameter extends Parameter {

	/**
	 * A single formatter serves every TimestampValue of every TimestampParameter.
	 */
	static final DateFormat dateFormat = createDateFormat();

	private static DateFormat createDateFormat() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat;
	}

	class TimestampValue extends Value {
		private final Date value;

		TimestampValue(Date value) {
			this.value = value;
		}

		/**
		 * Compares whole seconds, falling back to string comparison when the other value's toLong
		 * throws NumberFormatException.
		 */
		@Override
		public int compareTo(Value other) {
			try {
				return Long.compare(toLong(), other.toLong());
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
			TimestampValue other = (TimestampValue) obj;
			// Timestamps from different parameter instances never compare equal.
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			// Equality uses milliseconds. Two values from createValue(Date) within the same second
			// but at different milliseconds are unequal, even though their toLong results match.
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			}
			else if (value.getTime() != other.value.getTime()) {
				return false;
			}
			return true;
		}

		private TimestampParameter getOuterType() {
			return TimestampParameter.this;
		}

		@Override
		public double toDouble() {
			// The integer division happens before widening, so 1500 ms gives 1.0 rather than 1.5.
			return value.getTime() / 1000L;
		}

		@Override
		public int toInt() {
			return (int) (value.getTime() / 1000L);
		}

		@Override
		public long toLong() {
			return value.getTime() / 1000L;
		}

		@Override
		public String toString() {
			return Long.toString(value.getTime() / 1000L);
		}

		@Override
		public String toStringPretty() {
			return dateFormat.format(value);
		}
	}

	public TimestampParameter(String identifier) {
		super(identifier);
	}

	public Value createValue(Date value) {
		if (value == null) {
			return null;
		}
		return new TimestampValue(value);
	}

	@Override
	public Value createValue(Long value) {
		if (value == null) {
			return null;
		}
		return createValue(new Date(value * 1000L));
	}

	@Override
	public Value createValue(String value) {
		try {
			if (value == null) {
				return null;
			}
			// The text must be an integer count of seconds, so "1.5" or a formatted date gives
			// null.
			return createValue(new Date(Long.parseLong(value) * 1000L));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String getRangeDescription() {
		return "UNIX Time";
	}
}
