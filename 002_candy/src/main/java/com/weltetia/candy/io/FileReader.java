/*
 * Reads a candy file, plain or gzip, as a sequence of CanList objects. Bytes go through
 * FrameReader into frames, and PacketInterpreter turns frames into packets. FILE_HEADER packets
 * set the connect mode, and each CAN list packet is folded into one CanBuffer, either as complete
 * or as original depending on that mode. Callers call read until it returns null, then close.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class FileReader {
	private static final int DECODE_BUFFER_SIZE = 65536;

	private final Mobile mobile;
	private final FrameReader frameReader;
	private FileHeaderPacket.ConnectMode connectMode;
	private final CanBuffer canBuffer;
	private final PacketInterpreter interpreter;
	
	public FileReader(Mobile mobile, File candyFile, boolean isZipped) throws CandyException {
		// REPEATING applies until a header packet in the file says otherwise.
		connectMode = FileHeaderPacket.ConnectMode.REPEATING;
		canBuffer = new CanBuffer();
		interpreter = new PacketInterpreter();
		this.mobile = mobile;
		InputStream inputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(candyFile);
			if (isZipped) {
				// GZIPInputStream reads the gzip header here, so a file that is not gzip fails at
				// open time.
				inputStream = new GZIPInputStream(fileInputStream);
			} else {
				inputStream = new BufferedInputStream(fileInputStream);
			}
		} catch (IOException ex) {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// Any open failure ends here, after the file stream has been closed, as one CandyException
		// naming the path.
		if (inputStream == null) {
			throw new CandyException("Invalid file '" + candyFile.getPath() + "'");
		}
		frameReader = new FrameReader(inputStream, DECODE_BUFFER_SIZE);
	}

	public void close() {
		frameReader.close();
	}

	@Override
	protected void finalize() {
		close();
	}

	/**
	 * Reports the mode of the last header seen; after read has returned null, that is the file's
	 * last header.
	 */
	FileHeaderPacket.ConnectMode getConnectMode() {
		return connectMode;
	}

	public CanList read() throws CandyException {
		byte[] data;
		Packet packet;
		while ((data = frameReader.read()) != null) {
			packet = interpreter.interpret(data, data.length);
			// Frames the interpreter cannot turn into a packet are skipped.
			if (packet == null) {
				continue;
			} else if (packet instanceof CanListPacket) {
				CanListPacket p = (CanListPacket)packet;
				if (connectMode == FileHeaderPacket.ConnectMode.REPEATING) {
					canBuffer.insertComplete(p.mobileUTC, p.map);
				} else {
					canBuffer.insertOriginal(p.mobileUTC, p.map);
				}
				// The buffer's time in seconds is scaled back to milliseconds, so any sub-second
				// part of the stored time is gone.
				return new CanList(mobile, new Date(canBuffer.mobileUTC * 1000L), canBuffer.map);
			} else if (packet instanceof FileHeaderPacket) {
				FileHeaderPacket p = (FileHeaderPacket)packet;
				connectMode = p.connectMode;
			}
		}
		return null;
	}
}
