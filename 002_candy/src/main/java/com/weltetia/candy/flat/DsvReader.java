/*
 * Loads delimited text into a Table of a given format. The first row names the columns and is
 * checked against the format. Each later row becomes a table row that keeps only the columns the
 * format knows. Charset, delimiter and quotation character are read when readTable(URL, ...)
 * builds its reader, so the setters must be called first.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class DsvReader {
	public static final Feedback feedback = new Feedback();
	
	
	private Table readTable( DsvCellReader cellReader, Table.Format tableFormat )
	throws CandyException {
		
		// Read title (header) row
		Set<String> headerSet = new HashSet<String>();
		String[] headers = cellReader.read();
		if ( headers != null )
			for (String header : headers)
				headerSet.add(header);
		// A non-empty set here means headers is not null, and the loops below rely on that.
		if ( headerSet.isEmpty() )
			throw new CandyException("Failed to read title row from " + cellReader.getFileName());
		
		// Make sure that there is at least one key column
		if ( tableFormat.listKeyColumns().length > 0 ) {
			int keyCounter = 0;
			for ( String key : tableFormat.listKeyColumns() )
				if ( headerSet.contains(key) )
					keyCounter++;
			if ( keyCounter <= 0 )
				throw new CandyException("Table " + tableFormat.getName() + " is incompatible with " + cellReader.getFileName());
		}
		
		// Map the title (header) row
		int columnCounter = 0;	
		// Headers the format does not know are set to null in place. Later rows skip those
		// positions, and cell indexes still line up with header indexes.
		for (int i=0; i<headers.length; i++)
			if ( tableFormat.hasColumn( headers[i] ) )
				columnCounter++;
			else
				headers[i] = null;
		if ( columnCounter <= 0 )
			throw new CandyException("Headers for table " + tableFormat.getName() + " not found in " + cellReader.getFileName());
		
		// Read the rows
		Table table = new Table(tableFormat);
		String[] cells = null;
		// Reading with headers.length pads or cuts each row to the header width, so cells[i]
		// exists for every header index.
		while ( (cells = cellReader.read(headers.length)) != null)
		{
			try {
				Table.Row row = table.createRow();
				for (int i=0; i<headers.length; i++)
				{
					String header = headers[i];
					if ( (header != null) && table.hasColumn(header) )
						row.set(header, cells[i]);
				}
				table.addRow(row);
			} catch (CandyException e) {
				if ( feedback != null ) {
					StringBuilder message = new StringBuilder();
					// The row count includes the title row, so subtracting one gives the data
					// row's position. The first row after the titles is reported as 1. A failing
					// row is reported and dropped, and reading goes on.
					message.append(cellReader.getFileName()).append(" ").append(cellReader.getRowNumber() - 1);
					message.append(": ").append(e.getMessage());
					feedback.emit(Feedback.Level.ERROR, message.toString());
				}
			}
		}
		
		return table;
	}
	
	public Table readTable(URL url, Table.Format tableFormat)
	throws CandyException {
		DsvCellReader cellReader = new DsvCellReader(url, charsetName, delimiterChar, quotationChar);
		
		try {
			return readTable(cellReader, tableFormat);
		} finally {
			cellReader.close();
		}
	}
	
	
	
	
	
	
	
	private String charsetName = "UTF-8";
	private char delimiterChar = '\t';
	private char quotationChar = '"';
	
	public void setCharset(String charsetName) {
		this.charsetName = charsetName;
	}
	
	public void setDelimiterChar(char delimiterChar) {
		this.delimiterChar = delimiterChar;
	}
	
	public void setQuotationChar(char quotationChar) {
		this.quotationChar = quotationChar;
	}
}
