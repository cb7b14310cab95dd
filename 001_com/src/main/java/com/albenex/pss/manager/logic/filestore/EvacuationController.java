/*
 * Drives the repeated runs that move every file out of one filespace, as a state machine guarded
 * by this object's monitor. start or retry calls commenceRun, which queues a fresh
 * EvacuationBackgroundTask on the deletion thread. That task reports each file result, the
 * still-in-use count and its stop through the package-private callbacks, and any report from a
 * task other than the current evacuator is dropped. When a run stops, evacuatorStopped either ends
 * in COMPLETE or FAILED, or moves to PAUSED and schedules the next run after the configured retry
 * delay. Each run's tallies live in an EvacutionRun, whose finished text becomes the report
 * returned by getReport.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.webserver.api.dto.EvacuationReportAdto;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EvacuationController {

	private static final Log LOG = Log.makeLog();
	
	/**
	 * Number of consecutive runs without always-retry errors allowed before the next run is made
	 * final. With ordinary errors on every run the count goes 1, 2, 3 after runs one to three, so
	 * run four is final, and errors on it end in FAILED.
	 */
	private static final int MAX_FINAL_RUNS = 3;
	
	/**
	 * PAUSED is the wait between runs, and EVACUATING_CANCELLING waits for the stopped task to
	 * report back. getState maps every state except FAILED and COMPLETE to RUNNING, including
	 * NOT_STARTED and CANCELLED.
	 */
	enum State { NOT_STARTED, EVACUATING, EVACUATING_CANCELLING, PAUSED, COMPLETE, FAILED, CANCELLED };
	
	private final FileSpace fileSpace;
	private State state;
	private Logic logic;
	private DeletionThread deletionThread;
	/**
	 * Task of the run in progress, or null once it has stopped; each callback compares its caller
	 * against this reference.
	 */
	private EvacuationBackgroundTask evacuator;
	/**
	 * Consecutive finished runs that had errors but no always-retry errors; reset to zero by an
	 * always-retry run or by retry.
	 */
	private int noForcedRetryRunCount;
	/**
	 * When set, errors left after this run end the evacuation in FAILED instead of scheduling
	 * another run.
	 */
	private boolean isFinalRun;
	
	/**
	 * currentRun collects the tallies of the run in progress, and lastRun is the most recent
	 * finished run used for reports.
	 */
	private EvacutionRun currentRun;
	private EvacutionRun lastRun;
	/**
	 * Counts every run commenced, across retries as well, and is never reset.
	 */
	private int runNumber;
	
	public EvacuationController(FileSpace fs, Logic logic, DeletionThread deletionThread) {
		this.fileSpace = fs;
		this.logic = logic;
		this.deletionThread = deletionThread;
		this.state = State.NOT_STARTED;
	}
	
	public FileSpace getFileSpace() { return fileSpace; }
	
	public FileSpaceAdto.EvacuationState getState() {
		switch( state ) {
		case FAILED:
			return FileSpaceAdto.EvacuationState.FAILED;
		case COMPLETE:
			return FileSpaceAdto.EvacuationState.COMPLETE;
		default:
			return FileSpaceAdto.EvacuationState.RUNNING;
		}
	}
	
	/**
	 * FAILED is the only state whose report is flagged as failed. Before any run has finished, or
	 * after retry clears lastRun, only the state or the run in progress is reported.
	 */
	public EvacuationReportAdto getReport() {
		EvacutionRun r = lastRun;  // safe
		if (r != null)
			switch (state) {
			case FAILED:
				return new EvacuationReportAdto(true, r.toString());
			case COMPLETE:
				return new EvacuationReportAdto(false, r.toString());
			case PAUSED:
				return new EvacuationReportAdto(false, "Run " + runNumber + " complete.  Next run will start shortly.  Results of last run:\n" + r);
			case EVACUATING:
				return new EvacuationReportAdto(false, "Evacuation run " + runNumber + " in progress...  Results of last run:\n" + r);
			default:
				return new EvacuationReportAdto(false, "State " + state + ".  Results of last run:\n" + r);
			}
		
		// no previous run to report on
		switch (state) {
			case EVACUATING:
				return new EvacuationReportAdto(false, "Evacuation run " + runNumber + " in progress...");
			default:
				return new EvacuationReportAdto(false, "State " + state);
		}
	}
	
	/**
	 * Acts only from NOT_STARTED, so repeated calls are logged and ignored.
	 */
	public synchronized void start() {
		if( state != State.NOT_STARTED ) {
			LOG.info("Start evacuation of filespace %s ignored in state %s", fileSpace, state);
			return;
		}
		LOG.info("Start evacuation of filespace %s", fileSpace);
		commenceRun(false);
	}
	
	/**
	 * From EVACUATING the task is only asked to stop, and CANCELLED is reached when it reports
	 * back. Any other state goes straight to CANCELLED, so a run already scheduled from PAUSED
	 * finds a state other than PAUSED and never starts.
	 */
	public synchronized void cancel() {
		switch( state ) {
		case EVACUATING:
			LOG.info("Cancelling evacuation of filespace %s", fileSpace);
			
			state = State.EVACUATING_CANCELLING;
			evacuator.stop();
			
			// when we get back messages about the background task being aborted,
			// we need to move to CANCELLED
			break;
		default:
			LOG.info("Cancelled evacuation of filespace %s in state %s", fileSpace, state);
			state = State.CANCELLED;
		}
	}
	
	/**
	 * Resetting the counter gives the retried sequence three more non-final runs before a final
	 * one. Clearing lastRun keeps the failed run's text out of reports until the new run finishes.
	 */
	public synchronized void retry() {
		if( state != State.FAILED ) {
			LOG.info("Retry evacuation of filespace %s ignored in state %s", fileSpace, state);
			return;
		}
		
		noForcedRetryRunCount = 0;
		lastRun = null;
		LOG.info("Retry evacuation of filespace %s", fileSpace);
		commenceRun(false);
	}
	
	/**
	 * Callers hold the monitor. Replacing evacuator makes the identity checks discard any late
	 * report from the previous task.
	 */
	private void commenceRun(boolean isFinalRun) {
		state = State.EVACUATING;
		currentRun = new EvacutionRun();
		this.isFinalRun = isFinalRun;
		++runNumber;

		deletionThread.addBackgroundTask(evacuator = new EvacuationBackgroundTask(logic, this, isFinalRun));
	}
	
	
	//
	// receiving feedback on what's happening in background thread(s)
	//
	
	synchronized void recordRelocationResult(EvacuationBackgroundTask evacuator, FileSpaceObject evacuatedObject, FileRelocator.FileRelocationResult result) {
		if (evacuator != this.evacuator) {
			// this adds to currentRun.  So if the run has since finished, for example,
			// it will add to the wrong run's data.  We can ignore this data anyway as
			// every evacuation run will turn up all remaining files
			return;
		}
		currentRun.recordResult(evacuatedObject, result);
	}
	
	synchronized void recordStillInUseCount(EvacuationBackgroundTask evacuator, int inUseCount) {
		if (evacuator != this.evacuator) {
			return;
		}
		
		// not technically a failure because the files may not be in use on future runs
		currentRun.recordStillInUseCount(inUseCount);
	}

	synchronized void evacuatorStopped(EvacuationBackgroundTask evacuator, boolean runComplete, String stopReason) {
		if (evacuator != this.evacuator) {
			return;
		}
		
		// Clearing the reference means a second stop report from the same task is ignored.
		this.evacuator = null;
		
		switch( state ) {
		case EVACUATING:
			{
			currentRun.recordCompletion(runComplete, stopReason);
			lastRun = currentRun;
			currentRun = null;
			
			// Ends only when the run had no always-retry errors and either had no errors or was
			// final. Example: two errors on a non-final run go to the else branch and schedule
			// another run, while the same two errors on the final run give FAILED. Any
			// always-retry error forces another run every time.
			if( ! lastRun.hasAlwaysRetryErrors && (lastRun.errors <= 0 || isFinalRun) ) {
				if( lastRun.errors > 0 ) {
					// final run has failed
					LOG.info("Evacuate %s complete with %s errors", fileSpace, lastRun.errors);
					state = State.FAILED;
				} else {
					// no errors - all good
					LOG.info("Evacuate %s complete with no errors", fileSpace, lastRun.errors);
					state = State.COMPLETE;
					logic.evacuationLogic().complete(this);
				}
			} else {
				if( lastRun.hasAlwaysRetryErrors ) {
					// Always-retry runs do not count toward the final run, so such a filespace
					// keeps being retried with no limit.
					noForcedRetryRunCount = 0;
				} else {
					++noForcedRetryRunCount;
				}
				
				int retryTime = logic.getInitSettings().getFilespaceEvacRetryTimeSecs();
				if( runComplete ) {
					LOG.info("Evacuate %s run complete; retry in %s seconds%s", fileSpace, retryTime, 
							noForcedRetryRunCount > 0 ? "("+(MAX_FINAL_RUNS-noForcedRetryRunCount+1) + " more runs)" : "");
				} else {
					LOG.info("Evacuate %s run aborted due to %s; retry in %s seconds", fileSpace, stopReason, retryTime);
				}
				
				state = State.PAUSED;
				// The state is re-checked under the monitor because cancel may have run during the
				// delay, in which case no new run starts.
				logic.scheduleLongTask(() -> {
					synchronized (this) {
						if( state == State.PAUSED ) {
							state = State.EVACUATING;
							
							boolean finalRun = noForcedRetryRunCount == MAX_FINAL_RUNS;
							LOG.info("Start next evacuation run for filespace %s%s", fileSpace, finalRun ? " (final run)" : "");
							
							commenceRun(finalRun);
						}
					}
				}, retryTime, TimeUnit.SECONDS);
			}
			break;
			}
			
		// The cancelled run's tallies are not moved to lastRun, so reports keep showing the
		// earlier finished run.
		case EVACUATING_CANCELLING:
			LOG.info("Completed cancel evacuation of filespace %s", fileSpace);
			state = State.CANCELLED;
			break;
			
		default:
			LOG.info("Unexpected evacuatorStopped for filespace %s in state %s", fileSpace, state);
			break;
		}
	}
	
	//
	
	private class EvacutionRun {
		
		/**
		 * Set by any result that asks to retry indefinitely, by a positive still-in-use count, or
		 * by a run that stopped before completing; each forces another run.
		 */
		public boolean hasAlwaysRetryErrors;
	
		/**
		 * errors counts files left in the filespace that count as failures; notMovedWithWarning
		 * counts files left there that do not.
		 */
		public int errors;
		public int notMovedWithWarning;
		public int movedOk;
		public int movedWithWarning;
		
		/**
		 * errorDetail keeps at most the first 50 error lines. warningDetail takes both kinds of
		 * warning, which share a single limit of 50.
		 */
		private StringBuilder errorDetail = new StringBuilder();
		private StringBuilder warningDetail = new StringBuilder();
		private String fatalError;
		private int stillInUseCount;
		private HashMap<FileRelocator.FileRelocationResultCode, Integer> errorCounts = new HashMap<>();
		private String result;

		
		/**
		 * The predicates are checked in order: a fatal result only stores its message, overwriting
		 * any earlier one, and is not counted. A file still in the filespace is an error if it
		 * must retry indefinitely or its object is complete, and otherwise a warning. A moved file
		 * with code OK counts silently and any other moved code counts as a warning. A result
		 * matching none of these is ignored. Example: the 51st error raises errors to 51 and is
		 * logged but not added to the report.
		 */
		void recordResult(FileSpaceObject evacuatedObject, FileRelocator.FileRelocationResult result) {
			if (result.result.isFatalToRun()) {
				// run halted
				fatalError = result.message;
				LOG.info("Evacuation run halted: %s", result.message);
			} else if (result.result.isFileStillInFilespace()) {
				if (result.result.shouldRetryIndefinitely()) {
					hasAlwaysRetryErrors = true;
				}
				boolean isError = result.result.shouldRetryIndefinitely() || evacuatedObject.isFileSpaceObjectComplete();
				if (isError) {
					errorCounts.put(result.result, 1 + errorCounts.getOrDefault(result.result, 0));
					++errors;
					append(errorDetail, evacuatedObject, result, errors <= 50);
				} else {
					++notMovedWithWarning;
					append(warningDetail, evacuatedObject, result, notMovedWithWarning + movedWithWarning <= 50);
				}
			} else if (result.result.wasFileMoved()) {
				if (result.result == FileRelocator.FileRelocationResultCode.OK) {
					++movedOk;
				} else {
					++movedWithWarning;
					append(warningDetail, evacuatedObject, result, notMovedWithWarning + movedWithWarning <= 50);
				}
			}
		}

		void recordStillInUseCount(int stillInUseCount) {
			// Replaces the count rather than adding to it.
			this.stillInUseCount = stillInUseCount;
			if (stillInUseCount > 0) {
				hasAlwaysRetryErrors = true;
			}
		}

		/**
		 * Append to report if appendToReport is true, and also to the system log.
		 */
		void append(StringBuilder sb, FileSpaceObject evacuatedObject, FileRelocator.FileRelocationResult result, boolean appendToReport) {
			// If looking up the store node throws, the line names the object by id instead. The
			// line is always logged, and it is added to the report only when the flag is set.
			String message;
			try {
				FileStoreNode fsn = evacuatedObject.isStoredAsDirectory() ? logic.getFileStoreDirUnsafe(evacuatedObject) : logic.getFileStoreFileUnsafe(evacuatedObject);
				message = evacuatedObject.getFileSpaceObjectType().name().toLowerCase() + " " + fsn + ": " + result.message;
			} catch (Throwable t) {
				message = evacuatedObject.getFileSpaceObjectType().name().toLowerCase() + " " + evacuatedObject.getId() + ": " + result.message;
			}
			LOG.info(message);

			if( appendToReport ) {
				sb.append(message);
				sb.append('\n');
			}
		}
		
		/**
		 * pl(1, "file") gives "1 file", and pl(0, "file") gives "0 files".
		 */
		private String pl(int count, String noun) {
			return count + " " + noun + (count == 1 ? "" : "s");
		}

		public void recordCompletion(boolean runComplete, String stopReason) {
			if (! runComplete) {
				// Marking an incomplete run this way makes the controller schedule another run
				// instead of finishing.
				hasAlwaysRetryErrors = true;
			}
			
			StringBuilder results = new StringBuilder();
			// The headline is chosen in this order: fatal error, early stop, errors, warnings,
			// then all evacuated.
			if (fatalError != null) {
				results.append("Fatal error: " + fatalError);
			} else if (! runComplete) {
				results.append("Evacuation stopped: " + stopReason);
			} else if (errors > 0) {
				results.append("Evacuation run finished with errors.");
			} else if (movedWithWarning + notMovedWithWarning > 0) {
				results.append("Evacuation run finished with warnings.");
			} else {
				results.append("All files evacuated.");
			}
			results.append("\n\n");
			// With nothing counted, "already empty" is claimed only for a run that completed
			// without a fatal error.
			if (movedOk == 0 && movedWithWarning == 0 && errors == 0 && notMovedWithWarning == 0) {
				if (runComplete && fatalError == null) {
					results.append("Filespace was already empty.\n");
				}
			} else {
				results.append(pl(movedOk, "file") + " moved successfully.\n");
				if (movedWithWarning > 0) {
					results.append(pl(movedWithWarning, "file") + " moved successfully with warnings.\n");
				}
				if (errors > 0) {
					results.append(pl(errors, "file") + " could not be moved.\n");
				}
				if (notMovedWithWarning > 0) {
					results.append(pl(notMovedWithWarning, "file") + " not moved due to warnings.\n");
				}
			}
			if (stillInUseCount > 0) {
				results.append("\nThe old copy of " + pl(stillInUseCount, "file") + " is still in use and cannot yet be deleted.\n");
			}
			if (errors > 0) {
				results.append("\nError summary:");
				// HashMap iteration order is unspecified, so the order of the summary lines can
				// vary.
				for (Map.Entry<FileRelocator.FileRelocationResultCode, Integer> e : errorCounts.entrySet()) {
					results.append(" " + pl(e.getValue(), "file") + " " + e.getKey().getDescription() + "\n");
				}
				results.append("\n");
			}
			if (errors > 0) {
				// The "First 50" heading matches the cap applied in append.
				if (errors > 50) {
					results.append("\nFirst 50 errors:\n");
				} else {
					results.append("\nErrors:\n");
				}
				results.append(errorDetail.toString());
			}
			if (notMovedWithWarning + movedWithWarning > 0) {
				if (notMovedWithWarning + movedWithWarning > 50) {
					results.append("\nFirst 50 warnings:\n");
				} else {
					results.append("\nWarnings:\n");
				}
				results.append(warningDetail.toString());
			}
			result = results.toString();
		}
		
		@Override
		public String toString() {
			return result;
		}
		
	}
}
