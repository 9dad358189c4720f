/*
 * Reads delimited text one line at a time and returns each line as an array of cells, using a row
 * reader that supplies and counts lines and a splitter that cuts each line into cells.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;

import java.net.URL;

public class DsvCellReader {
	private final DsvRowReader rowReader;
	private final DsvSplitter splitter;
	
	private DsvCellReader(DsvRowReader rowReader, DsvSplitter splitter)
	throws CandyException {
		this.rowReader = rowReader;
		this.splitter = splitter;
	}
	
	public DsvCellReader(URL url)
	throws CandyException {
		this(new DsvRowReader(url), new DsvSplitter());
	}
	
	public DsvCellReader(URL url, String charsetName, char delimiterChar, char quotationChar)
	throws CandyException {
		this( new DsvRowReader(url, charsetName), new DsvSplitter(delimiterChar, quotationChar) );
	}
	
	public void close() {
		rowReader.close();
	}
	
	public String getFileName() {
		return rowReader.getFileName();
	}
	
	public int getRowNumber() {
		return rowReader.getRowNumber();
	}
	
	public String[] read() throws CandyException {
		String row = rowReader.read();
		if ( row == null ) {
			return null;
		} else {
			return splitter.split(row);
		}
	}
	
	/**
	 * Pads the cells with nulls or cuts them off so the array has exactly length entries. For
	 * example, a two-cell row read with length 4 gives two cells and then two nulls. Returns null
	 * at end of input.
	 */
	public String[] read(int length) throws CandyException {
		String row = rowReader.read();
		if ( row == null ) {
			return null;
		} else {
			return splitter.split(row, length);
		}
	}
}
