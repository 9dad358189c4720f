package com.weltetia.candy.data.failure;

/**
 * The source address of an ECU. It prints as two upper-case hex digits, so "H" + identifier is
 * read back as hex by the flat files.
 */
public class EcuIdentifier implements Comparable<EcuIdentifier> {
    private final int identifier;

    public EcuIdentifier(int identifier) {
        this.identifier = identifier;
    }

    @Override
    public int compareTo(EcuIdentifier other) {
        return Integer.compare(identifier, other.identifier);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return identifier == ((EcuIdentifier) obj).identifier;
    }

    @Override
    public int hashCode() {
        return identifier;
    }

    public int toInt() {
        return identifier;
    }

    @Override
    public String toString() {
        return String.format("%02X", identifier);
    }
}
