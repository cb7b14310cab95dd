package com.albenex.pss.manager.model.vds;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The bandwidth limits of a site link or dock controller: a list of entries, each giving a
 * maximum rate for some days of the week, a time window and transfers of at least some priority.
 * The first entry that matches applies (see RateLimitEvaluator). Stored as JSON.
 */
public class VdsRateLimitProfile implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty, not null, by default. clone and equals also accept null.
	 */
	public Entry[] entries = new Entry[0];

	/**
	 * One limit. daysOfWeek is a bit mask by Calendar.DAY_OF_WEEK (bit 1 Sunday to bit 7
	 * Saturday); startTime (inclusive) and endTime (exclusive) are seconds from local midnight.
	 */
	public static class Entry implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * E.g. Monday to Friday is bits 2 to 6, 4+8+16+32+64 = 124.
		 */
		public int daysOfWeek;
		/**
		 * E.g. 09:00 is 32400 and 17:00 (endTime) is 61200.
		 */
		public int startTime;
		public int endTime;
		public int minPriority;
		public int maxRateKpbs;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Entry e = (Entry) o;
			return daysOfWeek == e.daysOfWeek && startTime == e.startTime && endTime == e.endTime
					&& minPriority == e.minPriority && maxRateKpbs == e.maxRateKpbs;
		}

		@Override
		public int hashCode() {
			return Objects.hash(daysOfWeek, startTime, endTime, minPriority, maxRateKpbs);
		}
	}

	/**
	 * A copy whose entries can be changed without changing these.
	 */
	@Override
	public VdsRateLimitProfile clone() {
		VdsRateLimitProfile copy = new VdsRateLimitProfile();
		if (entries == null) {
			copy.entries = null;
		} else {
			// Each entry is copied field by field; null slots stay null.
			copy.entries = new Entry[entries.length];
			for (int i = 0; i < entries.length; i++) {
				Entry e = entries[i];
				if (e != null) {
					Entry c = new Entry();
					c.daysOfWeek = e.daysOfWeek;
					c.startTime = e.startTime;
					c.endTime = e.endTime;
					c.minPriority = e.minPriority;
					c.maxRateKpbs = e.maxRateKpbs;
					copy.entries[i] = c;
				}
			}
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Compared in order and by entry value. Order matters because the first matching entry
		// applies.
		return Arrays.equals(entries, ((VdsRateLimitProfile) o).entries);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(entries);
	}
}
