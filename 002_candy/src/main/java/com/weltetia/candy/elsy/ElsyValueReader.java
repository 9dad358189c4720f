/*
 * Decodes one parameter from a CAN payload. The function's CanDataReader extracts a raw number,
 * and the FunctionData converts it. The parameter's class picks the conversion: double for float
 * parameters, long for hex and integer parameters, and a mapped string or a long for status
 * parameters.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.data.elsy.FunctionData;
import com.weltetia.candy.decode.FloatParameter;
import com.weltetia.candy.decode.HexParameter;
import com.weltetia.candy.decode.IntegerParameter;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.StatusParameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueReader;
import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

class ElsyValueReader extends ValueReader {
	private final FunctionData functionData;
	private final CanDataReader canDataReader;

	ElsyValueReader(Parameter parameter, FunctionData functionData) {
		super(parameter);
		this.functionData = functionData;
		this.canDataReader = functionData.getFunction().getCanDataReader();
	}

	@Override
	public CanIdentifierMask getCanIdentifierMask() {
		return canDataReader.getIdentifierMask();
	}

	@Override
	public Value readValue(byte[] data) {
		Parameter parameter = getParameter();
		// Every branch reads the raw number the same way and returns null when nothing can be
		// read; the branches differ only in the conversion and the type passed to createValue.
		if (parameter instanceof FloatParameter) {
			Long x = canDataReader.readLong(data);
			if (x == null) {
				return null;
			}
			
			Double y = functionData.toDouble(x);
			return parameter.createValue(y);
		} else if (parameter instanceof HexParameter) {
			Long x = canDataReader.readLong(data);
			if (x == null) {
				return null;
			}			
			Long y = functionData.toLong(x);
			return parameter.createValue(y);
		} else if (parameter instanceof IntegerParameter) {
			Long x = canDataReader.readLong(data);
			if (x == null) {
				return null;
			}
			Long y = functionData.toLong(x);
			return parameter.createValue(y);
		} else if (parameter instanceof StatusParameter) {
			Long x = canDataReader.readLong(data);
			if (x == null) {
				return null;
			}
			// A status parameter whose data has a map converter gets the text label for the raw
			// value; without one it falls back to the numeric conversion.
			if (functionData.hasMapConverter()) {
				String y = functionData.toString(x);
				return parameter.createValue(y);
			}
			Long y = functionData.toLong(x);
			return parameter.createValue(y);
		}
		// A parameter of any other class produces no value.
		return null;
	}

}
