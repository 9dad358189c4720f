package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Class representing difference between two models.
 * The two models are of the same type and have the same
 * inner structure.
 */
public class TableDiff
{
    /**
     * A row marked UPDATE starts with every cell UNCHANGED and the comparison then fills in the
     * cells. INSERT and REMOVE rows carry their row state on every cell.
     */
    private class RowState
    {
        State state;
        State[] columnState;

        RowState(State state, int length)
        {
            this.state = state;
            this.columnState = new State[length];
            State defaultState = this.state == State.UPDATE ? State.UNCHANGED: this.state;
            for (int i = 0; i < length; i++)
            {
                this.columnState[i] = defaultState;
            }
        }
    }

    /**
     * The state of a row or a table cell compared to the first model.
     */
    public enum State
    {
        /**
         * Only in the second model.
         * Row or cell have been inserted from first to second model.
         */
        INSERT,
        /**
         * Only in the first model.
         * Row or cell would be removed by changing
         * the first to second model.
         */
        REMOVE,
        /**
         * Row or cell in both models but not identical.
         */
        UPDATE,
        /**
         * Row or cell is the same in both models.
         */
        UNCHANGED,
    }

    private Table firstTable;
    private Table secondTable;
    private final Map<String, RowState> rowStateMap = new TreeMap<String, RowState>();

    /**
     * Compare two table models.
     * The two models must be of the same type and have the same inner structure.
     * @param firstTable to be viewed as first version of the data
     * @param secondTable to be viewed as next version of the data
     * @throws CandyException if the model types or inner structures differ then conversion is not possible
     */
    public TableDiff(Table firstTable, Table secondTable)
    throws CandyException
    {
        // Equal formats guarantee the same columns in the same order, so values[i] refers to the
        // same column in both tables.
        if (!firstTable.createFormat().equals(secondTable.createFormat()))
        {
            throw new CandyException("Compare between incompatible TableModel objects");
        }
        this.firstTable = firstTable;
        this.secondTable = secondTable;

        init();
    }

    /**
     * Getter for first model.
     * @return the first model
     */
    public Table getFirstTable()
    {
        return this.firstTable;
    }

    /**
     * Get the state of a row.
     * @param keyString identifying the row
     * @return the state for the row
     */
    public State getRowState(String keyString)
    {
        RowState rowState = rowStateMap.get(keyString);
        return rowState != null ? rowState.state : null;
    }

    /**
     * Getter for second model.
     * @return the second model
     */
    public Table getSecondTable()
    {
        return this.secondTable;
    }

    /**
     * Rows only in the second table become INSERT, rows only in the first become REMOVE, and rows
     * in both are compared cell by cell. Inserted, removed and unchanged rows share one RowState
     * instance per state.
     */
    private void init()
    {
        int columnCounter = firstTable.getColumnCounter();
        RowState rowStateDefault = new RowState(State.UNCHANGED, columnCounter);
        RowState rowStateInserted = new RowState(State.INSERT, columnCounter);
        RowState rowStateRemoved = new RowState(State.REMOVE, columnCounter);

        for (String keyString: secondTable.listKeyStrings())
        {
            if (firstTable.getRow(keyString) == null)
            {
                rowStateMap.put(keyString, rowStateInserted);
            }
        }

        for (String keyString: firstTable.listKeyStrings())
        {
            Table.Row secondRow = secondTable.getRow(keyString);
            if (secondRow == null)
            {
                rowStateMap.put(keyString, rowStateRemoved);
            }
            else
            {
                Table.Row firstRow = firstTable.getRow(keyString);
                RowState rowState = new RowState(State.UNCHANGED, columnCounter);
                for (int i = 0; i < columnCounter; i++)
                {
                    String firstValue = firstRow.values[i];
                    String secondValue = secondRow.values[i];
                    // Cell rules: null to a value is INSERT, a value to null is REMOVE, two
                    // different values are UPDATE, and two nulls are UNCHANGED. Any changed cell
                    // turns the row into UPDATE.
                    if (firstValue == null)
                    {
                        rowState.columnState[i] = secondValue != null ? State.INSERT: State.UNCHANGED;
                    }
                    else if (secondValue == null)
                    {
                        rowState.columnState[i] = firstValue != null ? State.REMOVE: State.UNCHANGED;
                    }
                    else
                    {
                        rowState.columnState[i] = firstValue.equals(secondValue) ? State.UNCHANGED: State.UPDATE;
                    }
                    if (rowState.columnState[i] != State.UNCHANGED)
                    {
                        rowState.state = State.UPDATE;
                    }
                }
                rowStateMap.put(keyString, rowState.state == State.UPDATE ? rowState: rowStateDefault);
            }
        }
    }

    /**
     * Returns the internal array, which is shared by every row with the same state unless the row
     * is UPDATE. Returns null for an unknown key.
     */
    public State[] listColumnStates(String keyString)
    {
        RowState rowState = rowStateMap.get(keyString);
        return rowState != null ? rowState.columnState : null;
    }

    /**
     * Get list of both model keys.
     * @return array of unique row keys
     */
    public String[] listKeyStrings()
    {
        // The union of both tables' keys, in sorted order.
        return rowStateMap.keySet().toArray(new String[0]);
    }
}
