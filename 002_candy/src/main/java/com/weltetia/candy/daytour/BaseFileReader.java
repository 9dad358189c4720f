package com.weltetia.candy.daytour;

import com.weltetia.candy.decode.ValueExtractor;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.FileReader;
import com.weltetia.candy.io.Mobile;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Reader for basis log information from a CAN basis log file.
 */
public class BaseFileReader {

	private final BaseFileInfo baseFileInfo;

	/**
	 * Downloads the URL into a temporary file marked for deletion on exit. On an I/O error the
	 * partial file is removed and a CandyException is thrown.
	 */
	private static File copyURL(URL url) throws CandyException {
		File destination = null;
		try {
			URLConnection con = url.openConnection();
			try (InputStream in = con.getInputStream()) {
				destination = File.createTempFile("temp_", "_candy");
				destination.deleteOnExit();
				try (OutputStream out = new FileOutputStream(destination)) {
					byte[] buf = new byte[16777216];
					int length;
					while ((length = in.read(buf)) != -1) {
						if (length > 0) {
							out.write(buf, 0, length);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (destination != null) {
					destination.delete();
				}
			} catch (SecurityException e1) {}
			throw new CandyException("Failed to get " + url.toString());
		}
		return destination;
	}

	private final TreeMap<Time, CanList> map = new TreeMap<Time, CanList>();

	BaseFileReader(BaseFileInfo baseFileInfo, File file) throws CandyException {
		this(baseFileInfo, file, false);
	}

	/**
	 * The reader is closed, and a temporary file deleted, in the finally block whether reading
	 * succeeds or fails.
	 */
	private BaseFileReader(BaseFileInfo baseFileInfo, File file, boolean isTemporary) throws CandyException {
		if (!file.isFile()) {
			throw new CandyException("Invalid base file '" + file.toPath() + "'");
		}
		FileReader mobileReader = null;
		try {
			this.baseFileInfo = baseFileInfo;
			// The checksum from the information file must match before any frame is decoded.
			String checksum = Files.calculateChecksum(file);
			if (!this.baseFileInfo.getEntry().getChecksum().equals(checksum)) {
				throw new CandyException("Checksum mismatch '" + file.toPath() + "'");
			}
			Timespan timespan = this.baseFileInfo.getUTCTimespan();
			try {
				Mobile mobile = baseFileInfo.getEntry().getFileIdentifier().getMobile();
				mobileReader = new FileReader(mobile, file, true);
			} catch (CandyException e) {
				e.printStackTrace();
				throw new CandyException("Failed to decode file '" + file.getPath() + "'");
			}
			CanList canList;
			while ((canList = mobileReader.read()) != null) {
				// Timestamps are truncated to whole UTC seconds. Frames within the same second
				// share a key, and the later one replaces the earlier.
				long utc = canList.getTimestamp().getTime() / 1000;
				if (utc < timespan.firstTimeSec()) {
					continue;
				}
				// Stops at the first frame past the span, so the reader must return frames in time
				// order.
				if (utc > timespan.lastTimeSec()) {
					break;
				}
				// Keys are seconds after midnightUTC, the same scale as BaseFileInfo.getTimespan.
				Time time = new Time(utc - this.baseFileInfo.midnightUTC);
				map.put(time, canList);
			}
		} finally {
			if (mobileReader != null) {
				mobileReader.close();
			}
			if (isTemporary) {
				file.delete();
			}
		}
	}

	BaseFileReader(BaseFileInfo baseFileInfo, URL url) throws CandyException {
		this(baseFileInfo, copyURL(url), true);
	}

	/**
	 * Returns meta data about the basis log file.
	 *
	 * @return Meta data about the basis log file
	 */
	public BaseEntry getBaseEntry() {
		return baseFileInfo.getEntry();
	}

	public BaseFileInfo getBaseFileInfo() {
		return baseFileInfo;
	}

	/**
	 * Returns the Can frame at the specified time.
	 * <p>The Can frame contains the list of all logged Can bus messages sent at the specified time.</p>
	 *
	 * @param time
	 * Time at which CAN bus messages were received
	 *
	 * @return The Can frame at the specified time
	 */
	public CanList getCanList(Time time) {
		// Null when no frame was kept for that second.
		return map.get(time);
	}

	/**
	 * Returns the value extractor for the specified list of parameter identifiers.
	 *
	 * @param parameterIdentifiers
	 * List of identifiers referencing parameters
	 *
	 * @return Value extractor for the specified list of parameter identifiers
	 *
	 * @throws CandyException
	 * If creating the value extractor fails
	 */
	public ValueExtractor getValueExtractor(String... parameterIdentifiers) throws CandyException {
		return baseFileInfo.getDecoder().getValueExtractor(parameterIdentifiers);
	}

	/**
	 * Returns the list of times in the basis log file.
	 *
	 * @return The list of times in the basis log file
	 */
	public Time[] listTimes() {
		return map.keySet().toArray(new Time[0]);
	}

	/**
	 * Returns the list of times in the basis log file that are contained in the specified time span.
	 *
	 * @param timespan
	 * Time span in which requested times must lie
	 *
	 * @return List of times in the basis log file that are contained in the specified time span
	 */
	public Time[] listTimes(Timespan timespan) {
		Time[] emptyArray = new Time[0];
		// A span of zero or negative duration gives an empty array. Otherwise both ends are
		// inclusive.
		if (map.isEmpty() || timespan.getDurationSec() <= 0) {
			return emptyArray;
		}
		NavigableMap<Time, CanList> submap = map.subMap(timespan.firstTime(), true, timespan.lastTime(), true);
		return submap.keySet().toArray(emptyArray);
	}

}
