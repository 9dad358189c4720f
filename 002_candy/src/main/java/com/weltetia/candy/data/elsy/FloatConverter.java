/*
 * Converts raw long values to doubles by linear interpolation between stored (x, y) points and
 * formats them with as many decimals as the precision needs. Points are added through put and kept
 * sorted by x, and values beyond the stored range are extrapolated from the two nearest end
 * points.
 */
package com.weltetia.candy.data.elsy;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.TreeMap;

public class FloatConverter extends Converter
{
	/**
	 * Decimals equal the number of times precision must be multiplied by 10 to reach 1, e.g. 0.05
	 * becomes 0.5 then 5, giving pattern 0.00; a precision of 0, below 0 or at least 1 gives no
	 * decimals.
	 */
	private static DecimalFormat createDecimalFormat(double precision)
	{
		String formatString = "0";

		double place = precision;

		if ((0 < place) && (place < 1))
		{
			formatString += '.';

			while (place < 1)
			{
				place *= 10;
				formatString += '0';
			}
		}

		// The separator is set to a dot and grouping is off, so the text does not depend on the
		// default locale.
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		dfs.setDecimalSeparator('.');

		final DecimalFormat decimalFormat = new DecimalFormat(formatString, dfs);

		decimalFormat.setGroupingUsed(false);

		return decimalFormat;
	}

	private final double precision;
	private final DecimalFormat decimalFormat;

	private final String unit;

	private final TreeMap<Long, Double> map = new TreeMap<Long, Double>();

	public FloatConverter(double precision, String unit)
	{
		this.precision = precision;

		this.decimalFormat = createDecimalFormat(precision);

		// An empty unit is stored as null, so equals and toStringPretty treat it as no unit.
		this.unit = (unit == null) || (unit.isEmpty() == false) ? unit : null;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;

		if (obj == null) return false;

		if (getClass() != obj.getClass()) return false;

		FloatConverter other = (FloatConverter) obj;

		// Equal when the precision matches bit for bit, the x points are the same and each stored
		// y differs by less than the precision.
		if (Double.doubleToLongBits(precision) != Double.doubleToLongBits(other.precision)) return false;

		Long[] thisXs = listX();
		Long[] otherXs = other.listX();

		if (thisXs.length != otherXs.length) return false;

		for (int i = 0; i < thisXs.length; ++i)
		{
			Long x = thisXs[i];
			if (x.equals(otherXs[i]) == false) return false;

			if (Math.abs(toDouble(x) - other.toDouble(x)) >= precision) return false;
		}

		if (unit == null)
		{
			if (other.unit != null) return false;
		}
		else if (unit.equals(other.unit) == false) return false;

		return true;
	}

	public Double getPrecision()
	{
		return precision;
	}

	public String getPrecisionString()
	{
		// The precision keeps all its digits, so 0.25 is written as 0.25 and read back the same.
		return BigDecimal.valueOf(precision).stripTrailingZeros().toPlainString();
	}

	@Override
	public int getSize()
	{
		return map.size();
	}

	public String getUnit()
	{
		return unit;
	}

	@Override
	public Long[] listX()
	{
		return map.keySet().toArray(new Long[] {});
	}

	public void put(long x, double y)
	{
		map.put(x, y);
	}

	@Override
	public Double toDouble(long x)
	{
		if (map.containsKey(x))
		{
			return map.get(x);
		}

		if (map.size() < 2)
		{
			return (double) x;
		}

		long x0;
		long x1;

		if (x < map.firstKey())
		{
			x0 = map.firstKey();
			x1 = map.higherKey(x0);
		}
		else if (x < map.lastKey())
		{
			x0 = map.floorKey(x);
			x1 = map.higherKey(x0);
		}
		else
		{
			x1 = map.lastKey();
			x0 = map.lowerKey(x1);
		}

		double y0 = map.get(x0);
		double y1 = map.get(x1);

		double k = (y1 - y0) / (x1 - x0);
		double m = y0 - k * x0;

		return k * x + m;
	}

	@Override
	public Long toLong(long x)
	{
		// Math.round rounds halves toward positive infinity, e.g. 2.5 gives 3 and -2.5 gives -2.
		return Math.round(toDouble(x));
	}

	@Override
	public String toString(long x)
	{
		return decimalFormat.format(toDouble(x));
	}

	@Override
	public String toStringPretty(long x)
	{
		if (unit == null) return toString(x);

		StringBuilder builder = new StringBuilder();
		builder.append(toString(x));
		builder.append(" ");
		builder.append(unit);

		return builder.toString();
	}
}
