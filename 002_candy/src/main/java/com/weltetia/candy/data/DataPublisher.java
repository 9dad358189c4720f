/*
 * Publishes a folder prepared by DataBuilder into a local archive laid out as parent/type/number,
 * and keeps the version list file in step. The constructor scans existing numbered subfolders into
 * versionMap. publish checks the new package against the highest version, stamps it with the next
 * number, writes its info file, moves the folder under root and rewrites the version list from
 * versionMap. Folders whose info cannot be read, or whose version number differs from the folder
 * name, never enter versionMap and are not counted for numbering.
 */
package com.weltetia.candy.data;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.TreeMap;

/**
 * Add data packages to data archive.
 *
 */
public class DataPublisher {

    private final File root;
    private final String type;
	/**
	 * Keyed by version number, so lastKey is the highest published version.
	 */
	private final TreeMap<Integer, DataArchive.Version> versionMap
			= new TreeMap<Integer,DataArchive.Version>();

	public DataPublisher(File parent, String type) throws CandyException {
		if (!parent.isDirectory()) {
			throw new CandyException("Missing folder " + parent);
		}

        this.root = new File(parent, type);
		this.type = type;
		readVersionMap();
	}

	/**
	 * Get next free version.
	 *
	 * @return Next version number.
	 */
	public int getNextVersion() {
		// Gaps are not reused: with versions 1, 2 and 5 the next is 6.
		if (versionMap.isEmpty()) {
			return 1;
		}
		return versionMap.lastKey() + 1;
	}

	/**
	 * Get data type.
	 *
	 * @return Data type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Publish folder. Format of folder must be of DataBuilder.
	 *
	 * @param sourceFolder Folder with source files.
	 * @throws com.weltetia.candy.util.CandyException
	 */
	public void publish(File sourceFolder, String publisher) throws CandyException {
		ExtendedDataInfo dataInfo = new ExtendedDataInfo(sourceFolder);
		String type = dataInfo.getType();
		if (type == null) {
			throw new CandyException("Package missing");
		}

		if (!type.equals(this.type)) {
			throw new CandyException("Package miss-match");
		}

		FileList fileList = dataInfo.getFileList();

		// Do not continue if data equal to version before
		Integer versionNumber = 1;
		// Starts at 1 for an empty archive; otherwise it takes the latest number and is raised by
		// one only after both checks pass, so latest 3 gives 4.
		if (!versionMap.isEmpty()) {
			versionNumber = versionMap.lastKey();
			File latestFolder
				= new File(root, Integer.toString(versionNumber));
			ExtendedDataInfo latestInfo = new ExtendedDataInfo(latestFolder);
			// The message names the number this publish would have used, not the latest one.
			if (latestInfo.getFileList().equals(fileList)) {
				throw new CandyException(
					"Cancel " + getType() + " " + (versionNumber + 1)
					+ " data matches version before");
			}
			// Sources are compared only when the latest version has a source list.
			if (latestInfo.sourceList != null && latestInfo.sourceList.equals(dataInfo.sourceList)) {
				throw new CandyException(
					"Cancel " + getType() + " " + (versionNumber + 1)
					+ " sources matches version before");
			}
			versionNumber++;
		}

		// Create version
		DataArchive.Version version = new DataArchive.Version(versionNumber, new Date(), publisher);
		// The version is written into the info file before the move, so the moved folder carries
		// the same number as its name, which readVersionMap checks.
		dataInfo.setVersion(version);
		dataInfo.write(sourceFolder);

		// Move folder
		root.mkdir();
		if (!root.isDirectory()) {
			throw new CandyException("Failed to create folder " + root);
		}
		// Version.toString gives just the number, so the folder name is one readVersionMap can
		// parse.
		File targetFolder = new File(root, version.toString());
		Files.move(sourceFolder, targetFolder);

		// Update version
		versionMap.put(versionNumber, version);
		publishVersionList();
	}

	private void publishVersionList() throws CandyException {
		DataArchive.Version[] versions = versionMap.values().toArray(new DataArchive.Version[0]);
		try {
			Table table = DataArchiveVersionFlat.createTable(versions);
			XmlWriter writer = new XmlWriter(table.getFormatName());
			writer.setPublicationTime();
            writer.setInformation("Package", type);
			writer.addTable(table);
			writer.write(new File(root, DataArchive.VERSION_FILE));
		} catch (CandyException e) {
			throw new CandyException("Failed to write the version list " + e.getMessage());
		}
	}

	/**
	 * Non-numeric folder names throw NumberFormatException; unreadable info files, a missing
	 * version number or a mismatch throw CandyException. Both are printed and the folder is
	 * skipped.
	 */
	private void readVersionMap() {
		if (!root.isDirectory()) {
			return;
		}

		FileFilter fileFilter = new FileFilter() {

			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
		for (File folder : root.listFiles(fileFilter)) {
			try {
				int versionNumber = Integer.parseInt(folder.getName());
	            DataInfo dataInfo = new DataInfo(folder);
	    		DataArchive.Version version = dataInfo.getVersion();
	            if (version.getNumber() != versionNumber) {
	                throw new CandyException("Version mismatch");
	            }
				versionMap.put(version.getNumber(), version);
			} catch (CandyException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
