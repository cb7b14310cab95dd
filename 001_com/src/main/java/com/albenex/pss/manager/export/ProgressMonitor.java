/*
 * Callback that receives an integer progress value and a signal to advance to the next step.
 */
package com.albenex.pss.manager.export;

public interface ProgressMonitor {

	void updateProgress(int progressInSeconds);

	void nextStep();
}
