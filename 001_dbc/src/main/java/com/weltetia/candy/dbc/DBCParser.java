/*
 * Reads a DBC file row by row and builds an index of signal parameters, keyed first by message
 * identifier and then by signal name. A BO_ row sets the current message. Each SG_ row after it
 * creates a parameter for that message and links the first decoder group whose identifier mask
 * matches. CM_ SG_, BA_ "SPN" SG_ and VAL_ rows look up a parameter that is already indexed and
 * add a description, a number or value labels, so they must come after the SG_ row they name. A
 * faulty row is reported with its number and parsing goes on with the next row.
 */
package com.weltetia.candy.dbc;

import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Group;
import com.weltetia.candy.flat.DsvRowReader;
import com.weltetia.candy.flat.DsvWriter;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBCParser {
	/**
	 * The message context taken from the latest BO_ row; its three values are copied into every
	 * parameter built from the SG_ rows that follow.
	 */
	private static class DBCMessage {
		long identifier;
		String abbreviation;
		String name;
	}

	/**
	 * Static, so every parser instance reports through the same feedback object.
	 */
	public static final Feedback feedback = new Feedback();
	/**
	 * ISO-8859-1 maps each byte to one character, so no byte in the file can fail to decode.
	 */
	private static final String CHARSET_NAME = "ISO-8859-1";
	private static final DsvWriter dsvWriter = new DsvWriter();
	/**
	 * Read once from the decoder at construction and searched in array order for each signal.
	 */
	private final Group[] decoderGroups;
	/**
	 * Message identifiers already seen in BO_ rows. Like parameterMap, it is never cleared, so
	 * parsing the same file twice reports every message as already defined.
	 */
	private final Set<Long> dbcMessageIdentifierSet = new HashSet<>();
	private final Map<Long, Map<String, DBCParameter>> parameterMap = new HashMap<>();

	public DBCParser(Decoder decoder) {
		decoderGroups = decoder.listGroups();
	}

	/**
	 * Writes one table row per indexed parameter. The rows are fed in hash-map iteration order, as
	 * listParameters returns them.
	 */
	public void dumpParameters(File file) throws CandyException {
		Table table = ParameterFlat.createTable(listParameters());
		dsvWriter.write(file, table);
		feedback.emit(Feedback.Level.INFORMATION, new StringBuilder("Dump ")
				.append(file.getName()).toString());
	}

	public void dumpMapping(File file) throws CandyException {
		Table table = MappingFlat.createTable(listParameters());
		dsvWriter.write(file, table);
		feedback.emit(Feedback.Level.INFORMATION, new StringBuilder("Dump ")
				.append(file.getName()).toString());
	}

	/**
	 * The first group whose mask matches wins. With no match it returns null and the parameter's
	 * group column stays empty in the dump.
	 */
	private Group findDecoderGroup(long identifier) {
		for (Group decoderGroup : decoderGroups) {
			if (decoderGroup.getCanIdentifierMask().matches(identifier)) {
				return decoderGroup;
			}
		}
		return null;
	}

	/**
	 * Returns null when either the message or the name is unknown. Each caller turns null into a
	 * "Parameter ... unknown" error for the row.
	 */
	private DBCParameter getDBCParameter(long messageIdentifier,
			String parameterName) {
		Map<String, DBCParameter> innerMap = parameterMap.get(messageIdentifier);
		if (innerMap == null) {
			return null;
		}
		return innerMap.get(parameterName);
	}

	/**
	 * Flattens both map levels into a new list that holds the same parameter objects, so changes
	 * to them show in later dumps.
	 */
	Collection<DBCParameter> listParameters() {
		List<DBCParameter> list = new ArrayList<DBCParameter>();
		for (Map<String, DBCParameter> innerMap : parameterMap.values()) {
			for (DBCParameter p : innerMap.values()) {
				list.add(p);
			}
		}
		return list;
	}

	/**
	 * The finally block closes the reader even when parsing throws. A CandyException from opening
	 * the reader propagates, while errors in single rows are caught inside the row loop.
	 */
	public void parse(URL url) throws CandyException {
		DsvRowReader reader = null;
		try {
			reader = new DsvRowReader(url, CHARSET_NAME);
			parse(reader);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Only rows with the five recognised prefixes are handled; all other rows are skipped
	 * silently.
	 */
	private void parse(DsvRowReader reader) throws CandyException {
		DBCMessage dbcMessage = null;
		String row;
		while ((row = reader.read()) != null) {
			// Taken before the try so the catch block can prefix the error with the row where it
			// occurred.
			int rowNumber = reader.getRowNumber();
			try {
				if (row.startsWith("BA_ \"SPN\" SG_")) {
					parseBA_SPN_SG(row);
				} else if (row.startsWith("BO_ ")) {
					// Clearing first means a BO_ row that fails to parse leaves no current
					// message, so its SG_ rows are rejected instead of joining the previous
					// message. On a duplicate identifier the assignment has already happened when
					// the exception is thrown. Following SG_ rows therefore still attach to that
					// identifier, and any name it already holds is reported as a duplicate
					// parameter.
					dbcMessage = null; // Invalidate current
					dbcMessage = parseBO(row);
					if (dbcMessageIdentifierSet.contains(dbcMessage.identifier)) {
						throw new CandyException(new StringBuilder("Message ")
								.append(dbcMessage.identifier)
								.append(" already defined").toString());
					}
					dbcMessageIdentifierSet.add(dbcMessage.identifier);
				} else if (row.startsWith("CM_ SG_ ")) {
					parseCM_SG(row);
				} else if (row.startsWith("SG_ ")) {
					if (dbcMessage == null) {
						throw new CandyException("SG_ row without BO_ row");
					}
					DBCParameter dbcParameter = parseSG(row, dbcMessage);
					// Weltetia specific, non-DBC
					dbcParameter.weltetiaGroup = findDecoderGroup(dbcParameter.messageIdentifier);
					Map<String, DBCParameter> innerMap = parameterMap
							.get(dbcParameter.messageIdentifier);
					if (innerMap == null) {
						innerMap = new HashMap<>();
						parameterMap.put(dbcParameter.messageIdentifier, innerMap);
					}
					// The first definition is kept and the later one is dropped.
					if (innerMap.containsKey(dbcParameter.name)) {
						throw new CandyException(new StringBuilder("Parameter ")
								.append(dbcParameter.name)
								.append(" already defined").toString());
					}
					innerMap.put(dbcParameter.name, dbcParameter);
				} else if (row.startsWith("VAL_ ")) {
					parseVAL(row);
				}
			} catch (CandyException e) {
				StringBuilder message = new StringBuilder();
				message.append("Row ").append(rowNumber).append(": ")
						.append(e.getMessage());
				feedback.emit(Feedback.Level.ERROR, message.toString());
			}
		}
	}

	/**
	 * Example: BA_ "SPN" SG_ 2147483948 Speed 190; splits on runs of blanks into six tokens. Token
	 * 3 gives identifier 300 after masking, token 4 the name and token 5 the number, with the
	 * semicolon removed first.
	 */
	private void parseBA_SPN_SG(String row) throws CandyException {
		String[] strings = row.split("( |\t)+");
		if (strings.length < 6) {
			throw new CandyException(new StringBuilder(
					"Quotation split on BA_ \"SPN\" SG_ ").append(strings.length)
					.append("<6").toString());
		}
		long messageIdentifier = parseMessageIdentifier(strings[3]);
		String parameterName = strings[4].trim();
		DBCParameter dbcParameter = getDBCParameter(messageIdentifier,
				parameterName);
		if (dbcParameter == null) {
			throw new CandyException(new StringBuilder("Parameter ")
					.append(parameterName).append(" unknown").toString());
		}
		dbcParameter.number = parseInt(strings[5].replaceAll(";", ""));
	}

	/**
	 * Example: BO_ 2147483948 MSG1: 8 ECU1. Before the colon, token 1 gives identifier 300 and
	 * token 2 the abbreviation MSG1. After the colon, the second token, ECU1, becomes the name.
	 * Only the first two colon-separated pieces are used.
	 */
	private DBCMessage parseBO(String row) throws CandyException {
		String[] pair = row.split(":");
		if (pair.length < 2) {
			throw new CandyException(new StringBuilder("Colon split on BO_ ")
					.append(pair.length).append("<2").toString());
		}
		String[] triple = pair[0].trim().split("( |\t)+");
		if (triple.length < 3) {
			throw new CandyException(new StringBuilder("Space split on BO_ ")
					.append(triple.length).append("<3").toString());
		}
		DBCMessage dbcMessage = new DBCMessage();
		dbcMessage.identifier = parseMessageIdentifier(triple[1]);
		dbcMessage.abbreviation = triple[2];
		pair = pair[1].trim().split("( |\t)+");
		if (pair.length < 2) {
			throw new CandyException(new StringBuilder("Space split on BO_ ")
					.append(pair.length).append("<2").toString());
		}
		dbcMessage.name = pair[1].trim();
		return dbcMessage;
	}

	/**
	 * Example: CM_ SG_ 2147483948 Speed "Vehicle  speed"; splits on quotes into the header, the
	 * text and the trailing semicolon. Header tokens 2 and 3 pick the parameter. Runs of blanks,
	 * tabs and newlines in the text are reduced to one space, giving "Vehicle speed". Any text
	 * after a second quote is ignored.
	 */
	private void parseCM_SG(String row) throws CandyException {
		String[] strings = row.split("\"");
		if (strings.length < 2) {
			throw new CandyException(new StringBuilder(
					"Quotation split on CM_ SG_ ").append(strings.length)
					.append("<2").toString());
		}
		String[] header = strings[0].trim().split("( |\t)+");
		if (header.length < 4) {
			throw new CandyException(new StringBuilder(
					"Space split on CM_ SG_ ").append(header.length)
					.append("<4").toString());
		}
		long messageIdentifier = parseMessageIdentifier(header[2]);
		String parameterName = header[3].trim();
		DBCParameter dbcParameter = getDBCParameter(messageIdentifier,
				parameterName);
		if (dbcParameter == null) {
			throw new CandyException(new StringBuilder("Parameter ")
					.append(parameterName).append(" unknown").toString());
		}
		dbcParameter.description = strings[1].trim().replaceAll("( |\t|\n)+", " ");
	}

	/**
	 * Wraps NumberFormatException in CandyException so the row loop reports the row instead of
	 * stopping.
	 */
	private static double parseDouble(String string) throws CandyException {
		try {
			return Double.parseDouble(string.trim());
		} catch (NumberFormatException e) {
			throw new CandyException(new StringBuilder("Invalid number ")
					.append(string).toString());
		}
	}

	private static int parseInt(String string) throws CandyException {
		try {
			return Integer.parseInt(string.trim());
		} catch (NumberFormatException e) {
			throw new CandyException(new StringBuilder("Invalid number ")
					.append(string).toString());
		}
	}

	/**
	 * The mask clears bit 31 and everything above it, so 2147483948 and 300 both give 300.
	 * Negative input also ends up positive: -1 gives 2147483647.
	 */
	private static long parseMessageIdentifier(String string)
			throws CandyException {
		try {
			return Long.parseLong(string.trim()) & 0x7FFFFFFFL;
		} catch (NumberFormatException e) {
			throw new CandyException(new StringBuilder("Invalid number ")
					.append(string).toString());
		}
	}

	/**
	 * Example: SG_ Speed m1 : 0|12@0+ (0.25,0) [0|1000] "km/h" ECU2. Before the colon come the
	 * name Speed and the optional token m1. After it, splitting on quotes must give exactly three
	 * pieces: the layout text, the unit km/h and the trailing text ECU2.
	 */
	private DBCParameter parseSG(String row, DBCMessage dbcMessage)
			throws CandyException {
		String[] pair = row.split(":");
		if (pair.length < 2) {
			throw new CandyException(new StringBuilder("Colon split on SG_ ")
					.append(pair.length).append("<2").toString());
		}
		String second = pair[1].trim();
		pair = pair[0].trim().split("( |\t)+");
		if (pair.length < 2) {
			throw new CandyException(new StringBuilder("Space split on SG_ ")
					.append(pair.length).append("<2").toString());
		}
		String parameterName = pair[1].trim();
		DBCParameter dbcParameter = new DBCParameter(dbcMessage.identifier,
				dbcMessage.abbreviation, dbcMessage.name, parameterName);
		if (pair.length > 2) {
			dbcParameter.funnyDirective = pair[2].trim();
		}
		String[] triple = second.split("\"");
		if (triple.length != 3) {
			throw new CandyException(new StringBuilder("Quotation split on SG_ ")
					.append(triple.length).append("<>3").toString());
		}
		dbcParameter.unit = triple[1].trim();
		if (dbcParameter.unit.isEmpty()) {
			// Prefer no unit than an empty one, so a blank unit is stored as null.
			dbcParameter.unit = null; // Prefer no unit than
			// an empty unit
		}
		dbcParameter.funnyMessageReference = triple[2].trim();
		if (dbcParameter.funnyMessageReference.isEmpty()) {
			dbcParameter.funnyMessageReference = null;
		}
		// 0|12@0+
		// (0.25,0)
		// [0|0]
		triple = triple[0].trim().split("( |\t)+");
		if (triple.length < 3) {
			throw new CandyException(new StringBuilder("Space split on SG_ ")
					.append(triple.length).append("<3").toString());
		}
		String transformString = triple[1].trim();
		String rangeString = triple[2].trim();
		// 0|12@0+
		pair = triple[0].trim().split("[|]");
		if (pair.length < 2) {
			throw new CandyException(new StringBuilder("| split on SG_ ")
					.append(pair.length).append("<2").toString());
		}
		dbcParameter.position = parseInt(pair[0]);
		pair = pair[1].split("@");
		if (pair.length < 2) {
			throw new CandyException(new StringBuilder("@ split on SG_ ")
					.append(pair.length).append("<2").toString());
		}
		dbcParameter.length = parseInt(pair[0]);
		String modeString = pair[1].trim();
		// A mode starting with 0 marks big-endian, and any other first character leaves it false.
		// A trailing minus marks signed, so 0+ is big-endian and unsigned.
		if (modeString.startsWith("0")) {
			dbcParameter.isBigEndian = true;
		}
		if (modeString.endsWith("-")) {
			dbcParameter.isSigned = true;
		}
		// Transform
		if (transformString.length() > 2) {
			transformString = transformString
					.substring(1, transformString.length() - 1);
			pair = transformString.split(",");
			if (pair.length < 2) {
				throw new CandyException(new StringBuilder(
						"Comma split on SG_ ").append(pair.length)
						.append("<2").toString());
			}
			dbcParameter.resolution = parseDouble(pair[0]);
			dbcParameter.offset = parseDouble(pair[1]);
		}
		// Range
		if (rangeString.length() > 2) {
			rangeString = rangeString.substring(1, rangeString.length() - 1);
			pair = rangeString.split("[|]");
			if (pair.length < 2) {
				throw new CandyException(new StringBuilder("| split on SG_ ")
						.append(pair.length).append("<2").toString());
			}
			dbcParameter.min = parseDouble(pair[0]);
			dbcParameter.max = parseDouble(pair[1]);
		}
		return dbcParameter;
	}

	/**
	 * Example: VAL_ 2147483948 Mode 0 "Off" 1 "On" ; splits on quotes into five pieces. The
	 * header's fourth token gives the first key, 0. Then "Off" stores 0→Off and clears the key, "
	 * 1 " sets key 1, "On" stores 1→On, and the final ";" ends the loop.
	 */
	private void parseVAL(String row) throws CandyException {
		String[] strings = row.split("\"");
		if (strings.length < 2) {
			throw new CandyException(new StringBuilder(
					"Quotation split on VAL_ ").append(strings.length)
					.append("<2").toString());
		}
		String[] header = strings[0].trim().split("( |\t)+");
		if (header.length < 4) {
			throw new CandyException(new StringBuilder("Space split on VAL_ ")
					.append(header.length).append("<4").toString());
		}
		long messageIdentifier = parseMessageIdentifier(header[1]);
		String parameterName = header[2].trim();
		DBCParameter dbcParameter = getDBCParameter(messageIdentifier,
				parameterName);
		if (dbcParameter == null) {
			throw new CandyException(new StringBuilder("Parameter ")
					.append(parameterName).append(" unknown").toString());
		}
		// A null key means the next quote-separated piece must be a number. A non-null key means
		// the next piece is its label.
		Integer key = parseInt(header[3]);
		for (int i = 1; i < strings.length; i++) {
			String value = strings[i].trim();
			if (key == null) {
				// Only a lone semicolon as the last piece is allowed in key position. Any other
				// text fails parseInt, and pairs stored before that stay in the map.
				if (i == strings.length - 1 && value.equals(";")) {
					break;
				}
				key = parseInt(value);
			} else {
				value = value.replaceAll("( |\t|\n)+", " ");
				// An empty label is skipped, but its key is still used up.
				if (!value.isEmpty()) {
					dbcParameter.map.put(key, value);
				}
				key = null;
			}
		}
		// Labels from repeated VAL_ rows for one parameter merge into the same map, with later
		// labels replacing earlier ones for equal keys.
		if (dbcParameter.map.isEmpty()) {
			throw new CandyException("Missing value mappings");
		}
	}
}
