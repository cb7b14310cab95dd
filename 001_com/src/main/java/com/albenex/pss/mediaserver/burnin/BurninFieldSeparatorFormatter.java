/*
 * Decides which separator text follows a burn-in field, depending on whether that field is
 * requested or not.
 */
package com.albenex.pss.mediaserver.burnin;

public interface BurninFieldSeparatorFormatter
{
    String formatMapped( String value, String separator );
    String formatUnmapped( String value );
}
