/*
 * Turns a stream of CAN lists into change lists: it keeps the last list's frames and its time in
 * whole seconds, and when a new list comes exactly one second later it returns only the frames
 * that differ; otherwise it returns the list unchanged and starts over from it.
 */
package com.weltetia.candy.io;

import java.util.Map;
import java.util.TreeMap;

class CanListDiffer
{
    private static boolean isDataEqual(byte[] data, byte[] other)
    {
        if (data.length != other.length)
            return false;

        for (int j = 0; j < data.length; ++j)
            if (data[j] != other[j])
                return false;

        return true;
    }

    private Long utc = null;

    private Map<Long, byte[]> map = new TreeMap<Long, byte[]>();

    private Map<Long, byte[]> getDiff(Map<Long, byte[]> oldMap,
        Map<Long, byte[]> newMap)
    {
        Map<Long, byte[]> diff = new TreeMap<Long, byte[]>();

        for (Map.Entry<Long, byte[]> oldEntry : oldMap.entrySet())
        {
            Long identifier = oldEntry.getKey();

            // Identifiers that vanished are marked with a zero-length payload.
            if (!newMap.containsKey(identifier))
                diff.put(identifier, new byte[0]);
        }

        for (Map.Entry<Long, byte[]> newEntry : newMap.entrySet())
        {
            Long identifier = newEntry.getKey();

            byte[] newData = newEntry.getValue();

            byte[] oldData = oldMap.get(identifier);

            // New identifiers and ones whose bytes changed keep the new payload; unchanged ones
            // are left out.
            if (oldData == null || !isDataEqual(oldData, newData))
                diff.put(identifier, newData);
        }

        return diff;
    }

    private Map<Long, byte[]> getMap(CanList canList)
    {
        Map<Long, byte[]> map = new TreeMap<Long, byte[]>();

        for (int i = 0; i < canList.listIdentifiers().length; ++i)
        {
            Long identifier = canList.listIdentifiers()[i];

            map.put(identifier, canList.listData()[i]);
        }

        return map;
    }

    CanList set(CanList canList)
    {
        // Milliseconds are truncated to seconds, so 4999 ms and 4000 ms both give 4.
        Long canListUTC = canList.getTimestamp().getTime() / 1000;

        // Example: a previous time of 4 and a new time of 5 produce a diff; a new time of 7, or
        // the very first list, resets the state.
        if (this.utc == null || canListUTC != this.utc + 1)
        {
            this.utc = canListUTC;

            this.map = this.getMap(canList);

            // Return original list.
            return canList;
        }

        Map<Long, byte[]> newMap = this.getMap(canList);

        Map<Long, byte[]> diff = this.getDiff(this.map, newMap);

        this.utc = canListUTC;
        this.map = newMap;

        // Return the diff.
        return new CanList(canList.getMobile(),
            canList.getTimestamp(), diff);
    }
}
