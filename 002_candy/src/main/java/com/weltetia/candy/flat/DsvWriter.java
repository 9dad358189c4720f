/*
 * Writes a Table as delimited text, plain or gzip-compressed. The first line holds the column
 * names and each row follows on its own line, ended by a newline. The charset, delimiter and
 * quotation setters affect only writes made after they are called.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class DsvWriter {
	private String charsetName = "UTF-8";
	private String delimiterString = "\t";
	private String quotationString = "\"";
	
	public void setCharset(String charsetName) {
		this.charsetName = charsetName;
	}
	
	public void setDelimiterChar(char delimiterChar) {
		this.delimiterString = ""+delimiterChar;
	}
	
	public void setQuotationChar(char quotationChar) {
		this.quotationString = ""+quotationChar;
	}
	
	/**
	 * A null cell writes nothing, leaving only the delimiters around it. A cell is quoted only
	 * when it contains the delimiter, and only then are inner quotation characters doubled. With a
	 * tab delimiter, a, tab, b"c becomes "a, tab, b""c".
	 */
	private void write( BufferedWriter writer, String cell )
	throws IOException {
		if (cell == null)
			;
		else if ( ! cell.contains(delimiterString) )
			writer.write(cell);
		else if ( ! cell.contains(quotationString) )
			writer.write(quotationString + cell + quotationString);
		else
			writer.write(
				quotationString + cell.replace(quotationString, quotationString + quotationString) + quotationString );
	}
	
	private void write( BufferedWriter writer, String[] cells)
	throws IOException {
		for (int index=0; index<cells.length; index++) {
			if ( index > 0 )
				writer.write(delimiterString);
			write(writer, cells[index]);
		}
		writer.write("\n");
	}

	public void write(File targetFile, Table table)
	throws CandyException {
		try {
			write(new FileOutputStream(targetFile), table);
			return;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		// Both catch blocks fall through to here, so any failure to open or write becomes a
		// CandyException naming the target path.
		throw new CandyException("Failed to write file " + targetFile.getPath());
	}

	private void write(OutputStream target, Table table )
	throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(target, charsetName));
		try {
			// Title row
			this.write(writer, table.listColumns());
			
			// DSV rows
			for (Table.Row row : table.listRows())
				this.write(writer, row.values);
		} finally {
			// Closing the buffered writer closes the whole stream chain; for writeZip this also
			// finishes the gzip data.
			writer.close();
		}
	}
	
	public void writeZip(File targetFile, Table table)
	throws CandyException {
		try {
			write(new GZIPOutputStream(new FileOutputStream(targetFile)), table);
			return;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		throw new CandyException("Failed to write file " + targetFile.getPath());
	}
}
