/*
 * Formats a duration as zero-padded hours, minutes, seconds and milliseconds.
 */
package com.albenex.pss.util;

import java.time.Duration;

/**
 * Static methods to format a {@link Duration}.
 * 
 */
public class TimeUtil {
   
   public static String formatSecondsAsIso8601( long seconds ) {
      return formatDurationAsIso8601( Duration.ofSeconds( seconds ) );
   }
   
   public static String formatDurationAsIso8601( Duration duration ) {
      // The Part getters drop whole days; for example, 3725 seconds gives 01:02:05.000, but 90061
      // seconds gives 01:01:01.000.
      return String.format(
               "%02d:%02d:%02d.%03d",
               duration.toHoursPart(),
               duration.toMinutesPart(),
               duration.toSecondsPart(),
               duration.toMillisPart() );
   }
}
