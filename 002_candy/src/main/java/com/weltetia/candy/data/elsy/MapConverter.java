package com.weltetia.candy.data.elsy;

import java.util.TreeMap;

/**
 * Converter for integer values that are mapped to strings
 */
public class MapConverter extends Converter {

	private final TreeMap<Long, String> map = new TreeMap<>();

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapConverter other = (MapConverter) obj;
		if (map == null) {
			if (other.map != null)
				return false;
		} else {
			if (map.size() != other.map.size())
				return false;
			Long[] thisXs = this.listX();
			Long[] otherXs = other.listX();
			// Sizes already match and both key arrays are sorted, so equality means the same codes
			// in the same positions with equal labels.
			for (int i = 0; i < thisXs.length; i++) {
				Long x = thisXs[i];
				if (!x.equals(otherXs[i]))
					return false;
				if (!this.toString(x).equals(other.toString(x)))
					return false;
			}
		}
		return true;
	}

	@Override
	public int getSize() {
		return map.size();
	}

	@Override
	public Long[] listX() {
		return map.keySet().toArray(new Long[0]);
	}

	public String[] listY() {
		return map.values().toArray(new String[0]);
	}

	public void put(long x, String y) {
		map.put(x, y);
	}

	@Override
	public Double toDouble(long x) {
		if (map.containsKey(x))
			return (double) x;
		return null;
	}

	@Override
	public Long toLong(long x) {
		if (map.containsKey(x))
			return x;
		return null;
	}

	@Override
	public String toString(long x) {
		return map.get(x);
	}

}
