package com.weltetia.candy.daytour;

import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.util.CandyException;

import java.net.URL;

/**
 * Hierarchical storage of Can basis log files on a Candy server, that allows retrieving specific basis log file by their corresponding vehicle id and operation day.
 */
public class BaseArchive extends DayTourArchive {

	private final Decoder decoder;

	/**
	 * Creates a hierarchical data tree on the specified remote HTTP folder.
	 *
	 * @param url
	 * URL in which the file structure of the archive is hosted
	 * @param decoder
	 * Can bus decoder used to extract parameter values from the basis log files of the archive
	 */
	public BaseArchive(URL url, Decoder decoder) {
		super(url, "Zip");
		this.decoder = decoder;
	}

	/**
	 * Looks up the information file at <vehicleId>/<name>.xml. The decoder is checked here, not in
	 * the constructor, so an archive without one can be built but cannot read information files.
	 */
	public BaseFileInfo getBaseFileInfo(BaseFileIdentifier name) throws CandyException {
		if (decoder == null)
			throw new CandyException("Decoder undefined");
		URL url = getInfoFileURL(name);
		return new BaseFileInfo(decoder, url);
	}

	/**
	 * Returns a reader for the requested basis log file from the associated archive.
	 *
	 * @param identifier
	 * Mobile serial and operation day uniquely identifying the basis log file within the archive
	 *
	 * @return Reader for the requested basis log file
	 *
	 * @throws CandyException
	 * If reading the requested basis log file fails
	 */
	public BaseFileReader getBaseFileReader(BaseFileIdentifier identifier) throws CandyException {
		// The information file is fetched first because the reader needs its checksum, midnight
		// and time span to check and cut the data file.
		BaseFileInfo baseFileInfo = getBaseFileInfo(identifier);
		return getBaseFileReader(baseFileInfo);
	}

	/**
	 * Returns a reader for the basis log file from the specified information file.
	 *
	 * @param baseFileInfo
	 * Information about the basis log file
	 *
	 * @return Reader for the requested basis log file
	 *
	 * @throws CandyException
	 * If reading the requested basis log file fails
	 */
	public BaseFileReader getBaseFileReader(BaseFileInfo baseFileInfo) throws CandyException {
		BaseEntry baseEntry = baseFileInfo.getEntry();
		URL url = getBaseFileURL(baseEntry.getFileIdentifier());
		return new BaseFileReader(baseFileInfo, url);
	}

	URL getBaseFileURL(BaseFileIdentifier name) throws CandyException {
		return getURL(name.getVehicleId(), name.getBaseFileName());
	}

	URL getInfoFileURL(BaseFileIdentifier name) throws CandyException {
		return getURL(name.getVehicleId(), name.getInfoFileName());
	}

	/**
	 * Paths are relative to the archive URL: one folder per vehicle id, holding both the .candy.gz
	 * data file and its .xml information file.
	 */
	private URL getURL(String vehicleId, String fileName) throws CandyException {
		return getURL(vehicleId + "/" + fileName);
	}

}
