/*
 * Turns the value labels of parsed parameters into a table with one row per raw value. Each row is
 * keyed by hex message identifier, parameter name and raw value X, and holds the label in Y.
 * Parameters without labels add no rows.
 */
package com.weltetia.candy.dbc;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

import java.util.Collection;
import java.util.Map;

/**
 * Dumps mapping in a flat
 */
public class MappingFlat {
	/**
	 * Built during class setup before the column names below are declared. This works because they
	 * are compile-time constants and are inlined. Turning them into computed values would hand
	 * null names to the format.
	 */
	static final Table.Format FORMAT = createTableFormat();
	private static final String IDENTIFIER_COLUMN = "Identifier"; // Hex CAN Id
	private static final String NAME_COLUMN = "Name";
	private static final String X_COLUMN = "X";
	private static final String Y_COLUMN = "Y";

	static Table createTable(Collection<DBCParameter> ps) {
		Table table = new Table(FORMAT);
		for (DBCParameter p : ps) {
			for (Map.Entry<Integer, String> entry : p.map.entrySet()) {
				try {
					Table.Row row = table.createRow();
					fillRow(row, p.messageIdentifier, p.name, entry.getKey(),
							entry.getValue());
					table.addRow(row);
				} catch (CandyException e) {
					e.printStackTrace(); // Programming issue
				}
			}
		}
		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("DBCParameter");
			tableFormat.addKey(IDENTIFIER_COLUMN);
			tableFormat.addKey(NAME_COLUMN);
			tableFormat.addKey(X_COLUMN);
			tableFormat.addColumn(Y_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace(); // Programming issue
		}
		return null;
	}

	private static void fillRow(Table.Row row, long messageIdentifier,
			String parameterName, int x, String y) {
		// Long.toHexString writes lower-case hex without a prefix, so identifier 300 becomes 12c.
		row.set(IDENTIFIER_COLUMN, Long.toHexString(messageIdentifier));
		row.set(NAME_COLUMN, parameterName);
		row.set(X_COLUMN, x);
		row.set(Y_COLUMN, y);
	}
}
