/*
 * Formats each record as one line of level code, timestamp, thread, short logger name and message,
 * and adds the stack trace when a Throwable is attached. Traces of selected exception types are
 * left out. suppressibleTraces maps a simple class name to a Suppressible, and format looks it up
 * by the cause's class when there is a cause, otherwise by the thrown exception's own class.
 * One-character messages bypass the layout, so progress ticks from Log.tick print unadorned.
 */
package com.albenex.pss.user.importer.tool.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogBriefMessageFormatter extends Formatter {
    public static final String DATETIME_FORMAT_STRING = "yyyy/MM/dd HH:mm:ss.SSS";

    /**
     * Example: a WARNING from logger a.b.Importer on thread main reads "w|<timestamp> T=main|
     * Importer | text", followed by the line separator.
     */
    private static final MessageFormat MESSAGE_FORMAT
            = new MessageFormat("{1}|{3,date," + DATETIME_FORMAT_STRING + "} T={2}| {0} | {4}{5}");
    /**
     * The stack trace follows the message after a tab; it is empty when suppressed.
     */
    private static final MessageFormat MESSAGE_FORMAT_THROWABLE
            = new MessageFormat(MESSAGE_FORMAT.toPattern() + "\tThrown = {6}");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final Map<String, Suppressible> suppressibleTraces = new HashMap<>();
    static {
        // A Suppressible without a class suppresses every trace of that type; the
        // NullPointerException entry applies only when the stack contains
        // MemoryTokenStore.getToken.
        suppressibleTraces.put("WSSecurityException", new Suppressible());
        suppressibleTraces.put("NullPointerException",
                               new Suppressible("org.apache.cxf.ws.security.tokenstore.MemoryTokenStore", "getToken"));
    }

    private static class Suppressible
    {
        final String stackClass;
        final String stackMethod;

        Suppressible() {
            this(null, null);
        }

        Suppressible(final String stackClass, final String stackMethod)
        {
            this.stackClass = stackClass;
            this.stackMethod = stackMethod;
        }

        boolean shouldSuppress(final Throwable thrown)
        {
            boolean suppress = false;
            // Only the stack of the top-level Throwable is searched, even when the cause's class
            // selected this entry; a null stackMethod matches any method of stackClass.
            if (stackClass != null) {
                for (final StackTraceElement element : thrown.getStackTrace()) {
                    if (element.getClassName().equals(stackClass)
                        && (stackMethod == null || element.getMethodName().equals(stackMethod))) {
                        suppress = true;
                        break;
                    }
                }
            } else {
                // Suppress all!
                suppress = true;
            }

            return suppress;
        }
    }

    @Override
    public String format(final LogRecord record) {
        final Object[] arguments = new Object[8];
        arguments[0] = getShortLoggerName(record);
        arguments[1] = getLevelName(record);
        arguments[2] = Thread.currentThread().getName();
        arguments[3] = new Date(record.getMillis());
        arguments[4] = record.getMessage();
        arguments[5] = LINE_SEPARATOR;

        final MessageFormat format;
        if (record.getThrown() != null) {
            final Throwable thrown = record.getThrown();
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw, true);
            // The key is getSimpleName, so a class with that simple name in any package matches.
            final Suppressible suppressible = suppressibleTraces.get(thrown.getCause() != null
                                                                     ? thrown.getCause().getClass().getSimpleName()
                                                                     : thrown.getClass().getSimpleName());
            if (suppressible == null || !suppressible.shouldSuppress(thrown)) {
                thrown.printStackTrace(pw);
            }
            // When the trace is suppressed this field is empty, but the message line is still
            // written.
            arguments[6] = sw.toString();
            format = MESSAGE_FORMAT_THROWABLE;
        } else if (record.getMessage() != null && record.getMessage().length() == 1) {
            /*
             * Single character is used for progress ticker: '.' or ' ' or '\n'
             * Does not get line separator
             */
            return record.getMessage();
        } else {
            format = MESSAGE_FORMAT;
        }
        return format.format(arguments);
    }

    private String getShortLoggerName(final LogRecord record) {
        String name = record.getLoggerName();
        if (name == null) {
            // A record without a logger name falls back to the canonical class name of its
            // Throwable.
            name = record.getThrown().getClass().getCanonicalName();
        }
        if (name.contains(".")) {
            // Example: "a.b.Importer" becomes "Importer".
            name = name.substring(name.lastIndexOf('.') + 1);
        }

        return name;
    }

    private String getLevelName(final LogRecord record) {
        return Log.getLevelShortCode(record.getLevel());
    }
}
