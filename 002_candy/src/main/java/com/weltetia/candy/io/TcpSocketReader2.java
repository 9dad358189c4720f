/*
 * Protocol-2 listener: open sends the connect frame, then readMessageInternal alternates between
 * taking packets from the PacketExtractor and feeding it frames from the socket. Report packets
 * become CAN-list messages and add their mobile to mobileSet; mobile-list packets pass straight
 * through. When no packet is ready, a kick frame is sent if nothing has been sent for long enough.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TcpSocketReader2 extends TcpSocketReader {
	
	public static String PROTOCOL = "TCP";

	private static final int TRANSMIT_TIMEOUT = 5 * 1000; //milliseconds
	private static final int TRANSMIT_TIMEOUT_INIT = 1 * 1000; //milliseconds	
	/**
	 * Built once and shared by every instance.
	 */
	private static final byte[] CONNECT_MESSAGE = PacketGenerator.generateListenerConnect2();
	private static final byte[] KICK_MESSAGE = PacketGenerator.generateKick();
	
	private final PacketExtractor packetExtractor;
	private final Set<Mobile> mobileSet = new HashSet<Mobile>();
	private int mobileSetSize = 0;

	public TcpSocketReader2(String hostName, CanIdentifierMask... masks) throws CandyException {
		this(hostName, DEFAULT_PORT, masks);
	}

	public TcpSocketReader2(String hostName, int port, CanIdentifierMask... masks) throws CandyException {
		super(PROTOCOL, hostName, port);
		packetExtractor = new PacketExtractor(true, masks);
	}
	
	@Override
	public void open() throws CandyException {
		super.open();
		send(CONNECT_MESSAGE);
		// The mobile set and its snapshot restart with each connection.
		mobileSet.clear();
		mobileSetSize = 0;
	}
	
	@Override
	public Message readMessageInternal() throws CandyException {
		for (;;) {						
			final Packet p = packetExtractor.readPacket();
			if (p instanceof MobileCanListPacket) {			
				final MobileCanListPacket mclPacket = (MobileCanListPacket)p;
				mobileSet.add(mclPacket.mobile);
				return new CanListMessage(mclPacket.mobile, mclPacket.getDate(), mclPacket.map);
			}

			if (p instanceof MobileListPacket) {
				final MobileListPacket mlPacket = (MobileListPacket)p;
				return new MobileListMessage(mlPacket.list);
			}

			final int mobileSetSize = mobileSet.size();
			// The snapshot changes only when a kick is sent. If the set grew since the last kick,
			// the next kick comes after 1 s, otherwise after 5 s: 0 mobiles at a kick and 3 later
			// gives a 1 s wait and a snapshot of 3, then 5 s waits while it stays 3.
			final int timeout =	(mobileSetSize == this.mobileSetSize) ? TRANSMIT_TIMEOUT : TRANSMIT_TIMEOUT_INIT;
			final Date now = new Date();			
			// The absolute value means a clock set backwards also counts as elapsed time.
			if (Math.abs(now.getTime() - getTransmitTime()) > timeout) {
				this.mobileSetSize = mobileSetSize;
				send(KICK_MESSAGE);
			}
			
			final byte data[] = receive();
			if (data != null) {				
				packetExtractor.addData(data, data.length);
			}
		}	
	}
}
