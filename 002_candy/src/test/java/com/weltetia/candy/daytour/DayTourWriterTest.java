package com.weltetia.candy.daytour;

import static com.weltetia.candy.TestFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.TestFiles;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DayTourWriterTest {
	/**
	 * A caller's writer: each tour file names the base file of the tour, each day file and vehicle
	 * file lists the tours of that day or vehicle. The first tour of bus2 fails once.
	 */
	static class TourListWriter extends DayTourWriter {
		final DayTourTree<BaseEntry> tree = new DayTourTree<>();
		final DayTourArchive remoteArchive;
		boolean bus2Failed = false;

		TourListWriter(File rootFolder, DayTourArchive remoteArchive) throws CandyException {
			super("Tour", rootFolder, null, remoteArchive, null, null);
			this.remoteArchive = remoteArchive;
		}

		/**
		 * One line per item.
		 */
		static boolean write(File file, Object... items) throws CandyException {
			final StringBuilder lines = new StringBuilder();
			for (Object item : items) lines.append(lines.length() > 0 ? "\n" : "").append(item);
			try {
				TestFiles.write(file, lines.toString());
				return true;
			} catch (IOException e) {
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
			return write(dayFile, (Object[]) tree.list(day));
		}

		@Override
		protected boolean updateDayTour(File dayTourFile, DayTour dayTour) throws CandyException {
			if (dayTour.getVehicleId().equals("bus2") && !bus2Failed) {
				bus2Failed = true;
				throw new CandyException("busy");
			}
			final BaseEntry baseEntry = remoteArchive.getBaseEntry(dayTour);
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
		final File remote = writeRemote(), root = folder.newFolder("derived");
		final TourListWriter writer = new TourListWriter(root, new BaseArchive(remote.toURI().toURL(), null));
		final Thread thread = new Thread(writer);
		thread.setDaemon(true);
		thread.start();
		final File lastFile = new File(root, "20240101_mirror.xml");
		for (int wait = 0; wait < 100 && !(lastFile.isFile() && read(lastFile).contains("bus2_S9_20240101")); wait++) Thread.sleep(100);
		thread.interrupt();

		assertEquals("bus1_S1_20240101", read(new File(root, "20240101/bus1_20240101.xml")));
		assertEquals("bus2_S9_20240101", read(new File(root, "20240101/bus2_20240101.xml")));
		assertEquals("bus1_S1_20240102", read(new File(root, "20240102/bus1_20240102.xml")));
		assertEquals("bus1_20240101\nbus2_20240101", read(new File(root, "20240101_day.xml")));
		assertEquals("bus1_20240101\nbus1_20240102", read(new File(root, "bus1_vehicle.xml")));
		final String dayList = read(new File(root, "DayList.xml"));
		assertTrue(dayList, dayList.contains("<f name=\"TrafficDay\">2024-01-02</f>") && dayList.contains("<f name=\"UnknownDataCounter\">2</f>"));
		final String vehicleList = read(new File(root, "VehicleList.xml"));
		assertTrue(vehicleList, vehicleList.contains("<f name=\"LastName\">bus1_S1_20240102</f>"));
		final String mirror = read(new File(root, "20240102_mirror.xml"));
		assertTrue(mirror, mirror.contains("<f name=\"Name\">bus1_S1_20240102</f>"));

		// dump writes the one tour file again
		new File(root, "20240102/bus1_20240102.xml").delete();
		writer.dump(new DayTour("bus1", Day.parseDay("20240102")));
		assertEquals("bus1_S1_20240102", read(new File(root, "20240102/bus1_20240102.xml")));
	}

	@Test
	public void mirrorDropsADayThatTheRemoteArchiveRemoved() throws Exception {
		final File remote = writeRemote();
		final DayTourArchiveMirror mirror = new DayTourArchiveMirror(folder.newFolder("mirror"));
		final Day day = Day.parseDay("20240101");
		mirror.update(new BaseArchive(remote.toURI().toURL(), null).listBaseEntries(day));
		assertEquals(2, mirror.listBaseEntries(day).length);
		new File(remote, "20240101_mirror.xml").delete();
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
		tree.put(new DayTour("bus1", day1), "a", new Date(1000));
		tree.put(new DayTour("bus1", day2), "b", new Date(2000));
		tree.remove(day2);
		assertEquals(new Date(1000), tree.getPublicationTime("bus1"));
	}

	@Test
	public void equalIdentifiersAreOneHashKey() throws Exception {
		assertEquals(1, new HashSet<>(Arrays.asList(Day.parseDay("20240101"), Day.parseDay("2024-01-01"))).size());
		assertEquals(1, new HashSet<>(Arrays.asList(BaseFileIdentifier.parse("bus1_S1_20240101"),
				BaseFileIdentifier.parse("bus1_S1_20240101"))).size());
	}
}
