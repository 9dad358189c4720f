/*
 * Extends DataInfo with an optional source file list and message strings, and writes them back as
 * XML. One constructor scans a local folder: its data files plus the "source" subfolder. The
 * others read DataFileList.xml and SourceFileList.xml under a folder URL. write always produces
 * DataFileList.xml and adds SourceFileList.xml only when a source list exists. DataBuilder uses
 * the scanning form to create the info file; DataPublisher and DataArchive use the reading form.
 */
package com.weltetia.candy.data;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.Date;

/**
 * File of XML with package information, with an optional list of source files.
 * <p/>
 * The XML file is meant for validation.
 *
 */
class ExtendedDataInfo extends DataInfo {

    private static final String SOURCE_LIST_FILENAME = "SourceFileList.xml";
    private static final String INFO_FORMAT_NAME = "DataFileList";
    private static final String SOURCE_LIST_FORMAT_NAME = "SourceFileList";

    private final String[] messages;
    /**
     * Package-private so DataPublisher can compare it directly; null means the package has no
     * sources.
     */
    FileList sourceList;

    /**
     * Any failure reading the list, including a missing file, gives null, so a version without
     * sources still loads.
     */
    private static FileList readSourceList(URL folderURL) throws CandyException {
    	URL sourceListURL = Files.toURL(folderURL, SOURCE_LIST_FILENAME);
        try {
            return new FileList(sourceListURL);
        } catch (CandyException e) {
            return null;
        }
    }

    ExtendedDataInfo(File folder) throws CandyException {
        this(Files.toURL(folder));
    }

    ExtendedDataInfo(File folder, String type, String ... messages) throws CandyException {
        // super() leaves every field unset; init then sets the type, the data file list (failing
        // if there are no data files) and the current time, while the version number stays null.
        super();
        init(folder, type);
        this.messages = messages;

        // Add source files
        FileFilter sourceFileFilter = new FileFilter() {

            public boolean accept(File file) {
                return file.isFile();
            }
        };
        File sourceFolder = new File(folder, "source");
        sourceList = FileList.createFileList(sourceFolder.listFiles(sourceFileFilter));
        // An empty source folder is stored as null, so write leaves out the source list file.
        if (sourceList.isEmpty()) {
            sourceList = null;
        }
    }

    ExtendedDataInfo(URL folderURL) throws CandyException {
    	URL packageURL = Files.toURL(folderURL, INFO_FILENAME);
        XmlReader packageFileReader = new XmlReader(packageURL);
        super.init(packageFileReader);
        // Messages come from the "Message" entries of the info file, so a later write keeps them.
        messages = packageFileReader.listInformation("Message");

        sourceList = readSourceList(folderURL);
    }

    FileList getSourceList() {
        return sourceList;
    }

    void write(File folder) throws CandyException {
        XmlWriter packageFileWriter = new XmlWriter(INFO_FORMAT_NAME);
        packageFileWriter.setPublicationTime();
        packageFileWriter.setInformation("Package", getType());

        // getVersion throws when no number is set, as for a folder scanned by DataBuilder; then
        // Version and Publisher are omitted and version stays null, so the source list gets no
        // Version either.
        DataArchive.Version version = null;
        try {
            version = getVersion();
            packageFileWriter.setInformation("Version", version);
            if (version.getPublisher() != null) {
                packageFileWriter.setInformation("Publisher", version.getPublisher());
            }
        } catch (CandyException e) {
            // Version missing
        }

        Date timestamp = getTimestamp();
        if (timestamp != null) {
            packageFileWriter.setInformation(
                "Timestamp", DataArchiveVersionFlat.DATE_FORMAT.format(timestamp));
        }

        if (messages.length > 0) {
            packageFileWriter.setInformation("Message", messages);
        }

        getFileList().write(packageFileWriter);

        File packageFile = new File(folder, INFO_FILENAME);
        // The info file is written before the source list, so a failure in the second write leaves
        // the new info file in place.
        packageFileWriter.write(packageFile);

        if (sourceList != null) {
            XmlWriter sourceListWriter = new XmlWriter(SOURCE_LIST_FORMAT_NAME);
            sourceListWriter.setInformation("Package", getType());
            if (version != null) {
                sourceListWriter.setInformation("Version", version);
            }
            sourceList.write(sourceListWriter);
            File sourceListFile = new File(folder, SOURCE_LIST_FILENAME);
            sourceListWriter.write(sourceListFile);
        }
    }
}
