package com.albenex.pss.manager.model.users.passwords;

/**
 * The outcome of checking a new password against a PasswordComplexity: success, or the first rule
 * it breaks as a message for the user.
 */
public class PasswordValidationReport {

	/**
	 * Shared by every success. A null message is what marks success, so failure(null) would also
	 * read as successful.
	 */
	private static final PasswordValidationReport SUCCESS = new PasswordValidationReport(null);

	private final String errorMessage;

	private PasswordValidationReport(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public static PasswordValidationReport success() {
		return SUCCESS;
	}

	public static PasswordValidationReport failure(String errorMessage) {
		return new PasswordValidationReport(errorMessage);
	}

	public boolean isSuccessful() {
		return errorMessage == null;
	}

	/**
	 * Why the password was refused, or null when it passed.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		// Fixed text for success; on failure, the message itself.
		return isSuccessful() ? "OK" : errorMessage;
	}
}
