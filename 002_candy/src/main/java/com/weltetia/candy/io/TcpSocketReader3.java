/*
 * Protocol-3 listener: its connect frame carries each identifier and mask pair, and its
 * PacketExtractor receives the same masks. readMessageInternal returns report and mobile-list
 * packets as messages. When no packet is ready, it sends a kick frame once 5 seconds pass without
 * a transmit, then reads the next socket frame. Unlike protocol 2 it keeps no mobile set.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.util.Date;

public class TcpSocketReader3 extends TcpSocketReader {
	
	public static String PROTOCOL = "TCP(3)";

	private static final int TRANSMIT_TIMEOUT = 5 * 1000; //milliseconds
	/**
	 * Held per instance because its content depends on the masks passed to the constructor.
	 */
	private final byte[] CONNECT_MESSAGE;
	private static final byte[] KICK_MESSAGE = PacketGenerator.generateKick();
	
	private final PacketExtractor packetExtractor;
	
	public TcpSocketReader3(String hostName, CanIdentifierMask... masks) throws CandyException {
		this(hostName, DEFAULT_PORT, masks);
	}

	public TcpSocketReader3(String hostName, int port, CanIdentifierMask... masks) throws CandyException {
		super(PROTOCOL, hostName, port);
		CONNECT_MESSAGE = PacketGenerator.generateListenerConnect3(masks);
		packetExtractor = new PacketExtractor(true, masks);
	}
	
	@Override
	public void open() throws CandyException {
		super.open();
		send(CONNECT_MESSAGE);		
	}
	
	@Override
	public Message readMessageInternal() throws CandyException {
		for (;;) {			
			final Packet p = packetExtractor.readPacket();			
			if (p instanceof MobileCanListPacket) {	
				final MobileCanListPacket mclPacket = (MobileCanListPacket)p;
				return new CanListMessage(mclPacket.mobile, mclPacket.getDate(), mclPacket.map);
			}

			if (p instanceof MobileListPacket) {
				final MobileListPacket mlPacket = (MobileListPacket)p;
				return new MobileListMessage(mlPacket.list);
			}

			final Date now = new Date();
			
			if (Math.abs(now.getTime() - getTransmitTime()) > TRANSMIT_TIMEOUT) {
				send(KICK_MESSAGE);
			}
			
			// A null here is an empty frame and is skipped; the loop then checks the extractor
			// again.
			final byte data[] = receive();
			if (data != null) {
				packetExtractor.addData(data, data.length);
			}
		}	
	}
}
