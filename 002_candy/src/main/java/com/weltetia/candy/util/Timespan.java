/*
 * Base for inclusive ranges of seconds: subclasses supply firstTimeSec and lastTimeSec, and
 * containment, overlap, duration, equality and per-second listing are all derived from those two
 * values.
 */
package com.weltetia.candy.util;

public abstract class Timespan {
	public final boolean contains(long timeSec) {
		return (this.firstTimeSec() <= timeSec) && (timeSec <= this.lastTimeSec());
	}

	public final boolean contains(Time time) {
		return contains(time.toLong());
	}

	public final boolean contains(Timespan timeSpan) {
		return (this.firstTimeSec() <= timeSpan.firstTimeSec()) && (timeSpan.lastTimeSec() <= this.lastTimeSec());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match is needed, so an Entry and a span of another subclass with the same
		// bounds are not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Timespan other = (Timespan) obj;
		if (this.firstTimeSec() != other.firstTimeSec()) {
			return false;
		}
		if (this.lastTimeSec() != other.lastTimeSec()) {
			return false;
		}
		return true;
	}

	public final Time firstTime() {
		return new Time(firstTimeSec());
	}

	public abstract long firstTimeSec();

	public final Time getDuration() {
		return new Time(getDurationSec());
	}

	/**
	 * Both ends count, so [5,5] lasts 1 second and a reversed span gives zero or less.
	 */
	public final long getDurationSec() {
		return this.lastTimeSec() + 1 - this.firstTimeSec();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (this.firstTimeSec() ^ (this.firstTimeSec() >>> 32));
		result = prime * result + (int) (this.lastTimeSec() ^ (this.lastTimeSec() >>> 32));
		return result;
	}

	public final boolean intersects(Timespan timeSpan) {
		if (this.lastTimeSec() < timeSpan.firstTimeSec()) {
			return false;
		}
		if (this.firstTimeSec() > timeSpan.lastTimeSec()) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike intersects, spans that only share an end second don't count: [0,5] and [5,9]
	 * intersect, but not inner.
	 */
	public boolean intersectsInner(Timespan timeSpan) {
		if (this.lastTimeSec() <= timeSpan.firstTimeSec()) {
			return false;
		}
		if (this.firstTimeSec() >= timeSpan.lastTimeSec()) {
			return false;
		}
		return true;
	}

	public final Time lastTime() {
		return new Time(lastTimeSec());
	}

	public abstract long lastTimeSec();

	public Time[] listTimes() {
		long firstTimeSec = firstTimeSec();
		long lastTimeSec = lastTimeSec();
		// Reversed spans give a count of zero or less and return an empty array.
		int elementCount = (int) (lastTimeSec - firstTimeSec + 1);
		if (elementCount <= 0) {
			return new Time[] {};
		}
		Time[] timeArray = new Time[elementCount];
		for (int i = 0; i < elementCount; i++) {
			timeArray[i] = new Time(firstTimeSec + i);
		}
		return timeArray;
	}

	@Override
	public final String toString() {
		return firstTime() + " - " + lastTime();
	}
}
