/*
 * Converts between a DayTourTree of BaseEntry records and a flat Table keyed by vehicle, one row
 * per day tour. createTable writes each non-null entry listed for a day as a row, and parseTable
 * reads rows back, rebuilds each BaseEntry and puts it into the tree under its day tour. Both
 * directions share FORMAT and the column names below, so renaming a column breaks reading of
 * tables written earlier.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.util.Date;

class BaseEntryFlat {

	/**
	 * Built once during class initialization; createTableFormat returns null if adding a column
	 * fails.
	 */
	static final Table.Format FORMAT = createTableFormat();

	private static final String VEHICLE_COLUMN = "Vehicle";
	private static final String NAME_COLUMN = "Name";
	private static final String SIZE_COLUMN = "Size";
	private static final String CHECKSUM_COLUMN = "Checksum";
	private static final String VERSION_COLUMN = "DecoderVersion";
	private static final String PUBLICATION_TIME_COLUMN = "Timestamp";

	/**
	 * A row that fails to fill is printed and skipped, so the table can hold fewer rows than the
	 * day has entries.
	 */
	static Table createTable(DayTourTree<BaseEntry> archive, Day day) {
		Table table = new Table(FORMAT);
		for (DayTour dayTour : archive.list(day)) {
			BaseEntry baseEntry = archive.getData(dayTour);
			if (baseEntry != null) {
				BaseFileIdentifier fileIdentifier = baseEntry.getFileIdentifier();
				try {
					Table.Row row = table.createRow();
					row.set(VEHICLE_COLUMN, fileIdentifier.getVehicleId());
					// Only this name is parsed back; parseTable derives the vehicle from it and
					// never reads the Vehicle column.
					row.set(NAME_COLUMN, fileIdentifier.getName());
					row.set(SIZE_COLUMN, Long.toString(baseEntry.getFileSize()));
					row.set(CHECKSUM_COLUMN, baseEntry.getChecksum());
					row.set(VERSION_COLUMN, baseEntry.getDecoderVersion());
					row.set(PUBLICATION_TIME_COLUMN, baseEntry.getPublicationTime());
					table.addRow(row);
				} catch (CandyException e) {
					e.printStackTrace();
				}
			}
		}
		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format format = new Table.Format("Mirror");
			format.addKey(VEHICLE_COLUMN);
			format.addColumn(NAME_COLUMN);
			format.addColumn(SIZE_COLUMN);
			format.addColumn(CHECKSUM_COLUMN);
			format.addColumn(VERSION_COLUMN);
			format.addColumn(PUBLICATION_TIME_COLUMN);
			return format;
		} catch (CandyException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any failure inside a row is rethrown with that row's key, so parsing stops at the first
	 * corrupt row while earlier rows stay in the tree.
	 */
	static void parseTable(DayTourTree<BaseEntry> baseArchive, Table table) throws CandyException {
		if (!FORMAT.isCompatibleWith(table)) {
			throw new CandyException("Incompatible table " + table.getFormatName());
		}
		for (Table.Row row : table.listRows()) {
			try {
				BaseFileIdentifier fileIdentifier = BaseFileIdentifier.parse(row.get(NAME_COLUMN));
				Long fileSize = row.getLong(SIZE_COLUMN);
				if (fileSize == null) {
					throw new CandyException("Invalid column " + SIZE_COLUMN);
				}
				String checksum = row.get(CHECKSUM_COLUMN);
				if (checksum == null) {
					throw new CandyException("Invalid column " + CHECKSUM_COLUMN);
				}
				// The decoder version may be absent; size, checksum and timestamp are required.
				String decoderVersion = row.get(VERSION_COLUMN);
				Date publicationTime = row.getDate(PUBLICATION_TIME_COLUMN);
				if (publicationTime == null) {
					throw new CandyException("Invalid column " + PUBLICATION_TIME_COLUMN);
				}
				BaseEntry baseEntry = new BaseEntry(fileIdentifier, fileSize, checksum, decoderVersion, publicationTime);
				DayTour dayTour = baseEntry.getDayTour();
				baseArchive.put(dayTour, baseEntry, publicationTime);
			} catch (CandyException e) {
				throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
			}
		}
	}

}
