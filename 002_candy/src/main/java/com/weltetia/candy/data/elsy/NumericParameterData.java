/*
 * Describes a numeric parameter, typed FLOAT when a precision is given and INTEGER otherwise. It
 * builds a definition string that ParameterData compares across models to find conflicting
 * definitions.
 */
package com.weltetia.candy.data.elsy;

class NumericParameterData extends ParameterData {

	final String lower;
	final String upper;
	final String precision;
	final String unit;
	final String definitionString;

	NumericParameterData(String identifier, String globalIdentifier, String name, String description, String lower,
			String upper, String precision, String unit) {
		super((precision != null) ? ParameterData.Type.FLOAT : ParameterData.Type.INTEGER, identifier, globalIdentifier,
				name, description);
		this.lower = lower;
		this.upper = upper;
		this.precision = precision;
		this.unit = unit;

		// Parts are joined by single spaces and absent ones stay empty, so lower 0, upper 100, no
		// precision and unit km give "INTEGER 0 100  km".
		StringBuilder builder = new StringBuilder(type.toString());
		builder.append(' ');
		if (lower != null)
			builder.append(lower);
		builder.append(' ');
		if (upper != null)
			builder.append(upper);
		builder.append(' ');
		if (precision != null)
			builder.append(precision);
		builder.append(' ');
		if (unit != null)
			builder.append(unit);
		definitionString = builder.toString();
	}

	@Override
	String getDefinitionString() {
		return definitionString;
	}
}
