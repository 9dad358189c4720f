package com.weltetia.candy.daytour;

import com.weltetia.candy.io.Mobile;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * Unique identifier of a basis log file.
 * <p>A basis log file identifier consists of a mobile and an operation day.</p>
 */
public class BaseFileIdentifier implements Comparable<BaseFileIdentifier> {

	/**
	 * Accepts only regular files ending in .candy.gz; folders with that suffix are skipped.
	 */
	private static final FilenameFilter ZIP_FILE_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File f, String name) {
			File file = new File(f, name);
			return file.isFile() && file.getName().endsWith(".candy.gz");
		}
	};

	/**
	 * Returns a file name representing the given basis log file identifier.
	 *
	 * @param vehicleId
	 * Vehicle identifier
	 * @param serialNumber
	 * Serial number of the recording embedded unit on the vehicle
	 * @param day
	 * Identifier of the operation day
	 *
	 * @return A file name representing the given basis log file identifier
	 */
	public static String getName(String vehicleId, String serialNumber, Day day) {
		// Fields are joined by underscores. For example, vehicle "12" and serial "A7" give
		// "12_A7_" followed by the day's file name form. parse splits on the same character, so
		// vehicle and serial must not contain underscores.
		return vehicleId + "_" + serialNumber + "_" + day.toFilenameString();
	}

	/**
	 * Returns the list of basis log file identifiers from the given folder.
	 *
	 * @param folder
	 * Folder to list basis log file identifiers for
	 *
	 * @return The list of basis log file identifiers from the given folder
	 */
	public static BaseFileIdentifier[] list(File folder) {
		// The TreeSet orders identifiers by name and drops duplicates. Names that fail to parse
		// are skipped silently.
		TreeSet<BaseFileIdentifier> list = new TreeSet<>();
		String[] names = folder.list(ZIP_FILE_FILTER);
		for (String name : names == null ? new String[0] : names) {
			try {
				BaseFileIdentifier identifier = parse(name);
				list.add(identifier);
			} catch (CandyException e) {}
		}
		return list.toArray(new BaseFileIdentifier[0]);
	}

	/**
	 * Returns the list of existing basis log files from the given folder.
	 *
	 * @param folder
	 * Folder to list basis log files for
	 *
	 * @return The list of existing basis log files from the given folder
	 */
	public static File[] listBaseFiles(File folder) {
		List<File> list = new ArrayList<>();
		// Checks again for a regular file under the name rebuilt from the parsed identifier.
		for (BaseFileIdentifier identifier : list(folder)) {
			File file = new File(folder, identifier.getBaseFileName());
			if (file.isFile()) {
				list.add(file);
			}
		}
		return list.toArray(new File[0]);
	}

	/**
	 * Parses the string representation of a basis log file identifier and returns an instance.
	 *
	 * @param value
	 * String representation of a basis log file identifier
	 *
	 * @return Instance of a basis log file identifier
	 *
	 * @throws CandyException
	 * If parsing fails
	 *
	 * @see #getName(String, String, Day)
	 */
	public static BaseFileIdentifier parse(String value) throws CandyException {
		if (value == null) {
			throw new CandyException("Missing base file identifier string");
		}
		String vehicleId = null;
		String serialNumber = null;
		String dayString = null;
		Scanner scanner = null;
		// Tokens past the third are ignored. With fewer than three tokens, the missing ones stay
		// null and are caught by the checks below.
		try {
			scanner = new Scanner(value);
			scanner.useDelimiter("_");
			vehicleId = scanner.next();
			serialNumber = scanner.next();
			dayString = scanner.next();
		} catch (NoSuchElementException e) {}
		finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		if (vehicleId == null && serialNumber == null) {
			throw new CandyException("Invalid vehicle and serial in base file identifier string " + value);
		}
		if (dayString == null || dayString.isEmpty()) {
			throw new CandyException("Invalid day in base file identifier string " + value);
		}
		return new BaseFileIdentifier(new Mobile(vehicleId, serialNumber), Day.parseDay(dayString));
	}

	private final DayTour dayTour;
	private final String name;
	private final Mobile mobile;

	/**
	 * Creates a basis log file identifier from another one.
	 *
	 * @param identifier
	 * Basis log file identifier to be copied
	 */
	public BaseFileIdentifier(BaseFileIdentifier identifier) {
		// Shares the day tour and mobile instances with the source identifier.
		name = identifier.name;
		dayTour = identifier.dayTour;
		mobile = identifier.mobile;
	}

	/**
	 * Creates a file identifier for a specific operation day and transit mobile.
	 *
	 *
	 * @param mobile
	 * Mobile that served a transit service
	 * @param day
	 * Operation day of the basis log file
	 */
	public BaseFileIdentifier(Mobile mobile, Day day) {
		this.mobile = mobile;
		// The day tour holds only the vehicle, so identifiers that differ only by serial share one
		// DayTour while keeping distinct names.
		name = getName(this.mobile.getVehicle(), this.mobile.getSerial(), day);
		dayTour = new DayTour(mobile.getVehicle(), day);
	}

	/**
	 * Compares an archive identifier with a specified object. 
	 * 
	 * @param other 
	 * Object to be compared
	 *  
	 * @return A negative integer, zero, or a positive integer as this object 
	 * is less than, equal to, or greater than the specified object.
	 * 
	 * @throws NullPointerException 
	 * if the specified object is null
	 */
	@Override
	public int compareTo(BaseFileIdentifier other) {
		// Ordering and equality both rest on the name alone, which keeps compareTo consistent with
		// equals in sorted sets.
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object otherObject) {
		// Requires an exact class match, so subclass instances never equal a BaseFileIdentifier.
		if (otherObject == null || otherObject.getClass() != getClass()) {
			return false;
		}
		BaseFileIdentifier other = (BaseFileIdentifier) otherObject;
		return other.name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Returns the zipped name of a basis log file with the specified identifier.
	 *
	 * @return The zipped name of a basis log file with this identifier
	 */
	public String getBaseFileName() {
		return name + ".candy.gz";
	}

	/**
	 * Returns the operation day identifier of the basis log file.
	 *
	 * @return Operation day identifier of the basis log file
	 */
	public Day getDay() {
		return dayTour.getDay();
	}

	/**
	 * Returns the vehicle and operation day of the basis log file.
	 *
	 * @return Vehicle and operation day of the basis log file
	 */
	public DayTour getDayTour() {
		return dayTour;
	}

	/**
	 * Returns the information file name of a basis log file with the specified identifier.
	 *
	 * @return The information file name of a basis log file with this identifier
	 */
	public String getInfoFileName() {
		return name + ".xml";
	}

	/**
	 * Returns the origin of the basis log file.
	 *
	 * @return Origin of the basis log file
	 */
	public Mobile getMobile() {
		return mobile;
	}

	/**
	 * Returns the string representation of an archive identifier without basis log file extension.
	 *
	 * @return The string representation of an archive identifier without basis log file extension
	 *
	 * @see BaseFileIdentifier#getBaseFileName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the vehicle identifier of a basis log file.
	 *
	 * @return Vehicle identifier of a basis log file
	 */
	public String getVehicleId() {
		return dayTour.getVehicleId();
	}

	@Override
	public String toString() {
		return getName();
	}

}
