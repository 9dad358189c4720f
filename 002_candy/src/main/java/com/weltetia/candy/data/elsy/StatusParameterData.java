/*
 * Describes a status parameter by its allowed values and builds a definition string from the type
 * name and the values. The values are sorted, so their listing order does not create conflicts.
 */
package com.weltetia.candy.data.elsy;

import java.util.Arrays;

class StatusParameterData extends ParameterData {

	final String[] values;
	final String definitionString;

	StatusParameterData(String identifier, String globalIdentifier, String name, String description, String... values) {
		super(ParameterData.Type.STATUS, identifier, globalIdentifier, name, description);
		this.values = values;

		StringBuilder builder = new StringBuilder(type.toString());
		// Arrays.sort works in place, so the stored values array ends up sorted too; "on","off"
		// gives "STATUS off on".
		if (values.length > 0) {
			// Sort values
			Arrays.sort(values);
			// Add values
			for (String value : values) {
				builder.append(' ').append(value);
			}
		}
		definitionString = builder.toString();
	}

	@Override
	String getDefinitionString() {
		return definitionString;
	}

}
