/*
 * Writes numeric and status parameter data into two flat table formats, ElsyNumericParameter and
 * ElsyStatusParameter. Both are keyed by GID, with the parameter ID as an ordinary column. Each
 * table method filters the mixed collection down to its own subclass and to entries with a GID,
 * then fills one row per parameter, including a Conflict column built from
 * ParameterData.getConflictMap. listParameterIdentifiers reads the ID column back from either
 * format.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * To load and save parameter data
 */
class ParameterFlat {

	static final Table.Format NUMERIC_FORMAT = createNumericTableFormat();
	static final Table.Format STATUS_FORMAT = createStatusTableFormat();

	private static final String IDENTIFIER_COLUMN = "ID";
	private static final String GID_COLUMN = "GID";
	private static final String RANGE_COLUMN = "Range";
	private static final String LOWER_COLUMN = "Lower";
	private static final String UPPER_COLUMN = "Upper";
	private static final String PRECISION_COLUMN = "Precision";
	private static final String UNIT_COLUMN = "Unit";
	private static final String NAME_COLUMN = "Name";
	private static final String DESCRIPTION_COLUMN = "Description";
	private static final String CONFLICT_COLUMN = "Conflict";

	/**
	 * Formats conflicts as the model identifier followed by the definition in parentheses, with
	 * entries separated by a space, e.g. "3(INTEGER 0 100  km) 5(INTEGER 0 50  km)"; entry order
	 * follows the HashMap and is not fixed.
	 */
	private static String createConflictString(ParameterData parameterData) {
		StringBuilder builder = new StringBuilder();
		Map<Model, String> conflictMap = parameterData.getConflictMap();
		// No conflict yields null instead of an empty string.
		if (conflictMap.isEmpty())
			return null;
		boolean needsSeparator = false;
		for (Map.Entry<Model, String> e : conflictMap.entrySet()) {
			if (needsSeparator)
				builder.append(" ");
			else
				needsSeparator = true;
			builder.append(e.getKey().getIdentifier()).append("(" + e.getValue() + ")");
		}
		return builder.toString();
	}

	static Table createNumericTable(Collection<ParameterData> parameterDataList) {
		Table table = new Table(NUMERIC_FORMAT);
		for (ParameterData parameterData : parameterDataList) {
			if (!(parameterData instanceof NumericParameterData))
				continue;

			NumericParameterData p = (NumericParameterData) parameterData;
			// Parameters without a GID are left out, since GID is the table key.
			if (p.globalIdentifier == null)
				continue;
			try {
				Table.Row row = table.createRow();
				row.set(IDENTIFIER_COLUMN, p.identifier);
				row.set(GID_COLUMN, p.globalIdentifier);
				row.set(NAME_COLUMN, p.name);
				row.set(DESCRIPTION_COLUMN, p.description);
				row.set(CONFLICT_COLUMN, createConflictString(p));
				row.set(LOWER_COLUMN, p.lower);
				row.set(UPPER_COLUMN, p.upper);
				row.set(PRECISION_COLUMN, p.precision);
				row.set(UNIT_COLUMN, p.unit);
				table.addRow(row);
			} catch (CandyException e) {
				// A failing row is printed and skipped; the other rows are still written.
				e.printStackTrace();
			}
		}
		return table;
	}

	private static Table.Format createNumericTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("ElsyNumericParameter");
			tableFormat.addColumn(IDENTIFIER_COLUMN);
			// GID, not ID, is the row key.
			tableFormat.addKey(GID_COLUMN);
			tableFormat.addColumn(LOWER_COLUMN);
			tableFormat.addColumn(UPPER_COLUMN);
			tableFormat.addColumn(PRECISION_COLUMN);
			tableFormat.addColumn(UNIT_COLUMN);
			tableFormat.addColumn(NAME_COLUMN);
			tableFormat.addColumn(DESCRIPTION_COLUMN);
			tableFormat.addColumn(CONFLICT_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String createStatusRangeString(StatusParameterData parameterData) {
		String[] values = parameterData.values;
		// An empty value list gives null rather than an empty range.
		if (values.length <= 0)
			return null;
		StringBuilder builder = new StringBuilder();
		// Values are comma-joined in stored order, which the StatusParameterData constructor has
		// sorted, so on and off are written as "off,on".
		builder.append(values[0].toString());
		for (int i = 1; i < values.length; i++) {
			builder.append(",").append(values[i]);
		}
		return builder.toString();
	}

	static Table createStatusTable(Collection<ParameterData> parameterDataList) {
		Table table = new Table(STATUS_FORMAT);
		for (ParameterData parameterData : parameterDataList) {
			if (!(parameterData instanceof StatusParameterData))
				continue;

			StatusParameterData p = (StatusParameterData) parameterData;
			// As in the numeric table, entries without a GID are skipped.
			if (p.globalIdentifier == null)
				continue;
			try {
				Table.Row row = table.createRow();
				row.set(IDENTIFIER_COLUMN, p.identifier);
				row.set(GID_COLUMN, p.globalIdentifier);
				row.set(NAME_COLUMN, p.name);
				row.set(DESCRIPTION_COLUMN, p.description);
				row.set(CONFLICT_COLUMN, createConflictString(p));
				row.set(RANGE_COLUMN, createStatusRangeString(p));
				table.addRow(row);
			} catch (CandyException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	private static Table.Format createStatusTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("ElsyStatusParameter");
			tableFormat.addColumn(IDENTIFIER_COLUMN);
			tableFormat.addKey(GID_COLUMN);
			tableFormat.addColumn(RANGE_COLUMN);
			tableFormat.addColumn(NAME_COLUMN);
			tableFormat.addColumn(DESCRIPTION_COLUMN);
			tableFormat.addColumn(CONFLICT_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			return null;
		}
	}

	static String[] listParameterIdentifiers(Table table) throws CandyException {
		// Only the ID column is checked, so either parameter format, or any table with an ID
		// column, is accepted.
		if (!table.hasColumn(IDENTIFIER_COLUMN))
			throw new CandyException("Incompatible table " + table.getFormatName());
		List<String> list = new ArrayList<>();
		for (Table.Row row : table.listRows()) {
			String parameterIdentifier = row.get(IDENTIFIER_COLUMN);
			// Rows with no ID are skipped, so the array may be shorter than the row count.
			if (parameterIdentifier != null)
				list.add(parameterIdentifier);
		}

		return list.toArray(new String[0]);
	}
}
