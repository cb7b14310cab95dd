package com.albenex.pss.manager.export;

/**
 * Export tasks should implement this, if they are able to be interrupted during
 * execution.
 *
 */
public interface InterruptibleTask {

	/**
	 * Interrupts the task.
	 */
	public void interrupt();
}
