/*
 * Runs elsy-dump and failure-dump through Console on plain recordings built with Recording.
 * elsy-dump prints one tab-separated line per ELSY frame, led by vehicle_serial and the time.
 * failure-dump needs the decoder, and with --data it adds system and text columns from an archive
 * built by CatTest.writeDataArchive, in the language chosen with --language.
 */
import static com.weltetia.candy.TestFiles.write;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;

import com.weltetia.candy.io.Recording;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * elsy-dump and failure-dump on recording files.
 */
public class DumpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void elsyDumpPrintsEachNodeAndItsOutputs() throws Exception {
		// Four frames in one list give four lines in the order of the frames. The two 16-byte
		// frames print the longer form, which ends in null.
		final File recording = new Recording().list(CatTest.T,
				0x8F000E05L, bytes(0xFF, 0xFF, 0x00, 0x01, 120, 125, 125, 3),
				0x8F001205L, bytes(1, 0, 50, 0x21, 0x43, 10, 2, 80, 0xFF, 0, 0, 0, 0, 0, 0, 0),
				0x09018006L, bytes(0xFF, 0xFF, 0, 0, 100, 100, 130, 4),
				0x8F001206L, bytes(2, 0, 20, 0, 0, 1, 0, 30)).write(folder.newFile("bus1_S1_x.candy"));
		final String time = "bus1_S1\t2023-11-14 22:13:20\t";
		assertEquals(time + "5\t3\t24.0\t25.0\t25\n"
				+ time + "5\t1\t5.0\t8.0\t1\t2\t3\t4\t10\t2\tnull\n"
				+ time + "6\t4\t20.0\t20.0\t30\n"
				+ time + "6\t2\t2.0\t3.0\t0\t0\t0\t0\t1\t0\tnull\n",
				Console.run("elsy-dump", recording.getPath()).out);
	}

	/**
	 * Every list carries EngineSpeed 1000 and a DM1 frame of ECU 00, whose SPN 110 FMI 3 is active
	 * in the lists 2 and 3 only; the lists 4 to 12 carry the Evobus failure 0x1234 of ECU 12 in
	 * environment 5. Failures are printed from the tenth list on, for the list nine seconds older.
	 */
	@Test
	public void failureDumpPrintsFailuresAtTheTimeOfTheirList() throws Exception {
		final Recording recording = new Recording();
		for (int s = 0; s < 16; s++) {
			final byte[] dm1 = s == 2 || s == 3 ? bytes(0x04, 0xFF, 0x6E, 0x00, 0x03, 0x05, 0xFF, 0xFF) : bytes(0, 0xFF, 0, 0, 0, 0, 0xFF, 0xFF);
			if (s >= 4 && s <= 12)
				recording.list(CatTest.T + s, 0x0CF00400L, bytes(0, 0, 0, 0x40, 0x1F, 0, 0, 0), 0x18FECA00L, dm1, 0x8FFE1203L, bytes(0x34, 0x12, 0x05, 0x41, 0x02));
			else recording.list(CatTest.T + s, 0x0CF00400L, bytes(0, 0, 0, 0x40, 0x1F, 0, 0, 0), 0x18FECA00L, dm1);
		}
		final String path = recording.write(folder.newFile("bus1_S1_x.candy")).getPath();
		final File decoder = folder.newFolder("decoder");
		write(new File(decoder, "candy-decoder-demo.xml"), CatTest.DECODER);
		final File data = folder.newFolder("data");
		// The DM1 table is tab-separated text keyed by ECU H00. The other table is flat XML keyed
		// by ECU H12, code 4660 (0x1234) and environment 5.
		CatTest.writeDataArchive(data, "data-failure",
				"DM1Failure_engine.csv", "System\tECU\tSPN\tFMI\tLevel\ten_GB\tde_DE\n"
						+ "engine\tH00\t110\t3\tred\tCoolant temperature high\tK\u00fchlmitteltemperatur hoch\n",
				"EvobusFailure_body.xml", "<candy-flat name=\"EvobusFailure\"><table name=\"EvobusFailure\">"
						+ "<f name=\"System\"/><f name=\"ECU\" key=\"yes\"/><f name=\"Code\" key=\"yes\"/><f name=\"Environment\" key=\"yes\"/><f name=\"en_GB\"/>"
						+ "<r><f name=\"System\">body</f><f name=\"ECU\">H12</f><f name=\"Code\">4660</f><f name=\"Environment\">5</f>"
						+ "<f name=\"en_GB\">Door 1 jammed</f></r></table></candy-flat>");
		final String time = "bus1_S1\t2023-11-14 22:13:";
		// Worked timing: the list at s = 9 prints the failures of s = 0, and the last list, s =
		// 15, prints those of s = 6. So only s = 2 to 6 yield lines, at :22 to :26, and the
		// failures of s = 7 to 12 never print. Without --data, only the codes appear.
		assertEquals(time + "22\tdm-00-110-3\n" + time + "23\tdm-00-110-3\n" + time + "24\tevo-12-4660-5\n"
				+ time + "25\tevo-12-4660-5\n" + time + "26\tevo-12-4660-5\n",
				Console.run("failure-dump", "--decoder=" + decoder, path).out);
		assertEquals(time + "22\tdm-00-110-3\tengine\tCoolant temperature high\n"
				+ time + "23\tdm-00-110-3\tengine\tCoolant temperature high\n"
				+ time + "24\tevo-12-4660-5\tbody\tDoor 1 jammed\n"
				+ time + "25\tevo-12-4660-5\tbody\tDoor 1 jammed\n"
				+ time + "26\tevo-12-4660-5\tbody\tDoor 1 jammed\n",
				Console.run("failure-dump", "--decoder=" + decoder, "--data=" + data, path).out);
		// --language=de_DE picks the de_DE column. The split on a lookbehind keeps the newline, so
		// the first line is compared whole.
		assertEquals(time + "22\tdm-00-110-3\tengine\tK\u00fchlmitteltemperatur hoch\n",
				Console.run("failure-dump", "--decoder=" + decoder, "--data=" + data, "--language=de_DE", path).out.split("(?<=\n)")[0]);
	}
}
