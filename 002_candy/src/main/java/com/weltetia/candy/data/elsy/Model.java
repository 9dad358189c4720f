/*
 * Wraps an int model number. compareTo, equals and hashCode use only that number, so the order
 * agrees with equality, and Integer.compare avoids the overflow that subtraction could give.
 */
package com.weltetia.candy.data.elsy;

/**
 * An ELSY model, identified by its number alone; models sort by ascending number.
 */
public class Model implements Comparable<Model>
{
	private final int identifier;

	public Model(int identifier)
	{
		this.identifier = identifier;
	}

	@Override
	public int compareTo(Model other)
	{
		return Integer.compare(identifier, other.identifier);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return identifier == ((Model) obj).identifier;
	}

	public int getIdentifier()
	{
		return identifier;
	}

	@Override
	public int hashCode()
	{
		return identifier;
	}
}
