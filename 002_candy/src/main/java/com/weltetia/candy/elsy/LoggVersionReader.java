/*
 * Decodes a version frame into four small integers on a Node: the logg version and three sample
 * times. Each comes from its own width-8 CanDataReader under one fixed mask, and each is kept only
 * when it lies between 0 and 254. Unlike HeartBeatReader, read sets every field unconditionally. A
 * later matching frame for the same node therefore overwrites earlier values, even with null.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

class LoggVersionReader {

    /**
     * Node.Instance tests identifiers against this mask after both heartbeat masks have failed to
     * match, then calls read.
     */
    final CanIdentifierMask canIdentifierMask = new CanIdentifierMask(0x8f001000L, -256L);
    private final CanDataReader versionNumberReader = new CanDataReader(canIdentifierMask, 0, 8);
    private final CanDataReader inputSampleTimeReader = new CanDataReader(canIdentifierMask, 8, 8);
    private final CanDataReader outputSampleTimeReader = new CanDataReader(canIdentifierMask, 16, 8);
    private final CanDataReader outputCurrentSampleTimeReader = new CanDataReader(canIdentifierMask, 24, 8);

    void read(Node node, byte[] data) {
        node.setLoggVersion(readVersionNumber(data));
        node.setInputSampleTime(readInputSampleTime(data));
        node.setOutputSampleTime(readOutputSampleTime(data));
        node.setOutputCurrentSampleTime(readOutputCurrentSampleTime(data));
    }

    Integer readInputSampleTime(byte[] data) {
        final Long binary = inputSampleTimeReader.readLong(data);
        if (binary == null) {
            return null;
        }

        // 0xff and anything else outside 0 to 254 gives null, so 200 is kept as 200 and 255 is
        // dropped. The other three decode methods use the same window.
        if ((0 <= binary) && (binary < 0xff)) {
            return binary.intValue();
        }
        return null;
    }

    Integer readOutputCurrentSampleTime(byte[] data) {
        final Long binary = outputCurrentSampleTimeReader.readLong(data);
        if (binary == null) {
            return null;
        }

        if ((0 <= binary) && (binary < 0xff)) {
            return binary.intValue();
        }
        return null;
    }

    Integer readOutputSampleTime(byte[] data) {
        final Long binary = outputSampleTimeReader.readLong(data);
        if (binary == null) {
            return null;
        }

        if ((0 <= binary) && (binary < 0xff)) {
            return binary.intValue();
        }
        return null;
    }

    Integer readVersionNumber(byte[] data) {
        final Long binary = versionNumberReader.readLong(data);
        if (binary == null) {
            return null;
        }

        if ((0 <= binary) && (binary < 0xff)) {
            return binary.intValue();
        }
        return null;
    }
}
