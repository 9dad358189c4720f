/*
 * Converts operation timespans to and from a flat table keyed by first time, with columns for the
 * first and last time and state. createTable writes one row per operation and prints and skips any
 * row that fails. list checks the table against FORMAT, rebuilds each operation from its columns
 * and returns them ordered by first time; any row error aborts it as a "Corrupt row" exception.
 * FORMAT is built once when the class loads and is shared by both directions.
 */
package com.weltetia.candy.daytour;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Time;

import java.util.TreeMap;

class OperationTimespanFlat {

    /**
     * Null if building the format throws, because createTableFormat prints the error and returns
     * null.
     */
    static final Table.Format FORMAT = createTableFormat();

    private static final String FIRST_TIME_COLUMN = "FirstTime";

    private static final String FIRST_STATE_COLUMN = "FirstState";

    private static final String LAST_TIME_COLUMN = "LastTime";

    private static final String LAST_STATE_COLUMN = "LastState";

    static Table createTable(OperationTimespan[] operations) {
        Table table = new Table(FORMAT);
        for (OperationTimespan operation : operations) {
            try {
                Table.Row row = table.createRow();
                row.set(FIRST_TIME_COLUMN,operation.firstTime());
                row.set(FIRST_STATE_COLUMN,operation.getFirstStateString());
                row.set(LAST_TIME_COLUMN,operation.lastTime());
                row.set(LAST_STATE_COLUMN,operation.getLastStateString());
                // A row that throws while being filled is never added, so the table can hold fewer
                // rows than there are operations.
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
            Table.Format format = new Table.Format("Operation");
            format.addKey(FIRST_TIME_COLUMN);
            format.addColumn(FIRST_STATE_COLUMN);
            format.addColumn(LAST_TIME_COLUMN);
            format.addColumn(LAST_STATE_COLUMN);
            return format;
        }
        catch (CandyException e) {
            e.printStackTrace();
        }
        return null;
    }

    static OperationTimespan[] list(Table table) throws CandyException {
        if ( !FORMAT.isCompatibleWith(table) ) {
            throw new CandyException("Incompatible table " + table.getFormatName());
        }
        // Keyed by first time in seconds, so the result comes out in ascending start order, and a
        // later row with the same first time replaces an earlier one.
        TreeMap<Long,OperationTimespan> operations = new TreeMap<Long, OperationTimespan>();
        for (Table.Row row : table.listRows()) {
            try {
                Time firstTime = row.getTime(FIRST_TIME_COLUMN);
                if (firstTime == null) throw new CandyException("Invalid column " + FIRST_TIME_COLUMN);
                OperationTimespan.State firstState = OperationTimespan.parseState(row.get(
                        FIRST_STATE_COLUMN));
                OperationTimespan operation = new OperationTimespan(firstState,firstTime);
                Time lastTime = row.getTime(LAST_TIME_COLUMN);
                if (lastTime == null) throw new CandyException("Invalid column " + LAST_TIME_COLUMN);
                // The constructor takes only the first state and time, so the closing time and
                // state are assigned to the fields afterwards.
                operation.lastTimeSec = lastTime.toLong();
                operation.lastState = OperationTimespan.parseState(row.get(
                        LAST_STATE_COLUMN));
                operations.put(operation.firstTimeSec(),operation);
            }
            catch (CandyException e) {
                // Adds the row key to the message so the failing row can be found; the rest of the
                // table is not read.
                throw new CandyException("Corrupt row " + row.getKeyString() + " "
                        + e.getMessage());
            }
        }
        return operations.values().toArray(new OperationTimespan[] {});
    }
}
