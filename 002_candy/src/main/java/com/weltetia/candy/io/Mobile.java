/*
 * Identifies a mobile by vehicle and serial, joined into the name "vehicle_serial". Equality,
 * hashing and ordering all use only that name, which lets Mobile serve as a map or set key.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.util.NoSuchElementException;
import java.util.Scanner;

public class Mobile implements Comparable<Mobile> {
	private final String name;
	private final String serial;
	private final String vehicle;

	/**
	 * Splits at "_" and takes the first two tokens; anything after them is ignored, and a single
	 * token leaves the serial null. For example, "car_42_x" gives vehicle "car" and serial "42".
	 * Only a name with no token at all throws.
	 */
	public static Mobile parseMobile(String name) throws CandyException {
		String mobileVehicle = null;
		String mobileSerial = null;
		Scanner scanner = null;
		try {
			scanner = new Scanner(name);
			scanner.useDelimiter("_");
			mobileVehicle = scanner.next();
			mobileSerial = scanner.next();
		} catch (NoSuchElementException ex) {
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		if (mobileVehicle == null && mobileSerial == null) {
			throw new CandyException("Invalid vehicle and serial in mobile name " + name);
		}
		return new Mobile(mobileVehicle, mobileSerial);
	}

	/**
	 * Empty strings become null, and null parts become "" in the name, so Mobile("", "42") and
	 * Mobile(null, "42") both have the name "_42" and are equal.
	 */
	public Mobile(String vehicleId, String mobileId) {
		serial = mobileId == null || mobileId.equals("") ? null : mobileId;
		vehicle = vehicleId == null || vehicleId.equals("") ? null : vehicleId;
		name = (vehicle == null ? "" : vehicle) + "_" + (serial == null ? "" : serial);
	}

	@Override
	public int compareTo(Mobile other) {
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object otherObject) {
		if (otherObject == null || getClass() != otherObject.getClass()) {
			return false;
		} else {
			Mobile other = (Mobile)otherObject;
			return other.name.equals(name);
		}
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public String getSerial() {
		return serial;
	}

	public String getVehicle() {
		return vehicle;
	}

	@Override
	public String toString() {
		return name;
	}
}
