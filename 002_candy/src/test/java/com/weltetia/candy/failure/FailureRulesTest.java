/*
 * Tests how failure codes are taken from CAN lists and matched to texts. It covers an engine-speed
 * validator that holds lists back for a window, decoders for DM1, Evobus and EvoEvent messages,
 * and failure texts loaded from a tab-separated file by locale. The decoder tests build their
 * input by hand as parallel arrays of identifiers and payloads. They compare results through
 * describe, which sorts the returned array in place, so later index-based assertions see the
 * failures in identifier order.
 */
package com.weltetia.candy.failure;

import static com.weltetia.candy.TestFiles.writeURL;
import static com.weltetia.candy.decode.DecoderTest.canList;
import static com.weltetia.candy.decode.DecoderTest.createDecoder;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.data.failure.EcuIdentifier;
import com.weltetia.candy.data.failure.FailureData;
import com.weltetia.candy.data.failure.FailureTextFinder;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.util.Locale;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FailureRulesTest {
	/**
	 * Reads EngineSpeed as 16 bits starting at bit 24 of group EEC1, at 0.125 per unit, which is
	 * why engine scales rpm by 8.
	 */
	static final String ENGINE_DECODER = "<candy-decoder name=\"engine\" version=\"3\">"
			+ "<group id=\"EEC1\" can=\"0CF00400\" mask=\"FFFFFFFF\"/><float id=\"EngineSpeed\"/>"
			+ "<assignment parameter=\"EngineSpeed\" group=\"EEC1\" position=\"24:16\" resolution=\"0.125\"/></candy-decoder>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Puts rpm times 8 into bytes 3 and 4, low byte first. For 1000 rpm the raw 8000 is 0x1F40,
	 * giving 0x40 then 0x1F; the casts in bytes keep only the low eight bits of each value.
	 */
	static CanList engine(long utc, int rpm) {
		return canList(utc, 0x0CF00400L, bytes(0, 0, 0, rpm * 8, rpm * 8 >> 8, 0, 0, 0));
	}

	static String describe(AbstractFailure... failures) {
		// Sorting in place reorders the caller's array, which the DM1 and Evobus tests rely on
		// when they index failures after describing them.
		Arrays.sort(failures, Comparator.comparing(AbstractFailure::getIdentifier));
		final StringBuilder builder = new StringBuilder();
		// A trailing ! marks a failure that isValid rejects, so the expected strings show validity
		// next to each identifier.
		for (AbstractFailure failure : failures) builder.append(failure.getIdentifier()).append(failure.isValid() ? " " : "! ");
		return builder.toString();
	}

	/**
	 * Feeds lists from first to last at the given speed; all but the last must be held back.
	 */
	static CanList feed(EngineSpeedValidator validator, long first, long last, int rpm) {
		for (long utc = first; utc < last; utc++) assertNull(validator.validate(engine(utc, rpm)));
		return validator.validate(engine(last, rpm));
	}

	@Test
	public void engineSpeedWindowHandsBackTheListNineSecondsOlder() throws Exception {
		final EngineSpeedValidator validator = new EngineSpeedValidator(
				new EngineSpeedExtractor(createDecoder(folder, ENGINE_DECODER)), 10);
		// Ten lists, seconds 0 to 9, fill the window of 10, and the list from second 0 comes out;
		// timestamps are in milliseconds.
		assertEquals(0L, feed(validator, 0, 9, 1000).getTimestamp().getTime());
		// Once the window is full, each new list releases the one nine seconds older: second 10
		// hands back second 1.
		assertEquals(1000L, validator.validate(engine(10, 1000)).getTimestamp().getTime());
		// a gap of two seconds starts the window again
		assertEquals(12000L, feed(validator, 12, 21, 1000).getTimestamp().getTime());
		// below 200 rpm nothing passes, and the window starts again after it
		assertNull(validator.validate(engine(22, 199)));
		// At exactly 200 rpm lists pass again, after a fresh window from second 23 to 32.
		assertEquals(23000L, feed(validator, 23, 32, 200).getTimestamp().getTime());
	}

	@Test
	public void dm1Decoding() {
		// The first identifier ends in 00 and the second in 17, and these become the ECU part of
		// each failure identifier.
		final DM1.Failure[] failures = new DM1.Decoder().listFailures(new long[] { 0x18FECA00L, 0x8FFECA17L },
				new byte[][] {
						// lamps, SPN 110 FMI 3 x5, SPN 65827 FMI 4 without counter, a code of another conversion method
						bytes(0x44, 0xFF, 0x6E, 0x00, 0x03, 0x05, 0x23, 0x01, 0x24, 0x7F, 0x6F, 0x00, 0x02, 0x85),
						bytes(0x00, 0xFF, 0, 0, 0, 0, 0xFF, 0xFF) });
		// The message from 17, with SPN and FMI of zero, is still listed but is not valid.
		assertEquals("dm-00-110-3 dm-00-65827-4 dm-17-0-0! ", describe(failures));
		// Because describe sorted the array, index 0 is SPN 110 and index 1 is SPN 65827.
		assertEquals(Integer.valueOf(5), failures[0].getOccurrenceCounter());
		assertNull(failures[1].getOccurrenceCounter());
		final DM1.Ecu ecu = failures[0].getEcu();
		assertEquals(DM1.LampStatus.ON, ecu.getMalfunctionIndicatorLamp());
		assertEquals(DM1.LampStatus.OFF, ecu.getRedStopLamp());
		assertEquals(DM1.LampStatus.ON, ecu.getAmberWarningLamp());
		// a compound message must be 6 + 4n bytes long
		assertEquals("", describe(new DM1.Decoder().listFailures(new long[] { 0x18FECA00L },
				new byte[][] { bytes(0, 0xFF, 0x6E, 0x00, 0x03, 0x05, 1, 2, 3, 4, 5, 6) })));
		// and the next message of its ECU is decoded
		assertEquals("dm-00-110-3 ", describe(new DM1.Decoder().listFailures(new long[] { 0x18FECA00L, 0x18FECA00L },
				new byte[][] { bytes(0, 0xFF, 0x6E, 0x00, 0x03, 0x05, 1, 2, 3, 4, 5, 6), bytes(0, 0xFF, 0x6E, 0x00, 0x03, 0x05) })));
	}

	@Test
	public void evobusDecoding() {
		// The middle byte of each identifier, 12 or 25 here, becomes the ECU part of the
		// identifier. The last three entries are left out: one for its state, one for the DM1
		// group, one for its low byte of 0.
		final long[] identifiers = { 0x8FFE1203L, 0x8FFE2501L, 0x8FFE1204L, 0x8FFECA12L, 0x8FFE1200L };
		final Evobus.Failure[] failures = new Evobus.Decoder().listFailures(identifiers, new byte[][] {
				bytes(0x34, 0x12, 0x05, 0x41, 0x02), // code 0x1234 in environment 5, active
				bytes(0x34, 0x12, 0x05, 0x01, 0xFF), // ECU 25 sends a three byte code, inactive
				bytes(0x35, 0x12, 0xFF, 0x81, 0x00), // no valid state
				bytes(0x36, 0x12, 0x05, 0x41, 0x02), // DM1 identifier
				bytes(0x37, 0x12, 0x05, 0x41, 0x02) }); // low byte 0
		// The three-byte code 05 12 34, read low byte first, is 0x051234, that is 332340, and it
		// carries no environment suffix; 0x1234 is 4660.
		assertEquals("evo-12-4660-5 evo-25-332340 ", describe(failures));
		assertTrue(failures[0].isActive());
		assertEquals(Integer.valueOf(2), failures[0].getOccurrenceCounter());
		assertFalse(failures[1].isActive());
		assertNull(failures[1].getOccurrenceCounter());
		// Neither a DM1 identifier nor one with low byte 0 counts as an Evobus identifier.
		assertFalse(Evobus.hasMatchingIdentifiers(new long[] { 0x8FFECA12L, 0x8FFE1200L }));
	}

	@Test
	public void evoEventIsHeldForSixteenListsAfterItsReport() {
		final EvoEvent.Decoder decoder = new EvoEvent.Decoder();
		// The last two bytes, 0x34 and 0x12, read low byte first, give event code 4660.
		assertEquals("evoe-4660 ", describe(decoder.listFailures(new long[] { 0x18FF7747L },
				new byte[][] { bytes(0, 0, 0, 0, 0, 0, 0x34, 0x12) })));
		// Calls with no data keep reporting the event: sixteen of them still list it, and the
		// seventeenth no longer does.
		for (int i = 0; i < 16; i++) assertEquals("evoe-4660 ", describe(decoder.listFailures(new long[0], new byte[0][])));
		assertEquals("", describe(decoder.listFailures(new long[0], new byte[0][])));
	}

	@Test
	public void textsInTheFirstLanguageThatARowHas() throws Exception {
		// Columns after FMI are locales, and an empty cell means there is no text in that
		// language.
		final URL url = writeURL(new File(folder.getRoot(), "DM1Failure_engine.csv"), "System\tECU\tSPN\tFMI\ten_GB\tde_DE\tfr_FR\n"
				+ "engine\tH00\t110\t3\tCoolant hot\tK\u00fchlmittel hei\u00df\t\n"
				+ "engine\tH00\t111\t1\tCoolant low\t\t\n"
				+ "engine\tH00\t112\t1\t\t\tHuile\n");
		final FailureData failureData = new FailureData(url);
		// The order gives preference: German first, then English where the German cell is empty.
		failureData.restrictLocales(Locale.GERMAN, Locale.ENGLISH);
		FailureTextFinder finder = failureData.getFailureTextFinder();
		final EcuIdentifier ecu = new EcuIdentifier(0);
		assertEquals("K\u00fchlmittel hei\u00df", finder.getDM1Text(ecu, 110, 3).toString());
		assertEquals("Coolant low", finder.getDM1Text(ecu, 111, 1).toString());
		// a row with no text in the languages asked for is not loaded
		assertNull(finder.getDM1Text(ecu, 112, 1));
		// After restricting again, a fresh finder is taken so that the new locale order applies.
		failureData.restrictLocales(Locale.ENGLISH);
		finder = failureData.getFailureTextFinder();
		assertEquals("Coolant hot", finder.getDM1Text(ecu, 110, 3).toString());
		// getSystem gives the first column of the row.
		assertEquals("engine", finder.getDM1Text(ecu, 110, 3).getSystem());
	}
}
