/*
 * Tracks event codes from frames that match one CAN identifier mask and keeps each code listed for
 * a fixed number of listFailures calls after it was last seen. The decoder's failureMap persists
 * across calls. Each matching frame puts a new Failure under the key "evoe-<code>", which resets
 * that code's counter. Each call then decrements every stored counter and removes entries whose
 * counter had already fallen below zero.
 */
package com.weltetia.candy.failure;

import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvoEvent {

    public static class Failure extends AbstractFailure {
        private final int code;
        private int counter;

        private Failure(int code) {
            super(createFailureIdentifier(code));
            this.code = code;
            // Each new Failure starts at 16, so seeing a code again restarts its countdown.
            this.counter = CYCLE_SIZE;
        }
        public int getCode() {
            return code;
        }
        @Override
        boolean isValid() {
            // Codes 0 and 0xFFFF are treated as invalid.
            return 0 < code && code < 0xFFFF;
        }
    }

    static class Decoder {

        private final Map<String, Failure> failureMap = new HashMap<>();

        private void decodeFailures(byte[] data) throws CandyException {
            if (data.length < 8) {
                throw new CandyException("Bad size of data field");
            }
            // The code is little-endian in bytes 6 and 7, so 0x34 then 0x12 gives 0x1234 (4660).
            final int eventCode = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
            final Failure failure = new Failure(eventCode);
            this.failureMap.put(failure.getIdentifier().toString(), failure);
        }

        Failure[] listFailures(long[] identifierList, byte[][] dataList){
            for(int i = 0; i < identifierList.length; i++){
                final long identifier = identifierList[i];
                if (identifierMask.matches(identifier)) {
                    try {
                        decodeFailures(dataList[i]);
                    } catch (CandyException e) {
                        // A frame that is too short is reported and skipped, and the remaining
                        // frames are still decoded.
                        e.printStackTrace();
                    }
                }
            }
            final List<String> keys = new ArrayList<>();
            for(Failure failure : this.failureMap.values()){
                // The comparison uses the value before the decrement. A code last put in call k
                // counts down from 16 to 0 through call k+16 and is removed in call k+17, so it is
                // returned 17 times.
                if(failure.counter-- < 0){
                    keys.add(failure.getIdentifier().toString());
                }
            }
            for(String key : keys){
                this.failureMap.remove(key);
            }
            return failureMap.values().toArray(new Failure[0]);
        }
    }

    private static int CYCLE_SIZE = 16;
    private static final CanIdentifierMask identifierMask = new CanIdentifierMask(0x18FF7747L, 0xFFFFFFFFL);

    private static FailureIdentifier createFailureIdentifier(int code) {
        final StringBuilder builder = new StringBuilder();
        builder.append("evoe-").append(code);
        return new FailureIdentifier(builder.toString());
    }

    /**
     * Returns false for an empty list, and true as soon as any identifier matches the mask.
     */
    static boolean hasMatchingIdentifiers(long[] identifierList){
        for(Long identifier : identifierList){
            if(identifierMask.matches(identifier)){
                return true;
            }
        }
        return false;
    }

    private EvoEvent() {

    }

}
