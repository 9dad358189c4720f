/*
 * Holds one function's identifiers and converter and passes each conversion straight to the
 * converter. Equality covers all four fields while hashing skips the converter, which still gives
 * equal objects equal hashes.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.elsy.Function;

import java.util.Objects;

/**
 * The global identifier, name and converter of one ELSY function in a model.
 */
public class FunctionData
{
	private final Function function;
	private final String globalIdentifier;
	private final String name;
	/**
	 * Package-private, so classes in this package can reach it. If it is null, every to-method
	 * throws NullPointerException, and hasMapConverter returns false.
	 */
	final Converter converter;

	public FunctionData(Function function, String globalIdentifier, String name, Converter converter)
	{
		this.function = function;
		this.globalIdentifier = globalIdentifier;
		this.name = name;
		this.converter = converter;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		FunctionData other = (FunctionData) obj;
		return Objects.equals(function, other.function)
			&& Objects.equals(globalIdentifier, other.globalIdentifier)
			&& Objects.equals(name, other.name)
			&& Objects.equals(converter, other.converter);
	}

	public Function getFunction()
	{
		return function;
	}

	public String getGlobalIdentifier()
	{
		return globalIdentifier;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The converter is left out: its classes keep Object's hash code.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(function, globalIdentifier, name);
	}

	public boolean hasMapConverter()
	{
		return converter instanceof MapConverter;
	}

	/**
	 * Each to-method hands the raw value x unchanged to the converter.
	 */
	public Double toDouble(long x)
	{
		return converter.toDouble(x);
	}

	public Long toLong(long x)
	{
		return converter.toLong(x);
	}

	public String toString(long x)
	{
		return converter.toString(x);
	}

	public String toStringPretty(long x)
	{
		return converter.toStringPretty(x);
	}
}
