/*
 * Converts between a FileList and a Table in the FileList format. The key column holds the file
 * name, and the other columns hold size and checksum.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;

class FileListFlat {
	/**
	 * The column names are compile-time constants, so they already hold their values when this
	 * initializer runs, even though they are declared below.
	 */
	static final Table.Format FORMAT = createTableFormat();
	
	private static final String FILE_COLUMN = "File";
	private static final String SIZE_COLUMN = "Size";
	private static final String CHECKSUM_COLUMN = "Checksum";
	

	static FileList createFileList(Table table)
	throws CandyException {
		if ( ! FORMAT.isCompatibleWith(table) )
			throw new CandyException("Incompatible table " + table.getFormatName());
		
		FileList fileList = new FileList();
		loadFileList(fileList, table);
		return fileList;
	}

	static Table createTable(FileList fileList) {
		Table table = new Table(FORMAT);

		for (FileList.Item fileItem : fileList.list())
		{
			try {
				Table.Row row = table.createRow();
				row.set(FILE_COLUMN, fileItem.getName());
				// Size is stored as decimal text; for example, 1024 becomes "1024". A row that
				// fails to build is printed and left out.
				row.set(SIZE_COLUMN, Long.toString( fileItem.getSize() ) );
				row.set(CHECKSUM_COLUMN, fileItem.getChecksum() );
				table.addRow(row);
			} catch (CandyException e) {
				e.printStackTrace();
			}
		}

		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("FileList");
			
			tableFormat.addKey(FILE_COLUMN);
			tableFormat.addColumn(SIZE_COLUMN);
			tableFormat.addColumn(CHECKSUM_COLUMN);
			
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
		}
		
		// Reached only if building the format fails, which leaves FORMAT null.
		return null;
	}

	static void loadFileList(FileList fileList, Table table)
	throws CandyException {
		if ( ! FORMAT.isCompatibleWith(table) )
			throw new CandyException("Incompatible table " + table.getFormatName());

		// Rows missing a name, size or checksum are skipped without error rather than failing the
		// whole load.
		for (Table.Row row : table.listRows() ) {
			String name = row.get(FILE_COLUMN);
			if ( name == null )
				continue;

			Long size = row.getLong(SIZE_COLUMN);
			if ( size == null )
				continue;
			
			String checksum = row.get(CHECKSUM_COLUMN);
			if ( checksum == null )
				continue;
			
			fileList.add(name, size, checksum);
		}
	}
}
