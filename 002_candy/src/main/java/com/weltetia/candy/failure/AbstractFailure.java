/*
 * Base for decoded failures that holds the identifier the decoders use as a map key. Each subclass
 * decides validity through isValid.
 */
package com.weltetia.candy.failure;

public abstract class AbstractFailure {
    private final FailureIdentifier identifier;

    AbstractFailure(FailureIdentifier identifier) {
        this.identifier = identifier;
    }

    public FailureIdentifier getIdentifier() {
        return identifier;
    }

    abstract boolean isValid();
}
