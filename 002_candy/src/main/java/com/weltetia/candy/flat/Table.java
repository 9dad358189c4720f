/*
 * Holds flat, string-valued tabular data in memory under a named column layout. A Format is built
 * column by column, with some columns marked as keys. A Table copies that layout when it is
 * constructed and cannot change it afterwards. Each inner Row holds one string per column and
 * converts to and from dates, days, numbers and times on access. Each row gets a key string from
 * its key-column values, or a running number when there are no key columns, and rows are kept
 * sorted by that string. Equality and compatibility checks let callers match a requested layout
 * against another one and compare whole tables.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class Table
{
    /**
     * Mutable description of a table layout: a name, ordered columns, and which of those columns
     * are keys. Columns can only be appended, so a column's index never changes once added, and
     * keyIndexList stays in ascending column order.
     */
    public static class Format
    {
        private final String name;
        private final ArrayList<String> columnList = new ArrayList<String>();
        /**
         * Maps each column name to its position in columnList, and also serves as the duplicate
         * check in addColumn.
         */
        private final Map<String, Integer> indexMap = new HashMap<String, Integer>();
        /**
         * Positions of the key columns, in the order addKey was called; this order drives
         * key-string building and the compatibility checks.
         */
        private final ArrayList<Integer> keyIndexList = new ArrayList<Integer>();
        /**
         * The same key columns as names, for fast lookups; as a HashSet it has no defined order.
         */
        private final Set<String> keySet = new HashSet<String>();

        public Format(String name)
        {
            this.name = name;
        }

        public void addColumn(String column) throws CandyException
        {
            // Duplicate names are refused so that each name maps to exactly one index; the format
            // is left unchanged on failure.
            if (indexMap.containsKey(column))
            {
                throw new CandyException("Column already in table format " + name);
            }
            else
            {
                // The new column's index is the list size before adding, e.g. the third column
                // added gets index 2.
                int index = columnList.size();
                columnList.add(column);
                indexMap.put(column, index);
            }
        }

        public void addKey(String column) throws CandyException
        {
            // The index is read before addColumn appends, so it is the key column's own position;
            // if addColumn throws on a duplicate, neither keySet nor keyIndexList is touched.
            int index = columnList.size();
            addColumn(column);
            keySet.add(column);
            keyIndexList.add(index);
        }

        /**
         * Two formats are equal when their names match and their columns and key positions agree
         * in the same order; keySet is not compared because it follows from those two.
         */
        @Override
        public boolean equals(Object otherObject)
        {
            if (otherObject != null && otherObject.getClass() == getClass())
            {
                Format other = (Format)otherObject;

                if (!Objects.equals(name, other.name))
                {
                    return false;
                }

                int columnListSize = columnList.size();
                if (columnListSize != other.columnList.size())
                {
                    return false;
                }
                for (int i = 0; i < columnListSize; i++)
                {
                    String thisColumn = columnList.get(i);
                    String otherColumn = other.columnList.get(i);
                    if (!thisColumn.equals(otherColumn))
                    {
                        return false;
                    }
                }

                int keyIndexListSize = keyIndexList.size();
                if (keyIndexListSize != other.keyIndexList.size())
                {
                    return false;
                }
                for (int i = 0; i < keyIndexListSize; i++)
                {
                    int thisKeyIndex = keyIndexList.get(i);
                    int otherKeyIndex = other.keyIndexList.get(i);
                    if (thisKeyIndex != otherKeyIndex)
                    {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        public String getName()
        {
            return name;
        }

        public boolean hasColumn(String column)
        {
            return indexMap.containsKey(column);
        }

        /**
         * Weaker than equals: only the name and the key column names, taken in key order, must
         * agree, so non-key columns may differ or be reordered. For example, formats named "T"
         * with key id and columns [id, a] versus [b, id] are compatible.
         */
        boolean isCompatibleWith(Format other)
        {
            if (other == null)
            {
                return false;
            }

            // Key counts are checked first so the loop below can index both lists with the same i.
            int keyIndexListSize = keyIndexList.size();
            if (keyIndexListSize != other.keyIndexList.size())
            {
                return false;
            }
            if (!name.equals(other.name))
            {
                return false;
            }

            for (int i = 0; i < keyIndexListSize; i++)
            {
                String thisKey = columnList.get(keyIndexList.get(i));
                String otherKey = other.columnList.get(other.keyIndexList.get(i));
                if (!thisKey.equals(otherKey))
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * Same test as the Format overload, but against a built table's copied column array and
         * key positions.
         */
        public boolean isCompatibleWith(Table table)
        {
            if (table == null)
            {
                return false;
            }

            if (keyIndexList.size() != table.keyIndices.length)
            {
                return false;
            }
            if (!name.equals(table.formatName))
            {
                return false;
            }

            for (int i = 0; i < table.keyIndices.length; i++)
            {
                String thisKey = columnList.get(keyIndexList.get(i));
                String otherKey = table.columns[table.keyIndices[i]];
                if (!thisKey.equals(otherKey))
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns a fresh array in column order.
         */
        public String[] listColumns()
        {
            return columnList.toArray(new String[0]);
        }

        /**
         * The result's order follows the HashSet, so it need not match column or key order.
         */
        public String[] listKeyColumns()
        {
            return keySet.toArray(new String[0]);
        }
    }

    /**
     * One record of the enclosing table, holding a string per column, indexed like the table's
     * columns array. As an inner class, it resolves every column name through that table's index
     * map.
     */
    public class Row
    {
        /**
         * Sized from the enclosing table at creation; a null entry marks a missing value.
         */
        final String[] values = new String[columns.length];

        /**
         * Private, so rows come only from Table.createRow and always match their table's column
         * count.
         */
        private Row()
        {
        }

        /**
         * Compares values position by position, with null equal only to null. The owning table is
         * not compared, so rows of different tables with equal values are equal.
         */
        @Override
        public boolean equals(Object otherObject)
        {
            if (otherObject != null && otherObject.getClass() == getClass())
            {
                Row other = (Row)otherObject;

                if (values.length != other.values.length)
                {
                    return false;
                }

                for (int i = 0; i < values.length; i++)
                {
                    String thisValue = values[i];
                    String otherValue = other.values[i];
                    if (thisValue == null && otherValue == null)
                    {
                        // both missing counts as equal
                    }
                    else if (thisValue != null && otherValue != null)
                    {
                        if (!thisValue.equals(otherValue))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        /**
         * An unknown column makes unboxing the null map result throw NullPointerException; call
         * hasColumn first when the column may be absent.
         */
        public String get(String column)
        {
            int index = indexMap.get(column);
            return values[index];
        }

        String getColumn(int index)
        {
            return columns[index];
        }

        /**
         * Parses with the shared DATE_FORMAT. Unparsable text yields null rather than an
         * exception, while an unknown column still throws NullPointerException from get.
         */
        public Date getDate(String column)
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                return DATE_FORMAT.parse(valueString);
            }
            catch (ParseException e)
            {
                return null;
            }
        }

        /**
         * Unparsable text yields null because the CandyException from Day.parseDay is caught here.
         */
        public Day getDay(String column)
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                return Day.parseDay(valueString);
            }
            catch (CandyException e)
            {
                return null;
            }
        }

        /**
         * Missing and unparsable values both give null, so null cannot tell the two apart. The
         * NullPointerException catch also turns an unknown column into null here.
         */
        public Double getDouble(String column)
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                return Double.parseDouble(valueString);
            }
            catch (NullPointerException e)
            {
                return null;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        /**
         * A leading "H" marks hexadecimal: "H1F" gives 31, while "-5" gives -5. Values outside int
         * range, such as "HFFFFFFFF", throw NumberFormatException and come back as null, as does
         * an unknown column.
         */
        public Integer getInt(String column)
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                if (valueString.startsWith("H"))
                {
                    return Integer.parseInt(valueString.substring(1), 16);
                }
                return Integer.parseInt(valueString);
            }
            catch (NullPointerException e)
            {
                return null;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        /**
         * Joins the key-column values with "-" in key order, leaving an empty slot for a null
         * value: keys (A, B) holding "x" and null give "x-". Returns null when there are no key
         * columns or every key value is null, which addRow treats as an invalid key. Values
         * containing "-" can make distinct key tuples produce the same string, e.g. ("a-b", "c")
         * and ("a", "b-c"), and addRow then rejects the second as already present.
         */
        public String getKeyString()
        {
            StringBuilder key = new StringBuilder();
            if (keyIndices.length <= 0)
            {
                return null;
            }

            int n = 0;
            for (int i = 0; i < keyIndices.length; i++)
            {
                if (i > 0)
                {
                    key.append("-");
                }
                String value = values[keyIndices[i]];
                if (value != null)
                {
                    key.append(value);
                    n++;
                }
            }
            return n > 0 ? key.toString() : null;
        }

        /**
         * Same rules as getInt but with long range: an "H" prefix means hexadecimal, and overflow,
         * bad text or an unknown column give null.
         */
        public Long getLong(String column)
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                if (valueString.startsWith("H"))
                {
                    return Long.parseLong(valueString.substring(1), 16);
                }
                return Long.parseLong(valueString);
            }
            catch (NullPointerException e)
            {
                return null;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        /**
         * Missing values and an unknown column give null, but a CandyException from Time.parse
         * propagates, whereas getTimeSeconds turns it into null.
         */
        public Time getTime(String column) throws CandyException
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                return Time.parse(valueString);
            }
            catch (NullPointerException e)
            {
                return null;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        /**
         * Parses the value as a Time and returns its toInt result; an unparsable value yields
         * null.
         */
        @Deprecated
        public Integer getTimeSeconds(String column) throws CandyException
        {
            try
            {
                String valueString = get(column);
                if (valueString == null)
                {
                    return null;
                }
                return Time.parse(valueString).toInt();
            }
            catch (CandyException e)
            {
                return null;
            }
        }

        public boolean hasColumn(String column)
        {
            return indexMap.containsKey(column);
        }

        /**
         * Formats with the shared DATE_FORMAT so getDate can read it back, and null clears the
         * cell. As in every setter here, an unknown column throws NullPointerException.
         */
        public void set(String column, Date value)
        {
            int index = indexMap.get(column);
            values[index] = value == null ? null : DATE_FORMAT.format(value);
        }

        /**
         * Stored in decimal, never with the "H" prefix that getInt also accepts.
         */
        public void set(String column, int value)
        {
            int index = indexMap.get(column);
            values[index] = Integer.toString(value);
        }

        /**
         * Stores the value's toString result, or null for a null value.
         */
        public void set(String column, Object value)
        {
            int index = indexMap.get(column);
            values[index] = value == null ? null : value.toString();
        }

        public void set(String column, String value)
        {
            int index = indexMap.get(column);
            values[index] = value;
        }

        /**
         * Stores the text produced by Time.formatSeconds, or null to clear the cell.
         */
        @Deprecated
        public void setTimeSeconds(String column, Integer value)
        {
            int index = indexMap.get(column);
            values[index] = value == null ? null : Time.formatSeconds(value);
        }
    }

    /**
     * Shared by all rows of all tables. Since this SimpleDateFormat is built without a zone, it
     * formats in the JVM default time zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    private final String formatName;
    private final Map<String, Integer> indexMap = new HashMap<String, Integer>();
    /**
     * The TreeMap keeps rows sorted by key string as text, so listRows returns them in that order;
     * keyless running numbers also sort as text, putting "10" before "2".
     */
    private final Map<String, Row> rowMap = new TreeMap<String, Row>();
    /**
     * Column names in format order; position i here matches position i in every Row's values.
     */
    private final String[] columns;
    /**
     * Positions of the key columns within columns, ascending, as built by Format.addKey.
     */
    private final Integer[] keyIndices;
    private final Set<String> keySet = new HashSet<String>();

    /**
     * Copies the format's map, columns and key positions, so later additions to the Format do not
     * reach this table, and its layout is fixed once built.
     */
    public Table(Format format)
    {
        this.formatName = format.name;
        for (Map.Entry<String, Integer> e: format.indexMap.entrySet())
        {
            this.indexMap.put(e.getKey(), e.getValue());
        }
        this.columns = format.listColumns();
        this.keyIndices = format.keyIndexList.toArray(new Integer[0]);
        for (String key: format.listKeyColumns())
        {
            this.keySet.add(key);
        }
    }

    /**
     * The length check is the only test of where a row came from, so a row created by another
     * table with the same column count passes. A null key, or a key already present, raises
     * CandyException and the row is not added.
     */
    public void addRow(Row row) throws CandyException
    {
        if (row.values.length != columns.length)
        {
            throw new CandyException(formatName + " row type error");
        }

        String keyString = null;
        if (keyIndices.length > 0)
        {
            keyString = row.getKeyString();
            if (keyString == null)
            {
                throw new CandyException(formatName + " row invalid key");
            }
        }
        else
        {
            // Running number taken from the current size: the fourth row added to a keyless table
            // gets "4".
            keyString = Integer.toString(rowMap.size() + 1);
        }

        if (rowMap.containsKey(keyString))
        {
            throw new CandyException(formatName + " already contains row " + keyString);
        }
        rowMap.put(keyString, row);
    }

    /**
     * Rebuilds an equivalent Format by adding each column in table order as either a key or a
     * plain column. The result therefore has the same columns and key positions as this table.
     */
    Format createFormat() throws CandyException
    {
        Format format = new Format(formatName);
        for (String column: columns)
        {
            if (hasKeyColumn(column))
            {
                format.addKey(column);
            }
            else
            {
                format.addColumn(column);
            }
        }
        return format;
    }

    public Row createRow()
    {
        return new Row();
    }

    /**
     * Two tables are equal when their format names, columns, key positions and all rows agree.
     * Rows are paired by position in sorted key order; the key strings themselves are not compared
     * directly.
     */
    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject != null && otherObject.getClass() == getClass())
        {
            Table other = (Table)otherObject;

            if (!Objects.equals(formatName, other.formatName))
            {
                return false;
            }

            if (columns.length != other.columns.length)
            {
                return false;
            }
            for (int i = 0; i < columns.length; i++)
            {
                if (!columns[i].equals(other.columns[i]))
                {
                    return false;
                }
            }

            if (keyIndices.length != other.keyIndices.length)
            {
                return false;
            }
            for (int i = 0; i < keyIndices.length; i++)
            {
                if (!keyIndices[i].equals(other.keyIndices[i]))
                {
                    return false;
                }
            }

            Row[] thisRows = listRows();
            Row[] otherRows = other.listRows();

            if (thisRows.length != otherRows.length)
            {
                return false;
            }
            for (int i = 0; i < thisRows.length; i++)
            {
                if (!thisRows[i].equals(otherRows[i]))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public int getColumnCounter()
    {
        return columns.length;
    }

    public String getFormatName()
    {
        return formatName;
    }

    /**
     * Returns null when no row has this key string.
     */
    Row getRow(String keyString)
    {
        return rowMap.get(keyString);
    }

    public int getRowCounter()
    {
        return rowMap.size();
    }

    public boolean hasColumn(String column)
    {
        return indexMap.containsKey(column);
    }

    public boolean hasKeyColumn(String column)
    {
        return keySet.contains(column);
    }

    /**
     * True when the column exists and at least one row holds a non-null value in it; scans rows in
     * key order and stops at the first hit.
     */
    public boolean hasValue(String column)
    {
        if (hasColumn(column))
        {
            for (Row row: listRows())
            {
                if (row.get(column) != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] listColumns()
    {
        // Returns a copy, so callers cannot alter the table's columns.
        return columns.clone();
    }

    public String[] listKeyColumns()
    {
        // Order follows the HashSet, not the column order.
        return keySet.toArray(new String[0]);
    }

    /**
     * Key strings in sorted order, matching the order of listRows.
     */
    String[] listKeyStrings()
    {
        return rowMap.keySet().toArray(new String[0]);
    }

    public Row[] listRows()
    {
        // The array is new but holds the live Row objects, so editing a row changes the table;
        // editing its key values after addRow does not re-file it under a new key.
        return rowMap.values().toArray(new Row[0]);
    }
}
