package com.weltetia.gaia;

import java.text.DecimalFormat;

/**
 * Class Angle represents a geographical angle (without direction) given in rad, deg, udeg or urad.
 * 
 */
public class Angle {
	
	/** Rad intrinsic precision. */
	/* package */ static final double RAD_PRECISION = 0.000000001;
	
	//---------------------------------------------------------------------------
	// Inner classes
	
	/**
	 * Inner class Domain holds domain constraints used for keeping intrinsic limits when transforming double values
	 * between different {@link Unit}s.
	 * Owing to inaccuracies in floating point numbers, some domain values are eventually brought nearer to the domain
	 * bounds if out of domain.
	 */
	private static class Domain {
		final boolean isLowerClosed;
		final boolean isUpperClosed;
		final double lowerBound;
		final double upperBound;
		final double precision;
		final DecimalFormat decimalFormat;

		Domain(double lowerBound, double upperBound, boolean isLowerClosed, boolean isUpperClosed, double precision, DecimalFormat decimalFormat) {
			this.isLowerClosed = isLowerClosed;
			this.isUpperClosed = isUpperClosed;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.precision = precision;
			this.decimalFormat = decimalFormat;
		}
		
		/**
		 * Returns a double between lowerBound and upperBound, squeezing in value if relevant.
		 * 
		 * @param value double to return
		 * @return double value if in domain range or a value near upperBound if value > upperBound or lowerBound if value < lowerBound.
		 */
		double squeezeIn(double value) {
			// An open bound is pulled inward by one precision step, so for RAD_DOMAIN -π becomes
			// -π + 1e-9 while π stays π.
			double max = isUpperClosed ? upperBound : upperBound - precision;
			double min = isLowerClosed ?
				lowerBound :  lowerBound + precision;
			return value < min ? min : (
				value > max ? max : value);
		}
		
		String squeezeInString(double value) {
			return decimalFormat.format(squeezeIn(value));
		}
	}
	
	/**
	 * Enum Angle.Unit indicates the unit of an {@link Angle} value.
	 */
	public enum Unit { DEG, RAD, UDEG, URAD }
	
	//---------------------------------------------------------------------------
	// Static members

	/** Rad intrinsic domain bounds. */
	private static final Domain RAD_DOMAIN = new Domain(
		-Math.PI, Math.PI, false, true, RAD_PRECISION, new DecimalFormat("0.000000000"));
	
	/** Deg intrinsic domain bounds. */
	private static final Domain DEG_DOMAIN = new Domain(
		-180.0, 180.0, false, true, 0.00001, new DecimalFormat("0.00000"));
	
	/** Urad intrinsic domain bounds. */
	private static final Domain URAD_DOMAIN = new Domain(
		0, 2 * Math.PI, true, false, RAD_PRECISION, new DecimalFormat("0.000000000"));
	
	/** Udeg intrinsic domain bounds. */
	private static final Domain UDEG_DOMAIN = new Domain(
		0, 360, true, false, 0.00001, new DecimalFormat("0.00000"));
	

	/**
	 * Tries to parse String value into an Angle using given {@link Unit unit}.
	 * 
	 * @param value String to parse
	 * @param unit {@link Unit Angle.Unit} of angle
	 * @return Angle value
	 * @throws GaiaException if value could not be parsed.
	 */
	public static Angle parseAngle(String value, Unit unit) throws GaiaException {
		// Double.parseDouble throws NullPointerException for a null string and
		// NumberFormatException for text that is not a number; both become a GaiaException naming
		// the value and unit.
		try {
			Double angleValue = Double.parseDouble(value);
			return new Angle(angleValue.doubleValue(), unit);
		} catch (NullPointerException e) {
			throw new GaiaException("Invalid angle '" + value + "' "+ unit);
		} catch (NumberFormatException e) {
			throw new GaiaException("Invalid angle '" + value + "' "+ unit);
		}
	}
	
	/**
	 * Converts a double value in a {@link Unit} to its rad computed counterpart.
	 *
	 * @param value double to convert to radians
	 * @param inputUnit unit of value
	 */
	public static double toRad(double value, Unit inputUnit) {
		
		double result;
		switch (inputUnit) {
			// Degree units are converted to radians here; RAD and URAD values are used unchanged.
			case DEG: case UDEG: result = value * Math.PI / 180; break;
			default: result = value;
		}
		// Negative values are shifted up by whole turns first. Example: -7 rad gives n = ceil(7 /
		// 6.283) = 2, so -7 + 4π ≈ 5.566.
		if (result < 0) {
			int n = (int)Math.ceil(-result / (2 * Math.PI));
			result += 2 * n * Math.PI;
		}
		// IEEEremainder rounds the quotient to the nearest integer, which brings the value into
		// [-π, π]. Example: -180 deg becomes π, then π, so it ends up stored as π.
		result = Math.IEEEremainder(result, 2 * Math.PI);
		if (result > Math.PI)
			result -= 2 * Math.PI;
		// The stored radian value always lies in (-π, π]; an exact -π that reaches here is raised
		// to -π + 1e-9.
		return RAD_DOMAIN.squeezeIn(result);
	}
	
	/**
	 * Converts a rad double value to the asked unit counterpart.
	 *
	 * @param value double to convert from radians
	 * @param outputUnit unit of result
	 */
	private static double toUnit(double value, Unit outputUnit) {
		// Input is the stored radian value in (-π, π]. The unsigned units add 2π to negative
		// values. Example: -π/2 becomes 3π/2, which is 270 UDEG.
		switch (outputUnit) {
			case DEG: 
				return DEG_DOMAIN.squeezeIn(value / Math.PI * 180);
			case UDEG:
				if (value < 0)
					value += 2 * Math.PI;
				return  UDEG_DOMAIN.squeezeIn(value / Math.PI * 180);
			case RAD:
				return RAD_DOMAIN.squeezeIn(value);
			case URAD:
				// URAD has an open upper bound, so 2π is returned as 2π - 1e-9.
				return URAD_DOMAIN.squeezeIn(value < 0 ? value + 2 * Math.PI : value);
		}
		// Reached only for a Unit constant not handled by the cases above.
		return Double.NaN;
	}
	
	//---------------------------------------------------------------------------
	// Members

	
	private final double value;
	
	//---------------------------------------------------------------------------
	//                                PUBLIC
	
	/**
	 * Creates a new Angle as a duplicate of another one.
	 * 
	 * @param angle Angle to duplicate
	 */
	public Angle(Angle angle) {
		// Copies the already normalized radian value, so no conversion is repeated.
		value = angle.value;
	}
	
	/**
	 * Creates a new Angle in radian.
	 * 
	 * @param radianValue double radian value
	 */
	public Angle(double radianValue) {
		this(radianValue, Unit.RAD);
	}
	
	/**
	 * Creates a new Angle in given {@link Unit}.
	 * 
	 * @param angleValue double angle value
	 * @param angleUnit {@link Unit Angle.Unit} of angleValue
	 */
	public Angle(double angleValue, Unit angleUnit) {
		value = toRad(angleValue, angleUnit);
	}
	
	/**
	 * Compares the stored radians bit for bit with no tolerance, so 0.0 and -0.0 compare unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Angle other = (Angle) obj;
		if (Double.doubleToLongBits(value) != Double.doubleToLongBits(other.value))
			return false;
		return true;
	}
	
	/**
	 * Returns the angle double value in radians
	 * @return the angle double value in radian
	 */
	public double get() {
		return get(Unit.RAD);
	}
	
	/**
	 * Returns the property value converted to asked {@link Unit unit}.
	 * 
	 * @param outputUnit {@link Unit Angle.Unit} of the output value
	 * @return double value of the property in asked unit
	 */
	public double get(Unit outputUnit) {
		return toUnit(value, outputUnit);
	}
	
	/**
	 * Hashes the same bit pattern that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(value);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	@Override
	public String toString() {
		return toString(Unit.RAD);
	}
	
	/**
	 * Returns the property String value with human/computer friendly format, in asked {@link Unit unit}.
	 * 
	 * @param outputUnit {@link Unit Angle.Unit} of returned String
	 * @return angle as String in asked unit.
	 */
	public String toString(Unit outputUnit) {
		
		// Radians are formatted with 9 decimals and degrees with 5. DecimalFormat uses the default
		// locale's symbols, so the decimal separator can vary.
		switch (outputUnit) {
			case DEG: return DEG_DOMAIN.squeezeInString(value / Math.PI * 180);
			case RAD: return RAD_DOMAIN.squeezeInString(value);
			case UDEG: return UDEG_DOMAIN.squeezeInString((value < 0 ? value + 2 * Math.PI : value) / Math.PI * 180);
			case URAD: return URAD_DOMAIN.squeezeInString(value < 0 ? value + 2 * Math.PI : value);
			default: return RAD_DOMAIN.squeezeInString(value);
		}
	}
}
