/*
 * Tests the cat command through Console on a gzip recording of two lists one second apart, with
 * raw identifiers, local time, a decoder folder and an ELSY data archive. writeInput rebuilds the
 * recording and the decoder folder before each test, and tests may overwrite the decoder file or
 * add options. Each row takes Vehicle and Serial from the file name, and a list that lacks a value
 * leaves an empty cell.
 */
import static com.weltetia.candy.TestFiles.write;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;

import com.weltetia.candy.io.Recording;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatTest {
	static final long T = 1700000000L; // 2023-11-14 22:13:20 GMT

	/**
	 * Other tests reuse this text and patch it with String.replace, so the mask attribute and the
	 * closing tag must keep this exact spelling. Positions read as start bit and length: torque is
	 * byte 2 minus 125, EngineSpeed is bytes 3 and 4 times 0.125, and starter is bits 4 and 5 of
	 * byte 0.
	 */
	static final String DECODER = "<candy-decoder name=\"demo\" version=\"3\">\n"
			+ "<group id=\"EEC1\" can=\"0CF00400\" mask=\"FFFFFFFF\"/>\n"
			+ "<enum id=\"onoff\"><value x=\"0\" y=\"off\"/><value x=\"1\" y=\"on\"/></enum>\n"
			+ "<float id=\"EngineSpeed\" lower=\"0\" upper=\"8031.875\" precision=\"0.125\" unit=\"rpm\"/>\n"
			+ "<integer id=\"torque\" lower=\"-125\" upper=\"125\"/>\n"
			+ "<status id=\"starter\" enum=\"onoff\"/>\n"
			+ "<assignment parameter=\"EngineSpeed\" group=\"EEC1\" position=\"24:16\" resolution=\"0.125\"/>\n"
			+ "<assignment parameter=\"torque\" group=\"EEC1\" position=\"16:8\" offset=\"-125\"/>\n"
			+ "<assignment parameter=\"starter\" group=\"EEC1\" position=\"4:2\"/>\n"
			+ "</candy-decoder>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File recording;

	File decoder;

	/**
	 * Writes version 1 of a data archive of the type under parent: the version list, the file
	 * list and the files, given as pairs of name and content.
	 */
	static void writeDataArchive(File parent, String type, String... nameContent) throws IOException {
		final File version = new File(parent, type + "/1");
		write(new File(parent, type + "/DataVersionList.xml"), "<candy-flat name=\"DataVersionList\">"
				+ "<table name=\"DataVersionList\"><f name=\"Version\" key=\"yes\"/><f name=\"Timestamp\"/>"
				+ "<r><f name=\"Version\">1</f><f name=\"Timestamp\">2024-01-01 00:00:00 GMT</f></r></table></candy-flat>");
		String rows = "";
		// Steps over pairs of name and content; an odd count makes nameContent[i + 1] throw
		// ArrayIndexOutOfBoundsException after the earlier files are written. Every row gets Size
		// 1 and Checksum 0, whatever the content.
		for (int i = 0; i < nameContent.length; i += 2) {
			write(new File(version, nameContent[i]), nameContent[i + 1]);
			rows += "<r><f name=\"File\">" + nameContent[i] + "</f><f name=\"Size\">1</f><f name=\"Checksum\">0</f></r>";
		}
		write(new File(version, "DataFileList.xml"), "<candy-flat name=\"DataFileList\">"
				+ "<information name=\"Package\">" + type + "</information>"
				+ "<information name=\"Timestamp\">2024-01-01 00:00:00 GMT</information>"
				+ "<table name=\"FileList\"><f name=\"File\" key=\"yes\"/><f name=\"Size\"/><f name=\"Checksum\"/>"
				+ rows + "</table></candy-flat>");
	}

	@Before
	public void writeInput() throws IOException {
		// Worked values for the first EEC1 frame: byte 2 = 150 gives torque 150 - 125 = 25; bytes
		// 3 and 4, low byte first, read 0x1F40 = 8000 and give EngineSpeed 8000 × 0.125 = 1000;
		// byte 0 = 0x10 puts 1 in bits 4 and 5, so starter is on. The second frame gives -25, 2000
		// and off.
		recording = new Recording()
				.list(T, 0x0CF00400L, bytes(0x10, 0, 150, 0x40, 0x1F, 0, 0, 0), 0x18FEF100L, bytes(0x41, 0x5A))
				.list(T + 1, 0x0CF00400L, bytes(0x00, 0, 100, 0x80, 0x3E, 0, 0, 0), 0x80080000L, bytes(7, 0, 0, 0, 0, 0, 0, 0))
				.write(folder.newFile("bus1_S1_x.candy.gz"));
		decoder = folder.newFolder("decoder");
		write(new File(decoder, "candy-decoder-demo.xml"), DECODER);
	}

	@Test
	public void rawMessages() {
		final String path = recording.getPath();
		// With only the file, each identifier seen prints once, after a space, in ascending order.
		assertEquals(" 0CF00400 18FEF100 80080000\n", Console.run("cat", path).out);
		// Columns follow the order of the arguments, and data prints as upper-case hex of all
		// bytes. The second list lacks 18FEF100, so that cell is empty.
		assertEquals("Vehicle\tSerial\tTime\t18FEF100\t0CF00400\n"
				+ "bus1\tS1\t2023-11-14 22:13:20\t415A\t100096401F000000\n"
				+ "bus1\tS1\t2023-11-14 22:13:21\t\t000064803E000000\n",
				Console.run("cat", path, "18FEF100", "0CF00400").out);
	}

	@Test
	public void localTimeShiftsTheTimes() {
		// The default zone is JVM-wide, so it is restored in finally before other tests run.
		final TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			assertEquals("Vehicle\tSerial\tTime\t0CF00400\n"
					+ "bus1\tS1\t2023-11-15 00:13:20\t100096401F000000\n"
					+ "bus1\tS1\t2023-11-15 00:13:21\t000064803E000000\n",
					Console.run("cat", "--localtime", recording.getPath(), "0CF00400").out);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void decodedValues() {
		final String path = recording.getPath(), option = "--decoder=" + decoder.getPath();
		// Without names, the decoder's parameter names print in ascending order.
		assertEquals("EngineSpeed starter torque\n", Console.run("cat", option, path).out);
		assertEquals("Vehicle\tSerial\tTime\ttorque\tstarter\tEngineSpeed\n"
				+ "bus1\tS1\t2023-11-14 22:13:20\t25\ton\t1000.000\n"
				+ "bus1\tS1\t2023-11-14 22:13:21\t-25\toff\t2000.000\n",
				Console.run("cat", option, path, "torque", "starter", "EngineSpeed").out);
	}

	@Test
	public void elsyFunctionParameters() {
		// Only the second list carries 80080000, whose bytes 7, 0, … give A[000] = 07. D[000] has
		// no value there, so its cell is empty, and the first list holds neither value and prints
		// no row.
		assertEquals("Vehicle\tSerial\tTime\tA[000]\tD[000]\n"
				+ "bus1\tS1\t2023-11-14 22:13:21\t07\t\n",
				Console.run("cat", "--elsy", recording.getPath(), "A[000]", "D[000]").out);
	}

	/**
	 * An ELSY data archive of one version: bus1 is of model 1, whose function A[000] is converted
	 * linearly, and A[001] as an integer into a status parameter that has no map converter.
	 */
	@Test
	public void elsyDataGivesDecoderParametersTheirValues() throws IOException {
		writeDataArchive(new File(folder.getRoot(), "data"), "data-elsy",
				"ElsyVehicle.xml", "<candy-flat name=\"ElsyVehicle\">"
				+ "<table name=\"ElsyVehicle\"><f name=\"VehicleId\" key=\"yes\"/><f name=\"ModelId\"/>"
				+ "<r><f name=\"VehicleId\">bus1</f><f name=\"ModelId\">1</f></r></table></candy-flat>",
				"ElsyModel_00001.xml", "<candy-flat name=\"ElsyModel\">"
				+ "<table name=\"ElsyModel\"><f name=\"Type\" key=\"yes\"/><f name=\"Number\" key=\"yes\"/>"
				+ "<f name=\"GID\"/><f name=\"Name\"/><f name=\"Precision\"/><f name=\"Conversion\"/>"
				+ "<f name=\"X0\"/><f name=\"Y0\"/><f name=\"X1\"/><f name=\"Y1\"/>"
				+ "<r><f name=\"Type\">A</f><f name=\"Number\">0</f><f name=\"GID\">G7</f><f name=\"Precision\">0.1</f>"
				+ "<f name=\"Conversion\">float</f><f name=\"X0\">0</f><f name=\"Y0\">0</f><f name=\"X1\">10</f><f name=\"Y1\">5</f></r>"
				+ "<r><f name=\"Type\">A</f><f name=\"Number\">1</f><f name=\"GID\">G8</f><f name=\"Conversion\">int</f></r>"
				+ "</table></candy-flat>");
		write(new File(decoder, "candy-decoder-demo.xml"), DECODER.replace("</candy-decoder>",
				"<float id=\"fuel\" elsy-id=\"G7\" precision=\"0.1\"/>"
				+ "<status id=\"door\" elsy-id=\"G8\"><enum><value x=\"0\" y=\"closed\"/></enum></status>"
				+ "</candy-decoder>"));
		// Worked value: raw A[000] = 7 on the line through (0,0) and (10,5) gives 7 × 5 / 10 =
		// 3.5. A[001] reads 0, which door's inline enum shows as closed, because the archive gives
		// it no map converter.
		assertEquals("Vehicle\tSerial\tTime\tfuel\tdoor\n"
				+ "bus1\tS1\t2023-11-14 22:13:21\t3.5\tclosed\n",
				Console.run("cat", "--decoder=" + decoder.getPath(), "--data=" + folder.getRoot() + "/data",
						recording.getPath(), "fuel", "door").out);
	}

	@Test
	public void missingFileIsReported() {
		assertEquals("Expected at least 1 argument\n", Console.run("cat").err);
	}
}
