package com.weltetia.candy.daytour;

import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Timespan;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Metadata of one basis log file: its entry, the midnight in UTC seconds, the operation time span,
 * and the per-parameter states split into constants and variables. Times in the time span are
 * seconds after midnightUTC.
 */
public class BaseFileInfo {

	private final Decoder decoder;
	private final BaseEntry baseEntry;
	/**
	 * Start of the operation day in UTC seconds. Relative times here and in the reader are offsets
	 * from it.
	 */
	final long midnightUTC;
	private final Timespan timespan;
	private final long secondCounter;
	private final int operationTimespanCounter;

	/**
	 * Size and checksum are required. The timestamp and software version are taken as they are,
	 * possibly null.
	 */
	private static BaseEntry createBaseEntry(XmlReader xmlReader) throws CandyException {
		BaseFileIdentifier fileIdentifier = BaseFileIdentifier.parse(xmlReader.getDataName());
		String sizeString = xmlReader.getInformation("Size");
		if (sizeString == null || sizeString.isEmpty()) {
			throw new CandyException("Missing file size");
		}
		Long fileSize = Long.parseLong(sizeString);
		String checksum = xmlReader.getInformation("Checksum");
		if (checksum == null || checksum.isEmpty()) {
			throw new CandyException("Missing checksum");
		}
		Date timestamp = xmlReader.getTimestamp();
		return new BaseEntry(fileIdentifier, fileSize, checksum, xmlReader.getCreatingSoftwareVersion(), timestamp);
	}

	/**
	 * Sums only the durations, so gaps between operation spans are not counted. For example, spans
	 * of 100 s and 50 s separated by a gap give 150.
	 */
	private static long getSecondCounter(OperationTimespan[] operationTimespans) {
		long counter = 0;
		for (OperationTimespan operationTimespan : operationTimespans) {
		  counter += operationTimespan.getDurationSec();
		}
		return counter;
	}

	private final Map<String, Value> constantMap = new TreeMap<String, Value>();
	private final Map<String, Parameter> parameterMap = new TreeMap<String, Parameter>();
	private final Map<String, ParameterState> parameterStateMap = new HashMap<String, ParameterState>();
	private final Map<String, Parameter> variableMap = new TreeMap<String, Parameter>();

	BaseFileInfo(Decoder decoder, BaseEntry baseEntry, long midnightUTC, OperationTimespan[] operationTimespans, ParameterState[] parameterStates) throws CandyException {
		this.decoder = decoder;
		this.baseEntry = baseEntry;
		this.midnightUTC = midnightUTC;
		// The overall span runs from the start of the first operation span to the end of the last,
		// so the array must be non-empty and in time order.
		if (operationTimespans.length <= 0) {
			throw new CandyException("Missing operation timespans");
		}
		timespan = new SimpleTimespan(
				operationTimespans[0].firstTime(),
				operationTimespans[operationTimespans.length - 1].lastTime());
		secondCounter = getSecondCounter(operationTimespans);
		operationTimespanCounter = operationTimespans.length;

		init(parameterStates);
	}

	/**
	 * Midnight, the entry and the operation spans are read in that order and are all required. The
	 * parameter state table is optional; without it no constants or variables are known.
	 */
	BaseFileInfo(Decoder decoder, URL url) throws CandyException {
		this.decoder = decoder;
		XmlReader xmlReader = new XmlReader(url);
		try {
			String midnightUTCString = xmlReader.getInformation("TrafficDayUTC");
			if (midnightUTCString == null) {
				throw new CandyException("Missing midnight UTC");
			}
			midnightUTC = Long.parseLong(midnightUTCString);
		} catch (NumberFormatException e) {
			throw new CandyException("Missing midnight UTC");
		}
		baseEntry = createBaseEntry(xmlReader);
		Table table = xmlReader.readTable(OperationTimespanFlat.FORMAT);
		if (table == null) {
			throw new CandyException("Missing operation timespans");
		}
		OperationTimespan[] operationTimespans = OperationTimespanFlat.list(table);
		if (operationTimespans.length <= 0) {
			throw new CandyException("Missing operation timespans");
		}
		timespan = new SimpleTimespan(
				operationTimespans[0].firstTime(),
				 operationTimespans[operationTimespans.length - 1].lastTime());
		secondCounter = getSecondCounter(operationTimespans);
		operationTimespanCounter = operationTimespans.length;

		table = xmlReader.readTable(ParameterStateFlat.FORMAT);
		if (table != null) {
			init(ParameterStateFlat.list(decoder, table));
		}
	}

	/**
	 * Returns whether this basis log information specifies the specified parameter as a constant.
	 *
	 * @param parameterIdentifier
	 * Identifier of a Can signal
	 *
	 * @return Whether this basis log information specifies the specified parameter as a constant
	 */
	public boolean containsConstant(String parameterIdentifier) {
		return constantMap.containsKey(parameterIdentifier);
	}

	/**
	 * Returns whether the basis log information specifies the parameter with the specified identifier.
	 *
	 * @param parameterIdentifier
	 * Identifier of a Can signal
	 *
	 * @return Whether the basis log information specifies the parameter with the specified identifier
	 *
	 * @see #containsConstant(String)
	 * @see #containsVariable(String)
	 */
	public boolean containsParameter(String parameterIdentifier) {
		return containsConstant(parameterIdentifier) || containsVariable(parameterIdentifier);
	}

	/**
	 * Returns whether this basis log information specifies the specified parameter as a variable.
	 *
	 * @param parameterIdentifier
	 * Identifier of a Can signal
	 *
	 * @return Whether this basis log information specifies the specified parameter as a variable
	 */
	public boolean containsVariable(String parameterIdentifier) {
		return variableMap.containsKey(parameterIdentifier);
	}

	/**
	 * Returns the value of the specified parameter if it is a constant for this basis log information, or null if it is not a constant.
	 *
	 * @param parameter
	 * Definition of a Can signal
	 *
	 * @return The value of the specified parameter if it is a constant for this basis log information, or null if it is not a constant
	 */
	public Value getConstantValue(Parameter parameter) {
		return constantMap.get(parameter.getIdentifier());
	}

	/**
	 * Returns the value of the parameter with the specified identifier if it is a constant for this basis log information, or null if it is not a constant.
	 *
	 * @param parameterIdentifier
	 * Identifier of a Can signal
	 *
	 * @return The value of the parameter with the specified identifier if it is a constant for this basis log information, or null if it is not a constant
	 */
	public Value getConstantValue(String parameterIdentifier) {
		return constantMap.get(parameterIdentifier);
	}

	Decoder getDecoder() {
		return decoder;
	}

	/**
	 * Returns meta data about the basis log file.
	 *
	 * @return Meta data about the basis log file
	 */
	public BaseEntry getEntry() {
		return baseEntry;
	}

	int getOperationTimespanCounter() {
		return operationTimespanCounter;
	}

	int getParameterCounter() {
		return parameterMap.size();
	}

	long getSecondCounter() {
		return secondCounter;
	}

	/**
	 * Returns the time span of the basis log information.
	 *
	 * @return Time span of the basis log information
	 *
	 * @see #getUTCTimespan()
	 */
	public Timespan getTimespan() {
		return timespan;
	}

	ParameterState getParameterState(String parameterIdentifier) {
		return parameterStateMap.get(parameterIdentifier);
	}

	/**
	 * Counts how many parameters first appear at each second, then picks the second by which 75 %
	 * of them have started. Falls back to the full UTC span when there are no states.
	 */
	private Long getTypicalFirstUTC() {
		TreeMap<Long, Integer> firstTimes = new TreeMap<Long, Integer>();
		for (ParameterState parameterState : parameterStateMap.values()) {
			long firstSec = parameterState.getTimespan().firstTimeSec();
			Integer counter = firstTimes.get(firstSec);
			if (counter == null) {
				counter = 0;
			}
			counter++;
			firstTimes.put(firstSec, counter);
		}
		if (firstTimes.isEmpty()) {
			return getUTCTimespan().firstTimeSec();
		} else {
			return getTypicalUTC(firstTimes, 0.75);
		}
	}

	/**
	 * Uses the 0.25 quantile: the earliest second by which a quarter of the parameters have
	 * stopped. Falls back to the full UTC span when there are no states.
	 */
	private Long getTypicalLastUTC() {
		TreeMap<Long, Integer> lastTimes = new TreeMap<Long, Integer>();
		for (ParameterState parameterState : parameterStateMap.values()) {
			Long lastSec = parameterState.getTimespan().lastTimeSec();
			Integer counter = lastTimes.get(lastSec);
			if (counter == null) {
				counter = 0;
			}
			counter++;
			lastTimes.put(lastSec, counter);
		}
		if (lastTimes.isEmpty()) {
			return getUTCTimespan().lastTimeSec();
		} else {
			return getTypicalUTC(lastTimes, 0.25);
		}
	}

	/**
	 * Walks the seconds in ascending order, adding counts until the floor of size × quantile is
	 * reached. For example, 8 states and 0.75 give 6; with counts {10:3, 12:2, 15:3} the sum
	 * reaches 6 at second 15, returning midnightUTC + 15. With a target of 0 the first second is
	 * returned.
	 */
	private Long getTypicalUTC(TreeMap<Long, Integer> timespanMap, double quantile) {
		int quantileCounter = (int) Math.floor(parameterStateMap.size() * quantile);
		Long typicalSecond = timespanMap.firstKey();
		int counter = 0;
		for (Map.Entry<Long, Integer> e : timespanMap.entrySet()) {
			counter += e.getValue();
			if (counter >= quantileCounter) {
				typicalSecond = e.getKey();
				break;
			}
		}
		return midnightUTC + typicalSecond;
	}

	/**
	 * Span from the typical first to the typical last second of the parameter states, in UTC
	 * seconds.
	 */
	Timespan getTypicalUTCTimespan() {
		return new SimpleTimespan(getTypicalFirstUTC(), getTypicalLastUTC());
	}

	Timespan getUTCTimespan() {
		return new SimpleTimespan(midnightUTC + timespan.firstTimeSec(), midnightUTC + timespan.lastTimeSec());
	}

	/**
	 * A parameter updated exactly once is a constant holding its first value; any other count
	 * makes it a variable. A later state with the same identifier replaces the earlier one in the
	 * parameter and state maps.
	 */
	private void init(ParameterState[] parameterStates) {
		for (ParameterState parameterState : parameterStates) {
			Parameter parameter = parameterState.parameter;
			parameterMap.put(parameter.getIdentifier(), parameter);
			parameterStateMap.put(parameter.getIdentifier(), parameterState);
			if (parameterState.counterUpdate == 1) {
				constantMap.put(parameter.toString(), parameterState.firstValue);
			} else {
				variableMap.put(parameter.toString(), parameter);
			}
		}
	}

	/**
	 * Returns the list of constants defined in the basis log information.
	 *
	 * @return The list of constants defined in the basis log information
	 *
	 * @see #listVariables()
	 */
	public Parameter[] listConstants() {
		return constantMap.keySet().stream().map(parameterMap::get).toArray(Parameter[]::new);
	}

	/**
	 * Returns the list of parameter identifiers referenced in the basis log information.
	 *
	 * @return The list of parameter identifiers referenced in the basis log information
	 */
	public String[] listParameterIdentifiers() {
		return parameterMap.keySet().toArray(new String[0]);
	}

	/**
	 * Returns the list of parameters defined in the basis log information.
	 *
	 * @return The list of parameters defined in the basis log information
	 */
	public Parameter[] listParameters() {
		return parameterMap.values().toArray(new Parameter[0]);
	}

	/**
	 * Returns the list of variables defined in the basis log information.
	 *
	 * @return The list of variables defined in the basis log information
	 *
	 * @see #listConstants()
	 */
	public Parameter[] listVariables() {
		return variableMap.values().toArray(new Parameter[0]);
	}

}
