package com.albenex.pss.mediaserver.burnin;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Per-source producer of burn-in text: it decodes metadata or subtitles from a frame buffer, or
 * synthesizes text for a frame time.
 */
public interface MediaRequestBurninGenerator
{
    BurninMetadata decodeBurninMetadata( ByteBuffer frame ) throws IOException;

    String decodeSubtitle( ByteBuffer frame );

    String synthesize( double frameTime );
}
