/*
 * Converts integer planar grid coordinates into a latitude and longitude in radians, using fixed
 * projection constants and a series with hyperbolic terms.
 */
package com.weltetia.gaia;

public class TransverseMercator {

	private final long x;
	private final long y;
	private final double lambda;
	private final double a;
	private final double d1;
	private final double d2;
	private final double a1;
	private final double b1;
	
	/**
	 * Constructor using fixed projection parameters
	 */
	public TransverseMercator() {
		// The series coefficients d1, d2, a1 and b1 and the scaled radius a are derived once from
		// these constants.
		final double k = 0.9996;
		final double a = 6378137d;
		final double f = 0.003352810681182319;
		final double n = f / (2d - f);
		final double e = f * (2d - f);
		x = 0;
		y = 500000;
		
		lambda = 0.2617993877991494;
		
		d1 = n / 2 - 2 * n * n / 3;
		d2 = n * n / 48d;
		this.a = a * k * (1 + n * n / 4 + n * n * n * n / 64) / (1 + n);
		a1 = e + e * e;
		b1 = -7 * e * e / 6d;
	}
	
	public Location convert(int x, int y) {
		// The offsets are removed and the values scaled by a. Series terms then adjust the planar
		// values, the sin/cosh step gives an intermediate latitude fi0, and the a1, b1 term
		// corrects it. Finally lambda is added to the longitude offset.
		final double xi = (x - this.x) / a;
		final double yi = (y - this.y) / a;
		final double e2y = Math.exp(2 * yi);
		final double e4y = e2y * e2y;
		final double cosh2y = (e2y + 1 / e2y) / 2;
		final double cosh4y = (e4y + 1 / e4y) / 2;
		final double sinh2y = (e2y - 1 / e2y) / 2;
		final double sinh4y = (e4y - 1 / e4y) / 2;
		final double xi1 = xi - d1 * Math.sin(2 * xi) * cosh2y - d2 * Math.sin(4 * xi) * cosh4y;
		final double yi1 = yi - d1 * Math.cos(2 * xi) * sinh2y - d2 * Math.cos(4 * xi) * sinh4y;
		final double eyi = Math.exp(yi1);
		final double fi0 = Math.asin(2 * Math.sin(xi1) / (eyi + 1 / eyi));
		final double dlambda = Math.atan((eyi - 1 / eyi) / Math.cos(xi1) / 2);
		final double sinfi0 = Math.sin(fi0); 
		final double fi = fi0 + sinfi0 * Math.cos(fi0) * (a1 + b1 * sinfi0 * sinfi0);
		double lambda = dlambda + this.lambda;
		return new Location(fi, lambda, Angle.Unit.RAD);
	}
}
