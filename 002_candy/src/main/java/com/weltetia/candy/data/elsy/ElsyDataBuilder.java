/*
 * Merges new Elsy data into the archive's previous data and writes the merged result as XML files
 * into the target folder. addFiles loads the previous models with their function data, matches
 * each added model against them by comparing function data arrays, creates a new model number when
 * none matches, and moves vehicles to the matched model. It refuses to write when neither models,
 * vehicles nor parameter identifiers changed, drops models the model finder no longer holds, and
 * writes one file per model, the vehicle model file and a parameter file. Parameter entries come
 * from a Decoder's parameters and from each function's converter, joined by global identifier.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.DataBuilder;
import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.FloatParameter;
import com.weltetia.candy.decode.HexParameter;
import com.weltetia.candy.decode.IntegerParameter;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.StatusParameter;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Locale;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ElsyDataBuilder extends DataBuilder
{
	/**
	 * Only archives of type ElsyData.TYPE are accepted; any other type throws once the base class
	 * is set up.
	 */
	public ElsyDataBuilder(File targetFolder, DataArchive dataArchive) throws CandyException
	{
		super(targetFolder, dataArchive);

		if (dataArchive.getType().equals(ElsyData.TYPE) == false)
		{
			throw new CandyException("Invalid data archive type");
		}
	}

	public void addFiles(ElsyData elsyData, Decoder decoder) throws CandyException
	{
		// Previous data comes from the archive's current version; if it has none, the finders are
		// empty and every added model becomes new.
		ElsyData previousData = new ElsyData(getDataArchive());

		ModelFinder modelFinder = previousData.getModelFinder();
		// Sorted by model, so lastEntry gives the highest model number used below.
		TreeMap<Model, FunctionDataFinder> functionDataFinderMap = new TreeMap<Model, FunctionDataFinder>();

		for (Model model : modelFinder.listModels())
		{
			FunctionDataFinder functionDataFinder = previousData.getFunctionDataFinder(model);
			functionDataFinderMap.put(model, functionDataFinder);
		}

		if (functionDataFinderMap.isEmpty())
		{
			System.err.println("No previous data");
		}

		// Set when a model is created or a vehicle changes model; together with the parameter
		// check below it decides whether anything is written.
		boolean isDirty = false;

		ModelFinder addedModelFinder = elsyData.getModelFinder();

		for (Model addedModel : addedModelFinder.listModels())
		{
			FunctionData[] addedFunctionData = elsyData.getFunctionDataFinder(addedModel).list();

			FunctionDataFinder functionDataFinder = null;

			// Both arrays are ordered by Function, so an added model whose function data equal an
			// existing model's position by position is merged into that model, whatever number it
			// had in the added data.
			for (FunctionDataFinder finder : functionDataFinderMap.values())
			{
				FunctionData[] functionData = finder.list();
				if (Arrays.deepEquals(addedFunctionData, functionData))
				{
					functionDataFinder = finder;
					break;
				}
			}

			// A new model takes one past the highest number, e.g. models 1, 2 and 5 give 6 and the
			// next new one 7, since each is put into the map; with no previous data numbering
			// starts at 1.
			if (functionDataFinder == null)
			{
				Model model;
				if (functionDataFinderMap.isEmpty())
				{
					model = new Model(1);
				}
				else
				{
					model = new Model(functionDataFinderMap.lastEntry().getKey().getIdentifier() + 1);
				}

				functionDataFinder = new FunctionDataFinder(model, addedFunctionData);
				functionDataFinderMap.put(model, functionDataFinder);
				isDirty = true;
			}

			Model model = functionDataFinder.getModel();

			// A vehicle is moved only when it is not already in the matched model; its old
			// assignment is removed before the new one is made.
			for (String vehicleId : addedModelFinder.listVehicleIdentifiers(addedModel))
			{
				if (model.equals(modelFinder.getModel(vehicleId)) == false)
				{
					modelFinder.remove(vehicleId);
					modelFinder.assign(vehicleId, model);
					isDirty = true;
				}
			}
		}

		// Read before the dirty check because both the comparison and the parameter file need it.
		Map<String, Parameter> gidParameterMap = readGIdParameterMap(decoder);

		// With no model or vehicle change, work goes on only if the parameter identifiers differ
		// from those stored before; otherwise "No new data" is thrown and no file is written.
		if (isDirty == false)
		{
			String[] parameterIds = listParameterIdentifiers(gidParameterMap, functionDataFinderMap.values());
			String[] previousIds = previousData.listParameterIdentifiers();
			if (Arrays.deepEquals(parameterIds, previousIds))
			{
				throw new CandyException("No new data");
			}
		}

		// Keys are copied to an array so entries can be removed while looping; models the model
		// finder no longer holds lose their files and their parameter definitions.
		for (Model model : functionDataFinderMap.keySet().toArray(new Model[] {}))
		{
			if (modelFinder.contains(model) == false)
			{
				functionDataFinderMap.remove(model);
			}
		}

		// Each model file holds the model's function data table and its vehicle table, named in
		// the five-digit form ElsyData reads back.
		for (Model model : modelFinder.listModels())
		{
			FunctionDataFinder functionDataFinder = functionDataFinderMap.get(model);

			XmlWriter writer = new XmlWriter(FunctionDataFlat.FORMAT.getName());
			writer.setInformation("Model", model.getIdentifier());

			Table table = FunctionDataFlat.createTable(functionDataFinder);
			writer.addTable(table);

			table = ModelFlat.createTable(modelFinder, model);
			writer.addTable(table);
			
			File file = new File(getTargetFolder(), ElsyData.toModelFileName(model));

			writer.write(file);
		}

		// The vehicle model file is written only when at least one model remains.
		if (modelFinder.isEmpty() == false)
		{
			Table table = ModelFlat.createTable(modelFinder);

			XmlWriter writer = new XmlWriter(table.getFormatName());
			writer.addTable(table);

			File file = new File(getTargetFolder(), ElsyData.VEHICLE_MODEL_XML);

			writer.write(file);
		}

		Collection<ParameterData> parameterDataList = createParameterData(gidParameterMap,
			functionDataFinderMap.values());

		// Written only when some parameter exists, with the numeric table before the status table,
		// the order ElsyData reads them in.
		if (parameterDataList.isEmpty() == false)
		{
			File file = new File(getTargetFolder(), ElsyData.PARAMETER_XML);
			XmlWriter writer = new XmlWriter(ElsyData.PARAMETER_NAME);

			Table numericTable = ParameterFlat.createNumericTable(parameterDataList);
			writer.addTable(numericTable);

			Table statusTable = ParameterFlat.createStatusTable(parameterDataList);
			writer.addTable(statusTable);

			writer.write(file);
		}
	}

	/**
	 * Decoder parameters are entered first, each under its Elsy identifier and marked with a
	 * global definition string. Then each function of each kept model either adds its
	 * converter-based definition for that model to the entry with the same global identifier or
	 * becomes a new entry. Parameter and converter kinds not handled here are skipped.
	 */
	private Collection<ParameterData> createParameterData(Map<String, Parameter> gidParameterMap,
		Collection<FunctionDataFinder> finders)
	{
		Map<String, ParameterData> parameterDataMap = new HashMap<String, ParameterData>();

		for (Parameter parameter : gidParameterMap.values())
		{
			ParameterData parameterData;
			if (parameter instanceof FloatParameter)
			{
				final FloatParameter floatParameter = (FloatParameter) parameter;
				parameterData = new NumericParameterData(
					floatParameter.getIdentifier(),
					floatParameter.getElsyIdentifier(),
					floatParameter.getName().get(Locale.ENGLISH),
					floatParameter.getDescription().get(Locale.ENGLISH),
					floatParameter.getLower().toString(),
					floatParameter.getUpper().toString(),
					floatParameter.getPrecision().toString(),
					floatParameter.getUnit());
			}
			else if (parameter instanceof HexParameter)
			{
				final HexParameter hexParameter = (HexParameter) parameter;
				parameterData = new NumericParameterData(
					hexParameter.getIdentifier(),
					hexParameter.getElsyIdentifier(),
					hexParameter.getName().get(Locale.ENGLISH),
					hexParameter.getDescription().get(Locale.ENGLISH),
					hexParameter.getLower().toString(),
					hexParameter.getUpper().toString(),
					null,
					null);
			}
			else if (parameter instanceof IntegerParameter)
			{
				final IntegerParameter integerParameter = (IntegerParameter) parameter;
				parameterData = new NumericParameterData(
					integerParameter.getIdentifier(),
					integerParameter.getElsyIdentifier(),
					integerParameter.getName().get(Locale.ENGLISH),
					integerParameter.getDescription().get(Locale.ENGLISH),
					integerParameter.getLower().toString(),
					integerParameter.getUpper().toString(),
					null,
					integerParameter.getUnit());
			}
			else if (parameter instanceof StatusParameter)
			{
				final StatusParameter statusParameter = (StatusParameter) parameter;
				parameterData = new StatusParameterData(
					statusParameter.getIdentifier(),
					statusParameter.getElsyIdentifier(),
					statusParameter.getName().get(Locale.ENGLISH),
					statusParameter.getDescription().get(Locale.ENGLISH),
					statusParameter.listStrings());
			}
			else
			{
				continue;
			}

			parameterData.setGlobalDefinitionString();
			parameterDataMap.put(parameter.getElsyIdentifier(), parameterData);
		}

		for (FunctionDataFinder functionDataFinder : finders)
		{
			Model model = functionDataFinder.getModel();
			for (FunctionData functionData : functionDataFinder.list())
			{
				ParameterData parameterData;

				// The range is the converter applied to raw 0 and to the type's upper limit, e.g.
				// points (0,0) and (255,100) with precision 0.1 and an upper limit of 255 give 0.0
				// and 100.0.
				if (functionData.converter instanceof FloatConverter)
				{
					FloatConverter converter = (FloatConverter) functionData.converter;

					parameterData = new NumericParameterData(
						null,
						functionData.getGlobalIdentifier(),
						functionData.getName(),
						null,
						converter.toString(0),
						converter.toString(functionData.getFunction().getType().getUpperLimit().longValue()),
						converter.getPrecisionString(),
						converter.getUnit());
				}
				else if (functionData.converter instanceof IntegerConverter)
				{
					IntegerConverter converter = (IntegerConverter) functionData.converter;

					parameterData = new NumericParameterData(
						null,
						functionData.getGlobalIdentifier(),
						functionData.getName(),
						null,
						converter.toString(0),
						converter.toString(functionData.getFunction().getType().getUpperLimit().longValue()),
						null,
						converter.getUnit());
				}
				else if (functionData.converter instanceof MapConverter)
				{
					MapConverter converter = (MapConverter) functionData.converter;

					parameterData = new StatusParameterData(
						null,
						functionData.getGlobalIdentifier(),
						functionData.getName(),
						null,
						converter.listY());
				}
				else
				{
					continue;
				}

				// One entry gathers the per-model definitions of every function that shares its
				// global identifier, whether it started from a decoder parameter or from an
				// earlier function.
				ParameterData theParameterData = parameterDataMap.get(parameterData.globalIdentifier);
				if (theParameterData == null)
				{
					parameterData.addDefinitionString(model, parameterData.getDefinitionString());
					parameterDataMap.put(parameterData.globalIdentifier, parameterData);
				}
				else
				{
					theParameterData.addDefinitionString(model, parameterData.getDefinitionString());
				}
			}
		}

		return parameterDataMap.values();
	}

	/**
	 * Only global identifiers with a decoder parameter count, each mapped to that parameter's
	 * identifier; the TreeSet makes the result sorted and unique for the element-wise comparison
	 * in addFiles.
	 */
	private String[] listParameterIdentifiers(Map<String, Parameter> gidParameterMap,
		Collection<FunctionDataFinder> finders)
	{
		String[] emptyArray = new String[] {};

		// Without decoder parameters the result is always empty.
		if (gidParameterMap.isEmpty()) return emptyArray;

		Set<String> set = new TreeSet<String>();

		for (FunctionDataFinder functionDataFinder : finders)
		{
			for (FunctionData functionData : functionDataFinder.list())
			{
				Parameter parameter = gidParameterMap.get(functionData.getGlobalIdentifier());
				if (parameter != null)
				{
					set.add(parameter.getIdentifier());
				}
			}
		}

		return set.toArray(emptyArray);
	}

	private Map<String, Parameter> readGIdParameterMap(Decoder decoder)
	{
		Map<String, Parameter> map = new HashMap<String, Parameter>();

		// A null decoder gives an empty map, so only converter-based parameters are produced.
		if (decoder == null)
		{
			return map;
		}

		// Identifiers used by more than one parameter are left out
		Set<String> blackList = new HashSet<String>();

		for (Parameter parameter : decoder.listParameters())
		{
			String gid = parameter.getElsyIdentifier();
			if (gid != null)
			{
				// E.g. three parameters with global identifier G: the first is put, the second
				// removes it and blacklists G, the third is ignored; parameters without one are
				// skipped.
				if (blackList.contains(gid) == false)
				{
					if (map.containsKey(gid))
					{
						blackList.add(gid);
						map.remove(gid);
					}
					else
					{
						map.put(gid, parameter);
					}
				}
			}
		}

		return map;
	}
}
