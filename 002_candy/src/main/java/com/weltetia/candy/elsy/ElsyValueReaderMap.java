/*
 * Collects, for one model, an ElsyValueReader for each function data entry whose global identifier
 * names a known parameter. The readers are grouped by that parameter's Elsy identifier.
 * ElsyValueProvider queries them by identifier through list.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.data.elsy.FunctionData;
import com.weltetia.candy.data.elsy.FunctionDataFinder;
import com.weltetia.candy.data.elsy.Model;
import com.weltetia.candy.decode.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ElsyValueReaderMap {
	private final static ElsyValueReader[] emptyArray = new ElsyValueReader[0];
	final Model model;
	private final Map<String, List<ElsyValueReader>> assignmentMap = new HashMap<String, List<ElsyValueReader>>();

	ElsyValueReaderMap(Map<String, Parameter> elsyIdentifierParameterMap, FunctionDataFinder finder) {
		model = finder.getModel();
		for (FunctionData functionData : finder.list()) {
			// Entries without a global identifier, or whose identifier has no parameter in the
			// map, get no reader.
			if (functionData.getGlobalIdentifier() != null) {
				Parameter parameter = elsyIdentifierParameterMap.get(functionData.getGlobalIdentifier());
				if (parameter != null) {
					add(new ElsyValueReader(parameter, functionData));
				}
			}
		}
	}

	void add(ElsyValueReader valueReader) {
		String elsyIdentifier = valueReader.getParameter().getElsyIdentifier();
		// A list is created the first time an identifier appears, so every list in the map holds
		// at least one reader.
		List<ElsyValueReader> list = assignmentMap.get(elsyIdentifier);
		if (list == null) {
			list = new ArrayList<ElsyValueReader>();
			assignmentMap.put(elsyIdentifier, list);
		}
		list.add(valueReader);
	}

	boolean isEmpty() {
		return assignmentMap.isEmpty();
	}

	ElsyValueReader[] list(String elsyIdentifier) {
		List<ElsyValueReader> list = assignmentMap.get(elsyIdentifier);
		if (list == null) {
			// Unknown identifiers share one empty constant array, so callers can loop over the
			// result without a null check.
			return emptyArray;
		}
		// Passing the zero-length array makes toArray allocate a new array of the list's size, so
		// each call returns a fresh copy.
		return list.toArray(emptyArray);
	}

}
