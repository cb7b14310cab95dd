/*
 * Tracks the most recent user-import run. execute marks a new run as RUNNING with a start time,
 * and completeExecution or failedExecution then replaces it with a finished entry. The original
 * start time is kept only when a run was RUNNING. The public methods are synchronized on this
 * object and each swaps in a whole new Entry. Completion also pulls added, updated and removed
 * counts out of the status log.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import java.util.Date;

public class UserImportStatusAdto {

	public enum UserImportResult {
		SUCCEEDED,
		PARTIALLY_SUCCEEDED,
		FAILED,
		CANCELLED,
		RUNNING,
		NOT_STARTED
	}

	public static class Entry {
		public Date             started;
        public Date             ended;
        public UserImportResult result;
        public String           statusLog;
        public boolean          logTruncated;
        public boolean          dryRun;
		public String usersAdded;
		public String usersUpdated;
		public String usersRemoved;

		protected Entry() {
		}

		protected Entry(Date started, Date ended, UserImportResult result, String statusLog, boolean dryRun, boolean logTruncated) {
			this.started = started;
			this.ended = ended;
			this.result = result;
			this.dryRun = dryRun;
			this.statusLog = statusLog;
			this.logTruncated = logTruncated;
		}
	}

	/**
	 * Before any run, the entry is NOT_STARTED with null start and end dates.
	 */
	private Entry executionResult = new Entry(null, null, UserImportResult.NOT_STARTED, null, false, false);

	public synchronized void execute(boolean dryRun) {
        executionResult = new Entry(new Date(), null, UserImportResult.RUNNING, null, dryRun, false);
	}

	public synchronized void completeExecution(UserImportResult result, String statusLog, boolean dryRun, boolean logTruncated)  {
        // When no run was marked as running, the finished entry gets the same time for both start
        // and end.
        if (executionResult == null || executionResult.result != UserImportResult.RUNNING) {
            executionResult = new Entry(new Date(), new Date(), result, statusLog, dryRun, logTruncated);
        } else {
            executionResult = new Entry(executionResult.started, new Date(), result, statusLog, dryRun, logTruncated);
        }
        // Runs after the new entry is assigned, because buildStats writes the counts into
        // executionResult.
        buildStats(statusLog);
    }

	/**
	 * A failure always records dryRun and logTruncated as false, stores the error as the log and
	 * parses no stats.
	 */
	public synchronized void failedExecution(String error) {
        if (executionResult == null || executionResult.result != UserImportResult.RUNNING) {
            executionResult = new Entry(new Date(), new Date(), UserImportResult.FAILED, error, false, false);
        } else {
            executionResult = new Entry(executionResult.started, new Date(), UserImportResult.FAILED, error, false, false);
        }
	}

	private void buildStats(String statusLog) {

		if (StringUtil.isEmpty(statusLog)) {
			return;
		}
		// Stats format 'Stats::Added::Updated::Removed'
		int statIdx = statusLog.lastIndexOf("Stats::");
		if (statIdx == -1) {
			return;
		}

		// Work from the last instance of 'Stats::' in the log
		String lastLine = statusLog.substring(statIdx);

		// Example: a log ending in "Stats::5::2::0" splits into ["Stats", "5", "2", "0"]. The
		// length is 4, so added is 5, updated is 2 and removed is 0. Any text after the last value
		// stays attached to it. With fewer than three values, all counts stay null. The counts are
		// kept as strings and never parsed.
		String[] userStatsString = lastLine.split("::");
		int statsLength = userStatsString.length;
		if (statsLength > 3) {
			executionResult.usersAdded = userStatsString[1];
			executionResult.usersUpdated = userStatsString[2];
			executionResult.usersRemoved = userStatsString[3];
		}
	}
}
