/*
 * Splits one line of delimited text into cells with a three-state machine: plain collecting,
 * inside quotes, and just after a closing quote. Cells are trimmed and empty ones become null.
 * Callers can also ask for a fixed number of cells.
 */
package com.weltetia.candy.flat;

import java.util.ArrayList;
import java.util.List;

public class DsvSplitter {
	public static final char DEFAULT_DELIMITER_CHAR = '\t';
	public static final char DEFAULT_QUOTATION_CHAR = '"';
	
	
	private enum State {
		COLLECT,
		QUOTATION,
		QUOTATION_END,
	}
	
	/**
	 * Blank and missing cells both come back as null, so callers cannot tell them apart.
	 */
	private static String getCellString( StringBuffer cell ) {
		if ( cell == null )
			return null;
		
		String cellString = cell.toString().trim();
		return cellString.isEmpty() ? null : cellString;
	}
	
	
	private final char delimiterChar;
	private final char quotationChar;
	
	public DsvSplitter() {
		this(DEFAULT_DELIMITER_CHAR, DEFAULT_QUOTATION_CHAR);
	}
	
	public DsvSplitter(char delimiterChar) {
		this(delimiterChar, DEFAULT_QUOTATION_CHAR);
	}
	
	public DsvSplitter(char delimiterChar, char quotationChar) {
		this.delimiterChar = delimiterChar;
		this.quotationChar = quotationChar;
	}
	
	public String[] split(String row) {
		return splitToList(row).toArray( new String[0] );
	}
	
	public String[] split(String row, int length) {
		List<String> cells = splitToList(row);
		while ( cells.size() < length )
			cells.add(null);
		if ( cells.size() == length )
			return cells.toArray( new String[0] );
		else
			return cells.subList( 0, length ).toArray( new String[0] );
	}
	
	private List<String> splitToList(String row) {
		List<String> cells = new ArrayList<String>();
		if ( row == null )
			return cells;
		
		State state = State.COLLECT;
		StringBuffer cell = null;
		for (char c : row.toCharArray()) {
			switch (state) {
			case COLLECT:
				if ( c == delimiterChar ) {
					// Cell done, add to the list
					cells.add( getCellString(cell) );
					cell = null;
					state = State.COLLECT;
				} else if ( (cell == null) && ( c == quotationChar ) ) {
					state = State.QUOTATION;
				} else if ( (cell == null) && ( c == ' ' ) ) {
					// Ignore
				} else {
					if (cell == null)
						cell = new StringBuffer();
					cell.append(c);
					state = State.COLLECT;
				}
				break;
			case QUOTATION:
				if ( c == quotationChar ) {
					// An empty pair of quotes leaves cell null and goes back to collecting, so it
					// gives an empty cell.
					state = (cell == null) ? State.COLLECT : State.QUOTATION_END;
				} else {
					if (cell == null)
						cell = new StringBuffer();
					cell.append(c);
				}
				break;
			case QUOTATION_END:
				if ( c == delimiterChar ) {
					// Cell done, add to the list
					cells.add( getCellString(cell) );
					cell = null;
					state = State.COLLECT;
				} else if ( c == quotationChar ) {
					cell.append(quotationChar);
					state = State.QUOTATION;
				} else {
					// Text after a closing quote joins the same cell.
					cell.append(c);
					state = State.COLLECT;
				}
				break;
			}
		}
		
		// Add last cell to the list
		String cellString = getCellString(cell);
		// The last cell is added only when non-null, so a trailing delimiter adds no cell. "a"
		// then tab gives one cell, while tab then "b" gives null then b.
		if (cellString != null)
			cells.add(cellString);
		
		return cells;
	}
}
