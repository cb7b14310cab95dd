/*
 * Checked exception for a failed configuration build, carrying a ConfigurationError reason, whose
 * only defined value is IncompatibleVersion, beside its message.
 */
package com.albenex.pss.manager.logic.device;

public class BuildConfigurationException extends Exception {
	private static final long serialVersionUID = -167255904298070573L;
	
	ConfigurationError error;
	
	public BuildConfigurationException(ConfigurationError error, String message) {
		super(message);
		this.error = error;
	}
	
	public static enum ConfigurationError {
		IncompatibleVersion
	}
}
