/*
 * Runs a DayTourWriter subclass on a daemon thread against a remote base archive written to a
 * temporary folder, then checks the tour, day, vehicle and list files it writes. TourListWriter
 * keeps an in-memory DayTourTree: updateDayTour fills it, and updateDay and updateVehicle list
 * from it. The test polls the output folder until the retried bus2 tour appears and then
 * interrupts the thread. The other tests cover the archive mirror, the tree's publication times,
 * hash equality of identifiers, day age and BaseFileInfo.
 */
package com.weltetia.candy.daytour;

import static com.weltetia.candy.TestFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.TestFiles;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.decode.DecoderTest;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Host;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DayTourWriterTest {
	/**
	 * A caller's writer: each tour file names the base file of the tour, each day file and vehicle
	 * file lists the tours of that day or vehicle. The first tour of bus2 fails once.
	 */
	static class TourListWriter extends DayTourWriter {
		/**
		 * Filled only by updateDayTour, so the day and vehicle files list only tours that have
		 * already been written.
		 */
		final DayTourTree<BaseEntry> tree = new DayTourTree<>();
		final DayTourArchive remoteArchive;
		/**
		 * Makes only the first attempt on bus2 throw; later attempts succeed.
		 */
		boolean bus2Failed = false;

		TourListWriter(File rootFolder, DayTourArchive remoteArchive) throws CandyException {
			super("Tour", rootFolder, null, remoteArchive, null, null);
			// Kept as its own field because updateDayTour asks it for each tour's base entry.
			this.remoteArchive = remoteArchive;
		}

		/**
		 * One line per item.
		 */
		static boolean write(File file, Object... items) throws CandyException {
			// Joins the items with newlines and adds none at the end, so reading two items back
			// gives exactly "a\nb".
			final StringBuilder lines = new StringBuilder();
			for (Object item : items) lines.append(lines.length() > 0 ? "\n" : "").append(item);
			try {
				TestFiles.write(file, lines.toString());
				return true;
			} catch (IOException e) {
				// Wraps the IOException in a CandyException, keeping only its message.
				throw new CandyException(e.getMessage());
			}
		}

		@Override
		protected DayTourTree<?> getDayTourTree() {
			return tree;
		}

		@Override
		protected void loadDay(File dayFile, Day day) {
		}

		@Override
		protected boolean updateDay(File dayFile, Day day) throws CandyException {
			// The cast passes the listed tours as the item array, so each tour gets a line of its
			// own.
			return write(dayFile, (Object[]) tree.list(day));
		}

		@Override
		protected boolean updateDayTour(File dayTourFile, DayTour dayTour) throws CandyException {
			if (dayTour.getVehicleId().equals("bus2") && !bus2Failed) {
				bus2Failed = true;
				throw new CandyException("busy");
			}
			final BaseEntry baseEntry = remoteArchive.getBaseEntry(dayTour);
			// Records the entry with its publication time before writing the file; the file holds
			// the base file identifier, such as bus1_S1_20240101.
			tree.put(dayTour, baseEntry, baseEntry.getPublicationTime());
			return write(dayTourFile, baseEntry.getFileIdentifier());
		}

		@Override
		protected boolean updateVehicle(File vehicleFile, String vehicleId) throws CandyException {
			return write(vehicleFile, (Object[]) tree.list(vehicleId));
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String mirror(String... names) {
		// For each base file name, the vehicle is the part before the first underscore, so
		// "bus1_S1_20240101" gives "bus1"; the checksum is the name's hash code, and every row
		// shares the same timestamp.
		String rows = "";
		for (String name : names)
			rows += "<r><f name=\"Vehicle\">" + name.split("_")[0] + "</f><f name=\"Name\">" + name + "</f><f name=\"Size\">1</f>"
					+ "<f name=\"Checksum\">" + name.hashCode() + "</f><f name=\"Timestamp\">2024-01-03 00:00:00 GMT</f></r>";
		return "<candy-flat name=\"Mirror\"><table name=\"Mirror\"><f name=\"Vehicle\" key=\"yes\"/><f name=\"Name\"/><f name=\"Size\"/>"
				+ "<f name=\"Checksum\"/><f name=\"DecoderVersion\"/><f name=\"Timestamp\"/>" + rows + "</table></candy-flat>";
	}

	/**
	 * The remote base archive has bus1 and bus2 on 2024-01-01 and bus1 on 2024-01-02.
	 */
	File writeRemote() throws Exception {
		final File remote = folder.newFolder("remote");
		// The remote day list names both days.
		TestFiles.write(new File(remote, "DayList.xml"), "<candy-flat name=\"ZipDayList\"><table name=\"ZipDayList\"><f name=\"TrafficDay\" key=\"yes\"/>"
				+ "<r><f name=\"TrafficDay\">20240101</f></r><r><f name=\"TrafficDay\">20240102</f></r></table></candy-flat>");
		TestFiles.write(new File(remote, "20240101_mirror.xml"), mirror("bus1_S1_20240101", "bus2_S9_20240101"));
		TestFiles.write(new File(remote, "20240102_mirror.xml"), mirror("bus1_S1_20240102"));
		return remote;
	}

	/**
	 * bus2's tour is written in the pass after the one where it failed.
	 */
	@Test
	public void writerKeepsTheDerivedArchiveInStep() throws Exception {
		// The remote archive is read through a file URL with a null second argument.
		final File remote = writeRemote(), root = folder.newFolder("derived");
		final TourListWriter writer = new TourListWriter(root, new BaseArchive(remote.toURI().toURL(), null));
		final Thread thread = new Thread(writer);
		thread.setDaemon(true);
		thread.start();
		final File lastFile = new File(root, "20240101_mirror.xml");
		// Polls every 100 ms, up to 100 times (about 10 seconds), until the day 1 mirror file
		// names bus2's base file, which happens only after the failed attempt is retried.
		for (int wait = 0; wait < 100 && !(lastFile.isFile() && read(lastFile).contains("bus2_S9_20240101")); wait++) Thread.sleep(100);
		thread.interrupt();

		// Each tour file sits in its day's folder as vehicle_day.xml and holds the base file name.
		assertEquals("bus1_S1_20240101", read(new File(root, "20240101/bus1_20240101.xml")));
		assertEquals("bus2_S9_20240101", read(new File(root, "20240101/bus2_20240101.xml")));
		assertEquals("bus1_S1_20240102", read(new File(root, "20240102/bus1_20240102.xml")));
		// The day file lists day 1's tours, bus1 and then bus2, one per line.
		assertEquals("bus1_20240101\nbus2_20240101", read(new File(root, "20240101_day.xml")));
		assertEquals("bus1_20240101\nbus1_20240102", read(new File(root, "bus1_vehicle.xml")));
		final String dayList = read(new File(root, "DayList.xml"));
		// The day list writes the day in its dashed form, 2024-01-02.
		assertTrue(dayList, dayList.contains("<f name=\"TrafficDay\">2024-01-02</f>") && dayList.contains("<f name=\"UnknownDataCounter\">2</f>"));
		final String vehicleList = read(new File(root, "VehicleList.xml"));
		// The vehicle list records bus1's most recent base file, which is the one from day 2.
		assertTrue(vehicleList, vehicleList.contains("<f name=\"LastName\">bus1_S1_20240102</f>"));
		final String mirror = read(new File(root, "20240102_mirror.xml"));
		assertTrue(mirror, mirror.contains("<f name=\"Name\">bus1_S1_20240102</f>"));

		// dump writes the one tour file again
		new File(root, "20240102/bus1_20240102.xml").delete();
		// Called directly on the writer while its thread is stopped, it rewrites only this tour's
		// file.
		writer.dump(new DayTour("bus1", Day.parseDay("20240102")));
		assertEquals("bus1_S1_20240102", read(new File(root, "20240102/bus1_20240102.xml")));
	}

	@Test
	public void mirrorDropsADayThatTheRemoteArchiveRemoved() throws Exception {
		final File remote = writeRemote();
		final DayTourArchiveMirror mirror = new DayTourArchiveMirror(folder.newFolder("mirror"));
		final Day day = Day.parseDay("20240101");
		// Fills the mirror with day 1's two remote entries.
		mirror.update(new BaseArchive(remote.toURI().toURL(), null).listBaseEntries(day));
		assertEquals(2, mirror.listBaseEntries(day).length);
		new File(remote, "20240101_mirror.xml").delete();
		// After the remote day file is removed, deleteDay drops both the day's entries and the day
		// itself from the mirror.
		mirror.deleteDay(new BaseArchive(remote.toURI().toURL(), null), day);
		assertEquals(0, mirror.listBaseEntries(day).length);
		assertEquals(0, mirror.listDays().length);
	}

	/**
	 * A vehicle's publication time is the latest of the entries left to it.
	 */
	@Test
	public void treeTimesFollowRemovals() throws Exception {
		final DayTourTree<String> tree = new DayTourTree<>();
		final Day day1 = Day.parseDay("20240101"), day2 = Day.parseDay("20240102");
		// Traces the times: bus1 has 1000 on day 1 and 2000 on day 2; removing day 2 leaves 1000.
		tree.put(new DayTour("bus1", day1), "a", new Date(1000));
		tree.put(new DayTour("bus1", day2), "b", new Date(2000));
		tree.remove(day2);
		assertEquals(new Date(1000), tree.getPublicationTime("bus1"));
		// and a day's is the latest of the entries left to it
		tree.put(new DayTour("bus2", day1), "c", new Date(3000));
		tree.remove("bus2");
		assertEquals(new Date(1000), tree.getPublicationTime(day1));
	}

	@Test
	public void equalIdentifiersAreOneHashKey() throws Exception {
		// The compact form and the dashed form of the same day parse to equal values with equal
		// hashes.
		assertEquals(1, new HashSet<>(Arrays.asList(Day.parseDay("20240101"), Day.parseDay("2024-01-01"))).size());
		assertEquals(1, new HashSet<>(Arrays.asList(BaseFileIdentifier.parse("bus1_S1_20240101"),
				BaseFileIdentifier.parse("bus1_S1_20240101"))).size());
		assertEquals(1, new HashSet<>(Arrays.asList(DayTour.parse("bus1_20240101"), DayTour.parse("bus1_20240101"))).size());
		final BaseEntry[] entries = { null, null };
		// Two BaseEntry objects built separately from the same fields count as one.
		for (int i = 0; i < 2; i++) entries[i] = new BaseEntry(BaseFileIdentifier.parse("bus1_S1_20240101"), 1, "0", null, new Date(1000));
		assertEquals(1, new HashSet<>(Arrays.asList(entries)).size());
		assertEquals(1, new HashSet<>(Arrays.asList(new Host("example.org"), new Host("example.org"))).size());
	}

	@Test
	public void dayAgeCountsADaylightSavingDayAsOne() throws Exception {
		final TimeZone zone = TimeZone.getDefault();
		// Changes the JVM's default zone, so the finally block restores it for the tests that
		// follow.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Clocks go forward during the span, so one of its days is an hour short, yet the age
			// still counts whole days: 2.
			assertEquals(2, Day.parseDay("20240330").getAge(Day.parseDay("20240401")));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void baseFileInfoListsItsConstants() throws Exception {
		// The Parameter table has a single row, for torque.
		final URL info = TestFiles.writeURL(new File(folder.getRoot(), "bus1_S1_20240101.xml"), "<candy-flat name=\"bus1_S1_20240101\" timestamp=\"2024-01-03 00:00:00 GMT\">"
				+ "<information name=\"TrafficDayUTC\">1704067200</information><information name=\"Size\">1</information>"
				+ "<information name=\"Checksum\">0</information><table name=\"Operation\"><f name=\"FirstTime\" key=\"yes\"/>"
				+ "<f name=\"FirstState\"/><f name=\"LastTime\"/><f name=\"LastState\"/><r><f name=\"FirstTime\">00:00:10</f>"
				+ "<f name=\"FirstState\">dayshift</f><f name=\"LastTime\">00:00:14</f><f name=\"LastState\">detected</f></r></table>"
				+ "<table name=\"Parameter\"><f name=\"Name\" key=\"yes\"/><f name=\"Counter\"/><f name=\"CounterUpdate\"/><f name=\"FirstTime\"/>"
				+ "<f name=\"FirstValue\"/><f name=\"LastTime\"/><r><f name=\"Name\">torque</f><f name=\"Counter\">5</f><f name=\"CounterUpdate\">1</f>"
				+ "<f name=\"FirstTime\">00:00:10</f><f name=\"FirstValue\">10</f><f name=\"LastTime\">00:00:14</f></r></table></candy-flat>");
		// The version 3 demo decoder supplies the parameter definitions; the expected list of
		// constants is just torque.
		final BaseFileInfo baseFileInfo = new BaseFileInfo(DecoderTest.createDecoder(folder, DecoderTest.VERSION3), info);
		assertEquals("[torque]", Arrays.toString(baseFileInfo.listConstants()));
	}
}
