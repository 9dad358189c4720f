/*
 * Contract for filling a value array, by parameter index, from a list of CAN frames.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanList;

public interface ValueFetcherInterface {
	void fetch(Value[] values, CanList canList);
}
