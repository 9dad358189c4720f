/*
 * Base class for decoded parameters, holding an identifier, a multilingual name and description,
 * and an optional abbreviation, reference and elsy identifier. Subclasses override createValue and
 * getRangeDescription. The base versions return null, so a plain Parameter produces no values. The
 * Double and Integer overloads convert to long and defer to the Long overload.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.util.MultiLingualText;

public class Parameter {

	private final String identifier;
	final MultiLingualText name = new MultiLingualText();
	final MultiLingualText description = new MultiLingualText();
	private String abbreviation;
	private String reference;
	private String elsyIdentifier;

	Parameter(String identifier) {
		this.identifier = identifier;
		this.reference = null;
		this.elsyIdentifier = null;
	}

	public Value createValue(Double value) {
		if (value == null) {
			return null;
		}
		else {
			// longValue truncates toward zero, so 2.9 becomes 2 before reaching the subclass's
			// Long overload.
			return createValue(value.longValue());
		}
	}

	public Value createValue(Integer value) {
		if (value == null) {
			return null;
		}
		else {
			// Widening to long routes integer input through the same rules as long input.
			return createValue(value.longValue());
		}
	}

	public Value createValue(Long value) {
		// Default implementation does nothing.
		return null;
	}

	public Value createValue(String value) {
		// Default implementation does nothing.
		return null;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public MultiLingualText getDescription() {
		return description;
	}

	public String getElsyIdentifier() {
		return elsyIdentifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public MultiLingualText getName() {
		return name;
	}

	public String getRangeDescription() {
		// Default implementation does nothing.
		return null;
	}

	public String getReference() {
		return reference;
	}

	void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	void setElsyIdentifier(String elsyIdentifier) {
		this.elsyIdentifier = elsyIdentifier;
	}

	void setReference(String reference) {
		this.reference = reference;
	}

	@Override
	public String toString() {
		// Returns the identifier itself, so two parameters with equal identifiers print the same
		// way.
		return identifier;
	}
}
