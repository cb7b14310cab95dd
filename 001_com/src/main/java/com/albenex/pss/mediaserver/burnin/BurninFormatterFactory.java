/*
 * Static factory that wires the standard formatter with the default element mapper and the
 * separator formatter factory; the private constructor blocks instantiation.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapperImpl;

public class BurninFormatterFactory
{

    private BurninFormatterFactory()
    {
    }

    public static BurninFormatter create()
    {
        return new BurninFormatterImpl( new TimecodeTrackElementMapperImpl(),
                                        new BurninFieldSeparatorFormatterFactory() );
    }
}
