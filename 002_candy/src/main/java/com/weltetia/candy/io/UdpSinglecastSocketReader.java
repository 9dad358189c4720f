/*
 * Exchanges datagrams with one host. readMessageInternal returns the first CAN list or mobile list
 * packet completed by a PacketExtractor, which is fed only with datagrams whose sender matches the
 * host address. Between reads it sends a kick frame whenever more than ten seconds have passed
 * since the last successful send, tracked in transmitTime, which send updates. open binds a fresh
 * socket with a one-second receive timeout and resets transmitTime, and close sends a disconnect
 * frame before releasing the socket.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

public class UdpSinglecastSocketReader extends UdpSocketReader {
	public static String PROTOCOL = "UDP";

	/**
	 * Used as the receive timeout, so an idle read returns every second and the kick check keeps
	 * running.
	 */
	private static final int CONNECT_TIMEOUT = 1000; // ms
	private static final int TRANSMIT_TIMEOUT = 10000; // ms

	private static final byte[] DISCONNECT_FRAME = PacketGenerator.generateListenerDisconnect();
	private static final byte[] KICK_FRAME = PacketGenerator.generateKick();

	private final PacketExtractor packetExtractor;

	private DatagramSocket socket = null;
	private long transmitTime = 0;

	public UdpSinglecastSocketReader(String hostname, CanIdentifierMask... masks) throws CandyException {
		this(hostname, DEFAULT_PORT, masks);
	}

	public UdpSinglecastSocketReader(String hostname, int port, CanIdentifierMask... masks) throws CandyException {
		super(PROTOCOL, hostname, port);

		packetExtractor = new PacketExtractor(false, masks);
	}

	@Override
	public void close() {
		if (socket == null) {
			return;
		}

		// The disconnect is best effort; a send failure must not stop the socket from being
		// closed.
		try {
			send(DISCONNECT_FRAME);
		} catch (CandyException e) {
			// failed to send disconnect frame
		}
		socket.close();
		socket = null;
	}

	@Override
	protected void finalize() {
		close();
	}

	@Override
	public boolean isOpen() {
		return socket != null;
	}

	@Override
	public void open() throws CandyException {
		close();
		try {
			socket = new DatagramSocket(port);
			socket.setSoTimeout(CONNECT_TIMEOUT);
			// With transmitTime at 0, the gap on the first read pass exceeds ten seconds, so a
			// kick goes out immediately.
			transmitTime = 0;
		} catch (IOException e) {
			throw new CandyException("Communication line taken");
		}
	}

	@Override
	public SocketReader.Message readMessageInternal() throws CandyException {
		MobileCanListPacket mobileCanListPacket;
		MobileListPacket mobileListPacket;
		Packet packet;

		if (!isOpen()) {
			throw new CandyException("Socket is closed");
		}

		DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

		while (true) {
			packet = packetExtractor.readPacket();

			if (packet instanceof MobileCanListPacket) {
				mobileCanListPacket = (MobileCanListPacket) packet;
				return new CanListMessage(mobileCanListPacket.mobile, mobileCanListPacket.getDate(), mobileCanListPacket.map);
			}
			if (packet instanceof MobileListPacket) {
				mobileListPacket = (MobileListPacket) packet;
				return new MobileListMessage(mobileListPacket.list);
			}

			long now = new Date().getTime();
			long transmitGap = Math.abs(now - transmitTime);
			if (transmitGap > TRANSMIT_TIMEOUT) {
				send(KICK_FRAME);
			}
			if (receive(datagramPacket)) {
				// Datagrams from any other sender are read but dropped.
				if (datagramPacket.getAddress().equals(hostAddress)) {
					packetExtractor.addData(datagramPacket.getData(), datagramPacket.getLength());
				}
			}
		}
	}

	private boolean receive(DatagramPacket datagramPacket) throws CandyException {
		if (!isOpen()) {
			throw new CandyException("Socket is closed");
		}

		try {
			socket.receive(datagramPacket);
			return true;
		} catch (IOException e) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e2) {
				throw new CandyException("Got interrupted");
			}
			return false;
		}
	}

	private void send(byte[] buffer) throws CandyException {
		if (!isOpen()) {
			throw new CandyException("Socket is closed");
		}

		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, hostAddress, port);
		try {
			socket.send(packet);
			// The time is recorded only after the send succeeds, so the kick interval is measured
			// from the last datagram actually sent.
			Date now = new Date();
			transmitTime = now.getTime();
		} catch (IOException e) {
			throw new CandyException("Socket got closed");
		}
	}
}
