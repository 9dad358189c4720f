/*
 * Routes CAN frames to the value readers registered for them and stores decoded values at each
 * reader's result index. Readers are grouped by their mask's identifier. fetch caches the group
 * each seen CAN identifier matched and remembers identifiers that matched none. Both caches
 * persist across calls, so a group added after a fetch is never tried for identifiers already
 * cached or blacklisted.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.io.CanList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueFetcher implements ValueFetcherInterface {

	private static class CanIdentifierItem {
		final CanIdentifierMask mask;
		final List<ValueReaderItem> valueReaderList = new ArrayList<>();

		CanIdentifierItem(CanIdentifierMask mask) {
			this.mask = mask;
		}
	}

	private static class ValueReaderItem {
		final int index;
		final ValueReader valueReader;

		ValueReaderItem(int index, ValueReader valueReader) {
			this.index = index;
			this.valueReader = valueReader;
		}
	}

	private final Map<Long, CanIdentifierItem> definedMap = new HashMap<>();
	private final Map<Long, CanIdentifierItem> detectedMap = new HashMap<>();
	private final Set<Long> blackList = new HashSet<>();

	public void addValueReader(int index, ValueReader valueReader) {
		CanIdentifierMask mask = valueReader.getCanIdentifierMask();
		// Readers whose masks share an identifier join one group, which keeps the mask of the
		// first reader added.
		CanIdentifierItem canIdentifierData = definedMap.get(mask.getIdentifier());
		if (canIdentifierData == null) {
			canIdentifierData = new CanIdentifierItem(mask);
			definedMap.put(mask.getIdentifier(), canIdentifierData);
		}
		canIdentifierData.valueReaderList.add(new ValueReaderItem(index, valueReader));
	}

	@Override
	public final void fetch(Value[] values, CanList canList) {
		long[] canIdentifierList = canList.listIdentifiers();
		byte[][] canDataList = canList.listData();

		for (int i = 0; i < canIdentifierList.length; i++) {
			long canIdentifier = canIdentifierList[i];
			CanIdentifierItem canIdentifierItem = detectedMap.get(canIdentifier);
			if (canIdentifierItem == null) {
				if (blackList.contains(canIdentifier)) {
					continue;
				}
				else {
					// The first group whose mask matches wins, in definedMap's HashMap iteration
					// order.
					for (final CanIdentifierItem data : definedMap.values()) {
						if (data.mask.matches(canIdentifier)) {
							canIdentifierItem = data;
							break;
						}
					}
					if (canIdentifierItem == null) {
						blackList.add(canIdentifier);
						continue;
					}
					else {
						detectedMap.put(canIdentifier, canIdentifierItem);
					}
				}
			}

			byte[] canData = canDataList[i];
			for (ValueReaderItem valueReaderItem : canIdentifierItem.valueReaderList) {
				// Indices beyond the array are skipped, so a shorter result array is tolerated.
				if (valueReaderItem.index >= values.length) {
					continue;
				}
				Value value = valueReaderItem.valueReader.readValue(canData);
				// A null read leaves the slot untouched, and a later frame in the list overwrites
				// an earlier value at the same index.
				if (value != null) {
					values[valueReaderItem.index] = value;
				}
			}
		}
	}

	public boolean isEmpty() {
		return definedMap.isEmpty();
	}
}
