/*
 * Separator handling for the date-time element: when that field is hidden, a timezone designator
 * at the start of the separator that follows it is removed together with the field.
 */
package com.albenex.pss.mediaserver.burnin;

import java.util.List;

public class BurninDatetimeSeparatorFormatter extends BaseBurninFieldSeparatorFormatter
{
    private static List<String> knownTimezoneDesignators = List.of( " UTC", "Z" );

    @Override
    public String formatUnmapped( String separator )
    {
        for ( String timezoneDesignator : knownTimezoneDesignators )
        {
            // Designators are tried in list order, and the separator must not be null here. For
            // example, " UTC - " becomes "- "; without a match, the base trimming applies.
            if ( separator.startsWith( timezoneDesignator ) )
            {
                return separator.substring( timezoneDesignator.length() ).stripLeading();
            }
        }
        return super.formatUnmapped( separator );
    }
}
