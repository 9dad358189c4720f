/*
 * Groups CAN frames by node and decodes them into Node objects. list walks the identifier and data
 * arrays of a CanList in parallel. Each frame goes to the first reader whose mask matches, tested
 * in a fixed order: the two heartbeat masks, then logg version, output state and output counter;
 * frames that match none are skipped. Nodes are keyed by node id in a TreeMap built fresh for each
 * call, so the returned array holds one Node per id in ascending order. The readers live in one
 * static Instance shared by all calls and fill each Node through package-private setters.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.io.CanList;

import java.util.Map;
import java.util.TreeMap;

public class Node {

    /**
     * HeartBeatReader maps 0xff to VALID and 0x00 to INVALID.
     */
    enum ApplicationState {
        VALID, INVALID
    }

    enum CommunicationInterface {
        ELSY, ELSY_CAN
    }

    enum IdentifierCoding {
        MISMATCH, MATCH
    }

    enum InitializationState {
        INITED, REJECTED
    }

    /**
     * Holds one reader per frame kind; this single instance serves every call to Node.list.
     */
    private static class Instance {

        /**
         * Both heartbeat readers are of one class but have different masks. Both can therefore
         * feed the same Node when the low bytes of their identifiers agree.
         */
        private final HeartBeatReader heartBeatReader1 = new HeartBeatReader(new CanIdentifierMask(0x8f000e00L,
                0xffffff00L));
        private final HeartBeatReader heartBeatReader2 = new HeartBeatReader(new CanIdentifierMask(0x09018000L,
                0xffffff00L));
        private final LoggVersionReader loggVersionReader = new LoggVersionReader();
        private final OutputStateReader outputStateReader = new OutputStateReader();
        private final OutputCounterReader outputCounterReader = new OutputCounterReader();

        Node[] list(CanList canList) {
            final Map<Integer, Node> nodeMap = new TreeMap<>();

            // canDataList is read with the same index as the identifier list, so it must be at
            // least as long; otherwise the loop throws ArrayIndexOutOfBoundsException.
            final long[] canIdentifierList = canList.listIdentifiers();
            final byte[][] canDataList = canList.listData();
            for (int canIndex = 0; canIndex < canIdentifierList.length; canIndex++) {
                final long canIdentifier = canIdentifierList[canIndex];
                final byte[] canData = canDataList[canIndex];

                // Because of the else-if chain, a frame that matches more than one mask goes only
                // to the first in this order. Reordering the branches changes which reader decodes
                // such a frame.
                if (heartBeatReader1.canIdentifierMask.matches(canIdentifier)) {
                    // get creates the Node the first time a node id is seen, so every node in the
                    // result has had at least one matched frame.
                    Node node = get(nodeMap, canIdentifier);
                    heartBeatReader1.read(node, canData);
                } else if (heartBeatReader2.canIdentifierMask.matches(canIdentifier)) {
                    Node node = get(nodeMap, canIdentifier);
                    heartBeatReader2.read(node, canData);
                } else if (loggVersionReader.canIdentifierMask.matches(canIdentifier)) {
                    Node node = get(nodeMap, canIdentifier);
                    loggVersionReader.read(node, canData);
                } else if (outputStateReader.canIdentifierMask.matches(canIdentifier)) {
                    Node node = get(nodeMap, canIdentifier);
                    outputStateReader.read(node, canData);
                } else if (outputCounterReader.canIdentifierMask.matches(canIdentifier)) {
                    Node node = get(nodeMap, canIdentifier);
                    outputCounterReader.read(node, canData);
                }
            }

            // TreeMap values come in ascending key order, so nodes are sorted by node id. When no
            // frame matches, the array is empty.
            return nodeMap.values().toArray(new Node[0]);
        }

    }

    /**
     * HeartBeatReader maps 0x00 to INVALID and the single-bit codes 0x01 to 0x08 to SIZE_ERROR
     * through UNSUPPORTED_VERSION. The upper-four-bit codes 0x10 to 0xf0 map to ERROR_0001 through
     * ERROR_1111.
     */
    public enum ParameterState {
        INVALID,
        ERROR_0001, ERROR_0010, ERROR_0011, ERROR_0100, ERROR_0101, ERROR_0110, ERROR_0111, ERROR_1000, ERROR_1001, ERROR_1010, ERROR_1011, ERROR_1100, ERROR_1101, ERROR_1110, ERROR_1111,
        SIZE_ERROR,
        CHECKSUM_ERROR,
        UNSUPPORTED_VEHICLE_TYPE,
        UNSUPPORTED_VERSION
    }

    // The node id is the lowest byte of the CAN identifier.
    private static Node get(final Map<Integer, Node> nodeMap, final long canIdentifier) {
        // Masking with 0xff keeps ids in 0 to 255, so identifier 0x12345605 gives node 5. Frames
        // of different kinds whose identifiers end in the same byte therefore land on one object.
        int nodeId = (int) (canIdentifier & 0xff);
        Node node = nodeMap.get(nodeId);
        if (node == null) {
            node = new Node(nodeId);
            nodeMap.put(node.getIdentifier(), node);
        }
        return node;
    }

    /**
     * Created once at class load; every list call reuses its readers.
     */
    private static final Instance instance = new Instance();

    public static Node[] list(final CanList canList) {
        return instance.list(canList);
    }

    private final int identifier;
    /**
     * Keyed by output identifier; the TreeMap keeps listOutputs in ascending identifier order.
     */
    private final Map<Integer, Output> outputMap = new TreeMap<>();
    /**
     * Each reading field starts null and stays null until a reader decodes a value for it.
     */
    private ApplicationState applicationState;
    private CommunicationInterface communicationInterface;
    private IdentifierCoding identifierCoding;
    private InitializationState initializationState;
    private ParameterState parameterState;
    private Double powerSupply1;
    private Double powerSupply2;
    private Integer temperature;
    private Integer hardware;
    private Integer loggVersion;
    private Integer inputSampleTime;
    private Integer outputSampleTime;

    private Integer outputCurrentSampleTime;

    Node(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Replaces any output already stored under the same identifier.
     */
    void add(Output output) {
        outputMap.put(output.getIdentifier(), output);
    }

    /**
     * Returns the existing output for this identifier, or creates and stores a new one, so
     * repeated calls with one identifier share a single Output.
     */
    Output addOutput(int outputIdentifier) {
        Output output = outputMap.get(outputIdentifier);
        if (output == null) {
            output = new Output(outputIdentifier);
            outputMap.put(outputIdentifier, output);
        }
        return output;
    }

    /**
     * Compares the identifier and every reading field: enums by reference and boxed values with a
     * null-safe equals. The outputs in outputMap take no part in the comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Node other = (Node) obj;
        if (applicationState != other.applicationState) {
            return false;
        }
        if (communicationInterface != other.communicationInterface) {
            return false;
        }
        if (hardware == null) {
            if (other.hardware != null) {
                return false;
            }
        } else if (!hardware.equals(other.hardware)) {
            return false;
        }
        if (identifier != other.identifier) {
            return false;
        }
        if (identifierCoding != other.identifierCoding) {
            return false;
        }
        if (initializationState != other.initializationState) {
            return false;
        }
        if (inputSampleTime == null) {
            if (other.inputSampleTime != null) {
                return false;
            }
        } else if (!inputSampleTime.equals(other.inputSampleTime)) {
            return false;
        }
        if (loggVersion == null) {
            if (other.loggVersion != null) {
                return false;
            }
        } else if (!loggVersion.equals(other.loggVersion)) {
            return false;
        }
        if (outputCurrentSampleTime == null) {
            if (other.outputCurrentSampleTime != null) {
                return false;
            }
        } else if (!outputCurrentSampleTime.equals(other.outputCurrentSampleTime)) {
            return false;
        }
        if (outputSampleTime == null) {
            if (other.outputSampleTime != null) {
                return false;
            }
        } else if (!outputSampleTime.equals(other.outputSampleTime)) {
            return false;
        }
        if (parameterState != other.parameterState) {
            return false;
        }
        if (powerSupply1 == null) {
            if (other.powerSupply1 != null) {
                return false;
            }
        } else if (!powerSupply1.equals(other.powerSupply1)) {
            return false;
        }
        if (powerSupply2 == null) {
            if (other.powerSupply2 != null) {
                return false;
            }
        } else if (!powerSupply2.equals(other.powerSupply2)) {
            return false;
        }
        if (temperature == null) {
            if (other.temperature != null) {
                return false;
            }
        } else if (!temperature.equals(other.temperature)) {
            return false;
        }
        return true;
    }

    /**
     * Equal nodes have equal identifiers, so the identifier serves as the hash.
     */
    @Override
    public int hashCode() {
        return identifier;
    }

    ApplicationState getApplicationState() {
        return applicationState;
    }

    CommunicationInterface getCommunicationInterface() {
        return communicationInterface;
    }

    public Integer getHardware() {
        return hardware;
    }

    public int getIdentifier() {
        return identifier;
    }

    IdentifierCoding getIdentifierCoding() {
        return identifierCoding;
    }

    InitializationState getInitializationState() {
        return initializationState;
    }

    Integer getInputSampleTime() {
        return inputSampleTime;
    }

    Integer getLoggVersion() {
        return loggVersion;
    }

    Integer getOutputCurrentSampleTime() {
        return outputCurrentSampleTime;
    }

    Integer getOutputSampleTime() {
        return outputSampleTime;
    }

    ParameterState getParameterState() {
        return parameterState;
    }

    public Double getPowerSupply1() {
        return powerSupply1;
    }

    public Double getPowerSupply2() {
        return powerSupply2;
    }

    public Integer getTemperature() {
        return temperature;
    }

    /**
     * Each call returns a new array, but its elements are the Output objects held in the map.
     * Setters called on them therefore change this node's outputs.
     */
    public Output[] listOutputs() {
        return outputMap.values().toArray(new Output[0]);
    }

    void setApplicationState(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    void setCommunicationInterface(CommunicationInterface communicationInterface) {
        this.communicationInterface = communicationInterface;
    }

    void setHardware(Integer hardware) {
        this.hardware = hardware;
    }

    void setIdentifierCoding(IdentifierCoding identifierCoding) {
        this.identifierCoding = identifierCoding;
    }

    void setInitializationState(InitializationState initializationState) {
        this.initializationState = initializationState;
    }

    void setInputSampleTime(Integer inputSampleTime) {
        this.inputSampleTime = inputSampleTime;
    }

    void setLoggVersion(Integer loggVersion) {
        this.loggVersion = loggVersion;
    }

    void setOutputCurrentSampleTime(Integer outputCurrentSampleTime) {
        this.outputCurrentSampleTime = outputCurrentSampleTime;
    }

    void setOutputSampleTime(Integer outputSampleTime) {
        this.outputSampleTime = outputSampleTime;
    }

    void setParameterState(ParameterState parameterState) {
        this.parameterState = parameterState;
    }

    void setPowerSupply1(Double powerSupply1) {
        this.powerSupply1 = powerSupply1;
    }

    void setPowerSupply2(Double powerSupply2) {
        this.powerSupply2 = powerSupply2;
    }

    void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

}
