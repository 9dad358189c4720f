/*
 * Converts suspect parameters between a finder and a flat table keyed by SPN, with an icon column
 * and one text column per locale. createTable exports what the finder holds. loadFinder imports
 * rows into a finder for the given locales, and each bad row is reported through FailureData's
 * feedback while the load continues with the next row. FORMAT is built when the class loads and
 * checks the table before any row is read.
 */
package com.weltetia.candy.data.failure;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Locale;

class SuspectParameterFlat {

	/**
	 * This field is null if building the format fails, because createTableFormat prints the error
	 * and returns null.
	 */
	static final Table.Format FORMAT = createTableFormat();

	private static final String SPN_COLUMN = "SPN";
	private static final String ICON_COLUMN = "Icon";

	static Table createTable(FailureTextFinder finder) {
		final Table table = new Table(FORMAT);
		for (SuspectParameter suspectParameter : finder.listSuspectParameters()) {
			try {
				// A row that fails here is printed and skipped, and the export goes on with the
				// next suspect parameter.
				final Table.Row row = table.createRow();
				row.set(SPN_COLUMN, suspectParameter.getSPN());
				row.set(ICON_COLUMN, suspectParameter.getIconFileName());
				for (Locale locale : Locale.values())
					row.set(locale.toString(), suspectParameter.get(locale));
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
			final Table.Format format = new Table.Format("J1939SPN");
			format.addKey(SPN_COLUMN);
			// The column order is the SPN key, then the icon, then one column per locale.
			format.addColumn(ICON_COLUMN);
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
		// An incompatible table is rejected as a whole, before any row is read.
		if (FORMAT.isCompatibleWith(table) == false)
			throw new CandyException("Incompatible table " + table.getFormatName());
		for (Table.Row row : table.listRows()) {
			try {
				Integer spn = row.getInt(SPN_COLUMN);
				if (spn == null)
					throw new CandyException("Invalid column " + SPN_COLUMN);
				// The icon is passed on unchecked; a row only needs a numeric SPN and at least one
				// description to be kept.
				String iconFileName = row.get(ICON_COLUMN);
				SuspectParameter suspectParameter = new SuspectParameter(spn.intValue(),
						iconFileName);
				for (Locale locale : locales) {
					String description = row.get(locale.toString());
					if (description != null)
						suspectParameter.add(locale, description);
				}
				// A row with none of the requested locales filled is reported as corrupt and is
				// not added.
				if (suspectParameter.get() == null)
					throw new CandyException("Missing description");
				// A duplicate SPN throws here and is reported as a corrupt row, so the first row
				// for an SPN is the one kept.
				finder.put(suspectParameter);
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
