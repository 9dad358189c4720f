package com.weltetia.candy.data.fleet;

import com.weltetia.gaia.Region;

/**
 * A depot: its name and the region that it covers.
 */
public class Depot {
    private final String name;
    private final Region region;

    public Depot(String name, Region region) {
        this.name = name;
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public Region getRegion() {
        return region;
    }
}
