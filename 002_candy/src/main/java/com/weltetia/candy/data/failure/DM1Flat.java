/*
 * Converts DM1 failure texts between a FailureTextFinder and a flat Table with one row per ECU,
 * SPN and FMI combination. createTable walks the finder's ECUs, SPNs and FMIs for one system and
 * writes a row for each text. loadFinder checks a table against FORMAT, then turns each valid row
 * back into a FailureText in the finder. Bad rows are reported through FailureData.feedback and
 * skipped, so one bad row does not stop the load.
 */
package com.weltetia.candy.data.failure;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Locale;

/**
 * A flat file table for DM1 failure texts.
 *
 */
class DM1Flat {
        
    /**
     * The table format.
     */
    static final Table.Format FORMAT = createTableFormat();
  
    /**
     * Create the format of the table.
     * 
     * @return The table format
     */
    static Table.Format createTableFormat() {
        // If adding a column throws, the stack trace is printed and null is returned, so FORMAT
        // ends up null.
        try {
            Table.Format tableFormat = new Table.Format("DM1Failure");
            tableFormat.addColumn(SYSTEM_COLUMN);
            // ECU, SPN and FMI together form the row key. System is stored as an ordinary column.
            tableFormat.addKey(ECU_COLUMN);
            tableFormat.addKey(SPN_COLUMN);
            tableFormat.addKey(FMI_COLUMN);
            tableFormat.addColumn(LEVEL_COLUMN);
            tableFormat.addColumn(ICON_COLUMN);
            // Adds one description column per Locale, named by its toString().
            for (Locale locale : Locale.values()) {
                tableFormat.addColumn(locale.toString());
            }
            return tableFormat;
        } catch (CandyException exception) {
            exception.printStackTrace();
            return null;
        }
    }
        
    /**
     * These are compile-time constants, so createTableFormat can use them during FORMAT's
     * initialization even though they are declared later.
     */
    private static final String SYSTEM_COLUMN = "System";
    private static final String ECU_COLUMN = "ECU";
    private static final String SPN_COLUMN = "SPN";
    private static final String FMI_COLUMN = "FMI";
    private static final String LEVEL_COLUMN = "Level";
    private static final String ICON_COLUMN = "Icon";
            
    /**
     * Create a table of DM1 failure texts in the given system.
     *      
     * @param finder The failure text finder to be read
     * @param system The system
     */
    static Table createTable(FailureTextFinder finder, String system) {
        Table table = new Table(FORMAT);
        // Nested loops give one row per (ECU, SPN, FMI) that the finder lists under this system.
        EcuIdentifier[] ecuIdentifiers = finder.listDM1EcuIdentifiers(system);
        for (EcuIdentifier ecuIdentifier : ecuIdentifiers) {
            Integer[] spns = finder.listDM1SPNs(system, ecuIdentifier);
            for (Integer spn : spns) {
                Integer[] fmis = finder.listDM1FMIs(system, ecuIdentifier, spn);
                for (Integer fmi : fmis) {
                    // The lookup takes no system argument. The System column is filled from
                    // failureText.getSystem(), not from the parameter.
                    FailureText failureText = finder.getDM1Text(ecuIdentifier, spn, fmi);
                    try {
                        Table.Row row = table.createRow();
                        row.set(SYSTEM_COLUMN, failureText.getSystem());
                        // The ECU is written as "H" followed by the identifier's string form.
                        // loadFinder reads it back with row.getInt.
                        row.set(ECU_COLUMN, "H" + ecuIdentifier);
                        row.set(SPN_COLUMN, spn);
                        row.set(FMI_COLUMN, fmi);
                        row.set(LEVEL_COLUMN, failureText.getLevel());
                        row.set(ICON_COLUMN, failureText.getIconFileName());
                        for (Locale locale : Locale.values()) {
                            row.set(locale.toString(), failureText.get(locale));
                        }
                        table.addRow(row);
                    } catch (CandyException exception) {
                        // A row that fails to build is printed and left out, and the loops carry
                        // on.
                        exception.printStackTrace();
                    }
                }
            }
        }
        return table;
    }
    
    /**
     * Read the content of the given table to the failure text finder.
     * 
     * @param finder The failure text finder to be read
     * @param table The table to be read
     * @param locales The default locales to be read
     * @throws CandyException On failure
     */
    static void loadFinder(FailureTextFinder finder, Table table, Locale... locales) throws CandyException {
        // Only an incompatible table aborts the whole load. Problems inside a row are caught per
        // row below.
        if (!FORMAT.isCompatibleWith(table)) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        for (Table.Row row : table.listRows()) {
            try {
                // System, ECU, SPN and FMI are mandatory. A missing value throws, and the catch
                // reports the row by its key and moves on.
                String system = row.get(SYSTEM_COLUMN);
                if (system == null) {
                    throw new CandyException("Invalid column " + SYSTEM_COLUMN);
                }
                Integer ecuIdentifierInt = row.getInt(ECU_COLUMN);
                if (ecuIdentifierInt == null) {
                    throw new CandyException("Invalid column " + ECU_COLUMN);
                }
                EcuIdentifier ecuIdentifier = new EcuIdentifier(ecuIdentifierInt);
                Integer spn = row.getInt(SPN_COLUMN);
                if (spn == null) {
                    throw new CandyException("Invalid column " + SPN_COLUMN);
                }
                Integer fmi = row.getInt(FMI_COLUMN);
                if (fmi == null) {
                    throw new CandyException("Invalid column " + FMI_COLUMN);
                }
                String failureLevelString = row.get(LEVEL_COLUMN);
                // A missing level stays null. A text other than red, yellow or white makes
                // parseString throw, which rejects the row.
                FailureLevel failureTextLevel = failureLevelString == null ? null : FailureLevel.parseString(failureLevelString);
                String iconFileName = row.get(ICON_COLUMN);
                        
                FailureText failureText = new FailureText(system, failureTextLevel, iconFileName);
                // Only the requested locales are copied. Locales without a cell value are skipped.
                for (Locale locale : locales) {
                    String description = row.get(locale.toString());
                    if (description != null) {
                        failureText.add(locale, description);
                    }
                }
                // A row is rejected as "Missing description" when failureText.get() returns null
                // after the copy.
                if (failureText.get() == null) {
                    throw new CandyException("Missing description");
                }
                finder.putDM1Text(ecuIdentifier, spn, fmi, failureText);
            } catch (CandyException exception) {
                FailureData.feedback.emit(Feedback.Level.ERROR, "Corrupt row " + row.getKeyString() + " " + exception.getMessage());
            } catch (NumberFormatException exception) {
                FailureData.feedback.emit(Feedback.Level.ERROR, "Corrupt row " + row.getKeyString() + " " + exception.getMessage());
            }
        }
    }
}
