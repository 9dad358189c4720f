/*
 * Represents one entry of a status map as a Value: the numeric conversions return the status
 * number, and toString returns its text. Equality and hashing use both the number and the text, so
 * two entries with the same number but different texts stay distinct.
 */
package com.weltetia.candy.decode;

/**
 * A status number with its text. One instance is shared by every parameter that uses its status
 * map.
 */
public class StatusValue extends Value {
	private final int value;
	private final String text;

	StatusValue(int value, String text) {
		this.value = value;
		this.text = text;
	}

	@Override
	public int compareTo(Value other) {
		// Compares by number whenever the other value converts to a long. A StringParameter value
		// whose text is not numeric throws NumberFormatException from toLong, and then the two
		// texts are compared instead.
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
		StatusValue other = (StatusValue) obj;
		if (value != other.value) {
			return false;
		}
		if (text == null) {
			return other.text == null;
		}
		return text.equals(other.text);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals checks, so equal values hash alike; a null text
		// adds 0.
		return 31 * value + (text == null ? 0 : text.hashCode());
	}

	@Override
	public double toDouble() {
		return value;
	}

	@Override
	public int toInt() {
		return value;
	}

	@Override
	public long toLong() {
		return value;
	}

	@Override
	public String toString() {
		return text;
	}
}
