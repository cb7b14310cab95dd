/*
 * Holds one log record's fields in a form that both text templates and Gson, through the Expose
 * marks, can use. A message of exactly one character counts as a progress tick, as Log.tick logs
 * "."; for ticks only the message and date are filled in. The stack trace is set only when a
 * throwable is present.
 */
package com.albenex.pss.util;

import com.google.gson.annotations.Expose;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;

class LogRecordMessage {
    static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

    @Expose
    private String level;
    @Expose
    private String logger;
    @Expose
    private String thread;
    @Expose
    private Date date;
    @Expose
    private String source;
    @Expose
    private String message;
    @Expose
    private String stackTrace;
    private final boolean exception;

    LogRecordMessage( final String loggerName, final String level, final String thread, final String sourceClass,
                    final String sourceMethod, final Date date, final String message,
                    final Optional<Throwable> throwable, final Optional<String> filteredStackTrace ) {
        // The message must be assigned before isTickMessage is called below, since that check
        // reads it.
        this.message = message;
        this.exception = throwable.isPresent();
        this.date = date;
        if( !isTickMessage() ) {
            this.logger = loggerName;
            // An empty level is stored as null, which toArgs later prints as a single space.
            this.level = StringUtil.isNotEmpty( level ) ? level : null;
            this.thread = thread;
            this.source = sourceClass + "." + sourceMethod;
        }
        if( exception ) {
            // only expose (and fetch) the stacktrace if exception present
            this.stackTrace = filteredStackTrace.orElse( "" );
        }
    }

    boolean isTickMessage() {
        return this.message != null && this.message.length() == 1;
    }

    boolean isExceptionMessage() {
        return exception;
    }

    String getMessage() {
        return message;
    }

    /**
     * Positions 0 to 6 hold logger, level, thread, formatted date, message, line separator and
     * stack trace, in that order.
     */
    Object[] toArgs( DateTimeFormatter dateFormat ) {
        return new Object[] {
            logger,
            level != null ? level : " ",
            thread,
            dateFormat.format( date.toInstant() ),
            message,
            LINE_SEPARATOR,
            stackTrace
        };
    }
}
