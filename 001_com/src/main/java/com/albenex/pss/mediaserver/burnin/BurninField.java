package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackField;

/**
 * One field of a burn-in text: which timecode track field it is, and its value in the text.
 */
public record BurninField( TimecodeTrackField name,
                           String value )
{
}
