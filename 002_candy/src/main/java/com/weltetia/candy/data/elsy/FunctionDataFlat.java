/*
 * Converts between function records and the ElsyModel flat table, in both directions. createFinder
 * checks the table against FORMAT, builds a FunctionData with a converter from createConverter for
 * each row, and collects them in a FunctionDataFinder for the given model. createTable walks a
 * finder and writes each record back, so its output can be read again by createFinder. Rows are
 * keyed by Type and Number, and a converter's points sit in up to ten X/Y column pairs.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.elsy.Function;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;

/**
 * Record of function data
 */
class FunctionDataFlat {

	/**
	 * FORMAT is built before the column-name fields below it in declaration order. That works only
	 * because those fields are compile-time constants the compiler inlines; turning any of them
	 * into a computed value would leave it null inside createTableFormat.
	 */
	static final Table.Format FORMAT = createTableFormat();

	private static final String TYPE_COLUMN = "Type";
	private static final String NUMBER_COLUMN = "Number";
	private static final String GID_COLUMN = "GID";
	private static final String NAME_COLUMN = "Name";
	private static final String PRECISION_COLUMN = "Precision";
	private static final String UNIT_COLUMN = "Unit";
	private static final String CONVERSION_COLUMN = "Conversion";
	/**
	 * Fixed number of X/Y column pairs, X0/Y0 to X9/Y9; points beyond it are neither read nor
	 * written.
	 */
	private static final int POINT_COUNTER = 10;

	/**
	 * Picks the converter kind from the Conversion column: "float" and "status" are matched
	 * exactly, and any other text, including the "int" that createTable writes, falls through to
	 * the integer converter.
	 */
	private static Converter createConverter(Table.Row row) throws CandyException {
		String conversionType = row.get(CONVERSION_COLUMN);
		if (conversionType == null)
			throw new CandyException("Invalid column " + CONVERSION_COLUMN);
		if (conversionType.equals("float")) {
			// Only the float kind needs Precision; a missing value fails the row.
			Double precision = row.getDouble(PRECISION_COLUMN);
			if (precision == null)
				throw new CandyException("Invalid column " + PRECISION_COLUMN);
			FloatConverter converter = new FloatConverter(precision, row.get(UNIT_COLUMN));
			// Points are read in pair order, and reading stops at the first pair with either side
			// absent, so X0=0,Y0=0,X1=100,Y1=50 with X2 empty gives two points and ignores any
			// later pairs.
			for (int i = 0; i < POINT_COUNTER; i++) {
				Long x = row.getLong(getXColumn(i));
				Double y = row.getDouble(getYColumn(i));
				if (x == null || y == null)
					break;
				converter.put(x, y);
			}
			return converter;
		}
		if (conversionType.equals("status")) {
			MapConverter converter = new MapConverter();
			for (int i = 0; i < POINT_COUNTER; i++) {
				Long x = row.getLong(getXColumn(i));
				// Status labels are kept as raw text, not parsed as numbers.
				String y = row.get(getYColumn(i));
				if (x == null || y == null)
					break;
				converter.put(x, y);
			}
			return converter;
		}

		// Integer conversion
		IntegerConverter converter = new IntegerConverter(row.get(UNIT_COLUMN));
		for (int i = 0; i < POINT_COUNTER; i++) {
			Long x = row.getLong(getXColumn(i));
			Long y = row.getLong(getYColumn(i));
			if (x == null || y == null)
				break;
			converter.put(x, y);
		}
		return converter;
	}

	/**
	 * A type that Function.parseType rejects or a null number fails the whole load, while a
	 * function unknown to Function.get or a row without GID is skipped silently.
	 */
	static FunctionDataFinder createFinder(Model model, Table table) throws CandyException {
		if (!FORMAT.isCompatibleWith(table))
			throw new CandyException("Incompatible table " + table.getFormatName());
		FunctionDataFinder finder = new FunctionDataFinder(model);
		for (Table.Row row : table.listRows()) {
			try {
				Function.Type type = Function.parseType(row.get(TYPE_COLUMN));
				if (type == null)
					throw new CandyException("Invalid column " + TYPE_COLUMN);
				Integer number = row.getInt(NUMBER_COLUMN);
				if (number == null)
					throw new CandyException("Invalid column " + NUMBER_COLUMN);
				Function function = Function.get(type, number);
				if (function == null)
					continue;
				String gid = row.get(GID_COLUMN);
				if (gid == null)
					continue;
				String name = row.get(NAME_COLUMN);

				Converter converter = createConverter(row);
				FunctionData data = new FunctionData(function, gid, name, converter);
				finder.add(data);
			} catch (CandyException e) {
				// Re-throws with the row key so the caller can tell which row broke; the first bad
				// row aborts the load and no finder is returned.
				throw new CandyException("Corrupt row " + row.getKeyString() + " " + e.getMessage());
			}
		}
		return finder;
	}

	static Table createTable(FunctionDataFinder finder) {
		Table table = new Table(FORMAT);
		for (FunctionData data : finder.list()) {
			try {
				Table.Row row = table.createRow();
				row.set(TYPE_COLUMN, data.getFunction().getType());
				row.set(NUMBER_COLUMN, data.getFunction().getNumber());
				row.set(GID_COLUMN, data.getGlobalIdentifier());
				row.set(NAME_COLUMN, data.getName());
				// The "float" and "status" text written here must match what createConverter tests
				// for, or the row reloads as an integer converter.
				if (data.converter instanceof FloatConverter) {
					row.set(CONVERSION_COLUMN, "float");
					FloatConverter converter = (FloatConverter) data.converter;
					row.set(PRECISION_COLUMN, converter.getPrecisionString());
					row.set(UNIT_COLUMN, converter.getUnit());
				} else if (data.converter instanceof IntegerConverter) {
					row.set(CONVERSION_COLUMN, "int");
					IntegerConverter converter = (IntegerConverter) data.converter;
					row.set(UNIT_COLUMN, converter.getUnit());
				} else if (data.converter instanceof MapConverter) {
					// Status converters carry no precision or unit, so those columns stay unset.
					row.set(CONVERSION_COLUMN, "status");
				}
				Long[] xs = data.converter.listX();
				// Only the first ten points are stored; with 12 points, xs[10] and xs[11] are
				// dropped.
				int n = Math.min(POINT_COUNTER, xs.length);
				for (int i = 0; i < n; i++) {
					row.set(getXColumn(i), xs[i]);
					// Y is written as the converter's text for x, which createConverter reads back
					// with getDouble, with getLong or as raw text, depending on the kind.
					row.set(getYColumn(i), data.converter.toString(xs[i]));
				}
				table.addRow(row);
			} catch (CandyException e) {
				// A failing row is printed and skipped, so the returned table may hold fewer rows
				// than the finder.
				e.printStackTrace();
			}
		}
		return table;
	}

	private static Table.Format createTableFormat() {
		try {
			Table.Format tableFormat = new Table.Format("ElsyModel");
			// Type and Number together form the row key.
			tableFormat.addKey(TYPE_COLUMN);
			tableFormat.addKey(NUMBER_COLUMN);
			tableFormat.addColumn(GID_COLUMN);
			tableFormat.addColumn(NAME_COLUMN);
			tableFormat.addColumn(PRECISION_COLUMN);
			tableFormat.addColumn(UNIT_COLUMN);
			tableFormat.addColumn(CONVERSION_COLUMN);
			for (int i = 0; i < POINT_COUNTER; i++) {
				tableFormat.addColumn(getXColumn(i));
				tableFormat.addColumn(getYColumn(i));
			}
			return tableFormat;
		} catch (CandyException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String getXColumn(int i) {
		return "X" + i;
	}

	private static String getYColumn(int i) {
		return "Y" + i;
	}

}
