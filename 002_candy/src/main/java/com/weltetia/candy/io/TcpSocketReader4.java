/*
 * Reads CAN list and mobile list messages from a TCP connection, feeding received bytes into a
 * PacketExtractor and returning the first packet of either kind it completes. open sends the
 * connect message and flags the mobile subscription for sending. readMessageInternal then loops.
 * On each pass without a finished packet it sends a pending subscription, sends a kick once more
 * than five seconds have passed since the last transmission, and receives more bytes. subscribe
 * and the read loop share the subscription array and its flag.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.util.Date;

public class TcpSocketReader4 extends TcpSocketReader {
	public static String PROTOCOL = "TCP(4)";

	private final byte[] CONNECT_MESSAGE = PacketGenerator.generateListenerConnect4();
	private static final byte[] KICK_MESSAGE = PacketGenerator.generateKick();
	private static final int TRANSMIT_TIMEOUT = 5000;

	private final PacketExtractor packetExtractor;

	Mobile[] subscribedMobiles = new Mobile[0];
	/**
	 * Set by open and subscribe and cleared by the read loop after the list is sent, so a
	 * reconnect resends the current subscription.
	 */
	boolean subscribedMobilesNeedUpdate = false;

	public TcpSocketReader4(String hostString, CanIdentifierMask... masks) throws CandyException {
		this(hostString, DEFAULT_PORT, masks);
	}

	public TcpSocketReader4(String hostString, int port, CanIdentifierMask... masks) throws CandyException {
		super(PROTOCOL, hostString, port);

		packetExtractor = new PacketExtractor(true, masks);
	}

	@Override
	public void open() throws CandyException {
		super.open();
		send(CONNECT_MESSAGE);
		subscribedMobilesNeedUpdate = true;
	}

	@Override
	public SocketReader.Message readMessageInternal() throws CandyException {
		MobileCanListPacket mobileCanListPacket;
		MobileListPacket mobileListPacket;
		Packet packet;
		byte[] bytes;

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
			if (subscribedMobilesNeedUpdate) {
				send(PacketGenerator.generateMobileList(subscribedMobiles));
				subscribedMobilesNeedUpdate = false;
			}
			// send kick if needed
			long now = new Date().getTime();
			// Because of the absolute value, a kick is also sent when the clock has moved
			// backwards by more than five seconds past the transmit time.
			long transmitGap = Math.abs(now - getTransmitTime());
			if (transmitGap > TRANSMIT_TIMEOUT) {
				send(KICK_MESSAGE);
			}
			bytes = receive();
			if (bytes != null) {
				packetExtractor.addData(bytes, bytes.length);
			}
		}
	}

	public void subscribe(Mobile... mobiles) {
		if (subscribedMobiles == mobiles) {
			return;
		}
		// Equal length with equal elements at each position counts as unchanged, so resubscribing
		// the same mobiles sends nothing.
		if (subscribedMobiles.length == mobiles.length) {
			boolean identical = true;
			for (int i = 0; i < mobiles.length; ++i) {
				if (!subscribedMobiles[i].equals(mobiles[i])) {
					identical = false;
				}
			}
			if (identical) {
				return;
			}
		}
		subscribedMobiles = mobiles;
		subscribedMobilesNeedUpdate = true;
	}
}
