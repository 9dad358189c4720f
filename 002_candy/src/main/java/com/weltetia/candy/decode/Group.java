/*
 * Holds a group identifier and name together with the CanIdentifierMask that GroupExtractor
 * matches against. Decoder keys its group map by that mask, and toString returns the identifier.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanIdentifierMask;

/**
 * Eine Gruppe von Parametern, die über eine gemeinsame CanIdentifierMask
 * den CAN-Identifiern zugeordnet wird.
 */

public class Group {

  private final String identifier;
  private final CanIdentifierMask canIdentifierMask;
  private final String name;

  Group(String identifier, CanIdentifierMask canIdentifierMask, String name) {
    this.canIdentifierMask = canIdentifierMask;
    this.identifier = identifier;
    this.name = name;
  }

  public CanIdentifierMask getCanIdentifierMask() {
    return canIdentifierMask;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return identifier;
  }
}
