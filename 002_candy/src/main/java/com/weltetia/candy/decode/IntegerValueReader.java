/*
 * Reads a raw integer from CAN data and scales it into an IntegerParameter value as offset plus
 * raw times resolution.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.util.CandyException;

class IntegerValueReader extends ConditionalValueReader {

	private final long offset;
	private final long resolution;

	IntegerValueReader(Parameter parameter,
		CanDataReader canDataReader, String groupIdentifier,
		Long offset, Long resolution)
		throws CandyException
	{
		super(parameter, canDataReader, groupIdentifier);
		if (!(parameter instanceof IntegerParameter)) {
			throw new CandyException("ValueReader Parameter mismatch");
		}
		// A missing offset defaults to 0 and a missing resolution defaults to 1, which leaves the
		// raw value unchanged.
		this.offset = (offset == null ? 0 : offset);
		this.resolution = (resolution == null ? 1 : resolution);
	}

	Value getOffset() {
		IntegerParameter p = (IntegerParameter)getParameter();
		return p.createValueIgnoreBounds(offset);
	}

	Value getResolution() {
		IntegerParameter p = (IntegerParameter)getParameter();
		return p.createValueIgnoreBounds(resolution);
	}

	@Override
	protected Value readUnconditional(byte[] data) {
		Long x = canDataReader.readLong(data);
		if (x != null) {
			// Example: raw 10 with offset -40 and resolution 2 gives -20. The result goes through
			// the bound-checked createValue, so a scaled value outside the parameter's range
			// yields null rather than being clamped.
			return getParameter().createValue(offset + x * resolution);
		}
		else {
			return null;
		}
	}
}
