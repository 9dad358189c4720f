/*
 * Collects CAN lists keyed by their timestamp in whole seconds, starting from what the target file
 * already holds, and writes the new ones back to it. The constructor reads the target into
 * originalMap. Each merge call reads one source file and stages new or changed lists in addMap.
 * write then does one of two things: it appends only addMap to the target, or it rewrites the
 * target as a header followed by the union of both maps in key order. Append is chosen only when
 * the target held lists, its last header was not CHANGES_ONLY, and the two maps share no key.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

public class FileMerger1 {
	private static final int ENCODE_BUFFER_SIZE = 16384;

	/**
	 * Returns true only when no key appears in both maps. Two empty maps count as exclusive.
	 */
	private static boolean areExclusive(Map<Long, CanList> a, Map<Long, CanList> b) {
		for (Long key : a.keySet()) {
			if (b.containsKey(key)) {
				return false;
			}
		}
		for (Long key : b.keySet()) {
			if (a.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	private final Mobile mobile;
	private final File targetFile;
	/**
	 * Fixed by the constructor: false when the target was missing or yielded no lists, or when its
	 * last header announced CHANGES_ONLY.
	 */
	private final boolean allowAppend;
	private final TreeMap<Long, CanList> originalMap = new TreeMap<>();
	/**
	 * A key present in both maps means the staged list replaces the original at write time.
	 */
	private final TreeMap<Long, CanList> addMap = new TreeMap<>();

	/**
	 * A target file that cannot be read to its end throws, as a later write would drop the lists
	 * not read.
	 */
	public FileMerger1(Mobile mobile, File targetFile) throws CandyException {
		this.mobile = mobile;
		this.targetFile = targetFile;
		boolean wasDiffing = false;
		if (this.targetFile != null && targetFile.isFile()) {
			FileReader fileReader = new FileReader(this.mobile, this.targetFile, false);
			try {
				for (;;) {
					CanList canList = fileReader.read();
					if (canList == null) {
						wasDiffing
								= fileReader.getConnectMode() == FileHeaderPacket.ConnectMode.CHANGES_ONLY;
						break;
					}
					// Milliseconds are cut to whole seconds, e.g. 12,345,678 ms gives key 12,345,
					// so two lists in the same second share a key and the later one read wins.
					long key = canList.getTimestamp().getTime() / 1000L;
					originalMap.put(key, canList);
				}
			} finally {
				fileReader.close();
			}
		}
		allowAppend = originalMap.isEmpty() ? false : !wasDiffing;
	}

	/**
	 * Originals are put first so that a staged list replaces the original with the same key.
	 */
	private TreeMap<Long, CanList> merge() {
		TreeMap<Long, CanList> map = new TreeMap<>();
		for (Map.Entry<Long, CanList> e : originalMap.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}
		for (Map.Entry<Long, CanList> e : addMap.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}
		return map;
	}

	/**
	 * Returns how many times addMap changed. With overwrite, a differing list replaces whatever is
	 * at its key; without it, the first list seen for a key is kept and later ones are skipped.
	 */
	public int merge(File file, boolean isZipped, boolean overwrite) throws CandyException {
		FileReader fileReader = new FileReader(mobile, file, isZipped);
		CanList canList;
		long key;
		int n = 0;
		try {
			if (overwrite) {
				while ((canList = fileReader.read()) != null) {
					key = canList.getTimestamp().getTime() / 1000L;
					CanList originalList = originalMap.get(key);
					// A list equal to the original undoes an earlier staged replacement. For
					// example, if the original A was staged as B and A is then read again, B is
					// removed and the count goes up by one.
					if (originalList != null && originalList.hasEqualData(canList)) {
						if (addMap.containsKey(key)) {
							addMap.remove(key);
							n++;
						}
						continue;
					}
					originalList = addMap.get(key);
					if (originalList != null && originalList.hasEqualData(canList)) {
						continue;
					}
					addMap.put(key, canList);
					n++;
				}
			} else {
				while ((canList = fileReader.read()) != null) {
					key = canList.getTimestamp().getTime() / 1000L;
					if (originalMap.containsKey(key) || addMap.containsKey(key)) {
						continue;
					}
					addMap.put(key, canList);
					n++;
				}
			}
		} finally {
			fileReader.close();
		}
		return n;
	}

	/**
	 * Returns false without touching the target when nothing was staged.
	 */
	public boolean write() throws CandyException {
		boolean useAppend = false;
		if (addMap.isEmpty()) {
			return false;
		}
		TreeMap<Long, CanList> writeMap;
		if (originalMap.isEmpty()) {
			writeMap = addMap;
		} else if (allowAppend && areExclusive(originalMap, addMap)) {
			useAppend = true;
			writeMap = addMap;
		} else {
			// Full rewrite: originals plus staged lists, the latter winning on shared keys.
			writeMap = merge();
		}
		OutputStream outputStream = null;
		try {
			// With useAppend false, the file is truncated before writing.
			outputStream = new BufferedOutputStream(new FileOutputStream(targetFile, useAppend));
		} catch (FileNotFoundException ex) {
			throw new CandyException("Failed to open file for writing");
		}
		FrameWriter frameWriter = new FrameWriter(outputStream, ENCODE_BUFFER_SIZE);
		// The header is written only for a fresh file; an appended file keeps its existing header.
		if (!useAppend) {
			frameWriter.write(PacketGenerator.generateFileHeader(false));
		}
		for (CanList canList : writeMap.values()) {
			frameWriter.write(PacketGenerator.generateCanList(canList));
		}
		// Closing flushes the buffered stream; the lists are only sure to be on disk after this.
		frameWriter.close();
		return true;
	}
}
