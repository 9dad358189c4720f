/*
 * Abstract area on the globe that reports whether it contains a Location.
 */
package com.weltetia.gaia;

public abstract class Region {
	public abstract boolean contains(final Location location);
}
