/*
 * A parameter whose values are the named states of a StatusMap, looked up by integer code or by
 * name. Unknown codes or names yield null, and the range description lists every state.
 */
package com.weltetia.candy.decode;

public class StatusParameter extends Parameter {

	final StatusMap statusMap;

	StatusParameter(String identifier, StatusMap statusMap) {
		super(identifier);
		this.statusMap = statusMap;
	}

	@Override
	public Value createValue(Long value) {
		if (value == null) {
			return null;
		}
		// intValue keeps only the low 32 bits, so the long code is narrowed before lookup.
		return statusMap.get(value.intValue());
	}

	@Override
	public Value createValue(String value) {
		if (value == null) {
			return null;
		}
		return statusMap.get(value);
	}

	@Override
	public String getRangeDescription() {
		// Builds a brace-wrapped, comma-separated list such as {a, b}, in the order of the map's
		// value iteration.
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		boolean isAppending = false;
		for (StatusValue v : statusMap.list()) {
			if (isAppending) {
				builder.append(", ");
			}
			else {
				isAppending = true;
			}
			builder.append(v.toString());
		}
		builder.append("}");
		return builder.toString();
	}

	public boolean hasMapping(StatusMap statusMap) {
		return this.statusMap.matches(statusMap);
	}

	public Integer[] listIntegers() {
		return statusMap.listIntegers();
	}

	public String[] listStrings() {
		return statusMap.listStrings();
	}

	public StatusValue[] listValues() {
		return statusMap.list();
	}
}
