/*
 * Loads a ModelFinder from the ElsyVehicle table, where each row pairs a vehicle identifier key
 * with a model identifier, and writes finders back in the same format. Loading keeps only rows
 * whose model is in the given set.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

import java.util.Set;

/**
 * To load and save model data
 */
class ModelFlat {

	static final Table.Format FORMAT = createTableFormat();

	private static final String VEHICLE_ID_COLUMN = "VehicleId";
	private static final String MODEL_ID_COLUMN = "ModelId";

	static ModelFinder createFinder(Table table, Set<Model> modelSet) throws CandyException {
		if (!FORMAT.isCompatibleWith(table))
			throw new CandyException("Incompatible table " + table.getFormatName());
		ModelFinder finder = new ModelFinder();
		for (Table.Row row : table.listRows()) {
			try {
				String vehicleId = row.get(VEHICLE_ID_COLUMN);
				if (vehicleId == null)
					throw new CandyException("Invalid column " + VEHICLE_ID_COLUMN);
				Integer modelId = row.getInt(MODEL_ID_COLUMN);
				if (modelId == null)
					throw new CandyException("Invalid column " + MODEL_ID_COLUMN);
				Model model = new Model(modelId);
				// A row whose model is not in modelSet is skipped rather than failing the load.
				if (!modelSet.contains(model))
					continue;

				// Two rows naming the same vehicle with different models make assign throw, even
				// when the names differ only in letter case, and that aborts the load as a corrupt
				// row.
				finder.assign(vehicleId, model);
			} catch (CandyException e) {
				throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
			}
		}
		return finder;
	}

	static Table createTable(ModelFinder finder) {
		Table table = new Table(FORMAT);
		for (String vehicleId : finder.listVehicleIdentifiers()) {
			try {
				Model model = finder.getModel(vehicleId);
				Table.Row row = table.createRow();
				row.set(VEHICLE_ID_COLUMN, vehicleId);
				// Vehicle identifiers come from the finder already lowercased, so the written keys
				// are lowercase.
				row.set(MODEL_ID_COLUMN, model.getIdentifier());
				table.addRow(row);
			} catch (CandyException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	static Table createTable(ModelFinder finder, Model model) {
		Table table = new Table(FORMAT);
		// Lists one model's vehicles and sets only the VehicleId column of each row.
		for (String vehicleId : finder.listVehicleIdentifiers(model)) {
			try {
				Table.Row row = table.createRow();
				row.set(VEHICLE_ID_COLUMN, vehicleId);
				table.addRow(row);
			} catch (CandyException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("ElsyVehicle");
			tableFormat.addKey(VEHICLE_ID_COLUMN);
			tableFormat.addColumn(MODEL_ID_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			return null;
		}
	}
}
