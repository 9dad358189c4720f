/*
 * Lists, for one CAN list, every catalogue function that could be read from its frames, together
 * with the vehicle model's data for that function. The constructor indexes function data finders
 * by model and groups every catalogue function by the identifier of its mask. listRows walks the
 * frames and reads each function listed under the frame's identifier. It drops readings above the
 * type's limit and collects rows in a TreeMap keyed by function. The result therefore holds at
 * most one row per function, in Function order.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.data.elsy.ElsyData;
import com.weltetia.candy.data.elsy.FunctionData;
import com.weltetia.candy.data.elsy.FunctionDataFinder;
import com.weltetia.candy.data.elsy.Model;
import com.weltetia.candy.data.elsy.ModelFinder;
import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FunctionTable {
	public static class Row {
		private final Function function;
		private final FunctionData data;
		private final Long x;

		private Row(Function function, FunctionData data, long x) {
			this.function = function;
			this.data = data;
			this.x = x;
		}

		/**
		 * Rows compare by function and raw value; the function data is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Row other = (Row) obj;
			if (function == null) {
				if (other.function != null) {
					return false;
				}
			} else if (!function.equals(other.function)) {
				return false;
			}
			if (x == null) {
				if (other.x != null) {
					return false;
				}
			} else if (!x.equals(other.x)) {
				return false;
			}
			return true;
		}

		public Function getFunction() {
			return function;
		}

		public String getGlobalIdentifier() {
			return data == null ? null : data.getGlobalIdentifier();
		}

		public String getName() {
			return data == null ? null : data.getName();
		}

		/**
		 * Without function data, the raw value is shown in decimal; with data, the data's
		 * conversion decides the text.
		 */
		public String getValue() {
			if (x == null) {
				return null;
			}
			if (data == null) {
				return x.toString();
			}
			return data.toString(x);	
		}
		
		public String getValuePretty() {
			if (x == null) {
				return null;
			}
			if (data == null) {
				return x.toString();
			}
			return data.toStringPretty(x);		
		}
	}

	private final ModelFinder modelFinder;
	private final Map<Model, FunctionDataFinder> modelMap = new HashMap<Model, FunctionDataFinder>();
	private final Map<Long, List<Function>> canDataReaderMap = new HashMap<Long, List<Function>>();

	public FunctionTable(ElsyData elsyData) {
		modelFinder = elsyData.getModelFinder();
		for (Model model : modelFinder.listModels()) {
			FunctionDataFinder finder = elsyData.getFunctionDataFinder(model);
			// The finder's own model is the key, and listRows looks it up with the model that
			// ModelFinder returns for the vehicle.
			modelMap.put(finder.getModel(), finder);
		}

		for (Function.Type type : Function.Type.values()) {
			for (Function function : Function.list(type)) {
				CanDataReader canDataReader = function.getCanDataReader();
				// Functions in one block share an identifier, so, for example, all 32 UINT01
				// functions of block 0 end up in one list.
				Long identifier = canDataReader.getIdentifierMask().getIdentifier();
				List<Function> list = canDataReaderMap.get(identifier);
				if (list == null) {
					list = new ArrayList<Function>();
					canDataReaderMap.put(identifier, list);
				}
				list.add(function);
			}
		}
	}

	public FunctionTable.Row[] listRows(CanList canList) {
		Model model = modelFinder.getModel(canList.getMobile().getVehicle());
		// An unknown model still produces rows, but with null data, so names and global
		// identifiers are null and values are raw numbers.
		FunctionDataFinder finder = model != null ? modelMap.get(model) : null;
		Map<Function, Row> rows = new TreeMap<Function, Row>();
		// These are parallel arrays: the identifier at an index belongs to the payload at the same
		// index.
		long[] canIdentifierList = canList.listIdentifiers();
		byte[][] canDataList = canList.listData();
		for (int canIndex = 0; canIndex < canIdentifierList.length; canIndex++) {
			long canIdentifier = canIdentifierList[canIndex];
			List<Function> functionList = canDataReaderMap.get(canIdentifier);
			if (functionList == null) {
				continue;
			}
			byte[] canData = canDataList[canIndex];
			for (Function function : functionList) {
				Long value = function.getCanDataReader().readLong(canData);
				// A reading above the type's limit is skipped, for example a UINT01 reading of 2
				// or 3.
				if (value == null || value > function.getType().getUpperLimit()) {
					continue;
				}
				FunctionData data = finder != null ? finder.getData(function) : null;
				// If the same identifier appears in several frames, the later frame's row replaces
				// the earlier one for each function.
				rows.put(function, new Row(function, data, value));
			}
		}
		return rows.values().toArray(new Row[0]);
	}

}
