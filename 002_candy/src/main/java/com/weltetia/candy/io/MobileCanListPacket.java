/*
 * Holds one mobile's CAN list: the time in seconds and a map from identifier to data bytes. The
 * first constructor always tags the packet REPORT_DIFF; the second starts with an empty TreeMap
 * for fields filled in later.
 */
package com.weltetia.candy.io;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

class MobileCanListPacket extends Packet {
	Mobile mobile;
	long mobileUTC;
	final Map<Long, byte[]> map;

	MobileCanListPacket(Mobile mobile, long mobileUTC, Map<Long, byte[]> map) {
		super(Packet.Type.REPORT_DIFF);
		this.mobile = mobile;
		this.mobileUTC = mobileUTC;
		this.map = map;
	}

	MobileCanListPacket(Packet.Type type) {
		super(type);
		map = new TreeMap<>();
	}

	Date getDate() {
		return new Date(mobileUTC * 1000L);
	}
}
