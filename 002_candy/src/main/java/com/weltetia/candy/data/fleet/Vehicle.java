/*
 * Immutable record of one fleet vehicle: identity and registration, a cost-center assignment,
 * model and engine data, physical dimensions, weights, and door, seat and standing counts. Every
 * field is final and set once by the single constructor, and the class offers getters only, so a
 * Vehicle does not change after creation. Numeric values are boxed Integer and Double so each can
 * be null for an unknown value, and the two nested types group related values behind references
 * that may also be null. VehicleFlat builds these objects from table rows and writes them back
 * into rows.
 */
package com.weltetia.candy.data.fleet;

public class Vehicle {
    /**
     * Three management-level names a vehicle is assigned to, any of which may be null; VehicleFlat
     * creates one whenever at least one of the three levels has a value in a row.
     */
    public static class CostCenter {
        private final String regionalManagement;
        private final String areaManagement;
        private final String localAreaManagement;

        public CostCenter(String regionalManagement, String areaManagement, String localAreaManagement) {
            this.regionalManagement = regionalManagement;
            this.areaManagement = areaManagement;
            this.localAreaManagement = localAreaManagement;
        }

        public String getAreaManagement() {
            return areaManagement;
        }

        public String getLocalAreaManagement() {
            return localAreaManagement;
        }

        public String getRegionalManagement() {
            return regionalManagement;
        }
    }

    /**
     * Height, length and width held as primitive doubles, so unlike the Vehicle fields none of
     * them can be null; VehicleFlat therefore builds a Dimension only when all three columns have
     * values and otherwise leaves the vehicle's dimension null.
     */
    public static class Dimension {
        private final double height;
        private final double length;
        private final double width;

        public Dimension(double height, double length, double width) {
            this.height = height;
            this.length = length;
            this.width = width;
        }

        public double getHeight() {
            return height;
        }

        public double getLength() {
            return length;
        }

        public double getWidth() {
            return width;
        }
    }

    /**
     * Key under which VehicleFinder stores the vehicle and the key column in VehicleFlat, which
     * rejects a row whose id is null.
     */
    private final String   id;
    private final String   manufacturer;
    private final String   manufacturerSerial;
    private final String   registration;

    /**
     * Null when no management level was known for the vehicle.
     */
    private final CostCenter costCenter;

    private final String   modelName;
    private final Integer  modelYear;
    private final String   type;
    private final String   description;

    private final String   engineType;
    private final Double   enginePerformance;
    private final String   fuelType;

    /**
     * Null when any of the three measurements was missing as the vehicle was read from a table.
     */
    private final Dimension dimension;
    private final Integer grossWeight;
    private final Integer netWeight;
    /**
     * Per-axle weights for up to three axles; each stays null where no value was given.
     */
    private final Integer axle1Weight;
    private final Integer axle2Weight;
    private final Integer axle3Weight;

    private final Integer  doorCounter;
    private final Integer  seatCounter;
    private final Integer  standCounter;

    /**
     * Stores each argument as given, with no checks and no copying of the nested objects. Many
     * neighbouring parameters share a type (several Strings in a row, five Integer weights), so
     * swapping two arguments still compiles and silently misplaces data; callers such as
     * VehicleFlat.getVehicle must follow this exact order.
     */
    public Vehicle(String id, String manufacturer, String manufacturerSerial, String registration, CostCenter costCenter, String modelName, Integer modelYear, String type, String description, String engineType, Double enginePerformance, String fuelType, Dimension dimension, Integer grossWeight, Integer netWeight, Integer axle1Weight, Integer axle2Weight, Integer axle3Weight, Integer doorCounter, Integer seatCounter, Integer standCounter) {
        this.id = id;
        this.manufacturer = manufacturer;
        this.manufacturerSerial = manufacturerSerial;
        this.registration = registration;
        this.costCenter = costCenter;
        this.modelName = modelName;
        this.modelYear = modelYear;
        this.type = type;
        this.description = description;
        this.engineType = engineType;
        this.enginePerformance = enginePerformance;
        this.fuelType = fuelType;
        this.dimension = dimension;
        this.grossWeight = grossWeight;
        this.netWeight = netWeight;
        this.axle1Weight = axle1Weight;
        this.axle2Weight = axle2Weight;
        this.axle3Weight = axle3Weight;
        this.doorCounter = doorCounter;
        this.seatCounter = seatCounter;
        this.standCounter = standCounter;
    }

    public Integer getAxle1Weight() {
        return axle1Weight;
    }

    public Integer getAxle2Weight() {
        return axle2Weight;
    }

    public Integer getAxle3Weight() {
        return axle3Weight;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public String getDescription() {
        return description;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Integer getDoorCounter() {
        return doorCounter;
    }

    public Double getEnginePerformance() {
        return enginePerformance;
    }

    public String getEngineType() {
        return engineType;
    }

    public String getFuelType() {
        return fuelType;
    }

    public Integer getGrossWeight() {
        return grossWeight;
    }

    public String getId() {
        return id;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getManufacturerSerial() {
        return manufacturerSerial;
    }

    public String getModelName() {
        return modelName;
    }

    public Integer getModelYear() {
        return modelYear;
    }

    public Integer getNetWeight() {
        return netWeight;
    }

    public String getRegistration() {
        return registration;
    }

    public Integer getSeatCounter() {
        return seatCounter;
    }

    public Integer getStandCounter() {
        return standCounter;
    }

    public String getType() {
        return type;
    }
}
