/*
 * Packet carrying one mobile time and CAN payloads by identifier, kept in ascending identifier
 * order.
 */
package com.weltetia.candy.io;

import java.util.Map;
import java.util.TreeMap;

class CanListPacket extends Packet
{
    long mobileUTC;

    final Map<Long, byte[]> map = new TreeMap<Long, byte[]>();

    CanListPacket()
    {
        super(Packet.Type.CAN_LIST);
    }
}
