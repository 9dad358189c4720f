package com.weltetia.candy.shell;

import com.weltetia.candy.daytour.BaseArchive;
import com.weltetia.candy.daytour.BaseEntry;
import com.weltetia.candy.daytour.BaseFileIdentifier;
import com.weltetia.candy.daytour.DayTour;
import com.weltetia.candy.flat.DsvSplitter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wraps one command-line word and converts it on demand; every failed conversion ends in a
 * CandyException.
 */
public class CommandLineValue {
	private final String string;

	CommandLineValue(String string) {
		this.string = string;
	}

	/**
	 * Accepts a base-file identifier or a day-tour identifier. A day tour is looked up in the
	 * archive, and one with no base entry is rejected like an unparsable string.
	 */
	public BaseFileIdentifier toBaseFileIdentifier(BaseArchive baseArchive)
			throws CandyException {
		try {
			return BaseFileIdentifier.parse(string);
		} catch (CandyException e) {
			// The string is not in the base-file-identifier format.
			// Maybe the string is a day-tour identifier.
			try {
				DayTour dayTour = DayTour.parse(string);
				BaseEntry baseEntry = baseArchive.getBaseEntry(dayTour);
				if (baseEntry != null)
					return baseEntry.getFileIdentifier();
			} catch (CandyException f) {
				// The string is not a day-tour identifier.
			}

			throw new CandyException("Invalid base file identifier");
		}
	}

	public Day toDay() throws CandyException {
		try {
			return Day.parseDay(string);
		} catch (CandyException e) {
			// Not a valid day string.
		}

		throw new CandyException("Invalid day");
	}

	/**
	 * Tried in this order, so a base-file identifier yields its own day tour.
	 */
	public DayTour toDayTour() throws CandyException {
		try {
			return BaseFileIdentifier.parse(string).getDayTour();
		} catch (CandyException e) {
			// Not a valid base-file identifier.
		}

		try {
			return DayTour.parse(string);
		} catch (CandyException e) {
			// Not a valid day-tour identifier.
		}

		throw new CandyException("Invalid day-tour identifier");
	}

	public File toFile() {
		return new File(string);
	}

	// port: the default port.
	public HostPort toHostPort(Integer port) throws CandyException {
		// Get the host string.
		DsvSplitter splitter = new DsvSplitter(':');
		String[] hostPort = splitter.split(string, 2);

		String host = hostPort[0];
		if (host == null)
			throw new CandyException("Invalid host:port string");

		host = host.trim();
		if (host.isEmpty())
			throw new CandyException("Invalid host:port string");

		// Get port.
		if (hostPort[1] != null) {
			try {
				return new HostPort(host, Integer.parseInt(hostPort[1]));
			} catch (NumberFormatException e) {
				// The parameter is not a valid integer.
			}
		}

		if (port == null)
			throw new CandyException("Invalid host:port");
		else
			return new HostPort(host, port);
	}

	@Override
	public String toString() {
		return string;
	}

	URL toURL() throws CandyException {
		// If the string is a local file or a local directory, then create a URL
		// to the local file/directory.

		try {
			File file = new File(string);

			// An existing local file or directory takes precedence over URL parsing, so such a
			// path always becomes a file URL.
			if (file.isDirectory() || file.isFile())
				return file.toURI().toURL();
		} catch (MalformedURLException e) {
		}

		// Check if the string is a valid URL.
		try {
			return new URL(string);
		} catch (MalformedURLException e) {
		}

		throw new CandyException("Invalid URL");
	}
}
