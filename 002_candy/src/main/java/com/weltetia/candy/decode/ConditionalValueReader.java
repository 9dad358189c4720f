/*
 * Base for value readers whose decoding can be gated by a switch field. readValue first reads the
 * switch through an optional second CanDataReader and only delegates to the subclass's
 * readUnconditional when the switch equals the configured value. setCondition must run before
 * frames are read for the gate to apply; without it every frame is decoded.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

/**
 * ValueReader teilt sich auf zwischen bedingtem und unbedingtem Teil.
 * Im bedingten wird der Schalter abgefragt, um im unbedingten die CAN-Daten zu lesen.
 */

abstract class ConditionalValueReader extends ValueReader {

  private CanDataReader switchReader = null;
  private long switchValue = 0;
  final String groupIdentifier;
  protected final CanDataReader canDataReader;

  ConditionalValueReader(Parameter parameter, CanDataReader canDataReader, String groupIdentifier) {
    super(parameter);
    this.canDataReader = canDataReader;
    this.groupIdentifier = groupIdentifier;
  }

  @Override
  public CanIdentifierMask getCanIdentifierMask() {
    return canDataReader.getIdentifierMask();
  }

  CanDataReader getSwitchReader() {
    return switchReader;
  }

  long getSwitchValue() {
    return switchValue;
  }

  protected abstract Value readUnconditional(byte[] data);

  @Override
  public final Value readValue(byte[] data) {
    // E.g. after setCondition(r, 3), a frame where r reads 3 is decoded, while one where r reads 5
    // or nothing yields null.
    if (switchReader != null) {
      Long x = switchReader.readLong(data);
      if (x == null || x.longValue() != switchValue) {
        return null;
      }
    }

    return readUnconditional(data);
  }

  void setCondition(CanDataReader switchReader, long switchValue) {
    this.switchReader = switchReader;
    this.switchValue = switchValue;
  }
}
