package com.albenex.pss.util;

import java.nio.channels.SeekableByteChannel;

/**
 * A seekable byte channel ({@link SeekableByteChannel}) which may or may not be
 * seekable.
 * 
 */
public interface MaybeSeekableByteChannel extends SeekableByteChannel {
    boolean supportsSeek();
}
