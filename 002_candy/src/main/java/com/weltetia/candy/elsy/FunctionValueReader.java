/*
 * Presents one catalogue function as a hex parameter whose range runs from 0 to its type's upper
 * limit. It reads the raw number from the function's payload slice with no further conversion.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.decode.HexParameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueReader;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.Locale;

class FunctionValueReader extends ValueReader {
  private final Function function;
  
  FunctionValueReader(Function function) {
    super(new HexParameter(function.toString(), 0l, function.getType().getUpperLimit()));
    this.function = function;
    
    HexParameter p = (HexParameter)getParameter();
    p.getName().add(Locale.ENGLISH, "ELSY " + function);
    p.getDescription().add(Locale.ENGLISH, "Provided by WELTETIA ELSY");
  }

	@Override
	public CanIdentifierMask getCanIdentifierMask() {
		return function.getCanDataReader().getIdentifierMask();
	}

  @Override
  public Value readValue(byte[] data) {
    HexParameter p = (HexParameter)getParameter();
    // The raw reading goes to createValue as it is, without the null check or FunctionData
    // conversion that ElsyValueReader applies.
    return p.createValue(function.getCanDataReader().readLong(data));
  }

}
