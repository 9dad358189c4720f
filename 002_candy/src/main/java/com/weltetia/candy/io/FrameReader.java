/*
 * Splits a byte stream into frames delimited by 0xA5, undoing the escapes FrameWriter applies:
 * 0x5A 0x00 becomes 0xA5 and 0x5A 0x01 becomes 0x5A. read feeds bytes one at a time into add, a
 * three-state machine, until a frame is complete.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.IOException;
import java.io.InputStream;

class FrameReader {
	private enum State {
		WAIT,
		DATA,
		COLLAPSE
	}

	private InputStream input;
	private byte[] buffer;
	private State state;
	private int length;

	FrameReader(InputStream input, int bufferSize) {
		this.input = input;
		buffer = new byte[bufferSize];
		state = State.WAIT;
		length = 0;
	}

	/**
	 * Returns true only for an 0xA5 that ends a frame holding at least one byte. An 0xA5 while
	 * waiting, or with nothing collected, opens a new frame instead, so back-to-back delimiters
	 * give no empty frames. Bytes while waiting are ignored, and a bad escape discards the frame
	 * up to the next 0xA5. Example: A5 10 5A 00 A5 yields the frame {0x10, 0xA5}.
	 */
	private boolean add(byte b) throws CandyException {
		byte theByte;
		if ((b & 0xFF) == 0xA5) {
			if (state != State.DATA || length == 0) {
				length = 0;
				state = State.DATA;
				return false;
			} else {
				return true;
			}
		} else if ((b & 0xFF) == 0x5A) {
			if (state == State.DATA) {
				state = State.COLLAPSE;
				return false;
			} else {
				state = State.WAIT;
				return false;
			}
		}
		theByte = b;
		if (state == State.COLLAPSE) {
			if ((b & 0xFF) == 0x00) {
				theByte = (byte)0xA5;
			} else if ((b & 0xFF) == 0x01) {
				theByte = (byte)0x5A;
			} else {
				state = State.WAIT;
				return false;
			}
			state = State.DATA;
		}
		if (state == State.DATA) {
			// A frame longer than the buffer throws, and the reader waits for the next 0xA5.
			if (length >= buffer.length) {
				state = State.WAIT;
				throw new CandyException("Receive buffer is full");
			}
			buffer[length++] = theByte;
		}
		return false;
	}

	void close() {
		try {
			input.close();
		} catch (IOException ex) {
		}
	}

	@Override
	protected void finalize() {
		close();
	}

	byte[] read() throws CandyException {
		try {
			int b;
			while ((b = input.read()) >= 0) {
				if (add((byte)b)) {
					break;
				}
			}
			// End of stream in the middle of a frame drops the partial frame.
			if (b < 0) {
				return null;
			}
			byte[] data = new byte[length];
			System.arraycopy(buffer, 0, data, 0, length);
			// Back to WAIT, so the next frame's own opening 0xA5 starts it.
			state = State.WAIT;
			return data;
		} catch (IOException ex) {
			throw new CandyException(ex.getMessage());
		}
	}
}
