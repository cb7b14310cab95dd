/*
 * Looks up a stream for a named DASH segment, flagged as video or not; closeable.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.io.Closeable;

public interface DashSegmentStreamProvider extends Closeable {

    public MediaServerStream getSegmentStream(String filename, boolean isVideo);

}
