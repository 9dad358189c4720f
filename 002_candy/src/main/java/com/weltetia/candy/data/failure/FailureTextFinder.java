/*
 * Stores failure texts in separate registries and answers lookups over them. DM1 texts are nested
 * by ECU, then SPN, then FMI. Evobus texts are nested by ECU and code, with one general text per
 * code plus texts for specific environments. EvoEvent texts are keyed by code alone. Maps of
 * failure modes and suspect parameters let getDM1Text compose a text for SPN and FMI pairs that
 * have no entry of their own. The put methods reject duplicates, and the list methods return
 * sorted keys filtered by system name. All maps are TreeMaps, so keys must be comparable and
 * iteration follows key order.
 */
package com.weltetia.candy.data.failure;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Locale;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FailureTextFinder {

	/**
	 * The texts for one ECU and SPN, keyed by FMI.
	 */
	private static class DM1TextItem {

		final Map<Integer, FailureText> fmiMap;

		DM1TextItem() {
			fmiMap = new TreeMap<Integer, FailureText>();
		}

		/**
		 * An item whose texts belong to several systems matches each of those systems.
		 */
		boolean containsSystem(String system) {
			for (FailureText failureText : fmiMap.values())
				if (failureText.getSystem().equals(system))
					return true;
			return false;
		}

		/**
		 * The first text for an FMI is kept; putDM1Text adds the ECU and SPN to the error message.
		 */
		void put(int fmi, FailureText failureText) throws CandyException {
			if (fmiMap.containsKey(fmi))
				throw new CandyException("FMI " + fmi + " already defined");
			fmiMap.put(fmi, failureText);
		}
	}

	/**
	 * The texts for one ECU and failure code: failureText is the fallback used when no environment
	 * matches, and environmentMap holds the texts for specific environments.
	 */
	private static class EvobusTextItem {

		FailureText failureText;
		final Map<Integer, FailureText> environmentMap;

		EvobusTextItem() {
			failureText = null;
			environmentMap = new TreeMap<Integer, FailureText>();
		}

		boolean containsSystem(String system) {
			if (failureText != null && failureText.getSystem().equals(system))
				return true;
			for (FailureText failureText : environmentMap.values())
				if (failureText.getSystem().equals(system))
					return true;
			return false;
		}

		/**
		 * A null environment sets the general text, and any other value fills the map; setting
		 * either slot a second time throws, so the first definition stays.
		 */
		void put(Integer environment, FailureText failureText) throws CandyException {
			if (environment == null) {
				if (this.failureText != null)
					throw new CandyException("already defined");
				this.failureText = failureText;
			}
			else {
				if (environmentMap.containsKey(environment))
					throw new CandyException("already defined for environment " + environment);
				environmentMap.put(environment, failureText);
			}
		}
	}

	/**
	 * ECU, then SPN, then an item keyed by FMI.
	 */
	private final Map<EcuIdentifier, Map<Integer, DM1TextItem>> dm1TextMap;
	private final Map<EcuIdentifier, Map<Long, EvobusTextItem>> evobusTextMap;
	private final Map<Integer, FailureText> evoEventTextMap;
	/**
	 * Together with suspectParameterMap, these are the parts getDM1Text combines when dm1TextMap
	 * has no entry for an ECU, SPN and FMI.
	 */
	private final Map<Integer, FailureMode> failureModeMap;
	private final Map<Integer, SuspectParameter> suspectParameterMap;

	public FailureTextFinder() {
		dm1TextMap = new TreeMap<EcuIdentifier, Map<Integer, DM1TextItem>>();
		evobusTextMap = new TreeMap<EcuIdentifier, Map<Long, EvobusTextItem>>();
		evoEventTextMap = new TreeMap<Integer, FailureText>();
		failureModeMap = new TreeMap<Integer, FailureMode>();
		suspectParameterMap = new TreeMap<Integer, SuspectParameter>();
	}

	/**
	 * An explicit entry wins. Otherwise a new text is composed on each call, with system "J1939",
	 * a null level and the suspect parameter's icon. For each locale where both parts have text,
	 * the value is "<SPN text>; <FMI text>". The result is null only when the SPN or the FMI is
	 * unknown, and the composed text can still hold no locale at all.
	 */
	public FailureText getDM1Text(EcuIdentifier ecuIdentifier, int spn, int fmi) {
		Map<Integer, DM1TextItem> spnMap = dm1TextMap.get(ecuIdentifier);
		if (spnMap != null) {
			DM1TextItem item = spnMap.get(spn);
			if (item != null) {
				FailureText text = item.fmiMap.get(fmi);
				if (text != null)
					return text;
			}
		}
		SuspectParameter suspectParameter = suspectParameterMap.get(spn);
		if (suspectParameter == null)
			return null;
		FailureMode failureMode = failureModeMap.get(fmi);
		if (failureMode == null)
			return null;
		FailureText text = new FailureText("J1939", null, suspectParameter.getIconFileName());
		// Only locales listed by the suspect parameter are tried, so a locale that only the
		// failure mode has is dropped.
		for (Locale locale : suspectParameter.listLocales()) {
			String first = suspectParameter.get(locale);
			String second = failureMode.get(locale);
			if (first != null && second != null)
				text.add(locale, first + "; " + second);
		}
		return text;
	}

	/**
	 * If the environment is non-null and has its own text, that text is returned; otherwise the
	 * general text is returned, which can be null for a code defined only per environment.
	 */
	public FailureText getEvobusText(EcuIdentifier ecuIdentifier, long code, Integer environment) {
		Map<Long, EvobusTextItem> codeMap = evobusTextMap.get(ecuIdentifier);
		if (codeMap == null)
			return null;
		EvobusTextItem item = codeMap.get(code);
		if (item == null)
			return null;
		if (environment != null) {
			FailureText text = item.environmentMap.get(environment);
			if (text != null)
				return text;
		}
		return item.failureText;
	}

	public FailureText getEvoEventCodeText(int code) {
		return evoEventTextMap.get(code);
	}

	/**
	 * Counts the stored texts, not the composed ones: each DM1 FMI entry, each general and
	 * per-environment Evobus text, and each EvoEvent text. For example, one Evobus code with a
	 * general text and two environments counts 3. Failure modes and suspect parameters are not
	 * counted.
	 */
	public int getFailureCounter() {
		int n = 0;
		Collection<Map<Integer, DM1TextItem>> spnMaps = dm1TextMap.values();
		for (Map<Integer, DM1TextItem> spnMap : spnMaps)
			for (DM1TextItem item : spnMap.values())
				n += item.fmiMap.size();
		Collection<Map<Long, EvobusTextItem>> codeMaps = evobusTextMap.values();
		for (Map<Long, EvobusTextItem> codeMap : codeMaps)
			for (EvobusTextItem item : codeMap.values()) {
				if (item.failureText != null)
					n++;
				n += item.environmentMap.size();
			}
		n += evoEventTextMap.size();
		return n;
	}

	/**
	 * An ECU is listed if any of its SPN items has a text of that system; the TreeSet makes the
	 * result sorted and unique.
	 */
	EcuIdentifier[] listDM1EcuIdentifiers(String system) {
		Set<EcuIdentifier> set = new TreeSet<EcuIdentifier>();
		for (Map.Entry<EcuIdentifier, Map<Integer, DM1TextItem>> ecuEntry : dm1TextMap.entrySet()) {
			Map<Integer, DM1TextItem> spnMap = ecuEntry.getValue();
			for (DM1TextItem item : spnMap.values())
				if (item.containsSystem(system))
					set.add(ecuEntry.getKey());
		}
		return set.toArray(new EcuIdentifier[0]);
	}

	/**
	 * An unknown ECU or SPN gives an empty array, and only FMIs whose text has the given system
	 * are returned.
	 */
	Integer[] listDM1FMIs(String system, EcuIdentifier ecuIdentifier, int spn) {
		Integer[] emptyArray = new Integer[0];
		Map<Integer, DM1TextItem> spnMap = dm1TextMap.get(ecuIdentifier);
		if (spnMap == null)
			return emptyArray;
		DM1TextItem item = spnMap.get(spn);
		if (item == null)
			return emptyArray;
		Set<Integer> set = new TreeSet<Integer>();
		for (Map.Entry<Integer, FailureText> fmiEntry : item.fmiMap.entrySet()) {
			FailureText failureText = fmiEntry.getValue();
			if (failureText.getSystem().equals(system))
				set.add(fmiEntry.getKey());
		}
		return set.toArray(emptyArray);
	}

	/**
	 * Lists the SPNs that have at least one FMI text of the given system.
	 */
	Integer[] listDM1SPNs(String system, EcuIdentifier ecuIdentifier) {
		Integer[] emptyArray = new Integer[0];
		Map<Integer, DM1TextItem> spnMap = dm1TextMap.get(ecuIdentifier);
		if (spnMap == null)
			return emptyArray;
		Set<Integer> set = new TreeSet<Integer>();
		for (Map.Entry<Integer, DM1TextItem> spnEntry : spnMap.entrySet()) {
			DM1TextItem item = spnEntry.getValue();
			if (item.containsSystem(system))
				set.add(spnEntry.getKey());
		}
		return set.toArray(emptyArray);
	}

	/**
	 * Every distinct system name used by DM1 texts, sorted.
	 */
	String[] listDM1Systems() {
		Set<String> set = new TreeSet<String>();
		Collection<Map<Integer, DM1TextItem>> spnMaps = dm1TextMap.values();
		for (Map<Integer, DM1TextItem> spnMap : spnMaps)
			for (DM1TextItem item : spnMap.values())
				for (FailureText failureText : item.fmiMap.values())
					set.add(failureText.getSystem());
		return set.toArray(new String[0]);
	}

	EcuIdentifier[] listEvobusEcuIdentifiers(String system) {
		Set<EcuIdentifier> set = new TreeSet<EcuIdentifier>();
		for (Map.Entry<EcuIdentifier, Map<Long, EvobusTextItem>> ecuEntry : evobusTextMap
				.entrySet()) {
			Map<Long, EvobusTextItem> codeMap = ecuEntry.getValue();
			for (EvobusTextItem item : codeMap.values())
				if (item.containsSystem(system))
					set.add(ecuEntry.getKey());
		}
		return set.toArray(new EcuIdentifier[0]);
	}

	/**
	 * A code's general text has no environment key, so it never shows up here even when its system
	 * matches.
	 */
	Integer[] listEvobusEnvironments(String system, EcuIdentifier ecu, long code) {
		Integer[] emptyArray = new Integer[0];
		Map<Long, EvobusTextItem> codeMap = evobusTextMap.get(ecu);
		if (codeMap == null)
			return emptyArray;
		EvobusTextItem item = codeMap.get(code);
		if (item == null)
			return emptyArray;
		Set<Integer> set = new TreeSet<Integer>();
		for (Map.Entry<Integer, FailureText> environmentEntry : item.environmentMap.entrySet()) {
			FailureText failureText = environmentEntry.getValue();
			if (failureText.getSystem().equals(system))
				set.add(environmentEntry.getKey());
		}
		return set.toArray(emptyArray);
	}

	/**
	 * Codes are listed if their general text or any environment text has the system.
	 */
	Long[] listEvobusFailureCodes(String system, EcuIdentifier ecu) {
		Long[] emptyArray = new Long[0];
		Map<Long, EvobusTextItem> codeMap = evobusTextMap.get(ecu);
		if (codeMap == null)
			return emptyArray;
		Set<Long> set = new TreeSet<Long>();
		for (Map.Entry<Long, EvobusTextItem> codeEntry : codeMap.entrySet()) {
			EvobusTextItem item = codeEntry.getValue();
			if (item.containsSystem(system))
				set.add(codeEntry.getKey());
		}
		return set.toArray(emptyArray);
	}

	/**
	 * Unlike the DM1 variant, this also includes the system of each general text.
	 */
	String[] listEvobusSystems() {
		Set<String> set = new TreeSet<String>();
		Collection<Map<Long, EvobusTextItem>> codeMaps = evobusTextMap.values();
		for (Map<Long, EvobusTextItem> codeMap : codeMaps)
			for (EvobusTextItem item : codeMap.values()) {
				if (item.failureText != null)
					set.add(item.failureText.getSystem());
				for (FailureText failureText : item.environmentMap.values())
					set.add(failureText.getSystem());
			}
		return set.toArray(new String[0]);
	}

	Integer[] listEvoEventCodes() {
		Set<Integer> set = new TreeSet<Integer>();
		for (Map.Entry<Integer, FailureText> e : evoEventTextMap.entrySet())
			set.add(e.getKey());
		return set.toArray(new Integer[0]);
	}

	/**
	 * The values come back in FMI order, because the map is a TreeMap.
	 */
	FailureMode[] listFailureModes() {
		return failureModeMap.values().toArray(new FailureMode[0]);
	}

	SuspectParameter[] listSuspectParameters() {
		return suspectParameterMap.values().toArray(new SuspectParameter[0]);
	}

	/**
	 * A duplicate FMI is rejected and the stored failure mode is left unchanged.
	 */
	void put(FailureMode failureMode) throws CandyException {
		int fmi = failureMode.getFMI();
		if (failureModeMap.containsKey(fmi))
			throw new CandyException("DM1 Failure Mode Identifier " + fmi + " is already defined");
		failureModeMap.put(fmi, failureMode);
	}

	/**
	 * A duplicate SPN is rejected and the stored suspect parameter is left unchanged.
	 */
	void put(SuspectParameter suspectParameter) throws CandyException {
		int spn = suspectParameter.getSPN();
		if (suspectParameterMap.containsKey(spn))
			throw new CandyException("DM1 Suspect Parameter Number " + spn + " is already defined");
		suspectParameterMap.put(spn, suspectParameter);
	}

	/**
	 * The ECU and SPN levels are created on first use, so callers do not need to register them
	 * beforehand.
	 */
	void putDM1Text(EcuIdentifier ecuIdentifier, int spn, int fmi, FailureText failureText)
			throws CandyException {
		Map<Integer, DM1TextItem> spnMap = dm1TextMap.get(ecuIdentifier);
		if (spnMap == null) {
			spnMap = new TreeMap<Integer, DM1TextItem>();
			dm1TextMap.put(ecuIdentifier, spnMap);
		}
		DM1TextItem item = spnMap.get(spn);
		if (item == null) {
			item = new DM1TextItem();
			spnMap.put(spn, item);
		}
		try {
			item.put(fmi, failureText);
		}
		catch (CandyException x) {
			// The error is rethrown with the ECU and SPN added to the message, so the caller can
			// tell which entry clashed.
			throw new CandyException("DM1 Failure " + ecuIdentifier + " " + spn + " "
					+ x.getMessage());
		}
	}

	/**
	 * A null environment stores the code's general text; any other value stores an
	 * environment-specific text.
	 */
	void putEvobusText(EcuIdentifier ecuIdentifier, long code, Integer environment,
			FailureText failureText) throws CandyException {
		Map<Long, EvobusTextItem> codeMap = evobusTextMap.get(ecuIdentifier);
		if (codeMap == null) {
			codeMap = new TreeMap<Long, EvobusTextItem>();
			evobusTextMap.put(ecuIdentifier, codeMap);
		}
		EvobusTextItem item = codeMap.get(code);
		if (item == null) {
			item = new EvobusTextItem();
			codeMap.put(code, item);
		}
		try {
			item.put(environment, failureText);
		}
		catch (CandyException x) {
			throw new CandyException("Evobus Failure " + ecuIdentifier.toString() + " " + code
					+ " " + x.getMessage());
		}
	}

	void putEvoEventText(int evoEventCode, FailureText failureText) throws CandyException {
		if (evoEventTextMap.containsKey(evoEventCode))
			throw new CandyException("EvoEvent Failure " + evoEventCode + " is already defined");
		evoEventTextMap.put(evoEventCode, failureText);
	}
}
