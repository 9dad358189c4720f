/*
 * TCP transport shared by the protocol readers: it resolves the host at construction, opens a
 * socket with a 10-second receive timeout, and wraps its streams in a FrameReader and FrameWriter.
 * Subclasses call open, then send and receive whole frames. send records when it last transmitted
 * so subclasses can decide when to send again.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public abstract class TcpSocketReader extends SocketReader {
	
	public static final Integer DEFAULT_PORT = 13016;
	
	private static final int RECEIVE_TIMEOUT = 10 * 1000; //milliseconds
	private static final int DECODE_BUFFER_SIZE = 64 * 1024; //bytes
	private static final int ENCODE_BUFFER_SIZE = 16 * 1024; //bytes

	private final InetAddress hostAddress;
	private final int port;
	private Socket socket = null;
	private FrameReader frameReader = null;
	private FrameWriter frameWriter = null;
	private long transmitTime = 0;

	/**
	 * The name is resolved once here, so an unknown host fails at construction, not at open.
	 */
	TcpSocketReader(final String protocol, final String hostName, final int port) throws CandyException {
		super(protocol, hostName);
		try {
			this.port = port;
			this.hostAddress = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			throw new CandyException(e.getMessage());
		}
	}

	@Override
	public void close() {
		if(frameReader != null) {
			frameReader.close();
			frameReader = null;
		}
		if(frameWriter != null) {
			frameWriter.close();
			frameWriter = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}		
	}
	
	@Override
	protected void finalize() {
		close();
	}

	long getTransmitTime() {
		return transmitTime;
	}

	@Override
	public boolean isOpen() {
		return (socket != null);
	}

	@Override
	public void open() throws CandyException {
		close();
		try {
			socket = new Socket(hostAddress, port);
			socket.setSoTimeout(RECEIVE_TIMEOUT);
			frameReader = new FrameReader(new BufferedInputStream(socket.getInputStream()), DECODE_BUFFER_SIZE);
			frameWriter = new FrameWriter(socket.getOutputStream(), ENCODE_BUFFER_SIZE);
			transmitTime  = 0;
		} catch (IOException e) {
			throw new CandyException(e.getMessage());
		}
	}

	/**
	 * A null from FrameReader is taken as the end of the stream; an empty frame returns null so
	 * callers skip it and loop.
	 */
	final byte[] receive() throws CandyException {
		if (!isOpen()) {
			throw new CandyException("Socket is closed");
		}		
		byte data[] = frameReader.read();
		if (data == null) {
			throw new CandyException("Connection closed");
		}
		if (data.length == 0) {
			return null;
		}
		return data;
	}
	
	final void send(final byte[] frame) throws CandyException {		
		if (!isOpen()) {
			throw new CandyException("Socket is closed");
		}
		frameWriter.write(frame);
		final Date now = new Date();
		// Recorded after the write, so a failed write leaves the previous time.
		transmitTime = now.getTime();
	}
}
