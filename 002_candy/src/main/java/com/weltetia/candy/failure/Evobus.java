/*
 * Decodes one batch of CAN frames into Evobus failure records, using the masks at the top to sort
 * frame identifiers into kinds. The ECU number comes from bits 8 to 15 of the identifier.
 * Decoder.listFailures makes two passes over the batch. The first builds an ECU table keyed by
 * that number from diagnostic-version, hardware-part-number and failure frames. The second decodes
 * each failure frame against its ECU from that table. A frame that throws while decoding is
 * printed and skipped, and the rest of the batch goes on.
 */
package com.weltetia.candy.failure;

import com.weltetia.candy.data.failure.EcuIdentifier;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;

import java.util.HashMap;
import java.util.Map;

public class Evobus
  {
  /**
   * A failure frame must match failureIdentifierMask and must not match bannedMask;
   * isFailureIdentifier applies both.
   */
  private static final CanIdentifierMask diagnosticVersionIdentifierMask = new CanIdentifierMask(0x8FF00000L, 0xFFFF00FFL);
  private static final CanIdentifierMask failureIdentifierMask = new CanIdentifierMask(0x8FFE0000L, 0xFFFF0000L);
  private static final CanIdentifierMask hardwarePartNumberIdentifierMask = new CanIdentifierMask(0x8FF00001L, 0xFFFF00FFL);
  private static final CanIdentifierMask bannedMask = new CanIdentifierMask(0x8FFECA00L, 0xFFFFFF00L);

  /**
   * Has no fields: each listFailures call builds fresh maps, so one instance can serve batch after
   * batch.
   */
  static class Decoder
    {
      private void decodeDiagnosticVersion(Map<Integer, Ecu> ecuMap, long identifier, byte[] data) throws CandyException
              {
              // Needs one data byte; a shorter frame throws and decodeEcuData skips it.
              if (data.length < 1) throw new CandyException("Bad size of data field");

              // Bits 8 to 15 name the ECU, e.g. an identifier whose low 16 bits are 0x2507 gives
              // ECU 0x25.
              int ecuIdentifier = (int)((identifier >> 8) & 0xFF);
              int diagnosticVersion = data[0] & 0xFF;
              // The masked byte is already 0 to 255, so this only rejects 0xFF; then no ECU is
              // created and any earlier version stays.
              if ((0L <= diagnosticVersion) && (diagnosticVersion <= 0xFE))
                {
                Ecu ecuData = ecuMap.get(ecuIdentifier);
                if (ecuData == null)
                  {
                  ecuData = new Ecu(ecuIdentifier);
                  ecuMap.put(ecuIdentifier, ecuData);
                  }
                ecuData.diagnosticVersion = diagnosticVersion;
                }
              }

      /**
       * First pass: fills ecuMap only, so every ECU is known before any failure is decoded.
       */
      private void decodeEcuData(Map<Integer, Ecu> ecuMap, long[] identifierList, byte[][] dataList)
              {
              for (int i = 0; i < identifierList.length; i++)
                {
                long identifier = identifierList[i];
                try {
                  // The else-if order means an identifier matching several masks is handled by the
                  // first match only.
                  if (diagnosticVersionIdentifierMask.matches(identifier)) decodeDiagnosticVersion(ecuMap, identifier, dataList[i]);
                  else if (hardwarePartNumberIdentifierMask.matches(identifier)) decodeHardwarePartNumber(ecuMap, identifier, dataList[i]);
                  else if (isFailureIdentifier(identifier)) decodeFailure(ecuMap, identifier, dataList[i]);
                  }
                catch (CandyException e)
                  {e.printStackTrace();}
                }
              }

      /**
       * Only makes sure the ECU entry exists, so a failure from an ECU with no version or
       * part-number frame still gets an ECU record; the failure content is read later by
       * decodeFailures.
       */
      private void decodeFailure(Map<Integer, Ecu> ecuMap, long identifier, byte[] data) throws CandyException
              {
              if (data.length < 5) throw new CandyException("Bad size of data field");

              int ecuIdentifier = (int)((identifier >> 8) & 0xFF);
              Ecu ecuData = ecuMap.get(ecuIdentifier);
              if (ecuData == null)
                {
                ecuData = new Ecu(ecuIdentifier);
                ecuMap.put(ecuIdentifier, ecuData);
                }
              }

      /**
       * Second pass for one failure frame; the byte layout depends on the ECU number.
       */
      private void decodeFailures(Map<String, Failure> failureMap, Ecu ecu, byte[] data) throws CandyException
              {
              if (data.length < 5) throw new CandyException("Bad size of data field");

              Integer environment = null;
              long failureCode;
              switch (ecu.getIdentifier().toInt())
                {
                // These ECUs carry a 24-bit little-endian code in bytes 0 to 2 and no environment,
                // e.g. bytes 0x34 0x12 0x01 give 0x011234.
                case 0x02:
                case 0x25:
                case 0x86:
                case 0x8A:
                case 0xA8:
                  failureCode = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16);
                  break;

                default:
                  // Other ECUs: 16-bit code from bytes 0 and 1; byte 2 is the environment, and
                  // 0xFF turns it into null.
                  failureCode = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                  environment = data[2] & 0xFF;
                  if ((environment < 0x00) || (environment > 0xFE)) environment = null;
                  break;
                }

              // Low nibble of byte 3, so only 0x0F is rejected to null.
              Integer bitNumbering = data[3] & 0x0F;
              if ((bitNumbering < 0x00) || (bitNumbering > 0x0E)) bitNumbering = null;

              // Shifts the code by (bitNumbering - 1) blocks of 0x10000: code 0x1234 with bit 3
              // gives 0x21234, bit 1 gives 0x1234, bit 0 gives 0x1234 - 0x10000; null leaves the
              // code unchanged.
              long xEntry = failureCode + (bitNumbering == null ? 0 : (bitNumbering - 1) * 0x10000);

              // Top two bits of byte 3: 0 is inactive, 1 active, 2 or 3 throw, so that frame
              // yields no failure.
              int stateBits = (data[3] >> 6) & 0x3;
              boolean isActive;
              if (stateBits == 0x0) isActive = false;
              else if (stateBits == 0x1) isActive = true;
              else throw new CandyException("Bad state of active");

              // Byte 4; 0xFF becomes null.
              Integer occurrenceCounter = data[4] & 0xFF;
              if ((occurrenceCounter < 0x00) || (occurrenceCounter > 0xFE)) occurrenceCounter = null;

              Failure failure = new Failure(ecu, failureCode, xEntry, environment, isActive, occurrenceCounter);
              // Keyed by identifier string, so a later frame with the same ECU, code and
              // environment replaces an earlier one in the batch.
              failureMap.put(failure.getIdentifier().toString(), failure);
              }

      private void decodeHardwarePartNumber(Map<Integer, Ecu> ecuMap, long identifier, byte[] data) throws CandyException
              {
              if (data.length < 5) throw new CandyException("Bad size of data field");

              int ecuIdentifier = (int)((identifier >> 8) & 0xFF);
              // Bytes 0 to 4 form a 40-bit little-endian number; bytes 3 and 4 are widened to long
              // before shifting so their bits survive.
              long hardwarePartNumber = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((long)(data[3] & 0xFF) << 24) | ((long)(data[4] & 0xFF) << 32);
              // Only the all-ones value 0xFFFFFFFFFF is rejected; the ECU then keeps any earlier
              // part number.
              if ((0L <= hardwarePartNumber) && (hardwarePartNumber <= 0xFFFFFFFFFEL))
                {
                Ecu ecu = ecuMap.get(ecuIdentifier);
                if (ecu == null)
                  {
                  ecu = new Ecu(ecuIdentifier);
                  ecuMap.put(ecuIdentifier, ecu);
                  }
                ecu.hardwarePartNumber = hardwarePartNumber;
                }
              }

      /**
       * decodeEcuData must run first because decodeFailures reads the ECU it stored. Returns the
       * distinct failures of the batch in hash-map order, or an empty array.
       */
      Failure[] listFailures(long[] identifierList, byte[][] dataList)
              {
              Map<Integer, Ecu> ecuMap = new HashMap<>();
              Map<String, Failure> failureMap = new HashMap<>();

              decodeEcuData(ecuMap, identifierList, dataList);

              for (int i = 0; i < identifierList.length; i++)
                {
                long identifier = identifierList[i];
                try {
                  if (isFailureIdentifier(identifier))
                    {
                    int ecuIdentifier = (int)((identifier >> 8) & 0xFF);
                    Ecu ecu = ecuMap.get(ecuIdentifier);
                    // A failure frame shorter than 5 bytes has no ECU entry, but decodeFailures
                    // rejects that length before reading ecu.
                    decodeFailures(failureMap, ecu, dataList[i]);
                    }
                  }
                catch (CandyException e)
                  {e.printStackTrace();}
                }

              return failureMap.values().toArray(new Failure[0]);
              }

      }

  /**
   * Fields are written only by Decoder; null means no usable value was seen for this ECU.
   */
  public static class Ecu
    {
    final EcuIdentifier identifier;

    Integer diagnosticVersion = null;

    Long hardwarePartNumber = null;

    private Ecu(int identifier)
      {this.identifier = new EcuIdentifier(identifier);}

    public Integer getDiagnosticVersion()
      {return diagnosticVersion;}

    public Long getHardwarePartNumber()
      {return hardwarePartNumber;}

    public EcuIdentifier getIdentifier()
      {return identifier;}
    }

  public static class Failure extends AbstractFailure
    {
    private final Ecu ecu;
    private final long code;
    private final Long xEntry;
    private final Integer environment;
    private final boolean isActive;
    private final Integer occurrenceCounter;

    private Failure(Ecu ecu, long code, long xEntry, Integer environment, boolean isActive, Integer occurrenceCounter)
      {
      // Identity uses ECU, code and environment only; xEntry, state and counter never change it,
      // so FailureList matches repeats across batches.
      super(createFailureIdentifier(ecu.getIdentifier(), code, environment));
      this.ecu = ecu;
      this.code = code;
      this.xEntry = xEntry;
      this.environment = environment;
      this.isActive = isActive;
      this.occurrenceCounter = occurrenceCounter;
      }

    public long getCode()
      {return code;}

    public Ecu getEcu()
      {return ecu;}

    public Integer getEnvironment()
      {return environment;}

    public Integer getOccurrenceCounter()
      {return occurrenceCounter;}

    public Long getXEntry()
      {return xEntry;}

    public boolean isActive()
      {return isActive;}

    /**
     * A code of 0 makes the failure invalid, and FailureList ignores it.
     */
    @Override
    boolean isValid()
      {return code > 0;}
    }

  /**
   * Code 4660 with environment 3 gives "evo-" + ECU text + "-4660-3"; a null environment drops the
   * last part.
   */
  private static FailureIdentifier createFailureIdentifier(EcuIdentifier ecuIdentifier, long code, Integer environment)
          {
          StringBuilder builder = new StringBuilder();
          builder.append("evo-").append(ecuIdentifier).append("-").append(code);
          if (environment != null) builder.append("-").append(environment);
          return new FailureIdentifier(builder.toString());
          }

  /**
   * True if any identifier in the batch is a failure frame.
   */
  static boolean hasMatchingIdentifiers(long[] identifierList)
          {
          for (Long identifier : identifierList)
            {
            if (isFailureIdentifier(identifier)) return true;
            }
          return false;
          }

  static boolean isFailureIdentifier(long identifier)
          {
          if (failureIdentifierMask.matches(identifier))
            {
            if (bannedMask.matches(identifier)) return false;
            // A low byte of 0 is rejected even when the masks accept the identifier.
            if ((identifier & 0xFF) == 0) return false;
            return true;
            }
          return false;
          }

  private Evobus()
    {}

  }
