/*
 * Holds a two-way mapping between integer codes and text names. Each pair is stored once as a
 * StatusValue that both maps point to. put keeps the mapping one-to-one and rejects conflicting
 * definitions. Equality requires the same identifier and matching values.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.util.CandyException;

import java.util.HashMap;
import java.util.Map;

class StatusMap {

	private final String identifier;

	/**
	 * This map and stringMap share the same StatusValue objects, and put always fills them
	 * together.
	 */
	private final Map<Integer, StatusValue> intMap = new HashMap<>();

	private final Map<String, StatusValue> stringMap = new HashMap<>();

	StatusMap() {
		this(null);
	}

	StatusMap(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatusMap other = (StatusMap) obj;
		if (identifier == null) {
			if (other.identifier != null)
				return false;
		}
		else if (!identifier.equals(other.identifier))
			return false;
		return matches(other);
	}

	public StatusValue get(int value) {
		return intMap.get(value);
	}

	public StatusValue get(String value) {
		return stringMap.get(value);
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isEmpty() {
		// Only intMap is checked, which is enough because put always adds to both maps.
		return intMap.isEmpty();
	}

	public StatusValue[] list() {
		return intMap.values().toArray(new StatusValue[0]);
	}

	public Integer[] listIntegers() {
		return intMap.keySet().toArray(new Integer[0]);
	}

	public String[] listStrings() {
		return stringMap.keySet().toArray(new String[0]);
	}

	/**
	 * Checks that the counts agree, then compares the values pairwise in the order each map's
	 * values() returns them.
	 */
	public boolean matches(StatusMap other) {
		StatusValue[] thisList = list();
		StatusValue[] otherList = other.list();
		if (thisList.length != otherList.length) {
			return false;
		}
		for (int i = 0; i < thisList.length; i++) {
			if (!thisList[i].equals(otherList[i])) {
				return false;
			}
		}
		return true;
	}

	void put(int intValue, String stringValue) throws CandyException {
		// Re-adding an existing pair returns silently, and any clash throws. Example: after put(1,
		// "ON"), put(1, "ON") returns, while put(1, "OFF") throws because the stored item is not
		// equal to the null found for "OFF".
		StatusValue item = intMap.get(intValue);
		if (item != null) {
			if (item.equals(stringMap.get(stringValue))) {
				return;
			}
			else {
				throw new CandyException("Multiply defined status");
			}
		}
		item = stringMap.get(stringValue);
		if (item != null) {
			if (item.equals(intMap.get(intValue))) {
				return;
			}
			else {
				throw new CandyException("Multiply defined status");
			}
		}
		item = new StatusValue(intValue, stringValue);
		intMap.put(intValue, item);
		stringMap.put(stringValue, item);
	}
}
