/*
 * Holds files described by name, size and checksum, ordered by name. A list can be built from
 * files on disk or from an XML table, and written back as XML. FileListFlat converts between the
 * list and a Table and calls the package-private add methods. Two lists are equal when they hold
 * equal items in the same name order.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * This consists of a list of file names with properties. Properties are file checksum and size.
 */
public class FileList {
	/**
	 * An item's identity is its name, size and checksum together; equals compares all three.
	 */
	public static class Item {
		private final String name;
		private final long size;
		private final String checksum;
		
		Item(String name, long size, String checksum) {
			this.name = name;
			this.size = size;
			this.checksum = checksum;
		}

		@Override
		public boolean equals(Object otherObject) {
			if ( (otherObject == null) || (otherObject.getClass() != this.getClass()) )
				return false;
			
			Item other = (Item) otherObject;
			return ( (this.size == other.size) && this.name.equals(other.name) && this.checksum.equals(other.checksum) );
		}
		
		public String getChecksum() {
			return checksum;
		}
		
		public String getName() {
			return name;
		}
		
		public long getSize() {
			return size;
		}
	}

	public static FileList createFileList(File[] files)
	throws CandyException {
		FileList fileList = new FileList();
		fileList.add(files);
		return fileList;
	}

	
	/**
	 * Keyed by name, so an entry with a name already present replaces the earlier one, and list()
	 * returns items sorted by name.
	 */
	private Map<String, Item> map = new TreeMap<String, Item>();
	
	public FileList() {
	}
	
	/**
	 * A null table from the reader is treated as a read failure, not as an empty list.
	 */
	public FileList(XmlReader reader)
	throws CandyException {
		Table table = reader.readTable( FileListFlat.FORMAT );
		if ( table == null )
			throw new CandyException("Failed to read file list");
		FileListFlat.loadFileList(this, table) ;
	}
	
	public FileList(File file)
	throws CandyException {
		this( new XmlReader(file) );
	}
	
	public FileList(URL url)
	throws CandyException {
		this( new XmlReader(url) );
	}
	
	void add(File... files)
	throws CandyException {
		for (File file : files) {
			// Only the file's name is stored, without its directory, so same-named files from
			// different directories overwrite each other.
			Item item = new Item( file.getName(), file.length(), Files.calculateChecksum(file) );
			map.put(item.name, item);
		}
	}
	
	void add(String name, long size, String checksum) {
		Item item = new Item(name, size, checksum);
		map.put(item.name, item);
	}
	
	public boolean equals(Object otherObject) {
		if ( (otherObject == null) || (otherObject.getClass() != this.getClass()) )
			return false;
		
		FileList other = (FileList) otherObject;
		Item[] thisList = this.list();
		Item[] otherList = other.list();
		
		// Both arrays come from name-sorted maps, so comparing them position by position pairs
		// items with the same name.
		if ( thisList.length != otherList.length )
			return false;
		
		for (int i=0; i<thisList.length; i++)
			if ( ! thisList[i].equals( otherList[i] ) )
				return false;
		
		return true;
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	public Item[] list() {
		return map.values().toArray( new Item[0] );
	}
	
	public void write(File xmlFile)
	throws CandyException {
		XmlWriter writer = new XmlWriter("FileList");
		writer.setPublicationTime();
		writer.addTable( FileListFlat.createTable(this) );
		writer.write(xmlFile);
	}
	
	/**
	 * Only adds the table. Unlike write(File), it neither sets the publication time nor writes,
	 * leaving both to the caller.
	 */
	public void write(XmlWriter writer)
	throws CandyException {
		writer.addTable( FileListFlat.createTable(this) );
	}
}
