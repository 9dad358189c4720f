/*
 * Checks that the filelist command writes FileList.xml naming only the candy-decoder-*.xml files
 * of a folder, with their size and checksum. It then checks that cat loads a decoder over HTTP
 * through that list, taking parameters from both files; WebServer serves the temporary root, so
 * the decoder URL ends in /decoder.
 */
import static com.weltetia.candy.TestFiles.write;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;

import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.io.Recording;
import com.weltetia.candy.util.Files;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The folder then serves as a decoder over http, where FileList.xml names its files.
	 */
	@Test
	public void fileListNamesTheDecoderFiles() throws Exception {
		final File decoder = folder.newFolder("decoder");
		write(new File(decoder, "candy-decoder-a.xml"), CatTest.DECODER);
		write(new File(decoder, "candy-decoder-b.xml"), "<candy-decoder name=\"b\" version=\"3\">"
				+ "<group id=\"VIN\" can=\"18FEF100\" mask=\"FFFFFFFF\"/><string id=\"name\"/>"
				+ "<assignment parameter=\"name\" group=\"VIN\" position=\"0\"/></candy-decoder>");
		write(new File(decoder, "other.xml"), "<other/>");
		// other.xml lacks the candy-decoder- prefix, so the list holds two items, a and then b.
		assertEquals("", Console.run("filelist", decoder.getPath()).err);
		final FileList.Item[] items = new FileList(new File(decoder, "FileList.xml")).list();
		assertEquals(2, items.length);
		for (int i = 0; i < 2; i++) {
			final File file = new File(decoder, "candy-decoder-" + (char) ('a' + i) + ".xml");
			assertEquals(file.getName(), items[i].getName());
			assertEquals(file.length(), items[i].getSize());
			assertEquals(Files.calculateChecksum(file), items[i].getChecksum());
		}
		final File recording = new Recording()
				.list(CatTest.T, 0x0CF00400L, bytes(0x10, 0, 150, 0x40, 0x1F, 0, 0, 0), 0x18FEF100L, bytes(0x41, 0x42))
				.write(folder.newFile("bus1_S1_x.candy"));
		try (WebServer server = new WebServer(folder.getRoot())) {
			// torque comes from file a and name from file b, so both files were loaded. The string
			// of bytes 0x41, 0x42 prints as AB.
			assertEquals("Vehicle\tSerial\tTime\ttorque\tname\nbus1\tS1\t2023-11-14 22:13:20\t25\tAB\n",
					Console.run("cat", "--decoder=http://" + server.getHost() + "/decoder", recording.getPath(), "torque", "name").out);
		}
	}
}
