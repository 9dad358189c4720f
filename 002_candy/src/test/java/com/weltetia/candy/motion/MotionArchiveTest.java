/*
 * Tests the motion archive and the timeline, motion finder and passenger count classes behind it.
 * The first test writes one day folder holding a flat XML table of motions and a gzip position
 * file. It then queries the motion timeline and the position finder built from them. The other
 * tests build MotionFinder, Apc.Data and Timeline directly to check edge cases: spans that start
 * inside or before a motion, removal from the highest passenger slot, ranges inside one timeline
 * entry, and a position file cut off mid-stream.
 */
package com.weltetia.candy.motion;

import static com.weltetia.candy.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.daytour.DayTour;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timeline;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Circle;
import com.weltetia.gaia.Location;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MotionArchiveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds one Motion row. apc holds extra field elements such as the embark and disembark
	 * counts, or is empty.
	 */
	static String motion(int seqNo, String time, String duration, String type, String apc) {
		return "<r><f name=\"SeqNo\">" + seqNo + "</f><f name=\"Time\">" + time + "</f><f name=\"Duration\">" + duration
				+ "</f><f name=\"Type\">" + type + "</f>" + apc + "</r>";
	}

	static SimpleTimespan span(String first, String last) throws Exception {
		return new SimpleTimespan(Time.parse(first), Time.parse(last));
	}

	/**
	 * bus1 on 2024-01-01 drives, stops at 08:01:40 for passengers (3 in, 1 out), drives on and
	 * stops again (2 in, 2 out); its positions run from 08:01:38 to 08:02:10.
	 */
	@Test
	public void motionTimelineAndPositionQueries() throws Exception {
		final File day = new File(folder.getRoot(), "20240101");
		// Each motion starts where the one before ends: 08:00:00 plus 1:40 is 08:01:40, plus 30 s
		// is 08:02:10, and plus 1:00 is 08:03:10.
		write(new File(day, "bus1_20240101.xml"), "<candy-flat name=\"bus1_20240101\"><table name=\"Motion\">"
				+ "<f name=\"SeqNo\" key=\"yes\"/><f name=\"Time\"/><f name=\"Duration\"/><f name=\"Type\"/><f name=\"Embark1\"/><f name=\"Disembark1\"/>"
				+ motion(1, "08:00:00", "00:01:40", "drive", "")
				+ motion(2, "08:01:40", "00:00:30", "apc", "<f name=\"Embark1\">3</f><f name=\"Disembark1\">1</f>")
				+ motion(3, "08:02:10", "00:01:00", "drive", "")
				+ motion(4, "08:03:10", "00:00:20", "apc", "<f name=\"Embark1\">2</f><f name=\"Disembark1\">2</f>")
				+ "</table></candy-flat>");
		try (OutputStream output = new GZIPOutputStream(new FileOutputStream(new File(day, "bus1_20240101_position.csv.gz")))) {
			output.write(("Time\tDistance\tSpeed\tLatitude\tLongitude\tGpsSatelliteCount\tGpsSpeed\tDoor\n"
					+ "08:01:38\t1000\t20\t48.0000\t11.0\t7\t20\tclosed\n"
					+ "08:01:39\t1005\t5\t48.0001\t11.0\t7\t5\tclosed\n"
					+ "08:01:40\t1006\t0\t48.0002\t11.0\t7\t0\topen\n"
					+ "08:01:50\t1006\t0\t48.0002\t11.0\t7\t0\topen\n"
					+ "08:02:05\t1006\t0\t48.0002\t11.0\t7\t0\tclosed\n"
					+ "08:02:06\t1010\t5\t48.0003\t11.0\t7\t5\tclosed\n"
					+ "08:02:10\t1050\t15\t48.0010\t11.0\t7\t15\tclosed\n").getBytes(StandardCharsets.UTF_8));
		}
		// The archive is given only the root folder, and the files sit in a folder named for the
		// day, with names built from the bus and the day.
		final MotionArchive archive = new MotionArchive(folder.getRoot().toURI().toURL());
		final DayTour dayTour = new DayTour("bus1", Day.parseDay("20240101"));

		final Timeline<Motion> timeline = archive.getMotionTimeline(dayTour);
		assertEquals(4, timeline.getSize());
		// 08:01:50 lies inside the stop that starts at 08:01:40 and lasts 30 seconds.
		final Motion stop = timeline.get(Time.parse("08:01:50").toLong());
		assertEquals(Motion.Type.APC, stop.getType());
		assertEquals(Integer.valueOf(3), stop.getApcData().getEmbark());
		// 08:03:20 falls in the last stop, which runs from 08:03:10 for 20 s. The accumulated
		// counts add both stops: 3 + 2 = 5 in and 1 + 2 = 3 out.
		final Motion last = timeline.get(Time.parse("08:03:20").toLong());
		assertEquals(Integer.valueOf(5), last.getApcAcc().getEmbark());
		assertEquals(Integer.valueOf(3), last.getApcAcc().getDisembark());

		final PositionFinder positions = archive.getPositionFinder(dayTour);
		// The odometer distance is the last reading in the span minus the first: 1050 - 1000 = 50.
		assertEquals(Integer.valueOf(50), positions.getOdoDistance(span("08:01:38", "08:02:10")));
		// Latitude moves by 0.001 degrees at a constant longitude, about 111 m, checked to within
		// 1.
		assertEquals(111, positions.getGpsDistance(span("08:01:38", "08:02:10")), 1);
		// The door is open at 08:01:50 inside this span, and it is closed in every row of the next
		// span.
		assertTrue(positions.containsDoorOpen(span("08:01:45", "08:02:00")));
		assertFalse(positions.containsDoorOpen(span("08:02:06", "08:02:10")));
		final Location location = new Location(48.0003, 11.0, Angle.Unit.DEG);
		// Only the 08:02:06 row is at 48.0003, so it is the nearest.
		assertEquals(Time.parse("08:02:06"), positions.findNearest(span("08:01:38", "08:02:10"), location).getTime());
		final Circle stopArea = new Circle(new Location(48.0002, 11.0, Angle.Unit.DEG), 20);
		// From the stop row at 08:01:40, the expected departure is 08:02:05. That is the last row
		// with speed 0, where the door has closed; 08:02:06 already has speed 5.
		assertEquals(Time.parse("08:02:05"), positions.findStopDeparture(positions.get(Time.parse("08:01:40")), stopArea).getTime());
	}

	@Test
	public void spanThatStartsInsideAMotionListsThatMotion() {
		// Three motions cover 0 to 299 without gaps.
		final MotionFinder finder = new MotionFinder(new Motion(Motion.Type.DRIVE, 0, 99),
				new Motion(Motion.Type.STAND, 100, 199), new Motion(Motion.Type.DRIVE, 200, 299));
		// The span from 50 to 250 reaches into all three motions.
		assertEquals(3, finder.list(new SimpleTimespan(50, 250)).length);
		// A span that lies inside one motion lists only that motion.
		assertEquals(1, finder.list(new SimpleTimespan(120, 150)).length);
		// Starting at 150 takes in the stand already under way and the drive after it, and both
		// types are asked for.
		assertEquals(2, finder.list(new SimpleTimespan(150, 250), Motion.Type.STAND, Motion.Type.DRIVE).length);
		// a span that starts before the first motion
		assertEquals(Motion.Type.STAND, finder.first(new SimpleTimespan(-50, 150), Motion.Type.STAND).getType());
	}

	/**
	 * Taking passengers from the highest slot down stops once the amount is taken.
	 */
	@Test
	public void apcRemovalLeavesTheLowerSlots() {
		final Apc.Data data = new Apc.Data();
		// Slot 0 holds 3 and slot 1 holds 5, for 8 out in all.
		data.addDisembark(0, 3);
		data.addDisembark(1, 5);
		// Removing 5 empties slot 1 and leaves slot 0 untouched, so 5 are removed and 3 remain.
		assertEquals(5, data.removeDisembark(5));
		assertEquals(Integer.valueOf(3), data.getDisembark());
		data.addEmbark(0, 3);
		data.addEmbark(1, 5);
		// Embark follows the same rule: slot 1's 5 are taken and slot 0's 3 stay.
		assertEquals(5, data.removeEmbark(5));
		assertEquals(Integer.valueOf(3), data.getEmbark());
	}

	/**
	 * Removing, listing and looking for gaps inside one entry.
	 */
	@Test
	public void timelineRangesInsideOneEntry() {
		final Timeline<String> timeline = new Timeline<>();
		assertEquals(0, timeline.listGaps().length);
		timeline.insert("A", 0, 20);
		assertEquals(0, timeline.listGaps().length);
		// Removing 5 to 10 splits A: get(5) is empty and get(11) is A again.
		timeline.remove(5, 10);
		assertEquals("A", timeline.get(4));
		assertEquals(null, timeline.get(5));
		assertEquals("A", timeline.get(11));
		// The last entry keeps the end of A at 20.
		assertEquals(20, timeline.lastEntry().lastTimeSec());
		// Entries listed for 12 to 15 are cut to that range, so the first one ends at 15.
		assertEquals(15, timeline.entryList(12, 15).get(0).lastTimeSec());
		assertEquals(0, timeline.listGaps(12, 15).length);
	}

	/**
	 * A position file cut off inside its data reads as a missing one, not as a shorter day.
	 */
	@Test
	public void truncatedPositionFileReadsAsMissing() throws Exception {
		final StringBuilder rows = new StringBuilder("Time\tDistance\tSpeed\tLatitude\tLongitude\n");
		// 3000 one-second rows from 08:00:00 make the compressed data long enough that half of it
		// ends inside the rows.
		for (int s = 0; s < 3000; s++) rows.append(new Time(8 * 3600 + s)).append('\t').append(s).append("\t10\t48.0\t11.0\n");
		final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (OutputStream output = new GZIPOutputStream(zipped)) {
			output.write(rows.toString().getBytes(StandardCharsets.UTF_8));
		}
		final File file = new File(folder.getRoot(), "20240101/bus1_20240101_position.csv.gz");
		file.getParentFile().mkdirs();
		// Only the first half of the compressed bytes is written, so the gzip stream ends early.
		Files.write(file.toPath(), Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2));
		final MotionArchive archive = new MotionArchive(folder.getRoot().toURI().toURL());
		// hasDistance is false, so the day is treated as having no position data rather than fewer
		// rows.
		assertFalse(archive.getPositionFinder(new DayTour("bus1", Day.parseDay("20240101"))).hasDistance());
	}
}
