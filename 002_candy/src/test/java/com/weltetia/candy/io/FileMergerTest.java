/*
 * Tests the two file mergers, which combine recordings of one mobile into a target so that each
 * second appears once and in time order. writeInputs builds two overlapping recordings, one plain
 * and one gzip. readAll reads a target back as a string of seconds, with + marking a list of more
 * than one identifier. FileMerger1 is bound to its target when built and checks it then, while
 * FileMerger2 takes its target only at write.
 */
package com.weltetia.candy.io;

import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.util.CandyException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMergerTest {
	static final Mobile MOBILE = new Mobile("bus1", "S1");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String readAll(File file, boolean isZipped) throws Exception {
		final FileReader reader = new FileReader(MOBILE, file, isZipped);
		final StringBuilder lists = new StringBuilder();
		// Timestamps are in milliseconds, so dividing by 1000 gives back the seconds the
		// recordings were built with.
		for (CanList canList; (canList = reader.read()) != null;)
			lists.append(canList.getTimestamp().getTime() / 1000).append(canList.listIdentifiers().length > 1 ? "+ " : " ");
		reader.close();
		return lists.toString();
	}

	/**
	 * The first recording holds the seconds 10, 11 and 13, the second 11, 12 and 14; the lists of
	 * second 12 carry two identifiers, all others one.
	 */
	File[] writeInputs() throws Exception {
		return new File[] {
				new Recording().list(10, 1L, bytes(1)).list(11, 1L, bytes(2)).list(13, 1L, bytes(4))
						.write(new File(folder.getRoot(), "a.candy")),
				new Recording().list(11, 1L, bytes(2)).list(12, 1L, bytes(3), 2L, bytes(9)).list(14, 1L, bytes(5))
						.write(new File(folder.getRoot(), "b.candy.gz")) };
	}

	@Test
	public void fileMerger1WritesEachSecondOnceInTimeOrder() throws Exception {
		final File[] inputs = writeInputs();
		final File target = new File(folder.getRoot(), "merged.candy");
		final FileMerger1 merger = new FileMerger1(MOBILE, target);
		// All three seconds of the first input are new, so 3 are merged.
		assertEquals(3, merger.merge(inputs[0], false, false));
		// The second argument is true because b.candy.gz is compressed. Its second 11 is already
		// present, leaving only 12 and 14 to merge.
		assertEquals(2, merger.merge(inputs[1], true, false));
		assertTrue(merger.write());
		// Second 11 appears only once, and second 12 keeps both of its identifiers.
		assertEquals("10 11 12+ 13 14 ", readAll(target, false));
	}

	/**
	 * A target whose second frame is too long to read is refused, so no write drops the list
	 * after it.
	 */
	@Test
	public void fileMerger1RefusesATargetThatItCannotReadToItsEnd() throws Exception {
		// 300 pairs of an identifier and 255 bytes make the second list a payload of 78005 bytes
		// before escaping.
		final Object[] large = new Object[600];
		for (int i = 0; i < large.length; i += 2) {
			large[i] = Long.valueOf(i);
			large[i + 1] = new byte[255];
		}
		final File target = new Recording().list(10, 1L, bytes(1)).list(11, large).list(12, 1L, bytes(3))
				.write(new File(folder.getRoot(), "merged.candy"));
		final long length = target.length();
		// Building the merger must fail before it writes anything.
		assertThrows(CandyException.class, () -> new FileMerger1(MOBILE, target));
		// An unchanged length shows that the target was left as it was.
		assertEquals(length, target.length());
	}

	@Test
	public void fileMerger2WritesChangesOnlyThatReadBackWhole() throws Exception {
		final File[] inputs = writeInputs();
		final File target = new File(folder.getRoot(), "merged.candy.gz");
		final FileMerger2 merger = new FileMerger2(MOBILE);
		merger.merge(inputs[0], false, false);
		merger.merge(inputs[1], true, false);
		// The target is read back as compressed, since its name ends in .gz.
		assertTrue(merger.write(target));
		assertEquals("10 11 12+ 13 14 ", readAll(target, true));
	}
}
