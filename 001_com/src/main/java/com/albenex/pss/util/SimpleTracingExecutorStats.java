/*
 * Collects per-task execution times for one executor and logs, at a fixed interval, a single
 * summary line whose fields are separated by spaces and commas. recordTask adds each run both to a
 * per-name Entry and to a shared running total. A task scheduled on the executor calls
 * dumpAndResetStats, which compares that total with a threshold derived from the interval, formats
 * the busiest entries through getStatsDumpStr, and then zeroes every counter and restarts the
 * wall-clock StopWatch. Each log line therefore covers only the time since the previous dump.
 */
package com.albenex.pss.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

// logs in a tabular format, to be mostly parsed by easy tools like awk:
// something like:
// processNudge 116x 7.2ms [86 16 5 1]
//
public class SimpleTracingExecutorStats implements  TracingExecutorStats {
	private static final Log LOG = Log.makeLog();

	/**
	 * Converts the nanosecond totals to milliseconds for the header, e.g. 1500000000ns prints as
	 * 1500ms.
	 */
	private static final double NS_TO_MS = 1.0e-6;

	/**
	 * Accumulates, for one task name, the run count, the summed time and a histogram of slow runs.
	 * Ordering by summed time puts the costliest task first.
	 */
	private static class Entry implements Comparable<Entry> {
		private final static long MS = 1000000;
		private final static int SLOW_INVOCATION_ENTRY_COUNT = 8;

		private final String taskName;
		int invocationCount;
		long taskTimeNs;
		/**
		 * Index 0 counts runs of 5-10ms, and each later index doubles both bounds, so index 7
		 * holds every run of 640ms or more.
		 */
		private final int[] slowInvocationCount = new int[SLOW_INVOCATION_ENTRY_COUNT];

		public Entry(String taskName) {
			this.taskName = taskName;
		}

		// slow invocations are counted in buckets with doubling thresholds from 5ms up to 640ms
		public void recordTask(long taskExecutionTimeNs) {
			invocationCount++;
			taskTimeNs += taskExecutionTimeNs;
			// A run under 5ms adds only to the count and the total. Example: a 30ms run is at
			// least 5ms, under 80ms, at least 20ms and under 40ms, so it lands in bucket 2.
			if (taskExecutionTimeNs >= 5 * MS)
				if (taskExecutionTimeNs >= 80 * MS)
					if (taskExecutionTimeNs >= 320 * MS)
						if (taskExecutionTimeNs >= 640 * MS)
							slowInvocationCount[7]++;
						else
							slowInvocationCount[6]++;
					else if (taskExecutionTimeNs >= 160 * MS)
						slowInvocationCount[5]++;
					else
						slowInvocationCount[4]++;
				else if (taskExecutionTimeNs >= 20 * MS)
					if (taskExecutionTimeNs >= 40 * MS)
						slowInvocationCount[3]++;
					else
						slowInvocationCount[2]++;
				else if (taskExecutionTimeNs >= 10 * MS)
					slowInvocationCount[1]++;
				else
					slowInvocationCount[0]++;
		}

		/**
		 * The entry stays in the map after a reset and is reused in the next interval. Its zero
		 * count then keeps it out of the dump.
		 */
		public void reset() {
			invocationCount = 0;
			taskTimeNs = 0;
			Arrays.fill(slowInvocationCount, 0);
		}


		@Override
		public int compareTo(Entry o) {
			// The comparison is negated to sort by total time in descending order.
			return -Long.compare(taskTimeNs, o.taskTimeNs);		
		}

		public void getStatsDumpStr(StringBuilder sb) {
			sb.append(taskName).append(' ').append(invocationCount).append('x');
			// Prints the mean time per run, e.g. 116 runs totalling 835.2ms print as "7.2ms".
			// Callers filter out entries with zero runs before calling this.
			sb.append(String.format(" %.1fms", taskTimeNs / (invocationCount * 1e6)));
			int slowInvocationEntryCount;
			// Walks back from the last bucket to the last non-empty one, so trailing zeros are
			// dropped. "[86 16 5 1]" means buckets 4 to 7 were empty, and the brackets are left
			// out when every bucket is empty.
			for (slowInvocationEntryCount = SLOW_INVOCATION_ENTRY_COUNT; slowInvocationEntryCount > 0 && 
					slowInvocationCount[slowInvocationEntryCount - 1] == 0; slowInvocationEntryCount--) {		
			}
			if (slowInvocationEntryCount > 0) {
				sb.append(" [");
				for (int i = 0; i < slowInvocationEntryCount; i++) {
					if (i > 0) sb.append(' ');
					sb.append(slowInvocationCount[i]);
				}
				sb.append(']');			
			}
		}
	}

	private final long logIntervalSecs;
	private final long logThresholdNs;  // won't be logged until it exceeds some time threshold - this is measured in nanoseconds but set by the user as a % of log interval
	private final HashMap<String, Entry> stats = new HashMap<>();
	private long totalTimeNs;
	private StopWatch actualTime;

	public SimpleTracingExecutorStats(int logThresholdPercent, int logIntervalSecs) {
		this.logIntervalSecs = logIntervalSecs;
		long logIntervalNs = logIntervalSecs * 1000000000L;
		// Example: a 60s interval with 5% gives 60000000000 * 5 / 100 = 3000000000ns, so a line is
		// logged only when the tasks used more than 3s in that interval.
		this.logThresholdNs = (logIntervalNs * logThresholdPercent) / 100;
		actualTime = StopWatch.createStarted();
	}

	@Override
	public void recordTask(String taskName, long taskExecutionTimeNs) {
		// The Entry is created once, on the first run of each name, and lives on after later
		// resets.
		stats.computeIfAbsent(taskName, tn -> new Entry(tn)).recordTask(taskExecutionTimeNs);
		totalTimeNs += taskExecutionTimeNs;
	}


	@Override
	public void scheduleLogging(ScheduledExecutorService executor, String executorName) {
		// With a fixed delay, the first dump comes one interval after scheduling, and each later
		// one comes one interval after the previous dump ends.
		executor.scheduleWithFixedDelay(() -> dumpAndResetStats(executorName), logIntervalSecs, logIntervalSecs, TimeUnit.SECONDS);
	}

	public String getStatsDumpStr(long runningTimeNs) {
		// Holds 80% of the summed task time. Listed entries are subtracted from it until it is
		// used up.
		long mustExplainTimeNs = (8 * totalTimeNs) / 10;
		// Dropping entries with no runs avoids dividing by zero when printing the mean and leaves
		// idle tasks out of the line.
		List<Entry> entries = stats.values().stream().filter(e -> e.invocationCount > 0).sorted().collect(Collectors.toList());
		StringBuilder sb = new StringBuilder();
		if (runningTimeNs > 0)
			sb.append(String.format("%.1f%% ", totalTimeNs * 100.0 / runningTimeNs));
		sb.append(String.format("%.0fms/%.0fms", NS_TO_MS * totalTimeNs, NS_TO_MS * runningTimeNs));
		for (Entry entry : entries) {
			sb.append(", ");
			entry.getStatsDumpStr(sb);
			mustExplainTimeNs -= entry.taskTimeNs;
			// Example: with a 1000ms total the budget is 800. Entries of 500, 250 and 100ms leave
			// 300, then 50, then -50, so the loop stops after those three and an entry of 50ms is
			// not printed.
			if (mustExplainTimeNs < 0)		// only list the top entries that explain 80% of the time
				break;
		}
		return sb.toString();
	}

	void dumpAndResetStats(String executorName) {
		// Stats are reset even when nothing is logged, so a quiet interval's time does not carry
		// into the next one.
		if (totalTimeNs > logThresholdNs) {
			LOG.info("%s stats: %s", executorName, getStatsDumpStr(actualTime.getNs()));
		}
		resetStats();
	}

	private void resetStats() {
		totalTimeNs = 0;
		// Restarting the watch makes the next line's running time, and its percentage, cover only
		// the new interval.
		actualTime.restart();
		stats.values().forEach(Entry::reset);
	}



}
