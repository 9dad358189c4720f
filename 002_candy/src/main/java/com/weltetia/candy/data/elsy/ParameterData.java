package com.weltetia.candy.data.elsy;

import java.util.HashMap;
import java.util.Map;

abstract class ParameterData {

	protected static enum Type {
		INTEGER, FLOAT, STATUS
	}

	protected final Type type;
	final String identifier;
	final String globalIdentifier;
	final String name;
	final String description;
	/**
	 * This map is keyed by definition string. Models with the same definition collapse into one
	 * entry, and the last model added wins.
	 */
	private final Map<String, Model> modelMap = new HashMap<String, Model>();
	private String globalDefinitionString;

	protected ParameterData(Type type, String identifier, String globalIdentifier, String name, String description) {
		this.type = type;
		this.identifier = identifier;
		this.globalIdentifier = globalIdentifier;
		this.name = name;
		this.description = description;
	}

	/**
	 * Once a global definition is set, only definitions that differ from it are recorded.
	 */
	void addDefinitionString(Model model, String definitionString) {
		if (globalDefinitionString == null) {
			modelMap.put(definitionString, model);
		} else if (!globalDefinitionString.equals(definitionString)) {
			modelMap.put(definitionString, model);
		}
	}

	/**
	 * Before a global definition is set, a conflict is reported only when more than one distinct
	 * definition was recorded. After it is set, every recorded entry counts as a conflict.
	 */
	Map<Model, String> getConflictMap() {
		Map<Model, String> conflictMap = new HashMap<>();

		if (globalDefinitionString == null) {
			if (modelMap.size() > 1) {
				// Transform map only when definitions differ
				for (Map.Entry<String, Model> e : modelMap.entrySet()) {
					conflictMap.put(e.getValue(), e.getKey());
				}
			}
		} else {
			// Transform map with all as conflicts
			for (Map.Entry<String, Model> e : modelMap.entrySet()) {
				conflictMap.put(e.getValue(), e.getKey());
			}
		}
		return conflictMap;
	}

	abstract String getDefinitionString();

	/**
	 * Takes this object's own definition as the global one and discards everything recorded so
	 * far.
	 */
	public void setGlobalDefinitionString() {
		globalDefinitionString = getDefinitionString();
		modelMap.clear();
	}

}
