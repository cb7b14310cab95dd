package com.albenex.pss.mediaserver.burnin;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Generator for sources without burn-in data: every method returns null, so callers get no
 * metadata, subtitle or synthesized text.
 */
public class NoopBurninGenerator implements MediaRequestBurninGenerator
{
    @Override
    public String decodeSubtitle( ByteBuffer frame )
    {
        return null;
    }

    @Override
    public BurninMetadata decodeBurninMetadata( ByteBuffer frame ) throws IOException
    {
        // Never throws, and returns null rather than empty metadata.
        return null;
    }

    @Override
    public String synthesize( double frameTime )
    {
        return null;
    }
}
