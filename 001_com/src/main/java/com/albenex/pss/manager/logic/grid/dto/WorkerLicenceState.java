package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;

import java.util.Set;

/**
 * Relevant details of the manager's current status for the grid worker's consideration
 */
public class WorkerLicenceState {
	/**
	 * Optional features currently running on the core, for the worker to act on.
	 */
	public Set<PssOptionalFeature> runningFeatures;

	/**
	 * True if licensed storage permission has been breached
	 */
	public boolean objectStorageBreach;

}
