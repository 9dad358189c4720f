package com.weltetia.candy.data;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.Host;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data archive with numbered versions.
 *
 */
public class DataArchive {

	/**
	 * DataArchive version number.
	 */
	public static class Version {

		/**
		 * Identity of a version is its number alone; publisher and timestamp are carried along but
		 * never compared.
		 */
		private final int number;
		private final String publisher;
		private final Date timestamp;

	    Version(int number, Date timestamp, String publisher) throws CandyException {
	        this.number = number;
	        this.publisher = publisher;
	        this.timestamp = timestamp;
	    }

		/**
		 * Two versions are equal when their numbers match, so the same number with another
		 * timestamp or publisher still counts as equal.
		 */
		public boolean equals(Object otherObject) {
			if(otherObject == null || ! (getClass() == otherObject.getClass())){
				return false;
			}
			Version other = (Version) otherObject;
			if(this.number != other.number){
				return false;
			}
			return true;
		}

		/**
		 * Get version number, likely to be valid.
		 *
		 * @return Version number.
		 */
		public int getNumber() {
			return number;
		}

		/**
		 * Get version publisher, may be null.
		 *
		 * @return Publisher.
		 */
		public String getPublisher(){
			return publisher;
		}

		/**
		 * Get version timestamp.
		 *
		 * @return Timestamp.
		 */
		public Date getTimestamp(){
			return timestamp;
		}

		public String toString() {
			return Integer.toString(number);
		}
	}

	/**
	 * Version list file at the archive root, named after the table format; DataPublisher writes it
	 * and listVersionsInternal reads it.
	 */
	static final String VERSION_FILE = DataArchiveVersionFlat.FORMAT.getName() + ".xml";
	private final String type;
    private final URL root;

	/**
	 * Constructor.
	 *
	 * @param type Type. May not be null.
	 * @throws com.weltetia.candy.util.CandyException
	 */
	public DataArchive(Host host, String type) throws CandyException {
		this.type = type;
        root = Files.toURL(host.getDataURL(), type);
	}

    public DataArchive(URL parent, String type) throws CandyException {
        this.type = type;
        root = Files.toURL(parent, type);
    }

	/**
	 * A version counts as valid only when its DataFileList.xml can be read and lists at least one
	 * file; any failure gives false, not an exception.
	 */
	private boolean checkVersionNumber(int versionNumber) {
		try {
			DataInfo dataInfo = new DataInfo(getURL(versionNumber));
			return ! dataInfo.getFileList().isEmpty();
		} catch (CandyException e) {
			return false;
		}
	}

    /**
     * Download latest version to folder.
     *
     * @param folder Folder to download to.
     * @return True if files copied/downloaded.
     */
    public boolean download(File folder) throws CandyException {
        Version version = getVersion();
        return download(folder, version.getNumber());
    }

    /**
     * Download version to folder.
     *
     * @return True if files copied/downloaded.
     */
    public boolean download(File folder, int versionNumber) throws CandyException {
        // The remote DataFileList.xml checksum decides whether anything is fetched; a matching
        // local copy returns false and leaves the folder untouched.
        URL packageUrl = getURL(versionNumber, DataInfo.INFO_FILENAME);

        // Only download files if invalid
        String packageChecksum = Files.calculateChecksum(packageUrl);
        File packageFile = new File(folder, DataInfo.INFO_FILENAME);
        if (packageFile.isFile()) {
            try {
                String localChecksum = Files.calculateChecksum(packageFile);
                if (localChecksum.equals(packageChecksum)) {
                    // Local package match
                    return false;
                }
            } catch (CandyException e) {
                // Assume invalid package file
            }
        }

        // The result of mkdir is ignored; the isDirectory check covers both a new and an existing
        // folder.
        folder.mkdir();
        if (!folder.isDirectory()) {
        	throw new CandyException("Invalid folder '" + folder.getPath() + "'");
        }
        // Delete old files
        for (File file : folder.listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
        }

        // Download
        DataInfo dataInfo = new DataInfo(getURL(versionNumber));
        // Data files are copied before the package file, so an interrupted download leaves no
        // matching DataFileList.xml and the next call downloads again.
        for (FileList.Item item : dataInfo.getFileList().list()) {
            URL fileUrl = getURL(versionNumber, item.getName());
            File file = resolveInFolder(folder, item.getName());
            Files.copy(fileUrl, file);
        }
        Files.copy(packageUrl, packageFile);

        return true;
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
     * Rejects names that resolve outside folder. Canonical paths resolve ".." and links, and the
     * appended separator keeps a sibling like "/tmp/data2" from passing for "/tmp/data". Example:
     * folder "/tmp/data" with name "../x" gives "/tmp/x", which is rejected.
     */
    private static File resolveInFolder(File folder, String name) throws CandyException {
        File file = new File(folder, name);
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new CandyException("Invalid file name '" + name + "'");
            }
        } catch (IOException e) {
            throw new CandyException("Invalid file name '" + name + "'");
        }
        return file;
    }

    /**
     * Version folders are named by the plain decimal number under root, e.g. root/3.
     */
    private URL getURL(int versionNumber) throws CandyException {
        return Files.toURL(root, Integer.toString(versionNumber));
    }

    private URL getURL(int versionNumber, String fileName) throws CandyException {
        return Files.toURL(root, Integer.toString(versionNumber) + "/" + fileName);
    }

	/**
	 * Get latest valid version.
	 *
	 * @return Version.
	 * @throws CandyException
	 */
	 public Version getVersion() throws CandyException {
	 	// createVersionList returns versions in ascending order, so walking backwards yields the
	 	// highest valid one. Throws when none is valid or the list cannot be read.
	 	Version[] versions = listVersionsInternal();
	 	for (int i = versions.length - 1; i >= 0; i--) {
	 		Version version = versions[i];
	 		if (checkVersionNumber(version.number)) {
	 			return version;
	 		}
	 	}
	 	throw new CandyException("Missing version list");
	}

    /**
     * Get array of file URLs for latest version.
     * Do not return null.
     *
     * @return File URLs.
     */
    public URL[] listFiles() {
        // Any failure, including no valid version, gives an empty array.
        URL[] urls = new URL[0];
        try {
            return listFiles(getVersion().getNumber());
        } catch (CandyException e) {
            return urls;
        }
    }

    /**
     * Get array of file URLs for version.
     *
     * @return File URLs.
     * @throws com.weltetia.candy.util.CandyException
     */
    public URL[] listFiles(int versionNumber) throws CandyException {
        DataInfo dataInfo = new DataInfo(getURL(versionNumber));
        FileList fileList = dataInfo.getFileList();
        ArrayList<URL> list = new ArrayList<URL>();
        for (FileList.Item item : fileList.list()) {
            list.add(getURL(versionNumber, item.getName()));
        }
        return list.toArray(new URL[0]);
    }

	/**
	 * Get array of source file URLs for latest version.
	 * Do not return null
	 *
	 * @return Source file URLs.
	 */
    public URL[] listSources() {
        URL[] urls = new URL[0];
		try {
			return listSources(getVersion().getNumber());
		} catch (CandyException e) {
			return urls;
		}
    }

    /**
     * Get array of sources file URLs for version.
     *
     * @return Source file URLs.
     * @throws CandyException
     */
    public URL[] listSources(int versionNumber) throws CandyException {
        ExtendedDataInfo dataInfo = new ExtendedDataInfo(getURL(versionNumber));
        FileList fileList = dataInfo.getSourceList();
        ArrayList<URL> list = new ArrayList<URL>();
        if (fileList == null) {
            // Version without source list
            return list.toArray(new URL[0]);
        }
        for (FileList.Item item : fileList.list()) {
            // Sources live in the "source" subfolder of the version folder.
            list.add(getURL(versionNumber, "source" + "/" + item.getName()));
        }
        return list.toArray(new URL[0]);
    }

	/**
	 * Get entries in version list.
	 *
	 * @return version array.
	 */
	public Version[] listVersions() {
	    // TreeMap keeps the result in ascending version order; versions that fail
	    // checkVersionNumber are left out.
	    Map<Integer, Version> versionMap = new TreeMap<Integer, Version>();
		for (Version version : listVersionsInternal()) {
			if (checkVersionNumber(version.number)) {
	            versionMap.put(version.number, version);
	        }
		}
		return versionMap.values().toArray(new Version[0]);
	}

	/**
	 * A read failure, missing table or empty table all give an empty array, never null.
	 */
	private Version[] listVersionsInternal() {
		try {
			URL listURL = Files.toURL(root, DataArchive.VERSION_FILE);
			XmlReader reader = new XmlReader(listURL);
			Table table = reader.readTable(DataArchiveVersionFlat.FORMAT);
			if (table != null && table.getRowCounter() > 0) {
				return DataArchiveVersionFlat.createVersionList(table);
			}
		} catch (CandyException e) {
			// Continue
		}
		return new Version[0];
	}
}
