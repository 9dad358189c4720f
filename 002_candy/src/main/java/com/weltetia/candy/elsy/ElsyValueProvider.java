/*
 * Decodes parameters that carry an Elsy identifier from CAN data, using a separate set of readers
 * for each vehicle model. The constructor indexes the decoder's parameters by Elsy identifier. It
 * then keeps an ElsyValueReaderMap for each model whose function data matched at least one
 * parameter. getValueFetcher builds one ValueFetcher per model, with each reader bound to the
 * position of its parameter in the caller's array. At fetch time the model is resolved from the
 * CAN list's vehicle, and only that model's fetcher runs.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.data.elsy.ElsyData;
import com.weltetia.candy.data.elsy.Model;
import com.weltetia.candy.data.elsy.ModelFinder;
import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueFetcher;
import com.weltetia.candy.decode.ValueFetcherInterface;
import com.weltetia.candy.decode.ValueProviderInterface;
import com.weltetia.candy.io.CanList;

import java.util.HashMap;
import java.util.Map;

public class ElsyValueProvider implements ValueProviderInterface {
	private class ElsyValueFetcher implements ValueFetcherInterface {
		final Map<Model, ValueFetcher> fetcherMap = new HashMap<Model, ValueFetcher>();

		ElsyValueFetcher(Parameter... parameters) {
			for (ElsyValueReaderMap valueReaderMap : modelMap.values()) {
				ValueFetcher fetcher = new ValueFetcher();
				for (int index = 0; index < parameters.length; index++) {
					String elsyIdentifier = parameters[index].getElsyIdentifier();
					if (elsyIdentifier != null) {
						for (ElsyValueReader valueReader : valueReaderMap.list(elsyIdentifier)) {
							// The index is the parameter's position in the caller's array, so this
							// reader fills that slot of values in fetch. Several readers share one
							// index when the model has more than one function for the identifier.
							fetcher.addValueReader(index, valueReader);
						}
					}
				}
				// A model with no reader for any requested parameter gets no entry, so fetch does
				// nothing for vehicles of that model.
				if (!fetcher.isEmpty()) {
					fetcherMap.put(valueReaderMap.model, fetcher);
				}
			}
		}

		@Override
		public void fetch(Value[] values, CanList canList) {
			Model model = modelFinder.getModel(canList.getMobile().getVehicle());
			// When the vehicle has no known model, the values array is left exactly as passed in.
			if (model == null) {
				return;
			}
			ValueFetcher fetcher = fetcherMap.get(model);
			if (fetcher != null) {
				fetcher.fetch(values, canList);
			}
		}
	}

	private final Map<Model, ElsyValueReaderMap> modelMap = new HashMap<Model, ElsyValueReaderMap>();
	private final ModelFinder modelFinder;

	public ElsyValueProvider(Decoder decoder, ElsyData elsyData) {
		modelFinder = elsyData.getModelFinder();
		Map<String, Parameter> parameterMap = new HashMap<String, Parameter>();
		for (Parameter parameter : decoder.listParameters()) {
			String identifier = parameter.getElsyIdentifier();
			if (identifier != null) {
				// If two parameters share an Elsy identifier, the later one replaces the earlier,
				// so only the last one listed gets readers.
				parameterMap.put(identifier, parameter);
			}
		}
		for (Model model : modelFinder.listModels()) {
			ElsyValueReaderMap valueReaderMap = new ElsyValueReaderMap(parameterMap, elsyData.getFunctionDataFinder(model));
			// Models that matched no parameter are left out, so isEmpty reports true only when no
			// model matched anything.
			if (!valueReaderMap.isEmpty()) {
				modelMap.put(model, valueReaderMap);
			}
		}
	}

	@Override
	public ValueFetcherInterface getValueFetcher(Parameter... parameters) {
		return new ElsyValueFetcher(parameters);
	}

	@Override
	public boolean isEmpty() {
		return modelMap.isEmpty();
	}

}
