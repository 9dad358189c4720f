/*
 * Turns one received frame into a typed packet. The first byte picks the packet kind, and a
 * Decoder reads the remaining big-endian fields starting at index 1. CAN-list and report frames
 * carry a 32-bit timestamp followed by identifier/length/data records, which are filtered against
 * the masks given at construction. Vehicle/serial pairs are resolved through a per-interpreter
 * cache, so the same pair yields the same Mobile instance across calls. A ZIP frame is inflated
 * and split into sub-frames, and each sub-frame is interpreted recursively into a ZipPacket;
 * unknown kinds yield null.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class PacketInterpreter {	

	/**
	 * Reads fields in sequence; frameLength, not frame.length, bounds every read, so a larger
	 * reused buffer is accepted. It is an inner class so readCan can reach the outer masks and
	 * identifier caches.
	 */
	private class Decoder {
		private final byte[] frame;
		private int frameIndex;
		private final int frameLength;
		
		Decoder(final byte[] frame, final int frameLength) {
			this.frame = frame;
			this.frameIndex = 1;
			this.frameLength = frameLength;
		}
		
		/**
		 * Hex dump of the whole frame, used only in error messages; for example bytes 0x0A, 0xFF
		 * give "0AFF".
		 */
		private String getFrameString() {
			String frameString = "";
			for (int i = 0; i < frameLength; i++) {
				frameString += String.format("%02X", 0xff & frame[i]);
			}
			return frameString;
		}

		/**
		 * A length of zero or less gives OTHER instead of reading frame[0]; the 0xff mask turns a
		 * byte such as -1 into 255 before lookup.
		 */
		Packet.Type getType() {
			if (frameLength <= 0) {
				return Packet.Type.OTHER;
			}
			return Packet.getType(frame[0] & 0xff);
		}
		
		boolean hasData() {
			return frameIndex < frameLength;
		}
		
		/**
		 * One record is a 4-byte identifier and, if bytes remain, a length byte and that many data
		 * bytes; a trailing identifier with no length, or a length of 0, maps to null data. The
		 * data is read before filtering so a rejected record still consumes its bytes and the next
		 * record starts in the right place.
		 */
		void readCan(Map<Long, byte[]> map) throws CandyException {
			final long identifier = readUINT32();
			byte data[] = null;
			if (hasData()) {
				final int length = readUINT08();
				if (length > 0) {
					data = new byte[length];
					for (int i = 0; i < data.length; i++) {
						data[i] = (byte) readUINT08();
					}
				}
			}
			// With no masks every identifier is kept. Otherwise each identifier is matched against
			// the masks only once, and the verdict is cached in badIdentifiers or goodIdentifiers
			// for the life of the interpreter, so later frames skip the mask loop.
			if (masks.length > 0) {
				if (badIdentifiers.contains(identifier)) {
					return;
				}
				if (!goodIdentifiers.contains(identifier)) {
					boolean isGood = false;
					for (CanIdentifierMask m : masks) {
						if (m.matches(identifier)) {
							isGood = true;
							break;
						}
					}
					if (!isGood) {
						badIdentifiers.add(identifier);
						return;
					} else {
						goodIdentifiers.add(identifier);
					}
				}
			}
			// If one frame repeats an identifier, the later record replaces the earlier one.
			map.put(identifier, data);			
		}
		
		/**
		 * Reads up to a zero byte, which is consumed, or to the end of the frame without throwing.
		 * Bytes that are not letters or digits are dropped, as the encoder does, so "AB-1" arrives
		 * as "AB1"; each byte becomes a char 0 to 255.
		 */
		String readString() {
			String data = new String();
			while (frameIndex < frameLength) {
				final char b = (char)(frame[frameIndex++] & 0xff);
				if (b == 0) {
					return data;
				}
				if (Character.isLetterOrDigit(b)) {
					data = data + b;
				}
			}
			return data;
		}
		
		int readUINT08() throws CandyException {
			// Checks against frameLength so a short frame fails with a hex dump and position
			// instead of reading stale buffer bytes.
			if (frameIndex + 1 > frameLength) {
				throw new CandyException("Out of bounds reading uint08 from frame '" + getFrameString() + "' at " + frameIndex);
			}			
			return frame[frameIndex++] & 0xff;
		}

		/**
		 * Big-endian: bytes 01 02 03 04 give 0x01020304 = 16909060; a long keeps values up to
		 * 0xFFFFFFFF non-negative.
		 */
		long readUINT32() throws CandyException {
			if (frameIndex + 4 > frameLength) {
				throw new CandyException("Out of bounds reading uint32 from frame '" + getFrameString() + "'");
			}			
			long data = (frame[frameIndex++] & 0xff);
			data = (data << 8) | (frame[frameIndex++] & 0xff);
			data = (data << 8) | (frame[frameIndex++] & 0xff);
			data = (data << 8) | (frame[frameIndex++] & 0xff);
			return data;
		}
	}

	private final CanIdentifierMask[] masks;
	private final Set<Long> badIdentifiers = new HashSet<Long>();
	private final Set<Long> goodIdentifiers = new HashSet<Long>();
	
	private static final int ZIP_BUFFER_SIZE = 64 * 1024;
	
	/**
	 * Vehicle to serial to Mobile.
	 */
	private final Map<String, Map<String, Mobile>> mobileMap = new HashMap<String, Map<String, Mobile>>();

	PacketInterpreter(final CanIdentifierMask... masks) {
		super();
		this.masks = masks;
	}

	/**
	 * Creates missing levels on demand, so any pair, including empty strings, maps to one Mobile
	 * for as long as this interpreter lives.
	 */
	final Mobile getMobile(final String vehicle, final String serial) {
		Map<String, Mobile> serialMap = mobileMap.get(vehicle);
		if (serialMap == null) {
			serialMap = new HashMap<String, Mobile>();
			mobileMap.put(vehicle, serialMap);
		}
		Mobile mobile = serialMap.get(serial);
		if (mobile == null) {
			mobile = new Mobile(vehicle, serial);
			serialMap.put(serial, mobile);
		}
		return mobile;
	}
	
	Packet interpret(final byte[] frame, final int frameLength) throws CandyException {
		final Decoder decoder = new Decoder(frame, frameLength);
		if (decoder.getType() == Packet.Type.CAN_LIST) {
			final CanListPacket packet = new CanListPacket();
			// The timestamp precedes the records; a frame shorter than 5 bytes throws here.
			packet.mobileUTC = decoder.readUINT32();
			while (decoder.hasData()) {
				decoder.readCan(packet.map);
			}
			return packet;
		}
		if (decoder.getType() == Packet.Type.MOBILE_LIST) {
			final MobileListPacket packet = new MobileListPacket();
			// Each vehicle/serial pair becomes one list entry; if the frame ends after a vehicle,
			// its serial is the empty string.
			while (decoder.hasData()) {
				final String vehicle = decoder.readString();
				final String serial = decoder.readString();
				final Mobile mobile = getMobile(vehicle, serial);
				packet.list.add(mobile);
			}
			return packet;
		}
		// All three report kinds share one layout: vehicle, serial, timestamp, then CAN records;
		// the packet keeps which kind it was.
		if ((decoder.getType() == Packet.Type.REPORT) || (decoder.getType() == Packet.Type.REPORT_COMPLETE) || (decoder.getType() == Packet.Type.REPORT_DIFF)) { 
			final MobileCanListPacket packet = new MobileCanListPacket(decoder.getType());
			final String vehicle = decoder.readString();
			final String serial = decoder.readString();
			packet.mobile = getMobile(vehicle, serial);
			packet.mobileUTC = decoder.readUINT32();
			while (decoder.hasData()) {
				decoder.readCan(packet.map);
			}
			return packet;			
		}
		if (decoder.getType() == Packet.Type.FILE_HEADER) {
			final FileHeaderPacket packet = new FileHeaderPacket();
			packet.version = decoder.readUINT08();
			// Any byte other than 1 means REPEATING; generateFileHeader writes 1 for changes-only.
			packet.connectMode = (decoder.readUINT08() == 1) ? FileHeaderPacket.ConnectMode.CHANGES_ONLY : FileHeaderPacket.ConnectMode.REPEATING;
			return packet;
		}
		if (decoder.getType() == Packet.Type.ZIP) {
			final Inflater inflater = new Inflater();
			// Everything after the type byte is the deflated payload.
			inflater.setInput(frame, 1, frameLength - 1);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(ZIP_BUFFER_SIZE);			
			try {
				while (!inflater.finished()) {
					final byte[] buf = new byte[ZIP_BUFFER_SIZE];
					final int count = inflater.inflate(buf);
					// A zero count before finished means the inflater needs more input or a
					// dictionary; without this throw the loop would spin forever.
					if (count > 0) {
						byteArrayOutputStream.write(buf, 0, count);
					} else {
						throw new CandyException("Cannot unzip");
					}
				}
				byteArrayOutputStream.close();
			} catch (CandyException e) {
				throw new CandyException("Failed to decompress packet " + e.getMessage());
			} catch (DataFormatException e) {
				throw new CandyException("Failed to decompress packet " + e.getMessage());
			} catch (IOException e) {
				throw new CandyException("Failed to decompress packet " + e.getMessage());
			} finally {
				// end releases the inflater's native memory on success and on every error path.
				inflater.end();
			}
			final byte[] byteStreamArray = byteArrayOutputStream.toByteArray();
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteStreamArray);
			// The inflated bytes use the same framing as the TCP stream, so FrameReader splits
			// them into sub-frames.
			final FrameReader frameReader = new FrameReader(byteArrayInputStream, ZIP_BUFFER_SIZE);
			final List<Packet> packets = new ArrayList<Packet>();					
			byte[] subFrame;
			while ((subFrame = frameReader.read()) != null) {
				final Packet p = interpret(subFrame, subFrame.length);
				// Sub-frames of unknown kind are dropped; a nested ZIP sub-frame is itself
				// unpacked by the recursion.
				if (p == null) {
					continue;
				}
				packets.add(p);
			}
			return new ZipPacket(packets.toArray(new Packet[] {}));
		}
		return null;
	}
}
