package com.weltetia.candy.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper: builds a recording frame by frame, in the layout that FileReader reads.
 */
public class Recording {
	private final ByteArrayOutputStream frames = new ByteArrayOutputStream();

	public static byte[] bytes(int... values) {
		final byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
		return data;
	}

	private static void writeUINT32(ByteArrayOutputStream output, long value) {
		for (int shift = 24; shift >= 0; shift -= 8) output.write((int) (value >> shift));
	}

	/**
	 * Escapes 5A and A5 inside the frame and wraps it in A5.
	 */
	private Recording frame(byte[] payload) {
		frames.write(0xA5);
		for (byte b : payload) {
			if ((b & 0xFF) == 0x5A || (b & 0xFF) == 0xA5) {
				frames.write(0x5A);
				frames.write((b & 0xFF) == 0x5A ? 1 : 0);
			} else frames.write(b);
		}
		frames.write(0xA5);
		return this;
	}

	public Recording header(boolean changesOnly) {
		return frame(bytes(6, 2, changesOnly ? 1 : 0));
	}

	/**
	 * A CAN list at utc seconds; identifierData holds pairs of a Long identifier and its byte[].
	 */
	public Recording list(long utc, Object... identifierData) {
		final ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(2);
		writeUINT32(payload, utc);
		for (int i = 0; i < identifierData.length; i += 2) {
			writeUINT32(payload, (Long) identifierData[i]);
			final byte[] data = (byte[]) identifierData[i + 1];
			payload.write(data.length);
			payload.write(data, 0, data.length);
		}
		return frame(payload.toByteArray());
	}

	/**
	 * A name ending in .gz is written compressed; missing folders are made.
	 */
	public File write(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream output = new FileOutputStream(file);
		if (file.getName().endsWith(".gz")) output = new GZIPOutputStream(output);
		try (OutputStream o = output) {
			o.write(frames.toByteArray());
		}
		return file;
	}
}
