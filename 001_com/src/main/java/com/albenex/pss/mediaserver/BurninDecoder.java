/*
 * Decodes a buffer of burn-in data into a track.
 */
package com.albenex.pss.mediaserver;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BurninDecoder {

    BurninTrack decode(ByteBuffer buffer) throws IOException;

}
