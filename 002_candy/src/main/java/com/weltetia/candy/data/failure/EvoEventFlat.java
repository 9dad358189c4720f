package com.weltetia.candy.data.failure;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Locale;

/**
 * A flat file table for Evobus event code failure texts.
 *
 */
class EvoEventFlat {
        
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
        try {
            Table.Format tableFormat = new Table.Format("EvobusEventCode");
            // Code is the only key. There is no System column, so every loaded text gets
            // SYSTEM_VALUE.
            tableFormat.addKey(CODE_COLUMN);
            tableFormat.addColumn(LEVEL_COLUMN);
            tableFormat.addColumn(ICON_COLUMN);
            for (Locale locale : Locale.values()) {
                tableFormat.addColumn(locale.toString());
            }
            return tableFormat;
        } catch (CandyException exception) {
            exception.printStackTrace();
            return null;
        }
    }
        
    private static final String CODE_COLUMN = "Code";
    private static final String LEVEL_COLUMN = "Level";
    private static final String ICON_COLUMN = "Icon";
            
    /**
     * Fixed system name given to every event code text read from the table.
     */
    private static final String SYSTEM_VALUE = "Evobus";
            
    /**
     * Create a table of event code failure texts.
     *      
     * @param finder The failure text finder to be read
     */
    static Table createTable(FailureTextFinder finder) {
        Table table = new Table(FORMAT);
        Integer[] codes = finder.listEvoEventCodes();
        // The Integer codes are unboxed here, so the array must hold no null elements.
        for (int code : codes) {
            FailureText failureText = finder.getEvoEventCodeText(code);
            try {
                Table.Row row = table.createRow();
                // The code is written as a plain number, without the "H" prefix used in the ECU
                // tables.
                row.set(CODE_COLUMN, code);
                row.set(LEVEL_COLUMN, failureText.getLevel());
                row.set(ICON_COLUMN, failureText.getIconFileName());
                for (Locale locale : Locale.values()) {
                    row.set(locale.toString(), failureText.get(locale));
                }
                table.addRow(row);
            } catch (CandyException exception) {
                exception.printStackTrace();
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
        if (!FORMAT.isCompatibleWith(table)) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        for (Table.Row row : table.listRows()) {
            try {
                // A missing or unparsable code drops the row; parse errors land in the
                // NumberFormatException handler below.
                Integer code = row.getInt(CODE_COLUMN);
                if (code == null) {
                    throw new CandyException("Invalid column " + CODE_COLUMN);
                }
                String failureLevelString = row.get(LEVEL_COLUMN);
                FailureLevel failureTextLevel = failureLevelString == null ? null : FailureLevel.parseString(failureLevelString);
                String iconFileName = row.get(ICON_COLUMN);
                        
                FailureText failureText = new FailureText(SYSTEM_VALUE, failureTextLevel, iconFileName);
                for (Locale locale : locales) {
                    String description = row.get(locale.toString());
                    if (description != null) {
                        failureText.add(locale, description);
                    }
                }
                // A row without a description in any requested locale is rejected.
                if (failureText.get() == null) {
                    throw new CandyException("Missing description");
                }
                finder.putEvoEventText(code, failureText);
            } catch (CandyException exception) {
                FailureData.feedback.emit(Feedback.Level.ERROR, "Corrupt row " + row.getKeyString() + " " + exception.getMessage());
            } catch (NumberFormatException exception) {
                FailureData.feedback.emit(Feedback.Level.ERROR, "Corrupt row " + row.getKeyString() + " " + exception.getMessage());
            }
        }
    }
}
