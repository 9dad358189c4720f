/*
 * Packet holding an array of packets, typed as a file header.
 */
package com.weltetia.candy.io;

class ZipPacket extends Packet {
	final Packet[] packets;

	ZipPacket(Packet[] packets) {
		super(Type.FILE_HEADER);
		this.packets = packets;
	}
}
