/*
 * Exposes every catalogue function as a hex parameter and hands out fetchers for whichever
 * requested parameters match one. The constructor creates a FunctionValueReader for each function
 * and keys it by its parameter's identifier. getValueFetcher binds each matching reader to the
 * caller's parameter position.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.ValueFetcher;
import com.weltetia.candy.decode.ValueFetcherInterface;
import com.weltetia.candy.decode.ValueProviderInterface;

import java.util.HashMap;
import java.util.Map;

public class FunctionValueProvider implements ValueProviderInterface {
	private final Map<String, FunctionValueReader> map = new HashMap<String, FunctionValueReader>();

	public FunctionValueProvider() { 
    for (Function.Type type : Function.Type.values()) { 
      for (Function function : Function.list(type)) {
        FunctionValueReader r = new FunctionValueReader(function);
        // A later reader whose parameter identifier equals an earlier one's replaces it in the
        // map.
        map.put(r.getParameter().getIdentifier(), r);
      }
    }
	}
  
  @Override
  public ValueFetcherInterface getValueFetcher(Parameter... parameters) {
    // Requested parameters with no reader are skipped, so the fetcher may hold no readers at all.
    ValueFetcher fetcher = new ValueFetcher();
    for (int index = 0; index < parameters.length; index++) {
      Parameter p = parameters[index];
      FunctionValueReader valueReader = map.get(p.getIdentifier());
      if (valueReader != null) {
        fetcher.addValueReader(index, valueReader);
      }
    }
    return fetcher;
  }

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

  public Parameter[] listParameters() {
    // The array follows HashMap iteration order, not catalogue order.
    FunctionValueReader[] valueReaders = map.values().toArray(new FunctionValueReader[0]);
    Parameter[] parameters = new Parameter[valueReaders.length];
    for (int i = 0; i < valueReaders.length; i++) {
      parameters[i] = valueReaders[i].getParameter();
    }
    return parameters;
  }
}
