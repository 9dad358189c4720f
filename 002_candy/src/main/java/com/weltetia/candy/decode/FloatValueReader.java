/*
 * Decodes a raw integer field into a FloatParameter value by the linear rule offset + raw ×
 * resolution, with offset 0 and resolution 1 by default. The constructor rejects any other
 * parameter type, which keeps the casts in getOffset and getResolution valid.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.util.CandyException;

class FloatValueReader extends ConditionalValueReader {

  private final double offset;
  private final double resolution;

  FloatValueReader(Parameter parameter, CanDataReader canDataReader, String groupIdentifier, Double offset, Double resolution)
      throws CandyException {
    super(parameter, canDataReader, groupIdentifier);

    if (!(parameter instanceof FloatParameter)) {
      throw new CandyException("ValueReader Parameter mismatch");
    }

    this.offset = offset == null ? 0 : offset.doubleValue();
    this.resolution = resolution == null ? 1 : resolution.doubleValue();
  }

  Value getOffset() {
    FloatParameter p = (FloatParameter) getParameter();
    return p.createValueIgnoreBounds(Double.valueOf(offset));
  }

  Value getResolution() {
    FloatParameter p = (FloatParameter) getParameter();
    return p.createValueIgnoreBounds(Double.valueOf(resolution));
  }

  @Override
  protected Value readUnconditional(byte[] data) {
    Long x = canDataReader.readLong(data);
    if (x != null) {
      // E.g. offset -40, resolution 0.5 and raw 100 give 10.0; a result outside the parameter
      // range yields null.
      return getParameter().createValue(Double.valueOf(offset + (x.longValue() * resolution)));
    }
    return null;
  }

}
