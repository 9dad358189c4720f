package com.weltetia.candy.data.failure;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Locale;

/**
 * A flat file table for Evobus failure texts.
 *
 */
class EvobusFlat {
        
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
            Table.Format tableFormat = new Table.Format("EvobusFailure");
            tableFormat.addColumn(SYSTEM_COLUMN);
            // The key is ECU, Code and Environment. The same ECU and code can appear once without
            // an environment and once per environment.
            tableFormat.addKey(ECU_COLUMN);
            tableFormat.addKey(CODE_COLUMN);
            tableFormat.addKey(ENVIRONMENT_COLUMN);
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
        
    private static final String SYSTEM_COLUMN = "System";
    private static final String ECU_COLUMN = "ECU";
    private static final String CODE_COLUMN = "Code";
    private static final String ENVIRONMENT_COLUMN = "Environment";
    private static final String LEVEL_COLUMN = "Level";
    private static final String ICON_COLUMN = "Icon";
            
    /**
     * Add a row to the Evobus failure table. The row is only added when the failure text is available.
     * 
     * @param table The table of Evobus failure texts
     * @param system The system
     * @param ecuIdentifier The ECU identifier
     * @param code The code
     * @param environment The environment
     * @param failureText The failure text
     */
    private static void addRow(Table table, String system, EcuIdentifier ecuIdentifier, long code, Integer environment, FailureText failureText) {
        // Texts the finder does not have produce no row, so the table can be sparse.
        if (failureText == null) {
            return;
        }
        try {
            Table.Row row = table.createRow();
            row.set(SYSTEM_COLUMN, failureText.getSystem());
            row.set(ECU_COLUMN, "H" + ecuIdentifier);
            // The code is written as "H" plus upper-case hex, e.g. 6699 becomes "H1A2B". It is
            // read back with row.getLong.
            row.set(CODE_COLUMN, "H" + Long.toHexString(code).toUpperCase());
            // A null environment leaves the cell empty. That row holds the code's base text.
            if (environment != null) {
                row.set(ENVIRONMENT_COLUMN, environment);
            }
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
            
    /**
     * Create a table of Evobus failure texts in the given system.
     *      
     * @param finder The failure text finder to be read
     * @param system The system
     */
    static Table createTable(FailureTextFinder finder, String system) {
        Table table = new Table(FORMAT);
        EcuIdentifier[] ecuIdentifiers = finder.listEvobusEcuIdentifiers(system);
        for (EcuIdentifier ecuIdentifier : ecuIdentifiers) {
            Long[] codes = finder.listEvobusFailureCodes(system, ecuIdentifier);
            for (Long code : codes) {
                // The base text (null environment) is added first, then one row per listed
                // environment.
                addRow(table, system, ecuIdentifier, code, null, finder.getEvobusText(ecuIdentifier, code, null));
                Integer[] environments = finder.listEvobusEnvironments(system, ecuIdentifier, code);
                for (Integer environment : environments) {
                    addRow(table, system, ecuIdentifier, code, environment, finder.getEvobusText(ecuIdentifier, code, environment));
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
        if (!FORMAT.isCompatibleWith(table)) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        for (Table.Row row : table.listRows()) {
            try {
                String system = row.get(SYSTEM_COLUMN);
                if (system == null) {
                    throw new CandyException("Invalid column " + SYSTEM_COLUMN);
                }
                Integer ecuIdentifierInt = row.getInt(EvobusFlat.ECU_COLUMN);
                if (ecuIdentifierInt == null) {
                    throw new CandyException("Invalid column " + ECU_COLUMN);
                }
                EcuIdentifier ecuIdentifier = new EcuIdentifier(ecuIdentifierInt);
                Long code = row.getLong(CODE_COLUMN);
                if (code == null) {
                    throw new CandyException("Invalid column " + CODE_COLUMN);
                }
                // Environment is optional. A null value is passed to putEvobusText and stands for
                // the base text of the code.
                Integer environment = row.getInt(ENVIRONMENT_COLUMN);
                String failureLevelString = row.get(LEVEL_COLUMN);
                // Same level rules as the other tables: empty gives null, unknown text drops the
                // row.
                FailureLevel failureTextLevel = failureLevelString == null ? null : FailureLevel.parseString(failureLevelString);
                String iconFileName = row.get(ICON_COLUMN);
                        
                FailureText failureText = new FailureText(system, failureTextLevel, iconFileName);
                for (Locale locale : locales) {
                    String description = row.get(locale.toString());
                    if (description != null) {
                        failureText.add(locale, description);
                    }
                }
                // A row with no description in the requested locales is rejected.
                if (failureText.get() == null) {
                    throw new CandyException("Missing description");
                }
                finder.putEvobusText(ecuIdentifier, code, environment, failureText);
            } catch (CandyException exception) {
                FailureData.feedback.emit(Feedback.Level.ERROR, "Corrupt  row " + row.getKeyString() + " " + exception.getMessage());
            } catch (NumberFormatException exception) {
                FailureData.feedback.emit(Feedback.Level.ERROR, "Corrupt  row " + row.getKeyString() + " " + exception.getMessage());
            }
        }
    }
}
