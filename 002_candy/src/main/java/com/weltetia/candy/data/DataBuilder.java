package com.weltetia.candy.data;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.net.URL;

/**
 * Prepares a package folder: data files at the top level, sources in "source", then validate
 * writes DataFileList.xml.
 */
public class DataBuilder  {

	public static final Feedback feedback = new Feedback();

	private final DataArchive dataArchive;
	private final File targetFolder;
	private final File sourceFolder;

	public DataBuilder(File targetFolder, DataArchive dataArchive) throws CandyException {
		this.dataArchive = dataArchive;
		this.targetFolder = targetFolder;
		// This name must match the "source" folder that ExtendedDataInfo scans and
		// DataArchive.listSources reads from.
		this.sourceFolder = new File(this.targetFolder, "source");
		this.targetFolder.mkdir();
		if (!this.targetFolder.isDirectory()) {
			throw new CandyException(
					"Failed to create folder " + this.targetFolder);
		}
	}

	/**
	 * Add sources to folder. Overwrite existing sources if necessary.
	 * Sources are stored under their file name.
	 *
	 * @param sources Sources to add.
	 * @throws com.weltetia.candy.util.CandyException
	 */
	public void addSources(URL ... sources) throws CandyException {
		sourceFolder.mkdir();
		for (URL source : sources) {
			// Only the file name is kept, so two URLs ending in the same name overwrite each other
			// and the last one wins.
			File target = new File(sourceFolder, Files.getFileName(source));
			Files.copy(source, target);
		}
	}

	public DataArchive getDataArchive(){
		return dataArchive;
	}

	public File getTargetFolder() {
		return targetFolder;
	}

	/**
	 * Create data file list for validation of package. Overwrite
	 * existing data file list.
	 *
	 * @throws CandyException
	 */
	public void validate(String ... messages) throws CandyException {
		// Throws when the target folder holds no data files other than DataFileList.xml.
		ExtendedDataInfo dataInfo
			= new ExtendedDataInfo(targetFolder, dataArchive.getType(), messages);
		dataInfo.write(targetFolder);
	}
}
