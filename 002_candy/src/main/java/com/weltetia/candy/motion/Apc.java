/*
 * Per-counter passenger counts and states, plus APC error helpers. Data keeps embark and disembark
 * counts for COUNTER slots, where null means no data. Its sums are null only when every slot is
 * null, and any add or remove first turns both slots at that index from null to 0. State keeps one
 * string per slot. getApcError compares embark and disembark totals, as a doubled difference for
 * small totals and as a percentage above fifty, and getApcErrorString formats the result.
 */
package com.weltetia.candy.motion;

import java.text.DecimalFormat;

public class Apc {
	public static class Data {
		private final Integer[] disembark = new Integer[COUNTER];
		private final Integer[] embark = new Integer[COUNTER];

		public Data() {
		}

		public Data(Data other) {
			if (other != null) {
				set(other);
			}
		}

		/**
		 * Null slots in other are skipped, while each slot that receives an addition has both its
		 * counts turned from null to 0 by validate.
		 */
		public void add(Apc.Data other) {
			for (int index = 0; index < COUNTER; ++index) {
				if (other.disembark[index] != null) {
					this.addDisembark(index, other.disembark[index]);
				}
				if (other.embark[index] != null) {
					this.addEmbark(index, other.embark[index]);
				}
			}
		}

		public void addDisembark(int index, int size) {
			validate(index);
			disembark[index] += size;
		}

		public void addEmbark(int index, int size) {
			validate(index);
			embark[index] += size;
		}

		void clear() {
			for (int index = 0; index < COUNTER; ++index) {
				embark[index] = null;
				disembark[index] = null;
			}
		}

		@Override
		public boolean equals(Object object) {
			if (object == null || object.getClass() != this.getClass()) {
				return false;
			} else {
				Data other = (Data) object;
				return (isEqualArray(embark, other.embark) && isEqualArray(disembark, other.disembark));
			}
		}

		/**
		 * Null unless both directions hold data; for example, an embark sum of 12 and a disembark
		 * sum of 5 give 7.
		 */
		public Integer getDifference() {
			Integer embarkSum = getEmbark();
			if (embarkSum == null) {
				return null;
			}
			Integer disembarkSum = getDisembark();
			if (disembarkSum == null) {
				return null;
			}
			return embarkSum - disembarkSum;
		}

		public Integer getDisembark() {
			return sumArray(disembark);
		}

		public Integer getDisembark(int index) {
			return (0 <= index && index < Apc.COUNTER ? disembark[index] : null);
		}

		public Integer getEmbark() {
			return sumArray(embark);
		}

		public Integer getEmbark(int index) {
			return (0 <= index && index < Apc.COUNTER ? embark[index] : null);
		}

		boolean isActive() {
			Integer embarkSum = getEmbark();
			if (embarkSum != null && embarkSum > 0) {
				return true;
			}
			Integer disembarkSum = getDisembark();
			if (disembarkSum != null && disembarkSum > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Subtracts other slot by slot by adding negated counts, so results can go below zero.
		 */
		public void remove(Apc.Data other) {
			for (int index = 0; index < COUNTER; ++index) {
				if (other.disembark[index] != null) {
					this.addDisembark(index, -other.disembark[index]);
				}
				if (other.embark[index] != null) {
					this.addEmbark(index, -other.embark[index]);
				}
			}
		}

		/**
		 * Takes up to size disembarks from the highest slot downward and returns how many were
		 * taken. For example, with slot 7 holding 5 and slot 2 holding 3, size 6 empties slot 7,
		 * takes 1 from slot 2 leaving 2, and returns 6. A size above the total empties every slot
		 * and returns the total.
		 */
		int removeDisembark(int size) {
			int subSum = 0;
			int newSize = size;
			for (int index = Apc.COUNTER-1; index >= 0; --index) {
				if (disembark[index] == null || disembark[index] == 0) {
					// no data
				} else if (newSize <= 0) {
					// got all data - the lower slots keep their counts
					return subSum;
				} else if (newSize < disembark[index]) {
					// got more data than desired - subtract and return
					subSum = subSum + newSize;
					disembark[index] = disembark[index] - newSize;
					return subSum;
				} else {
					// got all data
					subSum = subSum + disembark[index];
					newSize = newSize - disembark[index];
					disembark[index] = 0;
				}
			}
			return subSum;
		}

		/**
		 * Same downward removal as removeDisembark, applied to the embark counts.
		 */
		int removeEmbark(int size) {
			int subSum = 0;
			int newSize = size;
			for (int index = Apc.COUNTER-1; index >= 0; --index) {
				if (embark[index] == null || embark[index] == 0) {
					// no data
				} else if (newSize <= 0) {
					// got all data - the lower slots keep their counts
					return subSum;
				} else if (newSize < embark[index]) {
					// got more data than desired - subtract and return
					subSum = subSum + newSize;
					embark[index] = embark[index] - newSize;
					return subSum;
				} else {
					// got all data
					subSum = subSum + embark[index];
					newSize = newSize - embark[index];
					embark[index] = 0;
				}
			}
			return subSum;
		}

		public void set(Apc.Data other) {
			if (other == null) {
				clear();
				return;
			}
			for (int index = 0; index < COUNTER; ++index) {
				disembark[index] = other.disembark[index];
				embark[index] = other.embark[index];
			}
		}

		/**
		 * Unlike the indexed getters, these setters do not check the range, so an index outside 0
		 * to COUNTER-1 throws ArrayIndexOutOfBoundsException.
		 */
		public void setDisembark(int index, Integer size) {
			disembark[index] = size;
		}

		public void setEmbark(int index, Integer size) {
			embark[index] = size;
		}

		private void validate(int index) {
			if (embark[index] == null) {
				embark[index] = 0;
			}
			if (disembark[index] == null) {
				disembark[index] = 0;
			}
		}
	}

	public static class State {
		private final String[] values = new String[COUNTER];

		void clear() {
			for (int i = 0; i < COUNTER; ++i) {
				values[i] = null;
			}
		}

		public String get(int index) {
			if (index < 0 || COUNTER <= index) {
				return null;
			}
			return this.values[index];
		}

		/**
		 * No range check here, unlike get.
		 */
		void set(int index, String value) {
			this.values[index] = value;
		}

		public void set(State other) {
			if (other == null) {
				this.clear();
				return;
			}
			for (int i = 0; i < COUNTER; ++i) {
				this.values[i] = other.values[i];
			}
		}
	}

	static final DecimalFormat apcErrorFormat = new DecimalFormat("0.00");

	public static Double getApcError(Integer embark, Integer disembark) {
		if (embark == null && disembark == null) {
			return null;
		}
		double value1 = (embark != null ? embark.intValue() : 0);
		double value2 = (disembark != null ? disembark.intValue() : 0);
		// At a total of exactly 50 the doubled difference equals the percentage formula, so both
		// branches meet there: embark 30 and disembark 20 give 20.0 either way. Embark 10 and
		// disembark 6 give 8.0, and embark 60 and disembark 40 give 20.0.
		if (value1 + value2 <= 50) {
			return 2*(value1 - value2);
		}
		return 100*(value1 - value2)/(value1 + value2);
	}

	public static String getApcErrorString(Integer embark, Integer disembark) {
		Double apcError = Apc.getApcError(embark, disembark);
		if (apcError == null) {
			return null;
		}
		// Formats with two decimals, so 20.0 becomes "20.00"; the decimal separator follows the
		// default locale.
		return apcErrorFormat.format(apcError);
	}

	private static boolean isEqualArray(Integer[] array1, Integer[] array2) {
		if (array1.length != array2.length) {
			return false;
		}
		for (int i = 0; i < array1.length; ++i) {
			Integer value1 = array1[i];
			Integer value2 = array2[i];
			// Positions match when both are null or both hold equal values.
			if (value1 != null && value2 != null) {
				if (!value1.equals(value2)) {
					return false;
				}
			} else {
				if (value1 != null || value2 != null) {
					return false;
				}
			}
		}
		return true;
	}

	private static Integer sumArray(Integer[] array) {
		// Starts as null so that an array holding only nulls sums to null rather than 0.
		Integer sum = null;
		for (Integer value : array) {
			if (value != null) {
				if (sum == null) {
					sum = 0;
				}
				sum = sum + value;
			}
		}
		return sum;
	}

	/**
	 * Number of slots in every Data and State array.
	 */
	public static final int COUNTER = 8;
}
