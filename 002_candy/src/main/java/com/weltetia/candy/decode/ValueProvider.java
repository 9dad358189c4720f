/*
 * Collects value readers keyed by their parameter's identifier. For a given parameter list, it
 * builds a ValueFetcher that maps each reader to the index of its parameter in that list.
 */
package com.weltetia.candy.decode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ValueProvider implements ValueProviderInterface {

	private final Map<String, List<ValueReader>> map = new HashMap<>();

	void add(ValueReader... valueReaders) {
		for (final ValueReader valueReader : valueReaders) {
			String parameterId = valueReader.getParameter().getIdentifier();
			// Readers whose parameter has a null identifier are dropped.
			if (parameterId != null) {
				List<ValueReader> valueReaderList = map.get(parameterId);
				if (valueReaderList == null) {
					valueReaderList = new ArrayList<>();
					map.put(parameterId, valueReaderList);
				}
				valueReaderList.add(valueReader);
			}
		}
	}

	@Override
	public ValueFetcherInterface getValueFetcher(Parameter... parameters) {
		final ValueFetcher fetcher = new ValueFetcher();
		// A parameter listed twice gets its readers at both indices. The fetcher is returned even
		// when it ends up empty.
		for (int index=0; index < parameters.length; index++) {
			final String parameterIdentifier = parameters[index].getIdentifier();
			final List<ValueReader> valueReaderList = map.get(parameterIdentifier);
			if (valueReaderList != null) {
				for (final ValueReader valueReader : valueReaderList) {
					fetcher.addValueReader(index, valueReader);
				}
			}
		}
		return fetcher;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}
}
