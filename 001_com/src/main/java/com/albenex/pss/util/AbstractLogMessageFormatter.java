/*
 * Turns a java.util.logging record into a LogRecordMessage and hands it to the subclass's
 * performFormat for the final text. format collects the record time, the name of the thread
 * calling format, the logger's short name, the level code, the source class and method, the
 * message, and any throwable with its printed stack trace. The shared suppressibleTraces table can
 * reduce that trace to an empty string. Its keys are the simple class name of the throwable's
 * cause, or of the throwable itself when there is no cause.
 */
package com.albenex.pss.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

abstract class AbstractLogMessageFormatter extends Formatter
{
	static final MessageFormat MESSAGE_FORMAT = new MessageFormat("{1}|{3} T={2}| {0} | {4}{5}");
	static final MessageFormat MESSAGE_FORMAT_THROWABLE = new MessageFormat("{1}|{3} T={2}| {0} | {4}{5}\tThrown = {6}");

	static final Map<String, Suppressible> suppressibleTraces = new HashMap<>();

	static
	{
		// An entry with no class always suppresses, so a WSSecurityException, either as the cause
		// or as the throwable, gets an empty trace.
		suppressibleTraces.put("WSSecurityException", new Suppressible());
		// Suppressed only when some frame of the logged throwable's own stack is
		// MemoryTokenStore.getToken; other NullPointerExceptions still print.
		suppressibleTraces.put("NullPointerException", new Suppressible("org.apache.cxf.ws.security.tokenstore.MemoryTokenStore", "getToken"));
	}

	@Override
	public final String format(LogRecord record)
	{
		Date date = new Date(record.getMillis());
		// Taken from the thread running format rather than from the record.
		String threadName = Thread.currentThread().getName();
		Throwable thrown = record.getThrown();
		// A suppressed trace is an empty string, not null, so the Optional below is present but
		// empty.
		String stackTrace = thrown != null ? formStackTraceString(thrown) : null;

		LogRecordMessage logMe = new LogRecordMessage(
				getShortLoggerName(record),
				getLevelName(record),
				threadName,
				record.getSourceClassName(),
				record.getSourceMethodName(),
				date,
				record.getMessage(),
				Optional.ofNullable(thrown),
				Optional.ofNullable(stackTrace));

		return performFormat(logMe);
	}

	static String getLevelName(LogRecord record)
	{
		return Log.getLevelShortCode(record.getLevel());
	}

	static String getShortLoggerName(LogRecord record)
	{
		String name = record.getLoggerName();

		if (name == null)
		{
			// Without a logger name, the thrown exception's full canonical class name is used
			// instead.
			return record.getThrown().getClass().getCanonicalName();
		}
		else if (name.contains("."))
		{
			// Keeps the text after the last dot, e.g. "com.albenex.pss.util.AtomicUtil" becomes
			// "AtomicUtil".
			return name.substring(name.lastIndexOf('.') + 1);
		}
		else
		{
			return name;
		}
	}

	private String formStackTraceString(Throwable thrown)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);

		// The lookup keys on the cause's class, while shouldSuppress scans the stack of the outer
		// throwable.
		Suppressible suppressible = suppressibleTraces.get(getClassNameForKey(thrown));

		if (suppressible == null || !suppressible.shouldSuppress(thrown))
		{
			thrown.printStackTrace(pw);
		}

		return sw.toString();
	}

	abstract String performFormat(LogRecordMessage logMe);

	private String getClassNameForKey(Throwable thrown)
	{
		return thrown.getCause() != null ? thrown.getCause().getClass().getSimpleName() : thrown.getClass().getSimpleName();
	}

	private static class Suppressible
	{
		private final String stackClass;
		private final String stackMethod;

		Suppressible()
		{
			this(null, null);
		}

		Suppressible(String stackClass, String stackMethod)
		{
			this.stackClass = stackClass;
			this.stackMethod = stackMethod;
		}

		/**
		 * A null class suppresses unconditionally; otherwise a single frame matching the class,
		 * and the method when one is set, is enough.
		 */
		boolean shouldSuppress(Throwable thrown)
		{
			if (stackClass == null)
			{
				return true;
			}

			for (StackTraceElement element : thrown.getStackTrace())
			{
				if (shouldSuppressClassAndMethodIn(element))
				{
					return true;
				}
			}

			return false;
		}

		private boolean shouldSuppressClassAndMethodIn(StackTraceElement element)
		{
			return element.getClassName().equals(stackClass) && (stackMethod == null || element.getMethodName().equals(stackMethod));
		}

	}
}
