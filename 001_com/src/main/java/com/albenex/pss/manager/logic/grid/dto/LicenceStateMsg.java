package com.albenex.pss.manager.logic.grid.dto;

/**
 * Worker message to notify of licence change
 */
public class LicenceStateMsg  {

	/**
	 * New licence state for the worker.
	 */
	public WorkerLicenceState licence;
}
