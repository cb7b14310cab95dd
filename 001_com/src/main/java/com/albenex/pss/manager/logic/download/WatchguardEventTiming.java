/*
 * Finds the gaps in each stream's recorded time intervals relative to an event start. Intervals
 * are stored per stream number, and findEmptyIntervals walks them in list order, measuring
 * everything as milliseconds from the event start.
 */
package com.albenex.pss.manager.logic.download;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class WatchguardEventTiming {

	private final Map<Integer, List<Pair<Instant, Instant>>> intervalsByStream = new HashMap<>();
	
	public void setIntervals(int stream, List<ImmutablePair<Instant, Instant>> intervals) {
		// Replaces any earlier list for this stream with a copy of the given intervals.
		intervalsByStream.put(stream, new ArrayList<>(intervals));
	}
	
	/**
	 * Keeps a cursor that starts at offset 0 and moves to the end of each interval. A gap from the
	 * cursor to the next interval's start is kept when it is at least minIntervalLength. For
	 * example, intervals at 1000–3000 and 8000–9000 ms with a minimum of 2000 give only (3000,
	 * 8000). Time after the last interval is never reported, and streams with no gaps are left out
	 * of the map.
	 */
	public Map<Integer, List<Pair<Long, Long>>> findEmptyIntervals(Instant eventStart, long minIntervalLength) {
		var emptyIntervalsByStream = new HashMap<Integer, List<Pair<Long, Long>>>();
		intervalsByStream.forEach((streamNumber, intervals) -> {
			var empties = new ArrayList<Pair<Long, Long>>();
			long index = 0;
			for (var interval : intervals) {
				long intervalStart = getEventOffset(eventStart, interval.getLeft());
				if (intervalStart - index >= minIntervalLength) {
					empties.add(ImmutablePair.of(index, intervalStart));
				}
				index = getEventOffset(eventStart, interval.getRight());
			}
			if (!empties.isEmpty()) {
				emptyIntervalsByStream.put(streamNumber, empties);
			}
		});
		return emptyIntervalsByStream;
	}
	
	private static long getEventOffset(Instant eventStart, Instant time) {
		return Duration.between(eventStart, time).toMillis();
	}
}
