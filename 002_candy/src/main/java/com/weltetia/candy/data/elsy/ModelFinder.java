/*
 * Keeps a two-way assignment between vehicle identifiers and models. One map holds each vehicle's
 * single model and the other each model's set of vehicles, and assign and both remove methods keep
 * the two in step. Vehicle identifiers are lowercased on every entry point, so lookups ignore case
 * and listed identifiers come back lowercased and sorted.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.util.CandyException;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * To assign models to vehicles
 */
public class ModelFinder {

	private final Map<Model, Set<String>> modelMap = new TreeMap<>();
	private final Map<String, Model> vehicleMap = new TreeMap<>();

	public void assign(String vehicleId, Model model) throws CandyException {
		String lowerVehicle = vehicleId.toLowerCase();

		// Check if already existing
		Model other = vehicleMap.get(lowerVehicle);
		// Re-assigning a vehicle to the model it already has is a no-op; a different model throws
		// and leaves both maps unchanged.
		if (other != null) {
			if (other.equals(model)) {
				// Not a conflict
				return;
			}

			// Conflict
			throw new CandyException("Vehicle already has a model");
		}

		// Add
		Set<String> vehicleSet = modelMap.get(model);
		// The vehicle set is created on first use, and remove(String) drops it again once it
		// empties, so every model key keeps at least one vehicle.
		if (vehicleSet == null) {
			vehicleSet = new TreeSet<>();
			modelMap.put(model, vehicleSet);
		}
		vehicleSet.add(lowerVehicle);
		vehicleMap.put(lowerVehicle, model);
	}

	boolean contains(Model model) {
		return modelMap.containsKey(model);
	}

	public Model getModel(String vehicleId) {
		if (vehicleId == null)
			return null;
		String lowerVehicle = vehicleId.toLowerCase();
		return vehicleMap.get(lowerVehicle);
	}

	public boolean isEmpty() {
		return vehicleMap.isEmpty();
	}

	public Model[] listModels() {
		return modelMap.keySet().toArray(new Model[0]);
	}

	public String[] listVehicleIdentifiers() {
		return vehicleMap.keySet().toArray(new String[0]);
	}

	public String[] listVehicleIdentifiers(Model model) {
		String[] emptyArray = new String[0];
		if (model == null)
			return emptyArray;
		Set<String> vehicleSet = modelMap.get(model);
		if (vehicleSet == null)
			return emptyArray;
		return vehicleSet.toArray(emptyArray);
	}

	public void remove(Model model) {
		if (model == null)
			return;

		// Remove from vehicle map
		for (String lowerVehicle : listVehicleIdentifiers()) {
			// The loop runs over an array copy of the keys, so removing from vehicleMap inside it
			// does not disturb the iteration.
			if (model.equals(vehicleMap.get(lowerVehicle))) {
				vehicleMap.remove(lowerVehicle);
			}
		}

		// Remove model
		modelMap.remove(model);
	}

	public void remove(String vehicleId) {
		if (vehicleId == null)
			return;

		// Check exist
		String lowerVehicle = vehicleId.toLowerCase();
		Model model = vehicleMap.get(lowerVehicle);
		if (model == null) {
			return;
		}

		// Remove from vehicle set
		Set<String> vehicleSet = modelMap.get(model);
		vehicleSet.remove(lowerVehicle);
		if (vehicleSet.isEmpty()) {
			// Remove from model map
			modelMap.remove(model);
		}

		// Remove from vehicle map
		vehicleMap.remove(lowerVehicle);
	}
}
