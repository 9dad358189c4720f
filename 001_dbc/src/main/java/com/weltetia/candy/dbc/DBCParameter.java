/*
 * A mutable record for one DBC signal. The message identifier, abbreviation and name and the
 * signal name are fixed when the SG_ row is read. Later rows fill the other fields.
 */
package com.weltetia.candy.dbc;

import com.weltetia.candy.decode.Group;

import java.util.Map;
import java.util.TreeMap;

/**
 * Intermediate view of a DBC signal parameter
 */
class DBCParameter {
	final long messageIdentifier;
	final String messageAbbreviation;
	final String messageName;
	final String name;
	int position;
	int length;
	boolean isBigEndian = false;
	boolean isSigned = false;
	double offset;
	double resolution;
	double min;
	double max;
	String unit;
	String funnyDirective;
	String funnyMessageReference;
	int number; // SPN
	String description; // Full explanation
	Group weltetiaGroup;
	/**
	 * Maps each raw value to its label, filled from VAL_ rows. As a TreeMap it iterates in
	 * ascending raw-value order, and empty labels are never stored.
	 */
	final Map<Integer, String> map = new TreeMap<>();

	DBCParameter(long messageIdentifier, String messageAbbreviation,
			String messageName, String name) {
		this.messageIdentifier = messageIdentifier;
		this.messageAbbreviation = messageAbbreviation;
		this.messageName = messageName;
		this.name = name;
	}
}
