/*
 * Maps raw integer x values to integer y values through a sorted set of points. An exact match is
 * returned directly; otherwise the value is linearly interpolated or extrapolated from the nearest
 * two points and rounded to the closest long.
 */
package com.weltetia.candy.data.elsy;

import java.util.TreeMap;

/**
 * Converter for integer values
 */
public class IntegerConverter extends Converter {

	private final String unit;
	private final TreeMap<Long, Long> map = new TreeMap<>();

	public IntegerConverter(String unit) {
		// An empty unit is stored as null, so toStringPretty adds no suffix and equals treats
		// empty and absent units alike.
		this.unit = (unit != null && unit.isEmpty()) ? null : unit;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IntegerConverter other = (IntegerConverter) obj;
		Long[] thisXs = this.listX();
		Long[] otherXs = other.listX();
		if (thisXs.length != otherXs.length)
			return false;
		// Both key arrays come sorted from the TreeMap, so comparing by index pairs up matching
		// points.
		for (int i = 0; i < thisXs.length; i++) {
			Long x = thisXs[i];
			if (!x.equals(otherXs[i]))
				return false;
			if (!this.toLong(x).equals(other.toLong(x)))
				return false;
		}
		if (unit == null) {
			if (other.unit != null)
				return false;
		} else if (!unit.equals(other.unit))
			return false;
		return true;
	}

	@Override
	public int getSize() {
		return map.size();
	}

	public String getUnit() {
		return unit;
	}

	@Override
	public Long[] listX() {
		return map.keySet().toArray(new Long[0]);
	}

	public void put(long x, long y) {
		map.put(x, y);
	}

	@Override
	public Double toDouble(long x) {
		return toLong(x).doubleValue();
	}

	@Override
	public Long toLong(long x) {
		// Trivial case
		if (map.containsKey(x))
			return map.get(x);

		// With fewer than two points there is no line, so an unmatched x is returned unchanged.
		if (map.size() < 2)
			return x;

		// Find the two points to interpolate between
		long x0, x1;
		// Outside the point range, the line through the two outermost points on that side is
		// extended; with points 0→0 and 10→100, x=5 gives 50, x=-2 gives -20 and x=15 gives 150.
		if (x < map.firstKey()) {
			x0 = map.firstKey();
			x1 = map.higherKey(x0);
		} else if (x < map.lastKey()) {
			x0 = map.floorKey(x);
			x1 = map.higherKey(x0);
		} else {
			x1 = map.lastKey();
			x0 = map.lowerKey(x1);
		}

		// Interpolate
		double y0 = map.get(x0);
		double y1 = map.get(x1);
		double k = (y1 - y0) / (x1 - x0);
		double m = y0 - k * x0;
		return Math.round(k * x + m);
	}

	@Override
	public String toString(long x) {
		return toLong(x).toString();
	}

	@Override
	public String toStringPretty(long x) {
		if (unit == null)
			return toString(x);
		StringBuilder builder = new StringBuilder();
		builder.append(toString(x));
		builder.append(" ");
		builder.append(unit);
		return builder.toString();
	}

}
