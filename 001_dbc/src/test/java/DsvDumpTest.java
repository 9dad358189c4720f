/*
 * Before each test, builds a day archive under candy/archive-day: a gzip base file and its XML
 * description in each vehicle folder, a day list, one mirror file per day, and a decoder folder
 * holding CatTest.DECODER. Tests drive dsv-dump, csv-dump and zip-list through Console with
 * --base, or in one test with only --host pointing at a WebServer on the temporary root.
 */
import static com.weltetia.candy.TestFiles.write;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.io.Recording;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * dsv-dump on a base archive of two days: bus1 and bus2 on 2024-01-01, bus1 on 2024-01-02. Each
 * base file holds the seconds 8 to 16 after midnight; its operation runs from 00:00:10 to 00:00:14.
 */
public class DsvDumpTest {
	/**
	 * Worked row: second s has torque 125 + s - 125 = s and starter s % 3, so 10 and 13 are on and
	 * 12 is off. Seconds 11 and 14 give 2, which has no enum value and leaves the cell empty.
	 */
	static final String TABLE = "Timestamp\ttorque\tstarter\n"
			+ "00:00:10\t10\ton\n00:00:11\t11\t\n00:00:12\t12\toff\n00:00:13\t13\ton\n00:00:14\t14\t\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File base, decoder;

	/**
	 * The XML records the real size and checksum of the written file, which lets a later change to
	 * the file be detected. The files are named vehicle_serial_day and sit side by side in the
	 * vehicle folder.
	 */
	void writeBaseFile(String vehicle, String serial, String day, long midnight) throws Exception {
		final String name = vehicle + "_" + serial + "_" + day;
		final Recording recording = new Recording();
		for (int s = 8; s <= 16; s++)
			recording.list(midnight + s, 0x0CF00400L, bytes((s % 3) << 4, 0, 125 + s, 0x40, 0x1F, 0, 0, 0));
		final File file = recording.write(new File(base, vehicle + "/" + name + ".candy.gz"));
		write(new File(base, vehicle + "/" + name + ".xml"), "<candy-flat name=\"" + name
				+ "\" timestamp=\"2024-01-03 00:00:00 GMT\"><information name=\"TrafficDayUTC\">" + midnight + "</information>"
				+ "<information name=\"Size\">" + file.length() + "</information>"
				+ "<information name=\"Checksum\">" + Files.calculateChecksum(file) + "</information>"
				+ "<table name=\"Operation\"><f name=\"FirstTime\" key=\"yes\"/><f name=\"FirstState\"/><f name=\"LastTime\"/><f name=\"LastState\"/>"
				+ "<r><f name=\"FirstTime\">00:00:10</f><f name=\"FirstState\">dayshift</f><f name=\"LastTime\">00:00:14</f><f name=\"LastState\">detected</f></r></table>"
				+ "<table name=\"Parameter\"><f name=\"Name\" key=\"yes\"/><f name=\"Counter\"/><f name=\"CounterUpdate\"/><f name=\"FirstTime\"/><f name=\"LastTime\"/>"
				+ "<r><f name=\"Name\">torque</f><f name=\"Counter\">5</f><f name=\"CounterUpdate\">5</f><f name=\"FirstTime\">00:00:10</f><f name=\"LastTime\">00:00:14</f></r>"
				+ "<r><f name=\"Name\">starter</f><f name=\"Counter\">5</f><f name=\"CounterUpdate\">3</f><f name=\"FirstTime\">00:00:10</f><f name=\"LastTime\">00:00:14</f></r>"
				+ "</table></candy-flat>");
	}

	static String mirrorRow(String vehicle, String name) {
		return "<r><f name=\"Vehicle\">" + vehicle + "</f><f name=\"Name\">" + name + "</f><f name=\"Size\">1</f>"
				+ "<f name=\"Checksum\">0</f><f name=\"Timestamp\">2024-01-03 00:00:00 GMT</f></r>";
	}

	@Before
	public void writeArchive() throws Exception {
		base = new File(folder.getRoot(), "candy/archive-day");
		writeBaseFile("bus1", "S1", "20240101", 1704067200L);
		writeBaseFile("bus2", "S9", "20240101", 1704067200L);
		writeBaseFile("bus1", "S1", "20240102", 1704153600L);
		// The day list names the later day first, yet the days print in ascending order.
		write(new File(base, "DayList.xml"), "<candy-flat name=\"ZipDayList\"><table name=\"ZipDayList\">"
				+ "<f name=\"TrafficDay\" key=\"yes\"/><r><f name=\"TrafficDay\">20240102</f></r><r><f name=\"TrafficDay\">20240101</f></r></table></candy-flat>");
		final String mirror = "<candy-flat name=\"Mirror\"><table name=\"Mirror\"><f name=\"Vehicle\" key=\"yes\"/><f name=\"Name\"/>"
				+ "<f name=\"Size\"/><f name=\"Checksum\"/><f name=\"DecoderVersion\"/><f name=\"Timestamp\"/>";
		// Mirror rows hold a fixed Size 1 and Checksum 0 and list bus2 before bus1, while csv-dump
		// prints its entries sorted.
		write(new File(base, "20240101_mirror.xml"), mirror + mirrorRow("bus2", "bus2_S9_20240101")
				+ mirrorRow("bus1", "bus1_S1_20240101") + "</table></candy-flat>");
		write(new File(base, "20240102_mirror.xml"), mirror + mirrorRow("bus1", "bus1_S1_20240102") + "</table></candy-flat>");
		decoder = new File(folder.getRoot(), "candy-decoder");
		write(new File(decoder, "candy-decoder-demo.xml"), CatTest.DECODER);
	}

	@Test
	public void daysEntriesParametersAndTable() {
		final String option = "--base=" + base;
		assertEquals("2024-01-01\n2024-01-02\n", Console.run("dsv-dump", option).out);
		// With a day, csv-dump prints vehicle_day entries on standard output and DONE on standard
		// error.
		final Console entries = Console.run("csv-dump", option, "20240101");
		assertEquals("bus1_20240101\nbus2_20240101\n", entries.out);
		assertEquals("DONE\n", entries.err);
		assertEquals("Expected 1 argument\n", Console.run("zip-list", option, "20240101", "torque").err);
		// Without names, the names from the base file's Parameter table print sorted. EngineSpeed
		// is not among them, although the same frame carries it.
		assertEquals("starter torque\n", Console.run("dsv-dump", option, "--decoder=" + decoder, "bus1_S1_20240101").out);
		assertEquals(TABLE, Console.run("dsv-dump", option, "--decoder=" + decoder, "bus1_S1_20240102", "torque", "starter").out);
	}

	@Test
	public void dayTourIdentifierNamesTheBaseFileOfThatDay() {
		// bus2_20240101 leaves out the serial and still finds bus2_S9_20240101. bus2 has no file
		// on the second day, so that identifier is refused.
		assertEquals(TABLE, Console.run("dsv-dump", "--base=" + base, "--decoder=" + decoder, "bus2_20240101", "torque", "starter").out);
		assertEquals("Invalid base file identifier\n",
				Console.run("dsv-dump", "--base=" + base, "--decoder=" + decoder, "bus2_20240102", "torque").err);
	}

	@Test
	public void baseFileWithAnotherChecksumIsRefused() throws Exception {
		// Appending one byte makes the size and checksum disagree with the XML, so dsv-dump stops
		// before printing anything.
		try (OutputStream output = new FileOutputStream(new File(base, "bus1/bus1_S1_20240101.candy.gz"), true)) {
			output.write(0);
		}
		final Console console = Console.run("dsv-dump", "--base=" + base, "--decoder=" + decoder, "bus1_S1_20240101", "torque");
		assertTrue(console.err, console.err.startsWith("Checksum mismatch "));
		assertEquals("", console.out);
	}

	@Test
	public void tableThroughHost() throws Exception {
		// FileList.xml lets the decoder folder be read over HTTP. With only --host, both
		// candy/archive-day and candy-decoder come from the server's root, which is the test's
		// temporary folder.
		FileList.createFileList(decoder.listFiles()).write(new File(decoder, "FileList.xml"));
		try (WebServer server = new WebServer(folder.getRoot())) {
			assertEquals(TABLE, Console.run("dsv-dump", "--host=" + server.getHost(), "bus1_S1_20240101", "torque", "starter").out);
		}
	}
}
