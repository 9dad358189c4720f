/*
 * Holds one model's function data keyed and ordered by Function, so list returns them in a stable
 * order that makes element-wise array comparison meaningful.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.elsy.Function;

import java.util.TreeMap;

public class FunctionDataFinder
{
	private final Model model;
	private final TreeMap<Function, FunctionData> map = new TreeMap<Function, FunctionData>();

	public FunctionDataFinder(Model model)
	{
		this.model = model;
	}

	FunctionDataFinder(Model model, FunctionData... data)
	{
		this.model = model;

		for (FunctionData functionData : data)
		{
			add(functionData);
		}
	}

	/**
	 * A later entry for the same function replaces an unequal earlier one, while an equal one
	 * keeps the existing object.
	 */
	public void add(FunctionData data)
	{
		FunctionData theData = map.get(data.getFunction());
		if ((theData == null) || (theData.equals(data) == false))
		{
			map.put(data.getFunction(), data);
		}
	}

	public FunctionData getData(Function function)
	{
		return map.get(function);
	}

	public Model getModel()
	{
		return model;
	}

	public FunctionData[] list()
	{
		return map.values().toArray(new FunctionData[] {});
	}
}
