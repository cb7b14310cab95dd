/*
 * Helps log and display exceptions. sanitise attaches a JDBC batch failure's next exception as the
 * root's cause so that full traces print. getSanitisedMessage builds a one-line message from the
 * whole cause chain, and getConstraintName and the print helpers call sanitise before reading
 * messages.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.i18n.I18nStringable;
import com.albenex.pss.i18n.ResourceAccessor;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.sql.BatchUpdateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.JDBCException;
import org.hibernate.exception.ConstraintViolationException;

public class ExceptionUtil {

	private static final Log LOG = Log.makeLog();

	private static final String JDBCE_SUFFIX = "  Call getNextException to see the cause.";  //It has two spaces!
	private static final Pattern CONSTRAINT_VIOLATION_REGEX = Pattern.compile("ERROR: (?:\\w+\\s+)+violates \\w+ constraint \"(\\w+)\"");

	private static final String DEVICE_FULL_ERROR_MESSAGE = "No space left on device";
	private static final String DISK_FULL_ERROR_MESSAGE = "There is not enough space on the disk";

	/**
	 * Tries to fix some ugly Hibernate exceptions so they can be printed completely
	 */
	public static Throwable sanitise(Throwable e) {

		Throwable root = rootCause(e);

		//Before Log.error() call. Print full stack trace of next exceptions of JDBC exceptions
		if (root instanceof BatchUpdateException) {
			BatchUpdateException bue = (BatchUpdateException) root;
			// Linking the next exception as the cause makes it appear in the logged stack trace;
			// the recursive call handles further batch exceptions chained behind it.
			if (bue.getNextException() != null)
				root.initCause(sanitise(bue.getNextException()));
		}

		// Returns the exception passed in, not the root, so the caller's reference is unchanged.
		return e;
	}

	/**
	 * Returns the root cause or itself if it is the deepest exception.
	 */
	public static Throwable rootCause(Throwable e) {
		while (e.getCause() != null)
			e = e.getCause();
		return e;
	}

	/**
	 * Prepares the given throwable and its causes for use with printStackTrace()
	 */
	public static void sanitiseAndPrintStackTrace(Throwable e) {
		ExceptionUtil.sanitise(e);
		LOG.error(e, "Sanitising this error");
	}

	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	@SuppressWarnings("unchecked")
	public static <K, A extends ResourceAccessor<K>> String getSanitisedMessage(Throwable e, A resources) {
		String msg;
		// Localised text is used only when the exception's resource key class matches that of the
		// given resources; otherwise the plain message is used.
		if (e instanceof I18nStringable && resources != null && ((I18nStringable <K, A>) e).getResourceKeyClass() == resources.getResourceKeyClass())
			msg = ((I18nStringable <K, A>) e).toString(resources);
		else
			msg = e.getMessage();
		for (Throwable ex = e; ex != null; ex = ex.getCause()) {
			String classPrefix = (ex.getClass().getName() + ": ");
			// Strips wrapper prefixes such as "java.io.IOException: " that appear when a message
			// was built from a cause's toString.
			if (msg != null && msg.startsWith(classPrefix))
				msg = msg.substring(classPrefix.length());
			if (ex instanceof JDBCException && msg != null && (msg.startsWith("could not execute query") || msg.startsWith("Could not execute JDBC batch update"))) {
				JDBCException jdbce = (JDBCException) ex;
				String jdbceMsg = jdbce.getSQLException().getMessage();
				// Replaces the driver's trailing hint with the message of the cause's cause, and
				// the SQL is appended, giving for example "could not execute query: <driver
				// message>: in SQL: <statement>".
				if (jdbceMsg.endsWith(JDBCE_SUFFIX) && ex.getCause() != null && ex.getCause().getCause() != null)
					jdbceMsg = jdbceMsg.substring(0, jdbceMsg.length() - JDBCE_SUFFIX.length()) + ": " + ex.getCause().getCause().getMessage();
				msg += ": " + jdbceMsg + ": in SQL: " + jdbce.getSQL();
			} else if (ex instanceof NoSuchFileException) {
				msg = "File not found: " + msg;
			} else if (ex instanceof AccessDeniedException) {
				msg = "Access denied: " + msg;
			}
		}
		// Blank or missing text falls back to the simple class name, so the result is never empty.
		if (msg == null || msg.trim().length() == 0)
			msg = e.getClass().getSimpleName();

		return msg.trim();
	}

	public static <K> String printStackTraceAndGetSanitisedMessage(Throwable e, ResourceAccessor<K> resources) {
		ExceptionUtil.sanitiseAndPrintStackTrace(e);
		return ExceptionUtil.getSanitisedMessage(e, resources);
	}

	public static String getConstraintName(ConstraintViolationException e) {
		ExceptionUtil.sanitise(e);
		Matcher m = CONSTRAINT_VIOLATION_REGEX.matcher(ExceptionUtil.getSanitisedMessage(e, null));
		// For example, 'ERROR: duplicate key value violates unique constraint "users_pkey"' yields
		// users_pkey; null is returned when no such text is found.
		if (m.find())
			return m.group(1);
		return null;
	}

	public static boolean isOutOfSpace(Throwable e) {
		// Compares only this exception's own message, exactly, and not its causes.
		return StringUtil.areEqual(e.getMessage(), DISK_FULL_ERROR_MESSAGE) || StringUtil.areEqual(e.getMessage(), DEVICE_FULL_ERROR_MESSAGE);
	}
}
