package com.weltetia.candy.io;

/**
 * Reads bit fields least-significant bit first: bits come from the low end of each byte, and later
 * bytes supply the higher bits.
 */
class BitReader
{
    /**
     * The pending bit buffer.
     */
    private int bits;

    /**
     * The pending bits length.
     */
    private int bitsLength;

    /**
     * The bytes from which to read data.
     */
    private final byte bytes[];

    /**
     * The current bytes index.
     */
    private int bytesIndex;

    public BitReader(byte bytes[], int position)
    {
        this.bytes = bytes;

        // position counts bits. For 13 the reader starts at byte 1, bit 5, with 3 bits pending.
        this.bytesIndex = position >> 3;

        // If bytes available read bits.
        if (this.bytesIndex < this.bytes.length)
        {
            int bitsIndex = position & 0x7;

            this.bits = (0xFF & this.bytes[this.bytesIndex++]) >> bitsIndex;

            this.bitsLength = Byte.SIZE - bitsIndex;
        }
        else
        {
            this.bits = 0;
            this.bitsLength = 0;
        }
    }

    public byte[] readBytes()
    {
        // Remaining bits are the unread whole bytes plus the pending bits.
        int bitCount = (this.bytes.length - this.bytesIndex)
            * Byte.SIZE + this.bitsLength;

        return this.readBytes(bitCount);
    }

    public byte[] readBytes(int bitCount)
    {
        // Rounds up: 12 bits need 2 bytes, and the last byte holds the final 4 bits at its low
        // end.
        int valueLength = bitCount / Byte.SIZE
            + (bitCount % Byte.SIZE == 0 ? 0 : 1);

        byte[] value = new byte[valueLength];

        for (int valueIndex = 0; bitCount > 0;)
        {
            int n = bitCount < Byte.SIZE ? bitCount : Byte.SIZE;

            Long b = this.readLong(n);

            // When the data runs out, the remaining bytes stay zero.
            if (b == null)
                break;

            value[valueIndex++] = b.byteValue();

            bitCount -= n;
        }

        return value;
    }

    /**
     * Returns null if the data ends before bitCount bits are read. Each call takes at most one new
     * byte and recurses for the rest.
     */
    public Long readLong(int bitCount)
    {
        // Check if no pending bits.
        if (this.bitsLength == 0)
        {
            // If byte available read bits.
            if (this.bytesIndex < this.bytes.length)
            {
                this.bits = 0xFF & this.bytes[this.bytesIndex++];

                this.bitsLength = Byte.SIZE;
            }
            else
                return null;
        }

        // Check if count inside pending bits.
        if (this.bitsLength >= bitCount)
        {
            // Read the pending bits.
            long value = this.bits & ((1 << bitCount) - 1);

            // Update the number of pending bits.
            this.bitsLength -= bitCount;

            // Update the pending bits.
            this.bits >>= bitCount;

            return value;
        }

        int bits = this.bits & ((1 << this.bitsLength) - 1);

        int bitsLength = this.bitsLength;

        // Reset the pending bit buffer.
        this.bitsLength = 0;

        Long n = this.readLong(bitCount - bitsLength);

        if (n == null)
            return null;

        // For 3 pending bits 101 and a 5-bit read, the next 2 bits n give (n << 3) | 101. Shifting
        // n as a Long keeps results wider than 32 bits.
        return (n << bitsLength) | (bits);
    }
}
