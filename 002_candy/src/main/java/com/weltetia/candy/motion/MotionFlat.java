/*
 * Converts between a MotionFinder and a flat table in the "Motion" format, with one keyed row per
 * motion. createTable numbers rows in start order and writes each motion's times, coordinates,
 * distances, type, eight embark and disembark counters, eight APC states, line data and place.
 * createFinder checks the table format, parses each row back into a motion, and hands them sorted
 * to MotionFinder, which recomputes the running totals. The GpsDistance, sum and accumulated
 * passenger columns are written but not read by parseRow.
 */
package com.weltetia.candy.motion;

import com.weltetia.candy.flat.Table;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.SimpleTimespan;
import com.weltetia.candy.util.Time;
import com.weltetia.gaia.Angle;
import com.weltetia.gaia.GaiaException;
import com.weltetia.gaia.Location;

import java.util.TreeMap;

class MotionFlat {

	/**
	 * Built once when the class loads, and used both to create tables and to check incoming ones.
	 */
	static final Table.Format FORMAT = createTableFormat();

	/**
	 * Column headers in the table. Columns numbered 1 to 8 map to counter and state indexes 0 to
	 * 7.
	 */
	private static final String SEQ_NO_COLUMN = "SeqNo";
	private static final String TIME_COLUMN = "Time";
	private static final String DURATION_COLUMN = "Duration";
	private static final String DOOR_OPEN_TIME_COLUMN = "DoorOpenTime";
	private static final String DOOR_CLOSE_TIME_COLUMN = "DoorCloseTime";
	private static final String BEGIN_LATITUDE_COLUMN = "BeginLatitude";
	private static final String BEGIN_LONGITUDE_COLUMN = "BeginLongitude";
	private static final String END_LATITUDE_COLUMN = "EndLatitude";
	private static final String END_LONGITUDE_COLUMN = "EndLongitude";
	private static final String GPS_DISTANCE_COLUMN = "GpsDistance";
	private static final String TOTAL_DISTANCE_COLUMN = "TotalDistance";
	private static final String ODO_DISTANCE_COLUMN = "OdoDistance";	
	private static final String TYPE_COLUMN = "Type";
	private static final String EMBARK_COLUMN = "Embark";
	private static final String EMBARK_ACC_COLUMN = "EmbarkAcc";
	private static final String EMBARK1_COLUMN = "Embark1";
	private static final String EMBARK2_COLUMN = "Embark2";
	private static final String EMBARK3_COLUMN = "Embark3";
	private static final String EMBARK4_COLUMN = "Embark4";
	private static final String EMBARK5_COLUMN = "Embark5";
	private static final String EMBARK6_COLUMN = "Embark6";
	private static final String EMBARK7_COLUMN = "Embark7";
	private static final String EMBARK8_COLUMN = "Embark8";
	private static final String DISEMBARK_COLUMN = "Disembark";
	private static final String DISEMBARK_ACC_COLUMN = "DisembarkAcc";
	private static final String DISEMBARK1_COLUMN = "Disembark1";
	private static final String DISEMBARK2_COLUMN = "Disembark2";
	private static final String DISEMBARK3_COLUMN = "Disembark3";
	private static final String DISEMBARK4_COLUMN = "Disembark4";
	private static final String DISEMBARK5_COLUMN = "Disembark5";
	private static final String DISEMBARK6_COLUMN = "Disembark6";
	private static final String DISEMBARK7_COLUMN = "Disembark7";
	private static final String DISEMBARK8_COLUMN = "Disembark8";
	private static final String APC_STATE1_COLUMN = "ApcState1";
	private static final String APC_STATE2_COLUMN = "ApcState2";
	private static final String APC_STATE3_COLUMN = "ApcState3";
	private static final String APC_STATE4_COLUMN = "ApcState4";
	private static final String APC_STATE5_COLUMN = "ApcState5";
	private static final String APC_STATE6_COLUMN = "ApcState6";
	private static final String APC_STATE7_COLUMN = "ApcState7";
	private static final String APC_STATE8_COLUMN = "ApcState8";
	private static final String LINE_NUMBER_COLUMN = "LineNumber";
	private static final String LINE_VARIANT_NUMBER_COLUMN = "VariantNumber";
	private static final String LINE_COLUMN = "Line";
	private static final String LINE_VARIANT_COLUMN = "Variant";
	private static final String PLACE_COLUMN = "Stop";

	/**
	 * Rejects a table whose format does not match, naming the format in the exception. Any row
	 * that fails to parse aborts the whole load, and the exception names that row's key and the
	 * cause.
	 */
	static MotionFinder createFinder(final Table table) throws CandyException {
		if (!FORMAT.isCompatibleWith(table))
			throw new CandyException("Incompatible table " + table.getFormatName());
		// Keyed by start time, so a later row with the same start replaces an earlier one.
		final TreeMap<Time, Motion> map = new TreeMap<>();
		Table.Row[] rows = table.listRows();
		for (Table.Row row : rows) {
			try {
				final Motion motion = parseRow(row);
				map.put(motion.getTimespan().firstTime(), motion);
			} catch (CandyException exc) {
				throw new CandyException("Corrupt row " + row.getKeyString() + " " + exc.getMessage());
			}
		}
		// MotionFinder rekeys by start second and fills in the accumulated passenger totals.
		return new MotionFinder(map.values().toArray(new Motion[0]));
	}

	/**
	 * Rows are numbered from 1 in the finder's start order.
	 */
	static Table createTable(final MotionFinder table) {
		final Table flat = new Table(FORMAT);
		final Motion[] motions = table.list();
		for (int i = 0; i < motions.length; i++) {
			try {
				final Motion motion = motions[i];
				final Table.Row row = flat.createRow();
				fillRow(row, i + 1, motion);
				flat.addRow(row);
			} catch (CandyException exc) {
				exc.printStackTrace();
			}
		}
		return flat;
	}

	/**
	 * SeqNo is the key, followed by the data columns in the order shown.
	 */
	private static Table.Format createTableFormat() {
		try {
			final Table.Format format = new Table.Format("Motion");
			
			format.addKey(SEQ_NO_COLUMN);
			
			format.addColumn(TIME_COLUMN);
			format.addColumn(DURATION_COLUMN);
			format.addColumn(DOOR_OPEN_TIME_COLUMN);
			format.addColumn(DOOR_CLOSE_TIME_COLUMN);
			format.addColumn(BEGIN_LATITUDE_COLUMN);
			format.addColumn(BEGIN_LONGITUDE_COLUMN);
			format.addColumn(END_LATITUDE_COLUMN);
			format.addColumn(END_LONGITUDE_COLUMN);
			format.addColumn(GPS_DISTANCE_COLUMN);
			format.addColumn(TOTAL_DISTANCE_COLUMN);			
			format.addColumn(ODO_DISTANCE_COLUMN);			
			format.addColumn(TYPE_COLUMN);
			
			format.addColumn(EMBARK_COLUMN);
			format.addColumn(EMBARK_ACC_COLUMN);
			format.addColumn(EMBARK1_COLUMN);
			format.addColumn(EMBARK2_COLUMN);
			format.addColumn(EMBARK3_COLUMN);
			format.addColumn(EMBARK4_COLUMN);
			format.addColumn(EMBARK5_COLUMN);
			format.addColumn(EMBARK6_COLUMN);
			format.addColumn(EMBARK7_COLUMN);
			format.addColumn(EMBARK8_COLUMN);
			format.addColumn(DISEMBARK_COLUMN);
			format.addColumn(DISEMBARK_ACC_COLUMN);
			format.addColumn(DISEMBARK1_COLUMN);
			format.addColumn(DISEMBARK2_COLUMN);
			format.addColumn(DISEMBARK3_COLUMN);
			format.addColumn(DISEMBARK4_COLUMN);
			format.addColumn(DISEMBARK5_COLUMN);
			format.addColumn(DISEMBARK6_COLUMN);
			format.addColumn(DISEMBARK7_COLUMN);
			format.addColumn(DISEMBARK8_COLUMN);

			format.addColumn(APC_STATE1_COLUMN);
			format.addColumn(APC_STATE2_COLUMN);
			format.addColumn(APC_STATE3_COLUMN);
			format.addColumn(APC_STATE4_COLUMN);
			format.addColumn(APC_STATE5_COLUMN);
			format.addColumn(APC_STATE6_COLUMN);
			format.addColumn(APC_STATE7_COLUMN);
			format.addColumn(APC_STATE8_COLUMN);

			format.addColumn(LINE_NUMBER_COLUMN);
			format.addColumn(LINE_VARIANT_NUMBER_COLUMN);

			format.addColumn(LINE_COLUMN);
			format.addColumn(LINE_VARIANT_COLUMN);
			format.addColumn(PLACE_COLUMN);
			
			return format;

		} catch (CandyException exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * Optional parts are written only when present. Door times need a door span, and coordinates,
	 * in degrees, need a location.
	 */
	private static void fillRow(final Table.Row row, final int i, final Motion motion) {

		row.set(SEQ_NO_COLUMN, i);

		row.set(TIME_COLUMN, motion.getTimespan().firstTime());
		row.set(DURATION_COLUMN, motion.getTimespan().getDuration());
		if (motion.getDoorTimespan() != null) {
			row.set(DOOR_OPEN_TIME_COLUMN, motion.getDoorTimespan().firstTime());
			row.set(DOOR_CLOSE_TIME_COLUMN, motion.getDoorTimespan().lastTime());
		}
		final Location begin = motion.firstLocation();
		if (begin != null) {
			row.set(BEGIN_LATITUDE_COLUMN, begin.getLatitude().toString(Angle.Unit.DEG));
			row.set(BEGIN_LONGITUDE_COLUMN, begin.getLongitude().toString(Angle.Unit.DEG));
		}
		final Location end = motion.lastLocation();
		if (end != null) {
			row.set(END_LATITUDE_COLUMN, end.getLatitude().toString(Angle.Unit.DEG));
			row.set(END_LONGITUDE_COLUMN, end.getLongitude().toString(Angle.Unit.DEG));
		}
		row.set(GPS_DISTANCE_COLUMN, motion.getGpsDistance());
		// TotalDistance holds the odometer reading at the motion's start. parseRow adds
		// OdoDistance to it to rebuild the reading at the end.
		row.set(TOTAL_DISTANCE_COLUMN, motion.firstTotalDistance()); 
		row.set(ODO_DISTANCE_COLUMN, motion.getOdoDistance());					
		row.set(TYPE_COLUMN, motion.getType());
		// The accumulated columns take the apcAcc totals computed by MotionFinder, and the other
		// counter columns take this motion's own apcData.
		final Integer embarkAcc = motion.apcAcc.getEmbark();
		row.set(EMBARK_COLUMN, motion.apcData.getEmbark());
		row.set(EMBARK_ACC_COLUMN, embarkAcc);
		row.set(EMBARK1_COLUMN, motion.apcData.getEmbark(0));
		row.set(EMBARK2_COLUMN, motion.apcData.getEmbark(1));
		row.set(EMBARK3_COLUMN, motion.apcData.getEmbark(2));
		row.set(EMBARK4_COLUMN, motion.apcData.getEmbark(3));
		row.set(EMBARK5_COLUMN, motion.apcData.getEmbark(4));
		row.set(EMBARK6_COLUMN, motion.apcData.getEmbark(5));
		row.set(EMBARK7_COLUMN, motion.apcData.getEmbark(6));
		row.set(EMBARK8_COLUMN, motion.apcData.getEmbark(7));
		final Integer disembarkAcc = motion.apcAcc.getDisembark();
		row.set(DISEMBARK_COLUMN, motion.apcData.getDisembark());
		row.set(DISEMBARK_ACC_COLUMN, disembarkAcc);
		row.set(DISEMBARK1_COLUMN, motion.apcData.getDisembark(0));
		row.set(DISEMBARK2_COLUMN, motion.apcData.getDisembark(1));
		row.set(DISEMBARK3_COLUMN, motion.apcData.getDisembark(2));
		row.set(DISEMBARK4_COLUMN, motion.apcData.getDisembark(3));
		row.set(DISEMBARK5_COLUMN, motion.apcData.getDisembark(4));
		row.set(DISEMBARK6_COLUMN, motion.apcData.getDisembark(5));
		row.set(DISEMBARK7_COLUMN, motion.apcData.getDisembark(6));
		row.set(DISEMBARK8_COLUMN, motion.apcData.getDisembark(7));

		row.set(APC_STATE1_COLUMN, motion.apcState.get(0));
		row.set(APC_STATE2_COLUMN, motion.apcState.get(1));
		row.set(APC_STATE3_COLUMN, motion.apcState.get(2));
		row.set(APC_STATE4_COLUMN, motion.apcState.get(3));
		row.set(APC_STATE5_COLUMN, motion.apcState.get(4));
		row.set(APC_STATE6_COLUMN, motion.apcState.get(5));
		row.set(APC_STATE7_COLUMN, motion.apcState.get(6));
		row.set(APC_STATE8_COLUMN, motion.apcState.get(7));

		// Line data is written only together with a place, so a motion without a place loses its
		// line fields in the table.
		if (motion.getPlace() != null) {
			row.set(LINE_NUMBER_COLUMN, motion.lineData.getLineNumber());
			row.set(LINE_VARIANT_NUMBER_COLUMN, motion.lineData.getLineVariant());
			row.set(LINE_COLUMN, motion.lineData.getLine());
			row.set(LINE_VARIANT_COLUMN, motion.lineData.getLineVariantDS002());
			row.set(PLACE_COLUMN, motion.getPlace());
		}
	}

	/**
	 * Time and duration are required, and other columns may be absent.
	 */
	private static Motion parseRow(final Table.Row row) throws CandyException {
	
		final Time time = row.getTime(TIME_COLUMN);
		if (time == null)
			throw new CandyException("Invalid column " + TIME_COLUMN);
		final Time duration = row.getTime(DURATION_COLUMN);
		if (duration == null)
			throw new CandyException("Invalid column " + DURATION_COLUMN);

		final Motion.Type type = Motion.parseType(row.get(TYPE_COLUMN));
		// The span end is inclusive, so start 1000 with duration 60 covers 1000..1059.
		final Motion motion = new Motion(type, time.toLong(), time.toLong() + duration.toLong() - 1L);

		try {
			final String beginLatitude = row.get(BEGIN_LATITUDE_COLUMN);
			final String beginLongitude = row.get(BEGIN_LONGITUDE_COLUMN);
			// A location is set only when both coordinates are present. A coordinate that fails to
			// parse raises an exception naming both columns.
			if (beginLatitude != null && beginLongitude != null)
				motion.setFirstLocation(Location.parseLocation(beginLatitude, beginLongitude, Angle.Unit.DEG));
		} catch (GaiaException exc) {
			throw new CandyException("Invalid columns "
					+ BEGIN_LATITUDE_COLUMN + " " + BEGIN_LONGITUDE_COLUMN);
		}
	
		motion.setFirstTotalDistance(row.getLong(TOTAL_DISTANCE_COLUMN));
		motion.apcData.setEmbark(0, row.getInt(EMBARK1_COLUMN));
		motion.apcData.setEmbark(1, row.getInt(EMBARK2_COLUMN));
		motion.apcData.setEmbark(2, row.getInt(EMBARK3_COLUMN));
		motion.apcData.setEmbark(3, row.getInt(EMBARK4_COLUMN));
		motion.apcData.setEmbark(4, row.getInt(EMBARK5_COLUMN));
		motion.apcData.setEmbark(5, row.getInt(EMBARK6_COLUMN));
		motion.apcData.setEmbark(6, row.getInt(EMBARK7_COLUMN));
		motion.apcData.setEmbark(7, row.getInt(EMBARK8_COLUMN));
		motion.apcData.setDisembark(0, row.getInt(DISEMBARK1_COLUMN));
		motion.apcData.setDisembark(1, row.getInt(DISEMBARK2_COLUMN));
		motion.apcData.setDisembark(2, row.getInt(DISEMBARK3_COLUMN));
		motion.apcData.setDisembark(3, row.getInt(DISEMBARK4_COLUMN));
		motion.apcData.setDisembark(4, row.getInt(DISEMBARK5_COLUMN));
		motion.apcData.setDisembark(5, row.getInt(DISEMBARK6_COLUMN));
		motion.apcData.setDisembark(6, row.getInt(DISEMBARK7_COLUMN));
		motion.apcData.setDisembark(7, row.getInt(DISEMBARK8_COLUMN));

		motion.apcState.set(0, row.get(APC_STATE1_COLUMN));
		motion.apcState.set(1, row.get(APC_STATE2_COLUMN));
		motion.apcState.set(2, row.get(APC_STATE3_COLUMN));
		motion.apcState.set(3, row.get(APC_STATE4_COLUMN));
		motion.apcState.set(4, row.get(APC_STATE5_COLUMN));
		motion.apcState.set(5, row.get(APC_STATE6_COLUMN));
		motion.apcState.set(6, row.get(APC_STATE7_COLUMN));
		motion.apcState.set(7, row.get(APC_STATE8_COLUMN));

		// A door span is set only when both times are present and the door opened no later than it
		// closed. Otherwise it is left unset.
		final Time doorOpen = row.getTime(DOOR_OPEN_TIME_COLUMN);
		final Time doorClose = row.getTime(DOOR_CLOSE_TIME_COLUMN);
		if ((doorOpen != null) && (doorClose != null))
			if (doorOpen.toLong() <= doorClose.toLong())
				motion.setDoorTimespan(new SimpleTimespan(doorOpen, doorClose));
	
		final Location end;
		try {
			final String endLatitude = row.get(END_LATITUDE_COLUMN);
			final String endLongitude = row.get(END_LONGITUDE_COLUMN);
			// With either end coordinate missing, the last location is set to null.
			if (endLatitude != null && endLongitude != null)
				end = Location.parseLocation(endLatitude, endLongitude, Angle.Unit.DEG);
			else
				end = null;
		} catch (GaiaException exc) {
			throw new CandyException("Invalid columns "
					+ END_LATITUDE_COLUMN + " " + END_LONGITUDE_COLUMN);
		}
		motion.setLastLocation(end);
		// The end reading is rebuilt only when a start reading exists and OdoDistance is present
		// and not negative. For example, 120000 plus 850 gives 120850.
		if (motion.firstTotalDistance() != null) {	
			final Long odoDistance = row.getLong(ODO_DISTANCE_COLUMN);
			if (odoDistance != null && odoDistance >= 0L)
				motion.setLastTotalDistance(motion.firstTotalDistance() + odoDistance);
		}
		// Line fields are read whatever the place column holds.
		motion.lineData.setLine(row.get(LINE_COLUMN));
		motion.lineData.setLineVariantDS002(row.getInt(LINE_VARIANT_COLUMN));
		motion.lineData.setLineNumber(row.getLong(LINE_NUMBER_COLUMN));
		motion.lineData.setLineVariant(row.getLong(LINE_VARIANT_NUMBER_COLUMN));
		motion.setPlace(row.get(PLACE_COLUMN));
	
		return motion;
	}		

}
