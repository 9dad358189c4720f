/*
 * Merges any number of CAN-list files into one map keyed by timestamp second, then writes every
 * held list to a gzip file in key order. merge may be called repeatedly before write. The map is
 * never cleared, so each write outputs everything merged so far. On writing, each list passes
 * through a CanListDiffer before it is encoded.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class FileMerger2 {
	private static final int ENCODE_BUFFER_SIZE = 16384;

	private final Mobile mobile;
	private final TreeMap<Long, CanList> map = new TreeMap<>();

	public FileMerger2(Mobile mobile) {
		this.mobile = mobile;
	}

	/**
	 * Returns the number of lists put into the map. With overwrite, a later list that differs from
	 * the held one replaces it; without overwrite, the first list for a key stays.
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
					CanList originalList = map.get(key);
					if (originalList != null && originalList.hasEqualData(canList)) {
						continue;
					}
					map.put(key, canList);
					n++;
				}
			} else {
				while ((canList = fileReader.read()) != null) {
					key = canList.getTimestamp().getTime() / 1000L;
					if (map.containsKey(key)) {
						continue;
					}
					map.put(key, canList);
					n++;
				}
			}
		} finally {
			fileReader.close();
		}
		return n;
	}

	public boolean write(File targetFile) throws CandyException {
		if (map.isEmpty()) {
			return false;
		}
		OutputStream outputStream = null;
		try {
			// The target is truncated, not appended. The GZIPOutputStream constructor writes the
			// gzip header, hence the IOException.
			outputStream = new GZIPOutputStream(new FileOutputStream(targetFile));
		} catch (FileNotFoundException ex) {
			throw new CandyException("Failed to open file for writing");
		} catch (IOException ex) {
			throw new CandyException("Failed to open file for writing");
		}
		// A new differ per write, so each output file starts its sequence from the first list in
		// key order.
		CanListDiffer canListDiffer = new CanListDiffer();
		FrameWriter frameWriter = new FrameWriter(outputStream, ENCODE_BUFFER_SIZE);
		// The argument is always true here, since the differ was just created.
		frameWriter.write(PacketGenerator.generateFileHeader(canListDiffer != null));
		for (CanList canList : map.values()) {
			frameWriter.write(PacketGenerator.generateCanList(canListDiffer.set(canList)));
		}
		frameWriter.close();
		return true;
	}
}
