/*
 * Wraps a failure key string so that failures compare, sort and hash by that string alone.
 */
package com.weltetia.candy.failure;

/**
 * The key of a failure, such as "dm-00-190-2"; equal keys are the same failure.
 */
public class FailureIdentifier implements Comparable<FailureIdentifier> {
    private final String identifier;

    FailureIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public int compareTo(FailureIdentifier other) {
        // Orders keys by character, not by number: "dm-00-190-10" sorts before "dm-00-190-2"
        // because '1' comes before '2'.
        return identifier.compareTo(other.identifier);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact class, so a subclass instance is never equal to a FailureIdentifier.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return identifier.equals(((FailureIdentifier) obj).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
