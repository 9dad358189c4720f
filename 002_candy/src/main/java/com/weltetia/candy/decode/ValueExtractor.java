/*
 * Decodes a fixed, ordered list of parameters from a CanList. It builds one fetcher per provider
 * and lets each fill a shared result array indexed like the parameter list. Lookup by identifier
 * maps back to that index.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueExtractor {

	private final Parameter[] parameters;

	private final List<ValueFetcherInterface> valueFetcherList = new ArrayList<>();

	private final Map<String, Integer> idToIndex = new HashMap<>();

	/**
	 * With no parameters and no fetchers, listValues returns an empty array.
	 */
	public ValueExtractor() {
		this.parameters = new Parameter[0];
	}

	ValueExtractor(List<ValueProviderInterface> valueProviderList, Parameter... parameters) {
		this.parameters = parameters;

		for (ValueProviderInterface valueProvider : valueProviderList) {
			ValueFetcherInterface valueFetcher = valueProvider.getValueFetcher(parameters);
			if (valueFetcher != null) {
				valueFetcherList.add(valueFetcher);
			}
		}

		for (int i = 0; i < this.parameters.length; i++) {
			String identifier = parameters[i].getIdentifier();
			// When identifiers repeat, the first index is kept.
			if (idToIndex.get(identifier) == null) {
				idToIndex.put(identifier, i);
			}
		}
	}

	public final Parameter getParameter(String identifier) {
		Integer index = getParameterIndex(identifier);
		if (index == null) {
			return null;
		}
		else {
			return listParameters()[index];
		}
	}

	public final Integer getParameterIndex(String identifier) {
		return idToIndex.get(identifier);
	}

	public final Parameter[] listParameters() {
		return parameters;
	}

	public Value[] listValues(CanList canList) {
		// A fresh array is made for each call. Slots no fetcher fills stay null, and a later
		// fetcher's non-null value overwrites an earlier one.
		Value[] values = new Value[parameters.length];
		for (ValueFetcherInterface valueFetcher : valueFetcherList) {
			valueFetcher.fetch(values, canList);
		}
		return values;
	}
}
