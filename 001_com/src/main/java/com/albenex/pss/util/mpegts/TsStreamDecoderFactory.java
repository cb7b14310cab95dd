/*
 * Creates a decoder for the stream in map, or returns null to decline it.
 */
package com.albenex.pss.util.mpegts;

public interface TsStreamDecoderFactory {
    TsStreamDecoder getRawStreamListener(short programNumber, ProgramDefinition map);
}
