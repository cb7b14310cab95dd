/*
 * Turns a LogRecordMessage into one text line using shared message templates, stamping the date
 * with a formatter whose time zone can be changed at runtime.
 */
package com.albenex.pss.util;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class LogBriefMessageFormatter extends AbstractLogMessageFormatter {
    private static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern( "yyyy/MM/dd HH:mm:ss.SSS" ).withZone( ZoneId.systemDefault() );

    /**
     * Update the {@link ZoneId} used on format.
     * @param zone the new ZoneId
     */
    public static void updateTimeZone( ZoneId zone ) {
        // DateTimeFormatter is immutable, so the shared static field is replaced and every later
        // record uses the new zone.
        DATE_FORMAT = DATE_FORMAT.withZone( zone );
    }

    @Override
    String performFormat( LogRecordMessage record ) {
        // Exception records are tested first, so one with a one-character message still gets the
        // throwable template; tick records are emitted bare, without any template.
        if( record.isExceptionMessage() ) {
            return AbstractLogMessageFormatter.MESSAGE_FORMAT_THROWABLE.format( record.toArgs( DATE_FORMAT ) );
        } else if( record.isTickMessage() ) {
            return record.getMessage();
        } else {
            return AbstractLogMessageFormatter.MESSAGE_FORMAT.format( record.toArgs( DATE_FORMAT ) );
        }
    }
}
