package com.albenex.pss.user.importer.tool.errors;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Used to hold information about all of the errors encountered by the User
 * Import Tool.
 */
public class UserImportError {
	/**
	 * A fixed set of error categories used within the User Import Tool.
	 */
	public enum Code {
		DUPLICATED, INCORRECT_VALUE, NOT_FOUND, FORMAT_ERROR, REQUIRES_SERVER_UPDATE, UNKNOWN_ERROR;
	}

	/** The Log instance used by this class. */
	private static final Log LOG = Log.makeLog();
	/** The configuration associated with the User Import Tool run. */
	private final Configuration configuration;
	/** The list of ongoing errors encountered. */
	private final List<String> errorList;

	/**
	 * Constructor for the UserImportError object.
	 *
	 */
	public UserImportError(final Configuration configuration) {
		this.configuration = configuration;
		errorList = new ArrayList<>();
	}

	/**
	 * Adds an error message to the UserImportError object.
	 * 
	 * @param errorMessage
	 *            The error message to log and add to the errorList
	 * @param forceFail
	 *            Indicator used for whether the tool should fail immediately and
	 *            prevent further errors
	 */
	public synchronized void addError(final String errorMessage, final boolean forceFail) {
		// The message is logged as soon as it arrives, so it appears in the log even if the run
		// then exits below.
		LOG.error(errorMessage);
		// Added before the limit check, so the error that crosses the limit is itself counted.
		errorList.add(errorMessage);
		// if the user has specified a max errors limit, check exceeded
		if (forceFail
				|| (configuration.getMaxErrorsAllowed() > -1) && (errorList.size() > configuration.getMaxErrorsAllowed())) {
			showErrorsAndFail(forceFail);
		}
	}

	/**
	 * Terminates the User Import Tool, also showing all caught errors.
	 * @param forceFail Indicator used for whether the tool should fail immediately and
	 *            prevent further errors
	 */
	private void showErrorsAndFail(final boolean forceFail) {
		// Repeats every collected error together, so the full list sits at the end of the log
		// before the tool exits.
		if (!errorList.isEmpty()) {
			LOG.info("Errors caught:");
			for (final String error : errorList) {
				LOG.error(error);
			}
		}
		// A forced failure exits here, so the limit message below is only reached when the error
		// count alone triggered the stop.
		if (forceFail) {
			// Message to the log and exit
			LOG.error(
					"The User Import Tool has been forcefully terminated early. Please read the logs to identify the error.");
			InternalConfiguration.logCodeAndExit(LOG, 2);
		}
		if (configuration.getMaxErrorsAllowed() > -1 && errorList.size() > configuration.getMaxErrorsAllowed()) {
			// Message to the log and exit
			LOG.error("The User Import Tool has terminated early as the number of errors has exceeded "
					+ configuration.getMaxErrorsAllowed());
			InternalConfiguration.logCodeAndExit(LOG, 2);
		}
	}

	/**
	 * Obtains the errorList associated with the UserImportError object.
	 * 
	 * @return The list of current errors.
	 */
	public List<String> getErrorList() {
		// Returns the live list, not a copy, so callers see errors added later and can change it
		// outside the synchronized addError.
		return errorList;
	}

	/**
	 * Obtains the configuration associated with the UserImportError object.
	 * @return The configuration associated with the User Import Tool run.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}
}
