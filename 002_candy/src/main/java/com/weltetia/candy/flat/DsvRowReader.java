package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Reads a URL line by line and gunzips it when the path ends in ".gz". Lines are trimmed and
 * counted.
 */
public class DsvRowReader {
	public static final String DEFAULT_CHARSET_NAME = "UTF-8";
	private static final Pattern OUTER_BLANKS = Pattern.compile("^ +|\\s+$");
	
	private final String charsetName;
	private final String fileName;
	private final BufferedReader input;
	private int rowNumber = 0;
	
	
	public DsvRowReader(URL url)
	throws CandyException {
		this(url, DEFAULT_CHARSET_NAME);
	}
	
	public DsvRowReader(URL url, String charsetName)
	throws CandyException {
		this.charsetName = charsetName;
		this.fileName = Files.getFileName(url);
		InputStream inputStream = null;
		try {
			inputStream = url.openStream();
			boolean isZipped = url.getFile().endsWith(".gz");
			if (isZipped)
				inputStream = new GZIPInputStream(inputStream);
			this.input = new BufferedReader(new InputStreamReader(inputStream, this.charsetName));
			
			// Skip BOM if it is present at the first character
			this.input.mark(1);
			char[] possibleBOM = new char[1];
			this.input.read(possibleBOM);
			if ( possibleBOM[0] != '\uFEFF' )
				this.input.reset();
		} catch (IOException e) {
			// The stream opened so far is closed; closing a gzip stream closes the one under it.
			if ( inputStream != null )
				try {
					inputStream.close();
				} catch (IOException e2) {
				}
			throw new CandyException("Failed to open '" + url.getPath() + "'");
		}
	}
	
	public void close() {
		try {
			this.input.close();
		} catch (IOException e) {
		}
	}
	
	protected void finalize() {
		close();
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public int getRowNumber() {
		return this.rowNumber;
	}
	
	public String read() throws CandyException {
		String row;
		
		try {
			row = this.input.readLine();
			if ( row == null )
				return null;
			
			// Every line is counted, including the title and blank lines.
			this.rowNumber++;
			// Leading spaces and trailing blanks are stripped, but no leading tab: a tab delimits an
			// empty first cell.
			return OUTER_BLANKS.matcher(row).replaceAll("");
		} catch (IOException e) {
			// A read error is not the end of input: the rows read so far are not the whole table.
			throw new CandyException("Failed to read '" + this.fileName + "' " + e.getMessage());
		}
	}
	
	public String[] readAll() throws CandyException {
		ArrayList<String> rowArray = new ArrayList<String>();
		
		String row;
		while ( (row = read()) != null )
			rowArray.add(row);
		
		return rowArray.toArray( new String[0] );
	}
}
