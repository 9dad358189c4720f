/*
 * Tests that the location extractor decodes position from one CAN group and satellite count, speed
 * and bearing from another. It also checks that the extractor reports a location only after enough
 * fixes have arrived. The lists come from the shared canList helper and are decoded by a decoder
 * written from GPS_DECODER into the temporary folder. The extractor keeps the latest location per
 * mobile, which getRecent and listRecent read.
 */
package com.weltetia.candy.position;

import static com.weltetia.candy.decode.DecoderTest.canList;
import static com.weltetia.candy.decode.DecoderTest.createDecoder;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.io.Mobile;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MobileLocationExtractorTest {
	/**
	 * Latitude and longitude are 32-bit values at 0.000001 degree per unit in group 18FEF300, and
	 * the other three parameters come from 18FEF400.
	 */
	static final String GPS_DECODER = "<candy-decoder name=\"gps\" version=\"3\">"
			+ "<group id=\"GPS\" can=\"18FEF300\" mask=\"FFFFFFFF\"/><group id=\"GPS2\" can=\"18FEF400\" mask=\"FFFFFFFF\"/>"
			+ "<float id=\"GpsLatitude\" precision=\"0.000001\"/><float id=\"GpsLongitude\" precision=\"0.000001\"/>"
			+ "<integer id=\"GpsSatelliteCount\"/><integer id=\"GpsSpeed\"/><float id=\"GpsBearing\"/>"
			+ "<assignment parameter=\"GpsLatitude\" group=\"GPS\" position=\"0:32\" resolution=\"0.000001\"/>"
			+ "<assignment parameter=\"GpsLongitude\" group=\"GPS\" position=\"32:32\" resolution=\"0.000001\"/>"
			+ "<assignment parameter=\"GpsSatelliteCount\" group=\"GPS2\" position=\"0:8\"/>"
			+ "<assignment parameter=\"GpsSpeed\" group=\"GPS2\" position=\"8:8\"/>"
			+ "<assignment parameter=\"GpsBearing\" group=\"GPS2\" position=\"16:32\"/></candy-decoder>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A standing vehicle at 48.1 N 11.5 E, seen by 7 satellites.
	 */
	@Test
	public void locationAfterSixFixesOneSecondApart() throws Exception {
		final MobileLocationExtractor extractor = new MobileLocationExtractor(createDecoder(folder, GPS_DECODER));
		final byte[] gps = bytes(0xA0, 0xF2, 0xDD, 0x02, 0xE0, 0x79, 0xAF, 0x00); // 48100000, 11500000
		// Seven satellites and a speed byte of 0.
		final byte[] gps2 = bytes(7, 0, 0, 0, 0, 0);
		// The five lists from second 100 to 104 give no location yet.
		for (long utc = 100; utc < 105; utc++)
			assertNull(extractor.extract(canList(utc, 0x18FEF300L, gps, 0x18FEF400L, gps2)).getLocation());
		// The sixth list, at second 105, is the first to yield a location.
		final MobileLocation mobileLocation = extractor.extract(canList(105, 0x18FEF300L, gps, 0x18FEF400L, gps2));
		// A distance under 1 allows for rounding in the decoded degrees.
		assertTrue(mobileLocation.getLocation().getDistanceTo(new Location(48.1, 11.5, Angle.Unit.DEG)) < 1);
		assertEquals(Double.valueOf(0), mobileLocation.getSpeed());
		// The mobile name is the one carried by the lists that canList builds.
		assertEquals("bus1_S1", mobileLocation.getMobile().toString());
		// a vehicle not seen yet has no location and takes no place in the list
		assertNull(extractor.getRecent(new Mobile("bus2", "S9")));
		// Only bus1 has been seen, so one entry is listed.
		assertEquals(1, extractor.listRecent().length);
	}
}
