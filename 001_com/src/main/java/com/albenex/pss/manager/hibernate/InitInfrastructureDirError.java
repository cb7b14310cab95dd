package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

/**
 * An error thrown when there is a problem creating the infrastructure
 * directory.
 */
public class InitInfrastructureDirError extends ServerConnectionException {
	private static final long serialVersionUID = 1189873808767093492L;
	private final String validationResult;
	
	/**
	 * The message combines the directory and the validation result. The validation result is also
	 * kept on its own so callers can read it.
	 */
	public InitInfrastructureDirError(String infrastructureDir, String validationResult) {
		super(ConErr.INFRASTRUCTURE_DIR_ERROR, "Error initialising application data directory " + infrastructureDir + ": " + validationResult);
		this.validationResult = validationResult;
	}
	
	/**
	 * Returns the validation result that caused this error.
	 * 
	 * @return the validation result.
	 */
	public String getValidationResult() {
		return validationResult;
	}
}
