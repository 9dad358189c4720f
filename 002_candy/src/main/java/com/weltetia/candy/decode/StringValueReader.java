/*
 * Reads raw bytes from CAN data, filters and remaps them one by one, decodes them with a
 * configurable character set and passes the text to a StringParameter. Byte conversions and
 * nulling bytes are registered before reading. The listing helpers expose them as two-digit hex
 * strings.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.util.CandyException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StringValueReader extends ConditionalValueReader {

	private final String encoding;

	private static String toByteString(Integer x, String defaultValue) {
		if (x == null) {
			return defaultValue;
		}
		else {
			// Masks to the low 8 bits and prints two uppercase hex digits: 10 gives "0A", and -1
			// gives "FF".
			return String.format("%02X", 0xFF & x);
		}
	}

	private final Map<Integer, Integer> byteMap = new HashMap<>();
	private final Set<Integer> nullingBytes = new HashSet<>();

	StringValueReader(Parameter parameter,
		CanDataReader canDataReader, String groupIdentifier, String encoding)
		throws CandyException
	{
		super(parameter, canDataReader, groupIdentifier);
		if (!(parameter instanceof StringParameter)) {
			throw new CandyException("ValueReader Parameter mismatch");
		}
		if (encoding == null) {
			this.encoding = "UTF-8";
		}
		else {
			this.encoding = encoding;
		}
	}

	void addByteConversion(int x, Integer y) {
		byteMap.put(x, y);
	}

	void addNullingByte(int x) {
		nullingBytes.add(x);
	}

	private String convert(byte[] xs) {
		List<Integer> yList = new ArrayList<>();
		for (int n = 0; n < xs.length; n++) {
			int x = 0xFF & xs[n];
			// A 0xFF byte or any registered nulling byte invalidates the whole field, and a zero
			// byte ends the text. A mapped byte is replaced, or dropped if mapped to null, and
			// every other byte passes through. Example: 41 42 00 43 yields "AB".
			if (x == 0xFF || nullingBytes.contains(x)) {
				return null;
			}
			else if (x == 0) {
				break;
			}
			else if (byteMap.containsKey(x)) {
				Integer y = byteMap.get(x);
				if (y != null) {
					yList.add(y);
				}
			}
			else {
				yList.add(x);
			}
		}

		byte[] ys = new byte[yList.size()];
		for (int i = 0; i < ys.length; i++) {
			ys[i] = yList.get(i).byteValue();
		}

		// With UTF-8 the text is returned even when blank. Only other encodings turn blank text
		// into null.
		if (encoding.equals("UTF-8")) {
			return new String(ys, StandardCharsets.UTF_8);
		}

		// An unknown encoding name throws UnsupportedEncodingException, which is an IOException,
		// so the field yields null.
		try {
			String encodedString = new String(ys, encoding);
			String value = new String(encodedString.getBytes("UTF-8"), "UTF-8");
			if (! value.trim().isEmpty()) {
				return value;
			}
			else {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
	}

	public String getEncoding() {
		return encoding;
	}

	String getXByteString(int x) {
		return toByteString(x, null);
	}

	String getYByteString(int x) {
		// Returns "" both for unmapped bytes and for bytes mapped to null, because get cannot tell
		// the two apart.
		return toByteString(byteMap.get(x), "");
	}

	String[] listNullingByteStrings() {
		Integer[] bytes = nullingBytes.toArray(new Integer[0]);
		String[] byteStrings = new String[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			byteStrings[i] = toByteString(bytes[i], null);
		}
		return byteStrings;
	}

	Integer[] listXBytes() {
		return byteMap.keySet().toArray(new Integer[0]);
	}

	@Override
	protected Value readUnconditional(byte[] data) {
		byte[] xs = canDataReader.readBytes(data);
		if (xs != null) {
			String y = convert(xs);
			if (y != null) {
				return getParameter().createValue(y);
			}
		}
		return null;
	}
}
