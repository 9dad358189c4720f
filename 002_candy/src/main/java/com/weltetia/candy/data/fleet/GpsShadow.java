/*
 * Named area made of several regions plus a distance value; a location is inside when any of its
 * regions contains it.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.gaia.Location;
import com.weltetia.gaia.Region;

import java.util.ArrayList;

public class GpsShadow {

    private final String name;
    private final ArrayList<Region> regions = new ArrayList<>();
    private final int distance;

    GpsShadow(String name, int distance, Region... regions) {
        this.name = name;
        this.distance = distance;
        for (Region region : regions) {
            addRegion(region);
        }
    }

    void addRegion(Region region) {
        // Null regions are dropped, so contains never calls a null region.
        if (region != null) regions.add(region);
    }

    /**
     * With no regions this is always false.
     */
    public boolean contains(Location location){
        for (Region region : regions) {
            if (region.contains(location)) return true;
        }
        return false;
    }

    public int getDistance() {
        return distance;
    }

    public String getName() {
        return name;
    }

    public Region[] listRegions() {
        return regions.toArray(new Region[0]);
    }


}
