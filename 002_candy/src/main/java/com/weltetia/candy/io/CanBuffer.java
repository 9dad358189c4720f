/*
 * Keeps the current CAN payloads per identifier for one mobile time, either rebuilt from a full
 * snapshot or patched with a change set; insertOriginal chooses between them by checking whether
 * the new time follows the stored one by exactly one.
 */
package com.weltetia.candy.io;

import java.util.Map;
import java.util.TreeMap;

class CanBuffer
{
    long mobileUTC;

    Map<Long, byte[]> map = new TreeMap<Long, byte[]>();

    void insertComplete(long mobileUTC, Map<Long, byte[]> canMap)
    {
        this.mobileUTC = mobileUTC;

        this.map = new TreeMap<Long, byte[]>();

        for (Map.Entry<Long, byte[]> entry : canMap.entrySet())
        {
            Long identifier = entry.getKey();

            byte[] data = entry.getValue();

            if (data != null)
                this.map.put(identifier, data);
        }
    }

    void insertDiff(long mobileUTC, Map<Long, byte[]> canMap)
    {
        this.mobileUTC = mobileUTC;

        for (Map.Entry<Long, byte[]> entry : canMap.entrySet())
        {
            Long identifier = entry.getKey();

            byte[] data = entry.getValue();

            // A null payload deletes the identifier, and any other payload replaces it.
            if (data != null)
                this.map.put(identifier, data);
            else
                this.map.remove(identifier);
        }
    }

    /**
     * Example: with stored time 100, new time 101 applies the map as changes, while 103 or 100
     * rebuilds the map from scratch.
     */
    void insertOriginal(long mobileUTC, Map<Long, byte[]> canMap)
    {
        if (mobileUTC == this.mobileUTC + 1)
            this.insertDiff(mobileUTC, canMap);
        else
            this.insertComplete(mobileUTC, canMap);
    }
}
