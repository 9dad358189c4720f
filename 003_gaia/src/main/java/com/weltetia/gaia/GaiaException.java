/*
 * Checked exception that angle parsing and bearing computation throw, carrying a message.
 */
package com.weltetia.gaia;

/**
 * Gaia package related Exception.
 * 
 */
@SuppressWarnings("serial")
public class GaiaException extends Exception {

	public GaiaException() {
		super();
	}
		
	public GaiaException(String s) {
		super(s);
	}
}
