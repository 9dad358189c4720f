/*
 * Decodes the payload of one heartbeat frame into a Node's status fields. The constructor builds
 * one CanDataReader per field over the shared identifier mask, each with its own two position
 * arguments. read calls one decode method per field. Each decode method passes a null from
 * readLong on as null. Otherwise it maps the raw value to an enum constant through a switch, or to
 * a number after a range check, and returns null for any value it does not know. read only writes
 * fields the node still holds as null, so across several frames the first non-null value for each
 * field is kept.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

class HeartBeatReader {

    /**
     * Left package-visible so Node.Instance can test a frame identifier against it before handing
     * the payload to read.
     */
    final CanIdentifierMask canIdentifierMask;
    private final CanDataReader applicationStateReader;
    private final CanDataReader communicationInterfaceReader;
    private final CanDataReader hardwareReader;
    private final CanDataReader parameterStateReader;
    private final CanDataReader identifierCodingReader;
    private final CanDataReader initializationStateReader;
    private final CanDataReader powerSupply1Reader;
    private final CanDataReader powerSupply2Reader;
    private final CanDataReader temperatureReader;

    HeartBeatReader(CanIdentifierMask canIdentifierMask) {
        this.canIdentifierMask = canIdentifierMask;
        // The second arguments are 0, 8, 16, 24, 25, 32, 40, 48 and 56, and the third is 8 except
        // for the two fields at 24 and 25, which get 1. The constructor order differs from the
        // field order, but each field is assigned exactly once.
        this.communicationInterfaceReader = new CanDataReader(canIdentifierMask, 0, 8);
        this.applicationStateReader = new CanDataReader(canIdentifierMask, 8, 8);
        this.parameterStateReader = new CanDataReader(canIdentifierMask, 16, 8);
        this.identifierCodingReader = new CanDataReader(canIdentifierMask, 24, 1);
        this.initializationStateReader = new CanDataReader(canIdentifierMask, 25, 1);
        this.powerSupply1Reader = new CanDataReader(canIdentifierMask, 32, 8);
        this.powerSupply2Reader = new CanDataReader(canIdentifierMask, 40, 8);
        this.temperatureReader = new CanDataReader(canIdentifierMask, 48, 8);
        this.hardwareReader = new CanDataReader(canIdentifierMask, 56, 8);
    }

    void read(Node node, byte[] data) {
        // Each guard keeps a value set by an earlier frame. A field whose decode gave null stays
        // null, so a later frame for the same node can still fill it. Node.Instance may pass
        // frames from both heartbeat masks to one node, so for each field whichever matching frame
        // comes first in the list wins.
        if (node.getCommunicationInterface() == null) {
            node.setCommunicationInterface(readCommunicationInterface(data));
        }
        if (node.getApplicationState() == null) {
            node.setApplicationState(readApplicationState(data));
        }
        if (node.getParameterState() == null) {
            node.setParameterState(readParameterState(data));
        }
        if (node.getIdentifierCoding() == null) {
            node.setIdentifierCoding(readIdentifierCoding(data));
        }
        if (node.getInitializationState() == null) {
            node.setInitializationState(readInitializationState(data));
        }
        if (node.getPowerSupply1() == null) {
            node.setPowerSupply1(readPowerSupply1(data));
        }
        if (node.getPowerSupply2() == null) {
            node.setPowerSupply2(readPowerSupply2(data));
        }
        if (node.getTemperature() == null) {
            node.setTemperature(readTemperature(data));
        }
        if (node.getHardware() == null) {
            node.setHardware(readHardware(data));
        }
    }

    /**
     * 0xff gives VALID and 0x00 gives INVALID. Any other value, such as 0x7f, falls out of the
     * switch and returns null, which leaves the node field open for a later frame.
     */
    Node.ApplicationState readApplicationState(final byte[] data) {
        final Long binary = applicationStateReader.readLong(data);
        if (binary == null) {
            return null;
        }

        switch (binary.intValue()) {
            case 0x00:
                return Node.ApplicationState.INVALID;
            case 0xff:
                return Node.ApplicationState.VALID;
        }
        return null;
    }

    /**
     * 0x00 gives ELSY_CAN, 0xff gives ELSY, and anything else gives null.
     */
    Node.CommunicationInterface readCommunicationInterface(byte[] data) {
        final Long binary = communicationInterfaceReader.readLong(data);
        if (binary == null) {
            return null;
        }

        switch (binary.intValue()) {
            case 0x00:
                return Node.CommunicationInterface.ELSY_CAN;
            case 0xff:
                return Node.CommunicationInterface.ELSY;
        }
        return null;
    }

    /**
     * Unlike the power and temperature fields, there is no range check here, so every non-null
     * value readLong returns is kept; a raw 0xff comes back as 255.
     */
    Integer readHardware(byte[] data) {
        final Long binary = hardwareReader.readLong(data);
        if (binary == null) {
            return null;
        }
        return binary.intValue();
    }

    Node.IdentifierCoding readIdentifierCoding(byte[] data) {
        final Long binary = identifierCodingReader.readLong(data);
        if (binary == null) {
            return null;
        }

        // Only 0 and 1 are mapped: 0 is MISMATCH and 1 is MATCH.
        switch (binary.intValue()) {
            case 0x00:
                return Node.IdentifierCoding.MISMATCH;
            case 0x01:
                return Node.IdentifierCoding.MATCH;
        }
        return null;
    }

    Node.InitializationState readInitializationState(byte[] data) {
        final Long binary = initializationStateReader.readLong(data);
        if (binary == null) {
            return null;
        }

        // 0 is INITED and 1 is REJECTED; other values return null.
        switch (binary.intValue()) {
            case 0:
                return Node.InitializationState.INITED;
            case 1:
                return Node.InitializationState.REJECTED;
        }
        return null;
    }

    Node.ParameterState readParameterState(byte[] data) {
        final Long binary = parameterStateReader.readLong(data);
        if (binary == null) {
            return null;
        }

        // Codes 0x01 to 0x08 are single low bits, and 0x10 to 0xf0 step through the upper four
        // bits. In those names the digits spell the four bits, so 0x30 gives ERROR_0011. A value
        // that mixes bits, such as 0x03 or 0x11, matches no case and yields null.
        switch (binary.intValue()) {
            case 0x00:
                return Node.ParameterState.INVALID;
            case 0x01:
                return Node.ParameterState.SIZE_ERROR;
            case 0x02:
                return Node.ParameterState.CHECKSUM_ERROR;
            case 0x04:
                return Node.ParameterState.UNSUPPORTED_VEHICLE_TYPE;
            case 0x08:
                return Node.ParameterState.UNSUPPORTED_VERSION;
            case 0x10:
                return Node.ParameterState.ERROR_0001;
            case 0x20:
                return Node.ParameterState.ERROR_0010;
            case 0x30:
                return Node.ParameterState.ERROR_0011;
            case 0x40:
                return Node.ParameterState.ERROR_0100;
            case 0x50:
                return Node.ParameterState.ERROR_0101;
            case 0x60:
                return Node.ParameterState.ERROR_0110;
            case 0x70:
                return Node.ParameterState.ERROR_0111;
            case 0x80:
                return Node.ParameterState.ERROR_1000;
            case 0x90:
                return Node.ParameterState.ERROR_1001;
            case 0xa0:
                return Node.ParameterState.ERROR_1010;
            case 0xb0:
                return Node.ParameterState.ERROR_1011;
            case 0xc0:
                return Node.ParameterState.ERROR_1100;
            case 0xd0:
                return Node.ParameterState.ERROR_1101;
            case 0xe0:
                return Node.ParameterState.ERROR_1110;
            case 0xf0:
                return Node.ParameterState.ERROR_1111;
        }
        return null;
    }

    /**
     * Shared by both supply readers. Values 0 to 254 are scaled by 0.2, so 120 gives 240 / 10.0 =
     * 24.0. The value 0xff, and anything else outside that window, gives null. The multiply stays
     * in long arithmetic, and only the single division by 10.0 is floating point.
     */
    Double readPowerSupply(long binary) {
        if ((0 <= binary) && (binary < 0xff)) {
            return (binary * 2) / 10.0;
        }
        return null;
    }

    Double readPowerSupply1(byte[] data) {
        final Long binary = powerSupply1Reader.readLong(data);
        if (binary == null) {
            return null;
        }

        // Routing through readPowerSupply gives both supplies the same scale and the same
        // rejection of 0xff.
        return readPowerSupply(binary);
    }

    Double readPowerSupply2(byte[] data) {
        final Long binary = powerSupply2Reader.readLong(data);
        if (binary == null) {
            return null;
        }

        return readPowerSupply(binary);
    }

    Integer readTemperature(byte[] data) {
        final Long binary = temperatureReader.readLong(data);
        if (binary == null) {
            return null;
        }

        // Uses the same 0 to 254 window as the supplies, with an offset of 100: 125 gives 25, 40
        // gives -60, and 0xff gives null.
        if ((0 <= binary) && (binary < 0xff)) {
            return binary.intValue() - 100;
        }
        return null;
    }
}
