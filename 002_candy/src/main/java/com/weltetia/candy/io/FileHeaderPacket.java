/*
 * Header packet recording a version number and a connect mode of repeating or changes only.
 */
package com.weltetia.candy.io;

class FileHeaderPacket extends Packet
{
    enum ConnectMode
    {
        REPEATING, CHANGES_ONLY
    }

    int version;

    ConnectMode connectMode;

    FileHeaderPacket()
    {
        super(Packet.Type.FILE_HEADER);
    }
}
