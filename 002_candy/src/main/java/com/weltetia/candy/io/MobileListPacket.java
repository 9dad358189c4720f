/*
 * A MOBILE_LIST packet whose set collapses mobiles with equal names, since Mobile hashes by name.
 */
package com.weltetia.candy.io;

import java.util.HashSet;
import java.util.Set;

class MobileListPacket extends Packet {
	final Set<Mobile> list;

	MobileListPacket() {
		super(Packet.Type.MOBILE_LIST);
		list = new HashSet<>();
	}
}
