/*
 * Runs parse-dbc through Console on small DBC texts and reads the two tab-separated tables it
 * writes beside the input, named after the whole file name plus _parameter.csv and _mapping.csv.
 * Bad rows are logged with their row number and skipped, while the rest is still written. A
 * missing file or folder gives a one-line error.
 */
import static com.weltetia.candy.TestFiles.read;
import static com.weltetia.candy.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseDbcTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parseDbcWritesParameterAndMappingTables() throws Exception {
		final File dbc = new File(folder.getRoot(), "bus.dbc");
		write(dbc, "VERSION \"\"\n\n"
				+ "BO_ 2364540158 EEC1: 8 Engine\n"
				+ " SG_ EngineSpeed : 24|16@1+ (0.125,0) [0|8031.875] \"rpm\" Vector__XXX\n"
				+ " SG_ StarterMode : 4|2@1+ (1,0) [0|3] \"\" Vector__XXX\n"
				+ "BO_ 2566844926 CCVS: 8 Vehicle\n"
				+ " SG_ WheelSpeed m1 : 8|16@0- (0.00390625,0) [0|250.996] \"km/h\" Vector__XXX\n"
				+ "CM_ SG_ 2364540158 EngineSpeed \"Actual engine speed\";\n"
				+ "BA_ \"SPN\" SG_ 2364540158 EngineSpeed 190;\n"
				+ "VAL_ 2364540158 StarterMode 0 \"off\" 1 \"on\" ;\n");
		final File decoder = folder.newFolder("decoder");
		// With mask FFFFFF00 the last identifier byte is ignored, so group EEC1 also matches
		// cf004fe and names the group for both EngineSpeed and StarterMode.
		write(new File(decoder, "candy-decoder-demo.xml"), CatTest.DECODER.replace("mask=\"FFFFFFFF\"", "mask=\"FFFFFF00\""));
		final Console console = Console.run("parse-dbc", "--decoder=" + decoder, dbc.getPath());
		// The first 20 characters of the error output serve as the prefix expected before the last
		// Dump line, so this check holds only while both Dump lines share that prefix.
		assertTrue(console.err, console.err.endsWith(" Dump bus.dbc_parameter.csv\n" + console.err.substring(0, 20) + "Dump bus.dbc_mapping.csv\n"));
		// SPN comes from BA_, Description from CM_ and Directive from the m1 mark, and @0- prints
		// as big-endian and signed. A signal with no SPN prints 0.
		assertEquals("Identifier\tName\tPosition\tLength\tOffset\tResolution\tMin\tMax\tUnit\tWeltetiaMessage\tMessage\tSPN"
				+ "\tDescription\tDirective\tMessageReference\tIsBigEndian\tIsSigned\n"
				+ "18fef1fe\tWheelSpeed\t8\t16\t0.0\t0.00390625\t0.0\t250.996\tkm/h\t\tVehicle\t0\t\tm1\tVector__XXX\tbig-endian\tsigned\n"
				+ "cf004fe\tEngineSpeed\t24\t16\t0.0\t0.125\t0.0\t8031.875\trpm\tEEC1\tEngine\t190\tActual engine speed\t\tVector__XXX\t\t\n"
				+ "cf004fe\tStarterMode\t4\t2\t0.0\t1.0\t0.0\t3.0\t\tEEC1\tEngine\t0\t\t\tVector__XXX\t\t\n",
				read(new File(folder.getRoot(), "bus.dbc_parameter.csv")));
		assertEquals("Identifier\tName\tX\tY\ncf004fe\tStarterMode\t0\toff\ncf004fe\tStarterMode\t1\ton\n",
				read(new File(folder.getRoot(), "bus.dbc_mapping.csv")));
	}

	@Test
	public void badRowsAreReportedWithTheirNumberAndSkipped() throws Exception {
		final File dbc = new File(folder.getRoot(), "bad.dbc");
		// Row 5 lacks the colon after the name, and row 6 comments C, which no SG_ defines. Of the
		// two A rows, the second is dropped and the one at position 0 is kept.
		write(dbc, " SG_ Early : 0|8@1+ (1,0) [0|1] \"\" X\n"
				+ "BO_ 100 M1: 8 Node\n"
				+ " SG_ A : 0|8@1+ (1,0) [0|255] \"\" X\n"
				+ " SG_ A : 8|8@1+ (1,0) [0|255] \"\" X\n"
				+ " SG_ B 8|8@1+ (1,0) [0|255] \"\" X\n"
				+ "CM_ SG_ 100 C \"unknown\";\n"
				+ "VAL_ 100 A 0 \"zero\" ;\n");
		final String err = Console.run("parse-dbc", dbc.getPath()).err;
		assertTrue(err, err.contains(" ERROR Row 1: SG_ row without BO_ row\n"));
		assertTrue(err, err.contains(" ERROR Row 4: Parameter A already defined\n"));
		assertTrue(err, err.contains(" ERROR Row 5: Colon split on SG_ 1<2\n"));
		assertTrue(err, err.contains(" ERROR Row 6: Parameter C unknown\n"));
		// BO_ 100 prints as 64, its value in lower-case hex.
		assertTrue(read(new File(folder.getRoot(), "bad.dbc_parameter.csv")).endsWith("\n64\tA\t0\t8\t0.0\t1.0\t0.0\t255.0\t\t\tNode\t0\t\t\tX\t\t\n"));
		assertEquals("Identifier\tName\tX\tY\n64\tA\t0\tzero\n", read(new File(folder.getRoot(), "bad.dbc_mapping.csv")));
	}

	@Test
	public void missingInputIsReported() {
		assertEquals("Missing file nofile.dbc\n", Console.run("parse-dbc", "nofile.dbc").err);
		assertEquals("Missing folder nofolder\n", Console.run("filelist", "nofolder").err);
	}
}
