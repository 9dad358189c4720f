/*
 * Turns each parsed parameter into one table row keyed by hex message identifier and name. The row
 * holds the bit layout, scaling, range, unit, linked decoder group, message name, number,
 * description and the optional directive and reference tokens. A row that fails is printed and
 * skipped, so the table may hold fewer rows than parameters.
 */
package com.weltetia.candy.dbc;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

import java.util.Collection;

/**
 * Dumps parameters in a flat.
 */
public class ParameterFlat {
	/**
	 * Safe to declare before the column names only because they are compile-time constants and get
	 * inlined into createTableFormat.
	 */
	static final Table.Format FORMAT = createTableFormat();
	private static final String IDENTIFIER_COLUMN = "Identifier"; // Hex CAN Id
	private static final String NAME_COLUMN = "Name";
	private static final String POSITION_COLUMN = "Position";
	private static final String LENGTH_COLUMN = "Length";
	private static final String OFFSET_COLUMN = "Offset";
	private static final String RESOLUTION_COLUMN = "Resolution";
	private static final String MIN_COLUMN = "Min";
	private static final String MAX_COLUMN = "Max";
	private static final String UNIT_COLUMN = "Unit";
	private static final String WELTETIA_MESSAGE_COLUMN = "WeltetiaMessage";
	private static final String MESSAGE_COLUMN = "Message";
	private static final String SPN_COLUMN = "SPN";
	private static final String DESCRIPTION_COLUMN = "Description";
	private static final String DIRECTIVE_COLUMN = "Directive";
	private static final String MESSAGE_REFERENCE_COLUMN = "MessageReference";
	private static final String IS_BIGENDIAN_COLUMN = "IsBigEndian";
	private static final String IS_SIGNED_COLUMN = "IsSigned";

	static Table createTable(Collection<DBCParameter> ps) {
		Table table = new Table(FORMAT);
		for (DBCParameter p : ps) {
			try {
				Table.Row row = table.createRow();
				fillRow(row, p);
				table.addRow(row);
			} catch (CandyException e) {
				e.printStackTrace(); // Programming issue
			}
		}
		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("DBCParameter");
			// The identifier and the name are the two key columns; all others are plain value
			// columns.
			tableFormat.addKey(IDENTIFIER_COLUMN);
			tableFormat.addKey(NAME_COLUMN);
			tableFormat.addColumn(POSITION_COLUMN);
			tableFormat.addColumn(LENGTH_COLUMN);
			tableFormat.addColumn(OFFSET_COLUMN);
			tableFormat.addColumn(RESOLUTION_COLUMN);
			tableFormat.addColumn(MIN_COLUMN);
			tableFormat.addColumn(MAX_COLUMN);
			tableFormat.addColumn(UNIT_COLUMN);
			tableFormat.addColumn(WELTETIA_MESSAGE_COLUMN);
			tableFormat.addColumn(MESSAGE_COLUMN);
			tableFormat.addColumn(SPN_COLUMN);
			tableFormat.addColumn(DESCRIPTION_COLUMN);
			tableFormat.addColumn(DIRECTIVE_COLUMN);
			tableFormat.addColumn(MESSAGE_REFERENCE_COLUMN);
			tableFormat.addColumn(IS_BIGENDIAN_COLUMN);
			tableFormat.addColumn(IS_SIGNED_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace(); // Programming issue
		}
		return null;
	}

	private static void fillRow(Table.Row row, DBCParameter p) {
		// Lower-case hex without a prefix, so identifier 300 is written as 12c.
		row.set(IDENTIFIER_COLUMN, Long.toHexString(p.messageIdentifier));
		row.set(NAME_COLUMN, p.name);
		row.set(POSITION_COLUMN, p.position);
		row.set(LENGTH_COLUMN, p.length);
		// Offset, resolution, min and max stay 0 when the SG_ row had an empty transform or range.
		row.set(OFFSET_COLUMN, p.offset);
		row.set(RESOLUTION_COLUMN, p.resolution);
		row.set(MIN_COLUMN, p.min);
		row.set(MAX_COLUMN, p.max);
		row.set(UNIT_COLUMN, p.unit);
		// Left unset when no decoder group mask matched the identifier.
		if (p.weltetiaGroup != null) {
			row.set(WELTETIA_MESSAGE_COLUMN, p.weltetiaGroup.toString());
		}
		row.set(MESSAGE_COLUMN, p.messageName);
		// Stays 0 when no BA_ "SPN" SG_ row named this parameter.
		row.set(SPN_COLUMN, p.number);
		row.set(DESCRIPTION_COLUMN, p.description);
		// These values can be null
		row.set(DIRECTIVE_COLUMN, p.funnyDirective);
		row.set(MESSAGE_REFERENCE_COLUMN, p.funnyMessageReference);
		// Both flags are written only when true, so a little-endian or unsigned signal leaves its
		// cell unset rather than holding a false value.
		if (p.isBigEndian) {
			row.set(IS_BIGENDIAN_COLUMN, "big-endian");
		}
		if (p.isSigned) {
			row.set(IS_SIGNED_COLUMN, "signed");
		}
	}
}
