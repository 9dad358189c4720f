/*
 * Turns each decoded CAN list into a position estimate per mobile. Each mobile gets its own door,
 * odometer and GPS validators. extract decodes the PARAMETERS and feeds door states first, then
 * engine and odometer values, then the GPS fix together with the current odometer speed and door
 * state. It then stores a fresh MobileLocation built from the validators' outputs. getRecent and
 * listRecent return the stored snapshots, and clear drops all per-mobile state.
 */
package com.weltetia.candy.position;

import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueExtractor;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.Mobile;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Location;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class MobileLocationExtractor {

    private static class Item {

        final DoorValidator doorValidator = new DoorValidator(DOOR_PARAMETER_COUNTER);
        final GpsValidator gpsValidator = new GpsValidator();
        final OdoValidator odoValidator = new OdoValidator();

        MobileLocation mobileLocation = null;

        void update(Mobile mobile, Date timestamp) {
            this.mobileLocation = new MobileLocation(mobile, timestamp, gpsValidator.getLocation(), gpsValidator.getBearing(), gpsValidator.getSpeed(), odoValidator.getTotalDistance());
        }
    }

    /**
     * The update methods read values by their position in this array: 0 to 2 are engine and
     * odometer, 3 to 7 are GPS, 8 and 9 are the combined door signals, and 10 to 19 are single
     * doors, so reordering breaks them.
     */
    private static final String[] PARAMETERS = new String[]{
            "EngineSpeed",
            "HighResolutionTotalVehicleDistance",
            "WheelBasedVehicleSpeed",
            "GpsSatelliteCount",
            "GpsLatitude",
            "GpsLongitude",
            "GpsBearing",
            "GpsSpeed",
            "Door",
            "DoorsPosition",
            "OpenStatusDoor1",
            "OpenStatusDoor2",
            "OpenStatusDoor3",
            "OpenStatusDoor4",
            "OpenStatusDoor5",
            "OpenStatusDoor6",
            "OpenStatusDoor7",
            "OpenStatusDoor8",
            "OpenStatusDoor9",
            "OpenStatusDoor10"
    };

    /**
     * One slot each for Door and DoorsPosition, plus ten for OpenStatusDoor1 to 10.
     */
    private static final int DOOR_PARAMETER_COUNTER = 12;

    private final ValueExtractor valueExtractor;
    /**
     * TreeMap orders mobiles by their natural ordering, so listRecent returns them in that order.
     */
    private final Map<Mobile, Item> map = new TreeMap<>();

    public MobileLocationExtractor(Decoder decoder) {
        this.valueExtractor = decoder.getValueExtractor(PARAMETERS);
    }

    public void clear() {
        this.map.clear();
    }

    public MobileLocation extract(CanList canList) {

        final Item item = getItem(canList.getMobile());
        final Value[] values = valueExtractor.listValues(canList);

        // Door and odometer are updated before GPS because updateGpsValidator reads their current
        // outputs for this same sample.
        updateDoorValidator(item, canList.getTimestamp(), values);
        updateOdoValidator(item, canList.getTimestamp(), values);
        updateGpsValidator(item, canList.getTimestamp(), values);

        // The snapshot takes the CAN list's timestamp, while its GPS values may come from an
        // earlier fix.
        item.update(canList.getMobile(), canList.getTimestamp());

        return item.mobileLocation;
    }

    private Item getItem(Mobile mobile) {
        Item item = map.get(mobile);
        if (item == null) {
            item = new Item();
            map.put(mobile, item);
        }
        return item;
    }

    public MobileLocation getRecent(Mobile mobile) {
        // An unknown mobile gets no entry here, so this returns null until the first extract for
        // it.
        final Item item = map.get(mobile);
        if (item == null) return null;
        return item.mobileLocation;
    }

    /**
     * The array length equals the number of mobiles seen since the last clear.
     */
    public MobileLocation[] listRecent() {
        int n = map.size();
        final MobileLocation[] list = new MobileLocation[n];
        int i = 0;
        for (Item item : map.values()) {
            if (i < n) list[i++] = item.mobileLocation;
        }
        return list;
    }

    private void updateDoorValidator(Item item, Date timestamp, Value... values) {

        Boolean[] doorStates = new Boolean[DOOR_PARAMETER_COUNTER];

        if (values[8] != null) { // Door
            String state = values[8].toString();
            // Strings other than the listed ones leave the slot null; DoorValidator then falls
            // back to that door's last state for up to six seconds.
            doorStates[0] = state.equals("open") ? Boolean.TRUE : state.equals("closed") ? Boolean.FALSE : null;
        }

        if (values[9] != null) { // DoorsPosition
            String state = values[9].toString();
            // Both a_door_open and closing_last_door count as open, and any other string leaves
            // the slot null.
            doorStates[1] = state.equals("a_door_open") ? Boolean.TRUE
                    : state.equals("closing_last_door") ? Boolean.TRUE
                    : state.equals("all_doors_closed") ? Boolean.FALSE
                    : null;
        }

        for (int i = 0; i < 10; i++) { // OpenStatusDoor1-10
            if (values[10 + i] != null) {
                String state = values[10 + i].toString();
                // locked is stored as open and unlocked as closed, and any other string leaves the
                // slot null.
                if (state.equals("open") || state.equals("locked")) {
                    doorStates[2 + i] = true;
                } else if (state.equals("closed") || state.equals("unlocked")) {
                    doorStates[2 + i] = false;
                }
            }
        }

        item.doorValidator.inject(timestamp, doorStates);
    }

    private void updateGpsValidator(Item item, Date timestamp, Value... values) {

        final Value gpsSatelliteCountValue = values[3];
        final Value gpsLatitudeValue = values[4];
        final Value gpsLongitudeValue = values[5];
        final Value gpsBearingValue = values[6];
        final Value gpsSpeedValue = values[7];

        // A missing GPS value skips the whole fix, so the next accepted fix a second or more later
        // restarts GPS continuity.
        if (gpsSatelliteCountValue == null || gpsLatitudeValue == null || gpsLongitudeValue == null || gpsBearingValue == null || gpsSpeedValue == null)
            return;

        int gpsSatelliteCount = gpsSatelliteCountValue.toInt();
        Location gpsLocation = new Location(gpsLatitudeValue.toDouble(), gpsLongitudeValue.toDouble(), Angle.Unit.DEG);
        Angle gpsBearing = new Angle(gpsBearingValue.toDouble(), Angle.Unit.UDEG);
        int gpsSpeed = gpsSpeedValue.toInt();

        item.gpsValidator.inject(timestamp, gpsSatelliteCount, gpsLocation, gpsBearing, gpsSpeed, item.odoValidator.getSpeed(), item.doorValidator.isOpen());
    }

    private void updateOdoValidator(Item item, Date timestamp, Value... values) {
        // Absent values stay null; OdoValidator ignores the whole sample when engine speed is
        // null.
        Double engineSpeed = null;
        Value engineSpeedValue = values[0];
        if (engineSpeedValue != null) engineSpeed = engineSpeedValue.toDouble();

        Long totalDistance = null;
        Value totalDistanceValue = values[1];
        if (totalDistanceValue != null) totalDistance = totalDistanceValue.toLong();

        Double odoSpeed = null;
        Value odoSpeedValue = values[2];
        if (odoSpeedValue != null) odoSpeed = odoSpeedValue.toDouble();

        item.odoValidator.inject(timestamp, engineSpeed, totalDistance, odoSpeed);
    }

}
