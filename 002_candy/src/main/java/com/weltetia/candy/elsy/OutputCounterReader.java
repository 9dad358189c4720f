/*
 * Decodes one payload into per-output counters for up to 30 outputs, each output using its own
 * 64-bit slot. The constructor builds one CanDataReader per field per slot, and every reader
 * shares one identifier mask. read walks the slots and skips any slot with no usable identifier
 * byte. For the other slots it registers the output on the node under that identifier and fills
 * every field through the matching read method. Every read method returns null when its reader
 * returns null, and the identifier, log type and current readers also turn 0xFF into null.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

class OutputCounterReader {
    /**
     * Number of slots, which sets the size of every reader array and the bound of both loops, so
     * 30 slots of 64 bits cover up to 240 bytes.
     */
    private static int COUNTER = 30;
    final CanIdentifierMask canIdentifierMask;
    private final CanDataReader[] identifierReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] loggTypeReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] currentReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] shortCircuitCounterReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] openCircuitCounterReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] turnOffCounterReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] currentAboveLimitCounterReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] activationCounterReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] largeCurrentStepCounterReaders = new CanDataReader[COUNTER];
    private final CanDataReader[] highestCurrentReaders = new CanDataReader[COUNTER];

    OutputCounterReader(){
        // Every reader below is built with this one mask, so all fields come from frames that
        // match it.
        canIdentifierMask = new CanIdentifierMask(0x8F001200L, 0xFFFFFF00);
        for(int i = 0; i < COUNTER; i++){
            // Offsets are in bits, and slot i starts at bit 64*i. Bytes 0 to 2 hold the
            // identifier, log type and current, and bytes 5 to 7 hold whole-byte fields. Bytes 3
            // and 4 each hold two 4-bit counters, the first at the byte start and the second 4
            // bits later. For example, the open-circuit counter of slot 2 starts at 128 + 24 + 4 =
            // 156 and is 4 bits wide.
            identifierReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 0, Byte.SIZE);
            loggTypeReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 1, Byte.SIZE);
            currentReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 2, Byte.SIZE);
            shortCircuitCounterReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 3, Byte.SIZE / 2);
            openCircuitCounterReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 3 + Byte.SIZE / 2, Byte.SIZE / 2);
            turnOffCounterReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 4, Byte.SIZE / 2);
            currentAboveLimitCounterReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 4 + Byte.SIZE / 2, Byte.SIZE / 2);
            activationCounterReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 5, Byte.SIZE);
            largeCurrentStepCounterReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 6, Byte.SIZE);
            highestCurrentReaders[i] = new CanDataReader(canIdentifierMask, Long.SIZE * i + Byte.SIZE * 7, Byte.SIZE);
        }
    }

    /**
     * The loop index picks the slot, but the output is keyed by the identifier stored in that
     * slot, not by the index.
     */
    void read(Node node, byte[] data) {
        for(int i = 0; i < COUNTER; i++){
            final Integer outputId = readOutputIdentifier(data, i);
            // A slot whose identifier is missing or 0xFF adds no output, and none of its other
            // fields are read.
            if(outputId != null){
                final Output output = node.addOutput(outputId);
                output.setLoggType(readLoggType(data, i));
                output.setFuseCurrent(readCurrent(data, i));
                output.setShortCircuitCounter(readShortCircuitCounter(data, i));
                output.setOpenCircuitCounter(readOpenCircuitCounter(data, i));
                output.setTurnOffCounter(readTurnOffCounter(data, i));
                output.setCurrentAboveLoggingIntervalCounter(readCurrentAboveLimitCounter(data, i));
                output.setActivationCounter(readActivationCounter(data, i));
                output.setLargeCurrentStepCounter(readLargeCurrentStepCounter(data, i));
                output.setHighestCurrent(readHighestCurrent(data, i));
            }
        }
    }

    /**
     * Counters are passed through without a range check, so the 4-bit counters give 0 to 15 and
     * the 8-bit ones give up to 255.
     */
    Integer readActivationCounter(byte[] data, int index) {
        final Long binary = activationCounterReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        return binary.intValue();
    }

    /**
     * The raw byte is in tenths, so 42 (0x2A) gives 4.2 and the reserved 0xFF gives null.
     */
    Double readCurrent(byte[] data, int index) {
        final Long binary = currentReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        if(0 <= binary && binary < 0xFF){
            return binary.doubleValue() / 10;
        }
        return null;
    }

    Integer readCurrentAboveLimitCounter(byte[] data, int index) {
        final Long binary = currentAboveLimitCounterReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        return binary.intValue();
    }

    /**
     * This uses the same tenths scaling and 0xFF rule as readCurrent, but reads byte 7 of the
     * slot.
     */
    Double readHighestCurrent(byte[] data, int index) {
        final Long binary = highestCurrentReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        if(0 <= binary && binary < 0xFF){
            return binary.doubleValue() / 10;
        }
        return null;
    }

    Integer readLargeCurrentStepCounter(byte[] data, int index) {
        final Long binary = largeCurrentStepCounterReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        return binary.intValue();
    }

    /**
     * 0xFF means the log type is unset, and it comes back as null rather than 255.
     */
    Integer readLoggType(byte[] data, int index) {
        final Long binary = loggTypeReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        if(0 <= binary && binary < 0xFF){
            return binary.intValue();
        }
        return null;
    }

    Integer readOpenCircuitCounter(byte[] data, int index) {
        final Long binary = openCircuitCounterReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        return binary.intValue();
    }

    /**
     * This result decides whether read handles the slot at all, and 0xFF marks an unused slot.
     */
    Integer readOutputIdentifier(byte[] data, int index) {
        final Long binary = identifierReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        if(0 <= binary && binary < 0xFF){
            return binary.intValue();
        }
        return null;
    }

    Integer readShortCircuitCounter(byte[] data, int index) {
        final Long binary = shortCircuitCounterReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        return binary.intValue();
    }

    Integer readTurnOffCounter(byte[] data, int index) {
        final Long binary = turnOffCounterReaders[index].readLong(data);
        if(binary == null){
            return null;
        }
        return binary.intValue();
    }
}
