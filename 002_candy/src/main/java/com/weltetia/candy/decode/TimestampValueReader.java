/*
 * Reads a raw integer from CAN data as seconds since the epoch and builds a TimestampParameter
 * value from it.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.util.CandyException;

class TimestampValueReader extends ConditionalValueReader {

	TimestampValueReader(Parameter parameter,
		CanDataReader canDataReader, String groupIdentifier)
		throws CandyException
	{
		super(parameter, canDataReader, groupIdentifier);
		if (!(parameter instanceof TimestampParameter)) {
			throw new CandyException("ValueReader Parameter mismatch");
		}
	}

	@Override
	protected Value readUnconditional(byte[] data) {
		Long x = canDataReader.readLong(data);
		// Zero and negative raw values are treated as absent and give null.
		if (x != null && x > 0) {
			return getParameter().createValue(x);
		}
		else {
			return null;
		}
	}
}
