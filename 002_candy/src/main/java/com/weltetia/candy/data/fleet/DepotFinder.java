/*
 * Keeps depots keyed by name, so adding a depot with a name already present replaces the old one,
 * and looks them up by name or by location.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.gaia.Location;

import java.util.HashMap;
import java.util.Map;

public class DepotFinder {
    private final Map<String, Depot> map = new HashMap<>();

    public void add(Depot  depot) {
        if (depot == null) return;
        map.put(depot.getName(), depot);
    }

    /**
     * Returns the first depot whose region contains the location; HashMap iteration order is
     * unspecified, so when regions overlap the match is arbitrary.
     */
    public Depot find(Location location) {
        if (location == null) return null;
        for (Depot depot : map.values()) {
            if (depot.getRegion().contains(location)) return depot;
        }
        return null;
    }

    public Depot find(String name) {
        return map.get(name);
    }

    public int getSize() {
        return map.size();
    }

    public Depot[] list() {
        return map.values().toArray(new Depot[0]);
    }
}
