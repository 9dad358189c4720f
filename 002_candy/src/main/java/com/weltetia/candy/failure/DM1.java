/*
 * Decodes diagnostic messages from CAN frames that match either of two identifier masks into one
 * list of failures. listFailures runs decodeFailures once per mask over the same frames and shares
 * two maps between the passes. ecuMap keeps one ECU per low identifier byte, and failureMap
 * removes duplicate failures by the key built from ECU, SPN and FMI. A message is a 6-byte first
 * block holding lamp states and one failure, which may be followed by 4-byte blocks that each hold
 * one more failure. A block that fails a check is dropped without affecting the rest of the
 * message.
 */
package com.weltetia.candy.failure;

import com.weltetia.candy.data.failure.EcuIdentifier;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DM1 {

    /**
     * The lamp fields are set only by the decoder and stay null when their 2-bit value is not
     * recognized.
     */
    public static class Ecu {
        private final EcuIdentifier identifier;
        private LampStatus amberWarningLamp;
        private LampStatus malfunctionIndicatorLamp;
        private LampStatus protectLamp;
        private LampStatus redStopLamp;

        private Ecu(int identifier) {
            this.identifier = new EcuIdentifier(identifier);
        }

        public final LampStatus getAmberWarningLamp() {
            return amberWarningLamp;
        }

        public EcuIdentifier getIdentifier() {
            return identifier;
        }

        public final LampStatus getMalfunctionIndicatorLamp() {
            return malfunctionIndicatorLamp;
        }

        public final LampStatus getProtectLamp() {
            return protectLamp;
        }

        public final LampStatus getRedStopLamp() {
            return redStopLamp;
        }
    }

    /**
     * The identifier combines the ECU, SPN and FMI, so two failures that differ only in occurrence
     * counter share a key. isValid accepts only a positive SPN.
     */
    public static class Failure extends AbstractFailure {
        private final Ecu ecu;
        private final int spn;
        private final int fmi;
        private final Integer occurrenceCounter;

        private Failure(Ecu ecu, int spn, int fmi, Integer occurrenceCounter) {
            super(createFailureIdentifier(ecu.getIdentifier(), spn, fmi));
            this.ecu = ecu;
            this.spn = spn;
            this.fmi = fmi;
            this.occurrenceCounter = occurrenceCounter;
        }
        public Ecu getEcu() {
            return ecu;
        }
        public int getFMI() {
            return fmi;
        }
        public Integer getOccurrenceCounter() {
            return occurrenceCounter;
        }
        public int getSPN() {
            return spn;
        }
        @Override
        boolean isValid() {
            return 0 < spn;
        }
    }

    static class Decoder {
        /**
         * Only the first usable message per ECU is decoded, and later ones from that ECU are
         * skipped. A message shorter than 6 bytes, or one that does not split into blocks,
         * registers no ECU, so a later message from the same ECU can still be used.
         */
        private void decodeFailures(final Map<String, Failure> failureMap, Map<Integer, Ecu> ecuMap, CanIdentifierMask identifierMask, long[] identifierList, byte[][] dataList){
            for(int i = 0; i < identifierList.length; i++){
                final long identifier = identifierList[i];
                if (identifierMask.matches(identifier)) {
                    byte[] data = dataList[i];
                    Ecu ecu;
                    try {
                        ecu = decodeFirstBlock(identifier, data);
                        // ecuMap is shared by both passes, so an ECU found in the first-mask pass
                        // causes its frames to be skipped in the second pass.
                        if(ecuMap.containsKey(ecu.getIdentifier().toInt())){
                            continue;
                        }
                        ecuMap.put(ecu.getIdentifier().toInt(), ecu);
                    } catch (CandyException e) {
                        continue;
                    }

                    // Data of up to 8 bytes is read as a single first block, so bytes 6 and 7 of
                    // an 8-byte frame are ignored. Longer data must split as 6 + 4n bytes, so 14
                    // bytes give the first block plus two more.
                    if (data.length <= 8) {
                        decodeFirstBlock(failureMap, ecu, data);
                    } else {
                        byte[][] splitData;
                        try {
                            splitData = split(data);
                        } catch (CandyException e) {
                            e.printStackTrace();
                            ecuMap.remove(ecu.getIdentifier().toInt());
                            continue;
                        }
                        decodeFirstBlock(failureMap, ecu, splitData[0]);
                        for (int j = 1; j < splitData.length; j++) {
                            decodeOtherBlock(failureMap, ecu, splitData[j]);
                        }
                    }
                }
            }
        }

        private Ecu decodeFirstBlock(long identifier, byte[] data) throws CandyException {
            if (data.length < 6) {
                throw new CandyException("Bad size of data field");
            }
            // The ECU is identified by the low 8 bits of the CAN identifier.
            final int ecuIdentifier = (int)(identifier & 0xFF);
            final Ecu ecu = new Ecu(ecuIdentifier);
            // Byte 0 packs four 2-bit lamp fields with the highest bits first. For example, 0x44
            // (01 00 01 00) gives the malfunction lamp ON, red OFF, amber ON and protect OFF. Only
            // the malfunction lamp may report ERROR.
            ecu.malfunctionIndicatorLamp = readLampStatus(true, (data[0] >> 6) & 0x03);
            ecu.redStopLamp = readLampStatus(false, (data[0] >> 4) & 0x03);
            ecu.amberWarningLamp = readLampStatus(false, (data[0] >> 2) & 0x03);
            ecu.protectLamp = readLampStatus(false, data[0] & 0x03);
            return ecu;
        }

        private void decodeFirstBlock(final Map<String, Failure> failureMap, Ecu ecu, byte[] data) {
            try {
                if (data.length < 6) {
                    throw new CandyException("Bad size of data field");
                }
                // The block is used only if bit 7 of byte 5 is 0.
                final int spnConversionMethod = (data[5] >> 7) & 0x01;
                if (spnConversionMethod != 0) {
                    throw new CandyException("Invalid SPN conversion method");
                }
                // The SPN is 19 bits wide: bits 7 to 5 of byte 4 form the top three bits, then
                // byte 3, then byte 2. For bytes 2 to 4 of 0x64, 0x00 and 0x20, this gives 65536 +
                // 100 = 65636, and the FMI is 0x20 & 0x1F = 0.
                int spn = (((data[4] >> 5) & 0x07) << 16) | ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
                // An SPN with all 19 bits set (0x7FFFF) is rejected and drops the block.
                if (0 > spn || spn >= 0x7FFFF) {
                    throw new CandyException("Invalid SPN");
                }
                final int fmi = data[4] & 0x1F;
                if (0 > fmi || fmi > 0x1F) {
                    throw new CandyException("Invalid FMI");
                }
                // The occurrence counter is the low 7 bits of byte 5. The value 0x7F becomes null,
                // but the failure itself is kept.
                Integer occurrenceCounter = data[5] & 0x7F;
                if (0 > occurrenceCounter || occurrenceCounter >= 0x7F) {
                    occurrenceCounter = null;
                }
                final Failure failure = new Failure(ecu, spn, fmi, occurrenceCounter);
                // A later block or message with the same ECU, SPN and FMI replaces the earlier
                // entry.
                failureMap.put(failure.getIdentifier().toString(), failure);
            } catch (CandyException e) {
                return;
            }
        }

        /**
         * Same rules as the first block, with the failure fields shifted down by two bytes because
         * there is no lamp byte and no spare byte before them.
         */
        private void decodeOtherBlock(final Map<String, Failure> failureMap, Ecu ecu, byte[] data) {
            try {
                if (data.length != 4) {
                    throw new CandyException("Bad size of data field");
                }
                final int suspectParameterConversionMethod = (data[3] >> 7) & 0x01;
                if (suspectParameterConversionMethod != 0) {
                    throw new CandyException("Invalid SPN conversion method");
                }
                final int spn = (((data[2] >> 5) & 0x07) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
                if (0 > spn || spn >= 0x7FFFF) {
                    throw new CandyException("Invalid SPN");
                }
                final int failureModeIdentifier = data[2] & 0x1F;
                if (0 > failureModeIdentifier || failureModeIdentifier > 0x1F) {
                    throw new CandyException("Invalid FMI");
                }
                Integer occurrenceCounter = data[3] & 0x7F;
                if (0 > occurrenceCounter || occurrenceCounter >= 0x7F) {
                    occurrenceCounter = null;
                }
                final Failure failure = new Failure(ecu, spn, failureModeIdentifier, occurrenceCounter);
                failureMap.put(failure.getIdentifier().toString(), failure);
            } catch (CandyException e) {
            }
        }

        /**
         * The pass with the first mask runs before the pass with the second, so its ECUs take
         * priority. The array order follows HashMap iteration and has no fixed sequence.
         */
        Failure[] listFailures(long[] identifierList, byte[][] dataList) {
            final Map<String, Failure> failureMap = new HashMap<>();
            final Map<Integer, Ecu> ecuMap = new HashMap<>();
            decodeFailures(failureMap, ecuMap, identifierMask1, identifierList, dataList);
            decodeFailures(failureMap, ecuMap, identifierMask2, identifierList, dataList);
            return failureMap.values().toArray(new Failure[0]);
        }
    }

    private static final CanIdentifierMask identifierMask1 = new CanIdentifierMask(0x8FFECA00L, 0xFFFFFF00L);
    private static final CanIdentifierMask identifierMask2 = new CanIdentifierMask(0xFECA00L, 0x80FFFF00L);

    /**
     * Builds keys like "dm-" + ECU identifier + "-65636-0" for SPN 65636 and FMI 0.
     */
    private static FailureIdentifier createFailureIdentifier(EcuIdentifier ecuIdentifier, int spn, int fmi) {
        final StringBuilder builder = new StringBuilder();
        builder.append("dm-").append(ecuIdentifier).append("-").append(spn).append("-").append(fmi);
        return new FailureIdentifier(builder.toString());
    }

    /**
     * Returns false for an empty list, and true as soon as any identifier matches either mask.
     */
    static boolean hasMatchingIdentifiers(long[] identifierList){
        for(Long identifier : identifierList){
            if(identifierMask1.matches(identifier)){
                return true;
            }
            if(identifierMask2.matches(identifier)){
                return true;
            }
        }
        return false;
    }

    /**
     * 0 means OFF and 1 means ON. 2 means ERROR only when allowError is set and is otherwise null.
     * 3 is always null.
     */
    private static LampStatus readLampStatus(boolean allowError, int value) {
        if(value == 0){
            return LampStatus.OFF;
        }
        if(value == 1){
            return LampStatus.ON;
        }
        if(allowError && value == 2){
            return LampStatus.ERROR;
        }
        return null;
    }

    /**
     * The length must be exactly 6 + 4n. For 14 bytes, n = 2 and the blocks are bytes 0 to 5, 6 to
     * 9 and 10 to 13. For 12 bytes, n = 1 and 6 + 4 = 10 does not equal 12, so an exception is
     * thrown.
     */
    private static byte[][] split(byte[] compoundData) throws CandyException {
        if(compoundData == null){throw new CandyException("Missing data");}
        if(compoundData.length < 6){throw new CandyException("Invalid size " + compoundData.length);}
        int otherBlockCounter = (compoundData.length - 6) / 4;
        if(compoundData.length != 6 + otherBlockCounter * 4){
            throw new CandyException("Invalid data length " + compoundData.length);
        }
        final List<byte[]> splitData = new ArrayList<>();
        {
            byte[] data = new byte[6];
            for(int j =0; j < data.length; j++){
                data[j] = compoundData[j];
            }
            splitData.add(data);
        }
        for(int i =0; i < otherBlockCounter; i++){
            byte[] data = new byte[4];
            for(int j =0; j < data.length; j++){
                data[j] = compoundData[6 + i * data.length + j];
            }
            splitData.add(data);
        }
        return splitData.toArray(new byte[0][]);
    }

    public enum LampStatus {
        OFF, ON, ERROR;
    }

    private DM1() {

    }

}
