/*
 * Pairs a CAN identifier with a mask that selects identifiers, with value equality, hashing and
 * ordering by identifier then mask, so instances work as map keys and sort consistently with
 * equals.
 */
package com.weltetia.candy.io;

public class CanIdentifierMask implements Comparable<CanIdentifierMask>
{
    private final long identifier;

    private final long mask;

    public CanIdentifierMask(long identifier, long mask)
    {
        this.identifier = identifier;
        this.mask = mask;
    }

    @Override
    public int compareTo(CanIdentifierMask other)
    {
        int result = Long.compare(this.identifier, other.identifier);

        if (result != 0)
            return result;

        return Long.compare(this.mask, other.mask);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (this.getClass() != obj.getClass())
            return false;

        CanIdentifierMask other = (CanIdentifierMask) obj;

        if (this.identifier != other.identifier)
            return false;

        if (this.mask != other.mask)
            return false;

        return true;
    }

    public long getIdentifier()
    {
        return identifier;
    }

    public String getIdentifierString()
    {
        // Printed as upper-case hex padded to at least eight digits.
        return String.format("%08X", 0xFFFFFFFF & this.identifier);
    }

    public long getMask()
    {
        return mask;
    }

    public String getMaskString()
    {
        return String.format("%08X", 0xFFFFFFFF & this.mask);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;

        int result = 1;

        // Folds each 64-bit field into an int by XORing its high and low halves.
        result = prime * result + (int) (this.identifier ^
            (this.identifier >>> 32));

        result = prime * result + (int) (this.mask ^ (this.mask >>> 32));

        return result;
    }

    public boolean matches(long identifier)
    {
        // Only the masked bits must equal the stored identifier: with identifier 0x100 and mask
        // 0x700, 0x1A5 masks to 0x100 and matches, while 0x2A5 masks to 0x200 and does not.
        return (identifier & this.mask) == this.identifier;
    }
}
