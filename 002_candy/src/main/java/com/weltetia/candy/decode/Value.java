/*
 * Abstract base for decoded values, requiring ordering, equality, numeric views and a string view.
 * toStringPretty defaults to plain toString.
 */
package com.weltetia.candy.decode;

public abstract class Value implements Comparable<Value> {

	@Override
	public abstract int compareTo(Value other);

	@Override
	public abstract boolean equals(Object obj);

	public abstract double toDouble();

	public abstract int toInt();

	public abstract long toLong();

	@Override
	public abstract String toString();

	public String toStringPretty() {
		return toString();
	}
}
