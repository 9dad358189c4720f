/*
 * Encodes each byte array as one frame: 0xA5, the data with 0xA5 and 0x5A escaped as 0x5A 0x00 and
 * 0x5A 0x01, then 0xA5. Each frame goes to the stream in a single write call, and the byte buffer
 * is reused for every frame.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriter {
	private final byte[] buffer;
	private int index = 0;
	private OutputStream output;

	FrameWriter(OutputStream output, int bufferSize) {
		buffer = new byte[bufferSize];
		this.output = output;
	}

	/**
	 * An escaped frame takes up to 2n+2 bytes. With the 16384-byte buffer used here, 8191 bytes
	 * that all need escaping just fit, since 2 × 8191 + 2 = 16384.
	 */
	private void add(byte data) throws CandyException {
		if (index < buffer.length) {
			buffer[index++] = data;
		} else {
			throw new CandyException("Transmit buffer full");
		}
	}

	private void addExpand(byte data) throws CandyException {
		if ((0xFF & data) == 0xA5) {
			add((byte)0x5A);
			add((byte)0x00);
		} else if ((0xFF & data) == 0x5A) {
			add((byte)0x5A);
			add((byte)0x01);
		} else {
			add(data);
		}
	}

	void close() {
		try {
			output.close();
		} catch (IOException ex) {
		}
	}

	@Override
	protected void finalize() {
		close();
	}

	void write(byte[] data) throws CandyException {
		// Resetting index discards the previous frame.
		index = 0;
		add((byte)0xA5);
		for (byte d : data) {
			addExpand(d);
		}
		add((byte)0xA5);
		byte[] frame = new byte[index];
		System.arraycopy(buffer, 0, frame, 0, index);
		try {
			output.write(frame);
		} catch (IOException ex) {
			throw new CandyException(ex.getMessage());
		}
	}
}
