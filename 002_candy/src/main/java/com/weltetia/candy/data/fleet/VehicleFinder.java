/*
 * HashMap index of vehicles by id: add skips null vehicles and ids already stored, so the first
 * vehicle per id wins; get returns null for unknown ids; list order is unspecified.
 */
package com.weltetia.candy.data.fleet;

import java.util.HashMap;
import java.util.Map;

public class VehicleFinder {
    private final Map<String, Vehicle> map = new HashMap<String, Vehicle>();

    public void add(Vehicle vehicle) {
        if (vehicle == null) {
            return;
        }

        if (map.get(vehicle.getId()) != null) {
            return;
        }

        map.put(vehicle.getId(), vehicle);
    }

    public Vehicle get(String vehicleId){
        return map.get(vehicleId);
    }

    public int getSize() {
        return map.size();
    }

    public Vehicle[] list() {
        return map.values().toArray(new Vehicle[0]);
    }
}
