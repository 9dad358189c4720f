package com.weltetia.candy.daytour;

import java.util.Date;

/**
 * Information about a basis log file.
 */
public class BaseEntry {

	private final BaseFileIdentifier fileIdentifier;
	private final long fileSize;
	private final String checksum;
	private final String decoderVersion;
	private final Date publicationTime;

	/**
	 * Shallow copy: the identifier and the publication Date instance are shared with the source
	 * entry.
	 */
	BaseEntry(BaseEntry baseEntry) {
		fileIdentifier = baseEntry.fileIdentifier;
		fileSize = baseEntry.fileSize;
		checksum = baseEntry.checksum;
		decoderVersion = baseEntry.decoderVersion;
		publicationTime = baseEntry.publicationTime;
	}

	BaseEntry(BaseFileIdentifier fileIdentifier, long fileSize, String checksum, String decoderVersion, Date publicationTime) {
		this.fileIdentifier = fileIdentifier;
		this.fileSize = fileSize;
		this.checksum = checksum;
		this.decoderVersion = decoderVersion;
		this.publicationTime = publicationTime;
	}

	/**
	 * All five fields take part. Identifiers compare by name and publication times by
	 * milliseconds, so two separately built entries with the same file, size, checksum, version
	 * and time are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof BaseEntry)) {
			return false;
		}
		BaseEntry other = (BaseEntry) o;
		if (fileIdentifier == null) {
			if (other.fileIdentifier != null) {
				return false;
			}
		} else if (!fileIdentifier.equals(other.fileIdentifier)) {
			return false;
		}
		if (checksum == null) {
			if (other.checksum != null) {
				return false;
			}
		} else if (!checksum.equals(other.checksum)) {
			return false;
		}
		if (decoderVersion == null) {
			if (other.decoderVersion != null) {
				return false;
			}
		} else if (!decoderVersion.equals(other.decoderVersion)) {
			return false;
		}
		if (fileSize != other.fileSize) {
			return false;
		}
		if (publicationTime == null) {
			if (other.publicationTime != null) {
				return false;
			}
		} else {
			if (other.publicationTime == null) {
				return false;
			}
			if (publicationTime.getTime() != other.publicationTime.getTime()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Equal entries have equal identifiers, so the identifier's hash serves.
	 */
	@Override
	public int hashCode() {
		return fileIdentifier == null ? 0 : fileIdentifier.hashCode();
	}

	/**
	 * Returns the checksum of the basis log file.
	 *
	 * @return Checksum of the basis log file
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * Returns the operation day identifier of the basis log file.
	 *
	 * @return Operation day identifier of the basis log file
	 */
	public DayTour getDayTour() {
		// Needs a non-null identifier, although equals tolerates a null one.
		return fileIdentifier.getDayTour();
	}

	/**
	 * Returns the decoder version used to generate the basis log file.
	 *
	 * @return Decoder version used to generate the basis log file
	 */
	public String getDecoderVersion() {
		return decoderVersion;
	}

	/**
	 * Returns the file name of the basis log file.
	 *
	 * @return File name of the basis log file
	 */
	public BaseFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	/**
	 * Returns the file size of the basis log file.
	 *
	 * @return File size of the basis log file
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Returns the publication time of the basis log file.
	 *
	 * @return Publication time of the basis log file
	 */
	public Date getPublicationTime() {
		return publicationTime;
	}

}
