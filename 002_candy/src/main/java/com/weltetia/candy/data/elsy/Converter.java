/*
 * Abstract mapping from a raw long value to a double, a long or text; toStringPretty gives plain
 * toString unless a subclass overrides it.
 */
package com.weltetia.candy.data.elsy;

public abstract class Converter
{
	@Override
	public abstract boolean equals(Object obj);

	public abstract int getSize();

	public abstract Long[] listX();

	public abstract Double toDouble(long x);

	public abstract Long toLong(long x);

	public abstract String toString(long x);

	public String toStringPretty(long x)
	{
		return toString(x);
	}
}
