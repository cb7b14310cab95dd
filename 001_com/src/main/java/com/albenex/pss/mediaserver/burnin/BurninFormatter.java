/*
 * Turns burn-in metadata into display text, keeping only the field values of the given track
 * element types.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.List;

public interface BurninFormatter
{
    String format( BurninMetadata metadata, List<TimecodeTrackElementType> trackElements );
}
