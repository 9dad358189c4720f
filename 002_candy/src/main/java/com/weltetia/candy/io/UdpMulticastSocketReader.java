/*
 * Receives CAN list and mobile list messages as datagrams from a multicast group, passing each
 * datagram's bytes to a PacketExtractor and returning the first packet of either kind it
 * completes. open first closes any earlier socket, then joins the group on the configured port.
 * close leaves the group and drops the socket, so isOpen just reports whether a socket is held.
 * Reading requires an open socket.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class UdpMulticastSocketReader extends UdpSocketReader {
	public static String PROTOCOL = "UDP-MC";

	private final PacketExtractor packetExtractor;

	private MulticastSocket socket = null;

	public UdpMulticastSocketReader(String hostname, CanIdentifierMask... masks) throws CandyException {
		this(hostname, DEFAULT_PORT, masks);
	}

	public UdpMulticastSocketReader(String hostname, int port, CanIdentifierMask... masks) throws CandyException {
		super(PROTOCOL, hostname, port);
		packetExtractor = new PacketExtractor(false, masks);
	}

	@Override
	public void close() {
		if (socket == null) {
			return;
		}

		// A failed leave is ignored so the socket is still closed and cleared.
		try {
			socket.leaveGroup(hostAddress);
		} catch (IOException e) {
			// failed to leave multicast group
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
		// Closing first lets open be called again without keeping the previous socket.
		close();
		try {
			socket = new MulticastSocket(port);
			socket.joinGroup(hostAddress);
		} catch (IOException e) {
			close();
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

			// No read timeout is set in open, so this blocks until a datagram arrives or the
			// socket fails.
			if(receive(datagramPacket)) {
				packetExtractor.addData(datagramPacket.getData(), datagramPacket.getLength());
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
}
