/*
 * Represents a start/end pair that can be compared, hashed and shown as text, where IGNORED_TIME
 * in either bound marks that bound as unused.
 */
package com.ixderio.config;

import java.text.SimpleDateFormat;

public class TimeInterval implements Comparable<TimeInterval> {

	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final long IGNORED_TIME = -1L;

	public long itsStart;
	public long itsEnd;
	private int itsHashKey;

	public TimeInterval(long start, long end) {
		itsStart = start;
		itsEnd = end;
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (hashCode() != o.hashCode()) {
			return false;
		}

		if (getClass() != o.getClass()) {
			return false;
		}
		TimeInterval t = (TimeInterval)o;
		return itsStart == t.itsStart && itsEnd == t.itsEnd; 
	}

	/**
	 * Caches a sum of the bounds truncated to int: start 1 and end 2 give 1 + 31*2 = 63.
	 */
	public int hashCode() {
		if (itsHashKey != 0) {
			return itsHashKey;
		}
		itsHashKey = (int)itsStart + (31 * (int)itsEnd);
		return itsHashKey;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so the shared formatter is used under its own lock.
	 * When both bounds are ignored the text reads "Beginning to now"; otherwise a start of 0 shows
	 * "Beginning", and an end of 0 or Long.MAX_VALUE shows "now".
	 */
	public String toString() {
		StringBuilder aSB = new StringBuilder(30); 
		synchronized (DATE_FORMATTER) {
			if (itsEnd == IGNORED_TIME || itsStart == IGNORED_TIME) {
				if (itsStart == itsEnd) {
					aSB.append("Beginning to now");
				} else if (itsStart == IGNORED_TIME) {
					aSB.append("Time: ").append(DATE_FORMATTER.format(itsEnd));
				} else {
					aSB.append("Time: ").append(DATE_FORMATTER.format(itsStart));
				}
			} else {
				aSB.append((itsStart == 0) ? "Beginning" : DATE_FORMATTER.format(itsStart)).append(" to ").append((itsEnd == 0 || itsEnd == Long.MAX_VALUE) ? "now" : DATE_FORMATTER.format(itsEnd));			
			}
		}
		return aSB.toString();
	}

	/**
	 * Orders by start, and by end when the starts are equal.
	 */
	public int compareTo(TimeInterval aTimeInterval) {
		if (equals(aTimeInterval)) {
			return 0;
		}
		if (itsStart == aTimeInterval.itsStart) {
			return (itsEnd == aTimeInterval.itsEnd) ? 0 : (itsEnd < aTimeInterval.itsEnd) ? -1 : 1;
		}
		return (itsStart == aTimeInterval.itsStart) ? 0 : (itsStart < aTimeInterval.itsStart) ? -1 : 1;  
	}

}
