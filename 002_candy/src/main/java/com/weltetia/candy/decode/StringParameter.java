/*
 * Turns raw text into a Value for a parameter whose values are strings. The inner StringValue
 * keeps the text, orders itself by text, and parses the text only when a numeric conversion is
 * asked for.
 */
package com.weltetia.candy.decode;

public class StringParameter extends Parameter {

	class StringValue extends Value {
		private final String value;

		StringValue(String value) {
			this.value = value;
		}

		@Override
		public int compareTo(Value other) {
			// Orders by text, not by number, so "10" sorts before "9".
			return toString().compareTo(other.toString());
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
			StringValue other = (StringValue) obj;
			// Values that belong to different parameter instances are never equal, even when their
			// texts match.
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			return value.equals(other.value);
		}

		private StringParameter getOuterType() {
			return StringParameter.this;
		}

		@Override
		public double toDouble() {
			// Non-numeric text makes each of these conversions throw NumberFormatException, which
			// StatusValue.compareTo catches before it falls back to comparing texts.
			return Double.parseDouble(value);
		}

		@Override
		public int toInt() {
			return Integer.parseInt(value);
		}

		@Override
		public long toLong() {
			return Long.parseLong(value);
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public StringParameter(String identifier) {
		super(identifier);
	}

	@Override
	public Value createValue(String value) {
		// A null input gives no value at all rather than a value wrapping null, so the equals
		// method never meets a null field.
		if (value == null) {
			return null;
		}
		return new StringValue(value);
	}
}
