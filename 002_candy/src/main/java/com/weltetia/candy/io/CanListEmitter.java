/*
 * Publishes CAN lists, mobile lists and a reset command to java.util.Observable observers, and
 * keeps the latest CAN list per mobile so callers can query recent data. Observers receive the raw
 * argument and must tell the kinds apart by type.
 */
package com.weltetia.candy.io;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class CanListEmitter extends Observable
{
    public enum Command
    {
        RESET
    }

    private static class Recent
    {
        /**
         * Guarded by the Recent instance's own lock, separate from the lock used for notification.
         */
        private final Map<Mobile, CanList> map = new HashMap<Mobile, CanList>();

        synchronized void clear()
        {
            map.clear();
        }

        synchronized CanList get(Mobile mobile)
        {
            return map.get(mobile);
        }

        synchronized CanList[] list()
        {
            return map.values().toArray(new CanList[0]);
        }

        synchronized void put(CanList canList)
        {
            map.put(canList.getMobile(), canList);
        }
    }

    private final Recent recent = new Recent();

    final CanIdentifierMask[] masks;

    public CanListEmitter(CanIdentifierMask... masks)
    {
        this.masks = masks;
    }

    void emitCanList(CanList canList)
    {
        // The recent entry is stored before observers run, so getRecent called from an observer
        // already sees it.
        this.recent.put(canList);

        // Notify observers by synchronizing on this.
        synchronized (this)
        {
            // Observable ignores notifyObservers unless setChanged came first; holding the lock
            // keeps another thread from consuming the flag between the two calls.
            this.setChanged();
            this.notifyObservers(canList);
        }
    }

    void emitMobileList(Mobile[] mobileList)
    {
        // Notify observers by synchronizing on this.
        synchronized (this)
        {
            this.setChanged();
            this.notifyObservers(mobileList);
        }
    }

    void emitReset()
    {
        // Clearing comes before the RESET notice, so observers see no stale entries.
        this.recent.clear();

        // Notify observers by synchronizing on this.
        synchronized (this)
        {
            this.setChanged();
            this.notifyObservers(Command.RESET);
        }
    }

    public CanList getRecent(Mobile mobile)
    {
        return this.recent.get(mobile);
    }

    public CanList[] listRecent()
    {
        return this.recent.list();
    }
}
