/*
 * One timed stage of an export. Its constructor adds its time estimate to the shared monitor's
 * total. Each update turns a position out of total into that share of the estimate and passes only
 * the change since the last report, so the monitor's position is the sum over all steps. end
 * reports full progress and stamps the finish time, and reset withdraws whatever was reported.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.util.DateUtil;

class ExportProgressStep {


	private String desc;
	private final int total;
	private final long timeEstimateInMillis;
	private long reported;
	private long start;
	private long end;
	private int percentProgress;
	private final ExportProgressMonitor monitor;


	public ExportProgressStep(ExportProgressMonitor monitor, String desc, int total, long timeEstimateInMillis) {
		// A total of 0 becomes 1 so the later divisions cannot divide by zero. Negative totals are
		// caught by the <= 0 guards.
		if (total == 0) total = 1;
		this.desc = desc;
		this.total = total;
		this.timeEstimateInMillis = timeEstimateInMillis;
		this.monitor = monitor;
		monitor.addTotal(timeEstimateInMillis);
	}

	public void start() {
		assert(start == 0);
		assert(end == 0);
		start = DateUtil.currentTimeMillis();
	}

	public void updateProgress(int position) {
		assert(end == 0);
		if (start == 0) start();
		long pos = Math.min(Math.max(0, position), total);
		// For example, with total 10, an estimate of 2000 ms and position 4, this gives 800 ms and
		// 40%. If 600 ms was reported before, the monitor advances by 200.
		long newProgress = (total <= 0)? 0 : (pos * timeEstimateInMillis) / total;
		percentProgress = (total <= 0)? 0 : (int) ((100 * pos) / total);
		StringBuilder sb = new StringBuilder(desc);
		if (percentProgress > 0) {
			sb.append(" (");
			sb.append(percentProgress);
			sb.append("%)");
		}
		monitor.advance(sb.toString(), newProgress - reported);
		reported = newProgress;
	}

	public void updateProgress(String msg, int position) {
		desc = msg;
		updateProgress(position);
	}

	public void end() {
		assert(start != 0);
		assert(end == 0);
		updateProgress(total);
		end = DateUtil.currentTimeMillis();
	}

	public void reset() {
		end = 0;
		start = 0;
		percentProgress = 0;
		if (reported > 0) {
			// The negative delta moves the monitor's position back by this step's whole
			// contribution.
			monitor.advance("Restarting", -reported);
			reported = 0;
		}
	}

	public String stats() {
		assert(start != 0);
		assert(end != 0);
		assert(start <= end);
		long actualDurationMs = end - start;
		String percentError = percentageErrorBetween(actualDurationMs, timeEstimateInMillis);
		return String.format("%s : took %sms (est %sms - difference of %s%%)",
				desc, actualDurationMs, timeEstimateInMillis, percentError);
	}

	private String percentageErrorBetween(double actual, double estimated) {
		// A zero duration or zero estimate would make the ratio meaningless, so only equal values
		// count as a 0 difference.
		if (actual == 0 || estimated == 0) {
			return (estimated == actual)? "0" : "NaN";
		}
		double diff = estimated - actual;
		// For example, an actual 200 ms against an estimate of 150 ms gives a diff of -50, printed
		// as "-25".
		return String.format("%.0f", (diff / actual) * 100);
	}


	/**
	 * @return the description
	 */
	public String getMessage() {
		return desc;
	}

	/**
	 * @param desc the description to set
	 */
	public void setMessage(String desc) {
		this.desc = desc;
	}


	public int getPercentProgress() {
		return percentProgress;
	}

}
