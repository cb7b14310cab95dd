package com.albenex.pss.manager.model;

/**
 * Error signalling that a shutdown is in progress.
 */
public class ShutDownInProgress extends Error {

	private static final long serialVersionUID = 1L;
	
	public ShutDownInProgress() {
		super("Shutdown in progress");
	}

}
