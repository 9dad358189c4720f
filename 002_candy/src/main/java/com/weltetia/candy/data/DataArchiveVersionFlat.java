/*
 * Converts between DataArchive.Version objects and the "DataVersionList" table that holds an
 * archive's version list. createTable writes one row per version with its number, formatted
 * timestamp and publisher; createVersionList reads the rows back and returns them as versions
 * sorted by number. DATE_FORMAT is also used by DataInfo and ExtendedDataInfo, so package info
 * files and the version list write timestamps as the same text.
 */
package com.weltetia.candy.data;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

class DataArchiveVersionFlat {

	/**
	 * The column names below are compile-time constants, so they already hold their values when
	 * createTableFormat runs here. FORMAT is null if building the format throws.
	 */
	static final Table.Format FORMAT = createTableFormat();

	private static final String VERSION_COLUMN = "Version";
	private static final String TIMESTAMP_COLUMN = "Timestamp";
	private static final String PUBLISHER_COLUMN = "Publisher";

	/**
	 * The pattern ends in the time zone name, so parsing a written timestamp gives back the same
	 * instant.
	 */
	static final DateFormat DATE_FORMAT = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss z");

	/**
	 * A version whose row cannot be created or filled is printed and left out, so the table may
	 * hold fewer rows than versions passed in.
	 */
	static Table createTable(DataArchive.Version ... versions) {
		Table table = new Table(FORMAT);

		for (DataArchive.Version version : versions) {
			try {
				Table.Row row = table.createRow();
				row.set(VERSION_COLUMN, Integer.toString(version.getNumber()));
				row.set(TIMESTAMP_COLUMN, DATE_FORMAT.format(version.getTimestamp()));
				row.set(PUBLISHER_COLUMN, version.getPublisher());
				table.addRow(row);
			} catch (CandyException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format tableFormat
					= new Table.Format("DataVersionList");
			tableFormat.addKey(VERSION_COLUMN);
			tableFormat.addColumn(TIMESTAMP_COLUMN);
			tableFormat.addColumn(PUBLISHER_COLUMN);
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			return null;
		}
	}

	static DataArchive.Version[] createVersionList(Table table) throws CandyException {
		if (!DataArchiveVersionFlat.FORMAT.isCompatibleWith(table)) {
			throw new CandyException(
				"Incompatible table " + table.getFormatName());
		}
		// Keying by number makes the result ascending, which DataArchive.getVersion relies on when
		// it scans from the end; a repeated number keeps the last row read.
		Map<Integer,DataArchive.Version> versions = new TreeMap<Integer,DataArchive.Version>();
		for (Table.Row row : table.listRows()) {
			try {
				Integer number = row.getInt(VERSION_COLUMN);
				// Rows without a readable number, without a timestamp or with an unparsable
				// timestamp are skipped instead of failing the whole list.
				if (number == null) {
					// Invalid row
					continue;
				}

				String timestampString = row.get(TIMESTAMP_COLUMN);
				if (timestampString == null) {
					// Invalid row
					continue;
				}

				Date timestamp;
				try {
					timestamp = DATE_FORMAT.parse(timestampString);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}

				String publisher = row.get(PUBLISHER_COLUMN);
				versions.put(number, new DataArchive.Version(number, timestamp, publisher));
			} catch (CandyException e) {
				System.err.println(e.getMessage());
			}
		}

		return versions.values().toArray(new DataArchive.Version[0]);
	}
}
