package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

/**
 * How far a long-running job (an import, a computer analysis) has got: a status message, a
 * percentage, and for jobs that run in stages, the current stage out of the total. Kept in memory
 * only.
 */
public class JobProgress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String statusMessage;
	private int percentComplete;
	private int currentStage;
	private int totalStages;

	public JobProgress() {
	}

	/**
	 * Back to no progress.
	 */
	public synchronized void init() {
		statusMessage = null;
		percentComplete = 0;
		currentStage = 0;
		totalStages = 0;
	}

	/**
	 * @return true when the message or percentage changed
	 */
	public synchronized boolean update(String message, int percent) {
		boolean changed = !StringUtil.areEqual(statusMessage, message) || percentComplete != percent;
		statusMessage = message;
		percentComplete = percent;
		return changed;
	}

	/**
	 * @return true when the message, percentage or stage changed
	 */
	public synchronized boolean update(String message, int percent, int stage, int stages) {
		// The stage comparison is taken before the fields are overwritten, and the two-argument
		// update is called first so it always runs; with changed first, || would skip it whenever
		// the stage had changed.
		boolean changed = currentStage != stage || totalStages != stages;
		currentStage = stage;
		totalStages = stages;
		return update(message, percent) || changed;
	}

	public synchronized void copyFrom(JobProgress other) {
		// Holds this object's lock and then the other's, so the four fields are copied as one
		// consistent snapshot of the other progress.
		synchronized (other) {
			statusMessage = other.statusMessage;
			percentComplete = other.percentComplete;
			currentStage = other.currentStage;
			totalStages = other.totalStages;
		}
	}

	public synchronized String getStatusMessage() {
		return statusMessage;
	}

	public synchronized int getPercentComplete() {
		return percentComplete;
	}

	public synchronized int getCurrentStage() {
		return currentStage;
	}

	public synchronized int getTotalStages() {
		return totalStages;
	}

	@Override
	public synchronized String toString() {
		return percentComplete + "% " + statusMessage;
	}
}
