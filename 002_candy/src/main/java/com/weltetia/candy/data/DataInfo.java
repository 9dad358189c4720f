package com.weltetia.candy.data;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

/**
 * Additional data in data package.
 */
public class DataInfo {

	/**
	 * Always left out of its own file list.
	 */
	static final String INFO_FILENAME = "DataFileList.xml";

	private String type;
	private FileList fileList;
	private String publisher;
	private Date timestamp;
	private Integer versionNumber;

	/**
	 * Leaves every field unset; subclasses fill them through init.
	 */
	DataInfo() throws CandyException {
	}

	/**
	 * Extract Candy data info from folder.
	 *
	 * @param folder Folder with data files.
	 * @throws CandyException
	 * @see #INFO_FILENAME
	 */
	public DataInfo(File folder) throws CandyException {
		this(Files.toURL(folder));
	}

	/**
	 * Extract Candy data info from folder URL.
	 *
	 * @param folderURL URL of folder.
	 * @throws CandyException
	 * @see #INFO_FILENAME
	 */
	public DataInfo(URL folderURL) throws CandyException {
		URL infoURL = Files.toURL(folderURL, INFO_FILENAME);
		XmlReader xmlReader = new XmlReader(infoURL);
		init(xmlReader);
	}

	/**
	 * Get data file list.
	 *
	 * @return Data file list.
	 */
	public FileList getFileList() {
		return fileList;
	}

	/**
	 * Get package creation timestamp.
	 *
	 * @return Timestamp.
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Get package data type.
	 *
	 * @return Package type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get package version.
	 *
	 * @return Version.
	 */
	public DataArchive.Version getVersion() throws CandyException {
		// versionNumber is null when the Version entry is absent or not an integer.
		if (versionNumber == null) {
			throw new CandyException("Invalid version number");
		}
		return new DataArchive.Version(versionNumber, timestamp, publisher);
	}

	/**
	 * Lists only plain files directly in folder, excluding the info file, so subfolders like
	 * "source" are not part of the data list. Throws when nothing remains. The timestamp is now,
	 * and no version is set until setVersion.
	 */
	void init(File folder, String type) throws CandyException {
		this.type = type;

		FileFilter fileFilter = new FileFilter() {

			public boolean accept(File file) {
				if (file.getName().equals(INFO_FILENAME)) {
					return false;
				}
				return file.isFile();
			}
		};
		fileList = FileList.createFileList(folder.listFiles(fileFilter));
		if (fileList.isEmpty()) {
			throw new CandyException("Missing files");
		}
		timestamp = new Date();
	}

	/**
	 * Package and Timestamp are required and throw when missing. Version is optional: an
	 * unparseable value leaves versionNumber null, so getVersion throws later instead.
	 */
	void init(XmlReader xmlReader) throws CandyException {
		type = xmlReader.getInformation("Package");
		if (type == null) {
			throw new CandyException("Package missing");
		}
		fileList = new FileList(xmlReader);
		publisher = xmlReader.getInformation("Publisher");
		try {
			String dateString = xmlReader.getInformation("Timestamp");
			if (dateString == null) {
				throw new CandyException("Invalid timestamp");
			}
			timestamp = DataArchiveVersionFlat.DATE_FORMAT.parse(dateString);
		} catch (ParseException e) {
			throw new CandyException("Invalid timestamp");
		}
		try {
			String versionNumberString = xmlReader.getInformation("Version");
			if (versionNumberString != null) {
				versionNumber = Integer.parseInt(versionNumberString);
			}
		} catch (NumberFormatException e) {
			// Version number stays unset
		}
	}

	void setVersion(DataArchive.Version version) throws CandyException {
		publisher = version.getPublisher();
		timestamp = version.getTimestamp();
		versionNumber = version.getNumber();
	}
}
