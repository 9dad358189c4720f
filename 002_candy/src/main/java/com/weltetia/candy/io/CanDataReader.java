/*
 * Extracts a field from a CAN payload by bit position and optional bit length, creating a fresh
 * BitReader for each call so instances keep no read state between calls; the identifier mask is
 * only recorded alongside for callers to query.
 */
package com.weltetia.candy.io;

public class CanDataReader
{
    private final CanIdentifierMask identifierMask;

    private final int position;

    private final Integer length;

    public CanDataReader(CanDataReader other)
    {
        this(other.identifierMask, other.position, other.length);
    }

    public CanDataReader(CanIdentifierMask canIdentifierMask,
        int position)
    {
        this(canIdentifierMask, position, null);
    }

    public CanDataReader(CanIdentifierMask canIdentifierMask,
        int position, Integer length)
    {
        this.identifierMask = canIdentifierMask;

        this.position = position;
        this.length = length;
    }

    public CanIdentifierMask getIdentifierMask()
    {
        return identifierMask;
    }

    public Integer getLength()
    {
        return this.length;
    }

    public int getPosition()
    {
        return this.position;
    }

    public byte[] readBytes(byte[] data)
    {
        if (data == null)
            return null;

        // The position counts bits: 12 starts at byte 1, bit 4, and bits are taken from the low
        // end of each byte upward.
        BitReader reader = new BitReader(data, this.position);

        // A null length reads every remaining bit up to the end of the payload.
        if (this.length == null)
            return reader.readBytes();
        else
            return reader.readBytes(this.length);
    }

    public Long readLong(byte[] data)
    {
        if (data == null)
            return null;

        BitReader reader = new BitReader(data, this.position);

        // Without a length there is no width to read, so null is returned even when data is
        // present.
        if (this.length == null)
            return null;
        else
            return reader.readLong(this.length);
    }
}
