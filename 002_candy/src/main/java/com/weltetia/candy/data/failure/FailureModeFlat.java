/*
 * Converts failure modes between a finder and a flat table that has a key column of failure mode
 * identifiers and one text column per locale. createTable writes each failure mode the finder
 * holds as a row. loadFinder reads the rows back for the requested locales, and a bad row is
 * reported through FailureData's feedback and skipped rather than stopping the load. FORMAT is
 * built once when the class loads, and both directions use it.
 */
package com.weltetia.candy.data.failure;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Locale;

class FailureModeFlat {

	/**
	 * If the format cannot be built, createTableFormat prints the error and this field stays null.
	 */
	static final Table.Format FORMAT = createTableFormat();

	private static final String FMI_COLUMN = "FMI";

	static Table createTable(FailureTextFinder finder) {
		final Table table = new Table(FORMAT);
		// A row that fails to build or add is printed and skipped, so the table can hold fewer
		// rows than the finder has failure modes.
		for (FailureMode failureMode : finder.listFailureModes()) {
			try {
				final Table.Row row = table.createRow();
				row.set(FMI_COLUMN, failureMode.getFMI());
				// Every locale gets a value, even one the failure mode has no text for.
				for (Locale locale : Locale.values())
					row.set(locale.toString(), failureMode.get(locale));
				table.addRow(row);
			}
			catch (CandyException x) {
				x.printStackTrace();
			}
		}
		return table;
	}

	static Table.Format createTableFormat() {
		try {
			final Table.Format format = new Table.Format("J1939FMI");
			format.addKey(FMI_COLUMN);
			for (Locale locale : Locale.values())
				format.addColumn(locale.toString());
			return format;
		}
		catch (CandyException x) {
			x.printStackTrace();
			return null;
		}
	}

	static void loadFinder(FailureTextFinder finder, Table table, Locale... locales)
			throws CandyException {
		// A format mismatch aborts the whole load, while errors inside the loop below only skip
		// their row.
		if (FORMAT.isCompatibleWith(table) == false)
			throw new CandyException("Incompatible table " + table.getFormatName());
		for (Table.Row row : table.listRows()) {
			try {
				Integer fmi = row.getInt(FMI_COLUMN);
				if (fmi == null)
					throw new CandyException("Invalid column " + FMI_COLUMN);
				FailureMode failureMode = new FailureMode(fmi.intValue());
				// Only the passed locales are read, so passing none adds no text and leaves the
				// check below to decide.
				for (Locale locale : locales) {
					String description = row.get(locale.toString());
					if (description != null)
						failureMode.add(locale, description);
				}
				if (failureMode.get() == null)
					throw new CandyException("Missing description");
				// A duplicate identifier makes put throw, which is reported below as a corrupt
				// row, so the first row for an identifier is the one kept.
				finder.put(failureMode);
			}
			catch (CandyException x) {
				FailureData.feedback.emit(Feedback.Level.ERROR,
						"Corrupt row " + row.getKeyString() + " " + x.getMessage());
			}
			catch (NumberFormatException x) {
				FailureData.feedback.emit(Feedback.Level.ERROR,
						"Corrupt row " + row.getKeyString() + " " + x.getMessage());
			}
		}
	}
}
