/*
 * Abstract base that pairs a parameter with a CAN identifier mask and a method decoding that
 * parameter's value from frame data.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanIdentifierMask;

public abstract class ValueReader {

	private final Parameter parameter;

	public ValueReader(Parameter parameter) {
		this.parameter = parameter;
	}

	public abstract CanIdentifierMask getCanIdentifierMask();

	public Parameter getParameter() {
		return parameter;
	}

	public abstract Value readValue(byte[] data);
}
