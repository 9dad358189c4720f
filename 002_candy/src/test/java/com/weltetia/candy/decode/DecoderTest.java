/*
 * Decodes the same CAN frames with decoder files in formats 1, 2 and 3 and expects identical
 * values from each. Format 3 gives each parameter a bit position as start:length, format 2 nests
 * the range and group inside each parameter, and format 1 lays fields out one after another. Other
 * tests download a folder listed by its FileList.xml, convert the older files to format 3, and
 * check that an unreadable file is skipped. createDecoder and canList are also used by the day
 * tour tests.
 */
package com.weltetia.candy.decode;

import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.TestFiles;
import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.Mobile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The same signals in decoder files of version 1, 2 and 3 decode to the same values.
 */
public class DecoderTest {
	/**
	 * The decoded values appear in this order; mode is decoded but not listed.
	 */
	static final String[] NAMES = { "EngineSpeed", "torque", "starter", "hexbyte", "name", "cond" };

	public static final String VERSION3 = "<candy-decoder name=\"demo\" version=\"3\">"
			+ "<group id=\"EEC1\" can=\"0CF00400\" mask=\"FFFFFFFF\"/><group id=\"VIN\" can=\"18FEF100\" mask=\"FFFFFFFF\"/>"
			+ "<enum id=\"onoff\"><value x=\"0\" y=\"off\"/><value x=\"1\" y=\"on\"/></enum>"
			+ "<float id=\"EngineSpeed\" lower=\"0\" upper=\"8031.875\" precision=\"0.125\"/>"
			+ "<integer id=\"torque\" lower=\"-125\" upper=\"125\"/><status id=\"starter\" enum=\"onoff\"/>"
			+ "<integer-hex id=\"hexbyte\" lower=\"0\" upper=\"FF\"/><string id=\"name\"/><integer id=\"cond\"/><integer id=\"mode\"/>"
			+ "<assignment parameter=\"EngineSpeed\" group=\"EEC1\" position=\"24:16\" resolution=\"0.125\" offset=\"-2\"/>"
			+ "<assignment parameter=\"torque\" group=\"EEC1\" position=\"16:8\" offset=\"-125\"/>"
			+ "<assignment parameter=\"starter\" group=\"EEC1\" position=\"4:2\"/>"
			+ "<assignment parameter=\"hexbyte\" group=\"EEC1\" position=\"16:8\"/>"
			+ "<assignment parameter=\"name\" group=\"VIN\" position=\"0\"/>"
			+ "<assignment parameter=\"mode\" group=\"EEC1\" position=\"48:8\"/>"
			+ "<assignment parameter=\"cond\" group=\"EEC1\" position=\"40:8\" switch=\"48:8\" case=\"12\"/>"
			+ "</candy-decoder>";

	static final String VERSION2 = "<candy-decoder name=\"demo\">"
			+ "<group id=\"EEC1\"><can id=\"0CF00400\" mask=\"FFFFFFFF\"/></group><group id=\"VIN\"><can id=\"18FEF100\" mask=\"FFFFFFFF\"/></group>"
			+ "<range name=\"onoff\" type=\"status\"><status x=\"0\" y=\"off\"/><status x=\"1\" y=\"on\"/></range>"
			+ "<parameter name=\"EngineSpeed\"><range type=\"float\"><limit lower=\"0\" upper=\"8031.875\"/><convert offset=\"-2\" resolution=\"0.125\"/></range><group id=\"EEC1\" position=\"24:16\"/></parameter>"
			+ "<parameter name=\"torque\"><range type=\"integer\"><limit lower=\"-125\" upper=\"125\"/><convert offset=\"-125\"/></range><group id=\"EEC1\" position=\"16:8\"/></parameter>"
			+ "<parameter name=\"starter\"><range name=\"onoff\"/><group id=\"EEC1\" position=\"4:2\"/></parameter>"
			+ "<parameter name=\"hexbyte\"><range type=\"integer-hex\" length=\"8\"/><group id=\"EEC1\" position=\"16:8\"/></parameter>"
			+ "<parameter name=\"name\"><range type=\"ascii\"/><group id=\"VIN\" position=\"0\"/></parameter>"
			+ "<parameter name=\"mode\"><range type=\"integer\"/><group id=\"EEC1\" position=\"48:8\"/></parameter>"
			+ "<parameter name=\"cond\"><range type=\"integer\"/><group id=\"EEC1\" position=\"40:8\" switch=\"48:8\" case=\"12\"/></parameter>"
			+ "</candy-decoder>";

	static final String VERSION1 = "<candy-decoder reference=\"demo\">"
			+ "<range name=\"onoff\" type=\"status\"><status x=\"0\" y=\"off\"/><status x=\"1\" y=\"on\"/></range>"
			+ "<parameter-group name=\"EEC1\"><can id=\"0CF00400\" mask=\"FFFFFFFF\"/><field length=\"4\"/>"
			+ "<field length=\"2\"><parameter name=\"starter\"><range name=\"onoff\"/></parameter></field><field length=\"10\"/>"
			+ "<field length=\"8\"><parameter name=\"torque\"><range type=\"integer\"><limit lower=\"-125\" upper=\"125\"/><convert offset=\"-125\"/></range></parameter>"
			+ "<parameter name=\"hexbyte\"><range type=\"integer-hex\"><limit upper=\"FF\"/></range></parameter></field>"
			+ "<field length=\"16\"><parameter name=\"EngineSpeed\"><range type=\"float\"><limit lower=\"0\" upper=\"8031.875\"/><convert offset=\"-2\" resolution=\"0.125\"/></range></parameter></field>"
			+ "<field length=\"8\" switch=\"mode\"><parameter name=\"cond\" case=\"18\"><range type=\"integer\"/></parameter></field>"
			+ "<field length=\"8\"><parameter name=\"mode\"><range type=\"integer\"/></parameter></field>"
			+ "</parameter-group>"
			+ "<parameter-group name=\"VIN\"><can id=\"18FEF100\" mask=\"FFFFFFFF\"/><field><parameter name=\"name\"><range type=\"ascii\"/></parameter></field></parameter-group>"
			+ "</candy-decoder>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A list of bus1_S1 at utc seconds; identifierData holds pairs of a Long identifier and its
	 * byte[].
	 */
	public static CanList canList(long utc, Object... identifierData) {
		// Reads the arguments in pairs; a repeated identifier keeps its last data, and an odd
		// count throws on the missing data.
		final TreeMap<Long, byte[]> map = new TreeMap<>();
		for (int i = 0; i < identifierData.length; i += 2) map.put((Long) identifierData[i], (byte[]) identifierData[i + 1]);
		// Converts UTC seconds to the milliseconds that Date expects.
		return new CanList(new Mobile("bus1", "S1"), new Date(utc * 1000L), map);
	}

	/**
	 * A decoder of the one file candy-decoder-demo.xml with the given text, in a new folder.
	 */
	public static Decoder createDecoder(TemporaryFolder folder, String decoderText) throws Exception {
		// Uses a fresh folder on every call, so several decoders in one test do not overwrite each
		// other.
		final File decoderFolder = folder.newFolder();
		TestFiles.write(new File(decoderFolder, "candy-decoder-demo.xml"), decoderText);
		return new Decoder(decoderFolder.toURI().toURL());
	}

	static String decode(Decoder decoder, CanList canList) {
		// Extracts the values in NAMES order and prints them with Arrays.toString, so missing
		// values show as null.
		return Arrays.toString(decoder.getValueExtractor(NAMES).listValues(canList));
	}

	/**
	 * Speed 8016 * 0.125 - 2, torque 150 - 125, starter 1 (on), mode 0x12, so cond is read; the
	 * string ends at its zero byte.
	 */
	static void assertDecodes(Decoder decoder) {
		// Traces the bytes: 150 gives torque 150 - 125 = 25, and as hexbyte the same byte prints
		// as 96, its hex form; bytes 0x50 and 0x1F form 0x1F50 = 8016 for the speed; the mode byte
		// 0x12 selects cond, which reads 43.
		assertEquals("[1000.000, 25, on, 96, AB, 43]", decode(decoder, canList(0,
				0x0CF00400L, bytes(0x10, 0, 150, 0x50, 0x1F, 43, 0x12, 0), 0x18FEF100L, bytes(0x41, 0x42, 0, 0x43))));
		// another mode leaves cond out; speed and torque outside their bounds give no value
		assertEquals("[null, null, off, FF, null, null]", decode(decoder, canList(0,
				0x0CF00400L, bytes(0x00, 0, 0xFF, 0xFF, 0xFF, 43, 0, 0))));
	}

	@Test
	public void version3() throws Exception {
		assertDecodes(createDecoder(folder, VERSION3));
	}

	@Test
	public void version2() throws Exception {
		assertDecodes(createDecoder(folder, VERSION2));
	}

	@Test
	public void version1() throws Exception {
		assertDecodes(createDecoder(folder, VERSION1));
	}

	/**
	 * A folder listed by its FileList.xml is downloaded, and its version 1 and 2 files rewritten
	 * as version 3 decode the same values.
	 */
	@Test
	public void downloadedAndConvertedDecoderDecodesTheSameValues() throws Exception {
		for (String decoderText : new String[] { VERSION1, VERSION2 }) {
			final File original = folder.newFolder(), copy = folder.newFolder(), converted = folder.newFolder();
			TestFiles.write(new File(original, "candy-decoder-demo.xml"), decoderText);
			// other.xml is listed too, yet the copy ends up holding only the decoder file and
			// FileList.xml.
			TestFiles.write(new File(original, "other.xml"), "<other/>");
			FileList.createFileList(original.listFiles()).write(new File(original, "FileList.xml"));
			final DecoderFolder decoderFolder = new DecoderFolder(original.toURI().toURL());
			assertTrue(decoderFolder.download(copy));
			final String[] names = copy.list();
			Arrays.sort(names);
			assertEquals("[FileList.xml, candy-decoder-demo.xml]", Arrays.toString(names));
			assertArrayEquals(Files.readAllBytes(new File(original, "candy-decoder-demo.xml").toPath()),
					Files.readAllBytes(new File(copy, "candy-decoder-demo.xml").toPath()));
			// an unchanged list is not downloaded again
			assertFalse(decoderFolder.download(copy));
			// Writes the downloaded formats rewritten as format 3 into a third folder, which is
			// then loaded as a fresh Decoder.
			decoderFolder.convert(converted);
			assertTrue(TestFiles.read(new File(converted, "candy-decoder-demo.xml")).contains("version=\"3\""));
			assertDecodes(new Decoder(converted.toURI().toURL()));
		}
	}

	/**
	 * A listed decoder file that cannot be read is left out of the conversion, and the others
	 * are written.
	 */
	@Test
	public void conversionSkipsAnUnreadableDecoderFile() throws Exception {
		final File original = folder.newFolder(), converted = folder.newFolder();
		// The file is cut off after its opening tag, so it cannot be read.
		TestFiles.write(new File(original, "candy-decoder-broken.xml"), "<candy-decoder");
		TestFiles.write(new File(original, "candy-decoder-demo.xml"), VERSION2);
		FileList.createFileList(original.listFiles()).write(new File(original, "FileList.xml"));
		new DecoderFolder(original.toURI().toURL()).convert(converted);
		// Only the readable decoder file is written; FileList.xml is not copied into the converted
		// folder.
		assertEquals("[candy-decoder-demo.xml]", Arrays.toString(converted.list()));
	}
}
