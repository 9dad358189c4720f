/*
 * Holds one mobile's CAN frames at one moment as two parallel arrays, identifiers and payloads
 * sharing an index. The public constructor fills them in the map's iteration order, so a sorted
 * map gives ascending identifiers, and hasEqualData matches pairs position by position, relying on
 * that order. The arrays are handed out directly by listIdentifiers and listData.
 */
package com.weltetia.candy.io;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CanList
{
    private static final DateFormat dateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss zzz");

    private final Mobile mobile;

    private final Date timestamp;

    final long identifierArray[];

    /**
     * Payload for the identifier at the same index.
     */
    final byte[][] dataArray;

    private CanList(Mobile mobile, Date timestamp, int length)
    {
        this.mobile = mobile;

        this.timestamp = timestamp;

        this.identifierArray = new long[length];

        this.dataArray = new byte[length][];
    }

    public CanList(Mobile mobile, Date timestamp,
        Map<Long, byte[]> canMap)
    {
        // Sizes both arrays from the map before the loop fills them.
        this(mobile, timestamp, canMap.size());

        int index = 0;

        for (Map.Entry<Long, byte[]> e : canMap.entrySet())
        {
            this.identifierArray[index] = e.getKey();
            this.dataArray[index] = e.getValue();

            ++index;
        }
    }

    public Mobile getMobile()
    {
        return this.mobile;
    }

    public int getSize()
    {
        return this.identifierArray.length;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Lists holding the same frames in a different order count as unequal, since pairs are matched
     * by index; mobile and timestamp are not compared.
     */
    public boolean hasEqualData(CanList other)
    {
        if (this.identifierArray.length != other.identifierArray.length)
            return false;

        for (int i = 0; i < this.identifierArray.length; ++i)
        {
            if (this.identifierArray[i] != other.identifierArray[i])
                return false;

            byte[] thisData = this.dataArray[i];
            byte[] otherData = other.dataArray[i];

            if (thisData.length != otherData.length)
                return false;

            for (int j = 0; j < thisData.length; ++j)
                if (thisData[j] != otherData[j])
                    return false;
        }

        return true;
    }

    public byte[][] listData()
    {
        // Returns the array itself, so edits by a caller change this list.
        return this.dataArray;
    }

    public long[] listIdentifiers()
    {
        return this.identifierArray;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append(this.mobile);

        builder.append(" ").append(dateFormat.format(this.getTimestamp()));

        builder.append(" ").append(this.identifierArray.length).append(" {");

        for (int i = 0; i < this.identifierArray.length; ++i)
        {
            long identifier = this.identifierArray[i];

            byte[] data = this.dataArray[i];

            if (i > 0)
                builder.append(",");

            // Example entry: identifier 0x123 with bytes 0A and FF prints as 00000123[0AFF].
            builder.append(String.format("%08X", 0xFFFFFFFF & identifier));

            builder.append("[");

            for (byte d : data)
                builder.append(String.format("%02X", 0xFF & d));

            builder.append("]");
        }

        builder.append("}");

        return builder.toString();
    }
}
