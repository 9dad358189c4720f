/*
 * Converts parameter states to and from a flat table keyed by parameter identifier, with counters,
 * first and last time, and first and last value columns. createTable writes one row per state and
 * prints and skips rows that fail. list rebuilds states through a Decoder, which resolves
 * identifiers to parameters and lets each parameter parse its own value strings. Rows whose
 * identifier the decoder does not know are dropped without error. The result is sorted by
 * identifier.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;

import java.util.Map;
import java.util.TreeMap;

class ParameterStateFlat {

    /**
     * Null if building the format throws, because createTableFormat prints the error and returns
     * null.
     */
    static final Table.Format FORMAT = createTableFormat();

    private static final String IDENTIFIER_COLUMN = "Name";

    private static final String COUNTER_COLUMN = "Counter";

    private static final String UPDATE_COUNTER_COLUMN = "CounterUpdate";

    private static final String FIRST_TIME_COLUMN = "FirstTime";

    private static final String FIRST_VALUE_COLUMN = "FirstValue";

    private static final String LAST_TIME_COLUMN = "LastTime";

    private static final String LAST_VALUE_COLUMN = "LastValue";

    static Table createTable(ParameterState[] values) {
        Table table = new Table(FORMAT);
        for (ParameterState value : values) {
            try {
                Table.Row row = table.createRow();
                row.set(IDENTIFIER_COLUMN,value.parameter.getIdentifier());
                // Counters are stored as decimal strings and read back with getInt in list.
                row.set(COUNTER_COLUMN,Integer.toString(value.counter));
                row.set(UPDATE_COUNTER_COLUMN,Integer.toString(value.counterUpdate));
                row.set(FIRST_TIME_COLUMN,value.getTimespan().firstTime());
                row.set(FIRST_VALUE_COLUMN,value.firstValue);
                row.set(LAST_TIME_COLUMN,value.getTimespan().lastTime());
                row.set(LAST_VALUE_COLUMN,value.lastValue);
                // Rows that throw while being filled are skipped, so the table may have fewer rows
                // than states.
                table.addRow(row);
            }
            catch (CandyException e) {
                e.printStackTrace();
            }
        }
        return table;
    }

    private static Table.Format createTableFormat() {
        try {
            Table.Format format = new Table.Format("Parameter");
            format.addKey(IDENTIFIER_COLUMN);
            format.addColumn(COUNTER_COLUMN);
            format.addColumn(UPDATE_COUNTER_COLUMN);
            format.addColumn(FIRST_TIME_COLUMN);
            format.addColumn(FIRST_VALUE_COLUMN);
            format.addColumn(LAST_TIME_COLUMN);
            format.addColumn(LAST_VALUE_COLUMN);
            return format;
        }
        catch (CandyException e) {
            e.printStackTrace();
        }
        return null;
    }

    static ParameterState[] list(Decoder decoder, Table table) throws CandyException {
        // This empty array is both the result for a missing table and the template passed to
        // toArray at the end.
        ParameterState[] parameterValues = new ParameterState[] {};
        if ( table == null ) {
            return parameterValues;
        }
        if ( !FORMAT.isCompatibleWith(table) ) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        Map<String,ParameterState> map = new TreeMap<String, ParameterState>();
        for (Table.Row row : table.listRows()) {
            try {
                // A null parameter means the decoder does not know this identifier, and the row is
                // skipped without an error. Rows for parameters that are no longer decoded
                // therefore drop out when the table is read.
                Parameter parameter = decoder.getParameter(row.get(IDENTIFIER_COLUMN));
                if ( parameter != null ) {
                    Integer counter = row.getInt(COUNTER_COLUMN);
                    if ( counter == null ) {
                        throw new CandyException("Invalid column " + COUNTER_COLUMN);
                    }
                    Integer counterUpdate = row.getInt(UPDATE_COUNTER_COLUMN);
                    if ( counterUpdate == null ) {
                        throw new CandyException("Invalid column " + UPDATE_COUNTER_COLUMN);
                    }
                    Time firstTime = row.getTime(FIRST_TIME_COLUMN);
                    if ( firstTime == null ) {
                        throw new CandyException("Invalid column " + FIRST_TIME_COLUMN);
                    }
                    // Values are parsed by the parameter itself, so the same text can give
                    // different Value types for different parameters.
                    Value firstValue = parameter.createValue(row.get(FIRST_VALUE_COLUMN));
                    Time lastTime = row.getTime(LAST_TIME_COLUMN);
                    if ( lastTime == null ) {
                        throw new CandyException("Invalid column " + LAST_TIME_COLUMN);
                    }
                    Value lastValue = parameter.createValue(row.get(LAST_VALUE_COLUMN));
                    // Both counters and the timespan are restored exactly as stored, not
                    // recomputed from the values.
                    ParameterState parameterValue = new ParameterState(parameter,
                            new SimpleTimespan(firstTime,lastTime),firstValue,lastValue,counter,counterUpdate);
                    // Keyed by identifier, so the output is sorted by name, and a later row with
                    // the same identifier replaces an earlier one.
                    map.put(parameterValue.parameter.getIdentifier(),parameterValue);
                }
            }
            catch (CandyException e) {
                // Any missing or bad column aborts the whole read, with the row key added to the
                // message.
                throw new CandyException("Corrupt row " + row.getKeyString() + " "
                        + e.getMessage());
            }
        }
        return map.values().toArray(parameterValues);
    }
}
