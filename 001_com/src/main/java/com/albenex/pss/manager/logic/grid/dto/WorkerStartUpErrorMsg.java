package com.albenex.pss.manager.logic.grid.dto;

/**
 * Signal from worker that it has encountered an error condition at startup and cannot continue
 */
public class WorkerStartUpErrorMsg {
	/**
	 * Textual description that can be displayed in core's admin UI
	 */
	public String result;
}
