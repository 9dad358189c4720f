/*
 * Decodes a raw integer field into a HexParameter value, treating raw values registered in a null
 * set as absent. E.g. after addNull(0xFF), a raw 255 yields null instead of FF.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.util.CandyException;

import java.util.HashSet;
import java.util.Set;

/**
 * Liest hexadezimale Werte; Rohwerte aus der Null-Menge gelten als kein Wert.
 */

class HexValueReader extends ConditionalValueReader {

  private final Set<Long> nullSet = new HashSet<Long>();

  HexValueReader(Parameter parameter, CanDataReader canDataReader, String groupIdentifier) throws CandyException {
    super(parameter, canDataReader, groupIdentifier);

    if (!(parameter instanceof HexParameter)) {
      throw new CandyException("ValueReader Parameter mismatch");
    }
  }

  /**
   * Nimmt x in die Null-Menge auf, sofern es im Wertebereich des Parameters liegt.
   */
  void addNull(long x) {
    HexParameter p = (HexParameter) getParameter();
    // Values outside the range are skipped, since createValue already turns them into null when
    // they are read.
    if (p.createValue(Long.valueOf(x)) != null) {
      nullSet.add(Long.valueOf(x));
    }
  }

  Value[] listNulls() {
    // The order follows the HashSet and is unspecified.
    Long[] nulls = nullSet.toArray(new Long[0]);
    Value[] nullValues = new Value[nulls.length];
    for (int i = 0; i < nulls.length; i++) {
      nullValues[i] = getParameter().createValue(nulls[i]);
    }
    return nullValues;
  }

  @Override
  protected Value readUnconditional(byte[] data) {
    Long x = canDataReader.readLong(data);
    if ((x != null) && !nullSet.contains(x)) {
      return getParameter().createValue(x);
    }
    return null;
  }
}
