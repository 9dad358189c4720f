/*
 * Decodes a condition code for each of 30 outputs from consecutive 4-bit fields of one payload and
 * stores it on the node's outputs. Output i reads the field at bit 4*i, so output 5 starts at bit
 * 20.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

class OutputStateReader {
    final CanIdentifierMask canIdentifierMask;
    private final CanDataReader[] outputReaders = new CanDataReader[30];

    OutputStateReader() {
        canIdentifierMask = new CanIdentifierMask(0x8F000F00L, 0xFFFFFF00);
        for (int i = 0; i < outputReaders.length; i++) {
            outputReaders[i] = new CanDataReader(canIdentifierMask, Byte.SIZE / 2 * i, Byte.SIZE / 2);
        }
    }

    /**
     * Codes 0 to 6, 8 and 9 map to conditions. Code 7, codes 10 to 15 and a missing field all give
     * null.
     */
    Output.Condition read(byte[] data, int outputIndex) {
        final Long binary = outputReaders[outputIndex].readLong(data);
        if (binary == null) {
            return null;
        }
        switch (binary.intValue()) {
            case 0: return Output.Condition.OK;
            case 1: return Output.Condition.OPEN_CIRCUIT;
            case 2: return Output.Condition.INTERMITTENT_OPEN_CIRCUIT;
            case 3: return Output.Condition.CURRENT_BELOW_LOGGING_INTERVAL;
            case 4: return Output.Condition.CURRENT_ABOVE_LOGGING_INTERVAL;
            case 5: return Output.Condition.TURNED_OFF_OVERLOAD;
            case 6: return Output.Condition.TURNED_OFF_SHORT_CIRCUIT;
            case 8: return Output.Condition.NOT_USED;
            case 9: return Output.Condition.INPUT;
        }
        return null;
    }

    /**
     * Every index from 0 to 29 is added as an output, with the index as its identifier, even when
     * its condition is null.
     */
    void read(Node node, byte[] data) {
        for(int i = 0; i < outputReaders.length; i++){
            final Output output = node.addOutput(i);
            output.setCondition(read(data, i));
        }
    }
}
