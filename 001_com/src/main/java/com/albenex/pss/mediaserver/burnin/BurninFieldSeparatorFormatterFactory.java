/*
 * Chooses the separator formatter per element type: TIME_DATE gets the date-time variant, every
 * other type gets the base one, and each call returns a new instance.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

public class BurninFieldSeparatorFormatterFactory
{
    BurninFieldSeparatorFormatter create( TimecodeTrackElementType timecodeTrackElement )
    {
        return timecodeTrackElement == TimecodeTrackElementType.TIME_DATE
               ? new BurninDatetimeSeparatorFormatter()
               : new BaseBurninFieldSeparatorFormatter();
    }
}
