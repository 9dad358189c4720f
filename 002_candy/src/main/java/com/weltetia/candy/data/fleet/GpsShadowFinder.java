/*
 * Keeps GPS shadows keyed by name, so a reused name replaces the earlier shadow, and finds a
 * shadow by name or by a set of locations.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.gaia.Location;

import java.util.HashMap;
import java.util.Map;

public class GpsShadowFinder {
    private final Map<String, GpsShadow> map = new HashMap<>();

    public void add(GpsShadow gpsShadow) {
        if (gpsShadow == null) return;
        map.put(gpsShadow.getName(), gpsShadow);
    }

    /**
     * Returns the first shadow that contains every given location, or null when no locations are
     * given or nothing matches. HashMap iteration order makes the choice among several matches
     * arbitrary.
     */
    public GpsShadow find(Location ... locations) {
        if (locations.length <= 0) return null;
        for (GpsShadow gpsShadow : map.values()) {
            boolean contains = true;
            for (Location location : locations) {
                if (!gpsShadow.contains(location)){
                    contains = false;
                    break;
                }
            }
            if (contains) return gpsShadow;
        }
        return null;
    }

    public GpsShadow find(String name) {
        return map.get(name);
    }

    public int getSize() {
        return map.size();
    }

    public GpsShadow[] list() {
        return map.values().toArray(new GpsShadow[0]);
    }
}
