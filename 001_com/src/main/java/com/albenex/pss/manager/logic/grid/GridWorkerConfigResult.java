package com.albenex.pss.manager.logic.grid;

import java.io.Serializable;

/**
 * Outcome of configuring a worker; errorMessage holds detail and may be null.
 */
public class GridWorkerConfigResult implements Serializable {
	
	private static final long serialVersionUID = -5053399955526315437L;

	public static enum GridWorkerConfigResultType {
		/** Everything went fine */
		SUCCESS, 
		/** Connection failed, couldn't read response or some other error in response */
		FAILURE, 
		/** Local is configured as a worker with same credentials as new remote (have already done local->remote) */
		ALREADY_CONFIGURED_AS_WORKER,
		/** Local isn't configured as a worker with same credentials as remote (didn't do remote->local) */
		NOT_CONFIGURED_AS_WORKER,
		/** Remote server already set up and unavailable for configuration */
		SERVICE_ALREADY_SETUP,
		/** Worker is simply not currently active, not out of license etc. - meaning should alert user */
		NOT_ACTIVE;
	}
	
	public GridWorkerConfigResultType type;
	public String errorMessage;
	
	/**
	 * The message is stored for any result type, not only failures.
	 */
	public static GridWorkerConfigResult make(GridWorkerConfigResultType resultType, String message) {
		GridWorkerConfigResult result = new GridWorkerConfigResult();
		result.type = resultType;
		result.errorMessage = message;
		return result;
	}
}
