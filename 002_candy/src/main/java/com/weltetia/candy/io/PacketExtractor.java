/*
 * Turns incoming packet bytes into a queue and rebuilds each mobile's full CAN list from it.
 * addData interprets the bytes and queues MobileCanListPacket and MobileListPacket values, opening
 * ZipPacket contents recursively; other packets, and null, are dropped. readPacket drains the
 * queue in order while keeping one CanBuffer per mobile, and returns the next updated list or
 * mobile list, or null once the queue is empty. reset forgets all buffers.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class PacketExtractor {
	private static final int MAX_FUTURE_TIME = 60; // seconds

	private final boolean acceptDiffs;
	private final PacketInterpreter interpreter;
	private final LinkedList<Packet> packetList;
	private final Map<Mobile, CanBuffer> canBufferMap;

	PacketExtractor(boolean acceptDiffs, CanIdentifierMask... masks) {
		packetList = new LinkedList<>();
		canBufferMap = new HashMap<>();
		this.acceptDiffs = acceptDiffs;
		interpreter = new PacketInterpreter(masks);
	}

	void addData(byte[] data, int dataLength) throws CandyException {
		// A null result from the interpreter fails every instanceof test in addPacket and is
		// ignored.
		addPacket(interpreter.interpret(data, dataLength));
	}

	private void addPacket(Packet packet) {
		if (packet instanceof ZipPacket) {
			ZipPacket zipPacket = (ZipPacket)packet;
			for (Packet p : zipPacket.packets) {
				addPacket(p);
			}
		} else if (packet instanceof MobileCanListPacket) {
			packetList.add(packet);
		} else if (packet instanceof MobileListPacket) {
			packetList.add(packet);
		} 
	}

	Packet readPacket() {
		while (!packetList.isEmpty()) {
			Packet packet = packetList.poll();
			if (packet instanceof MobileCanListPacket) {
				MobileCanListPacket p = (MobileCanListPacket)packet;
				Mobile mobile = p.mobile;
				Date now = new Date();
				// Times more than 60 s ahead of the local clock are dropped. For example, with now
				// at 1000 s, 1061 is dropped and 1060 is accepted.
				if (p.mobileUTC > (now.getTime() / 1000L + MAX_FUTURE_TIME)) {
					continue;
				}
				CanBuffer canBuffer = canBufferMap.get(mobile);
				if (canBuffer == null) {
					canBuffer = new CanBuffer();
					canBufferMap.put(mobile, canBuffer);
				}
				// Only packets strictly newer than the last one accepted for this mobile go on; a
				// repeat of the same second is dropped.
				if (p.mobileUTC <= canBuffer.mobileUTC) {
					continue;
				}
				// With acceptDiffs a plain REPORT goes through insertOriginal, otherwise
				// insertComplete; REPORT_DIFF reaches insertDiff only with acceptDiffs, and is
				// dropped without.
				if (p.getType() == Packet.Type.REPORT) {
					if (acceptDiffs) {
						canBuffer.insertOriginal(p.mobileUTC, p.map);
					} else {
						canBuffer.insertComplete(p.mobileUTC, p.map);
					}
				} else if (p.getType() == Packet.Type.REPORT_COMPLETE) {
					canBuffer.insertComplete(p.mobileUTC, p.map);
				} else if (p.getType() == Packet.Type.REPORT_DIFF) {
					if (acceptDiffs) {
						canBuffer.insertDiff(p.mobileUTC, p.map);
					} else {
						continue;
					}
				} else {
					continue;
				}
				// The result carries the buffer's time and map and, through the constructor, is
				// tagged REPORT_DIFF whatever type came in.
				return new MobileCanListPacket(mobile, canBuffer.mobileUTC, canBuffer.map);
			} else if (packet instanceof MobileListPacket) {
				return packet;
			}
		}
		return null;
	}

	/**
	 * After reset, each mobile's next packet is checked against a fresh buffer.
	 */
	void reset() {
		canBufferMap.clear();
	}
}
