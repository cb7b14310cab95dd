/*
 * Wraps the subtitle text decoded from a data track frame in a BurninTrack without interpreting
 * its content.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.codec.SubtitleDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LegacyBurninDecoder implements BurninDecoder {

    @Override
    public BurninTrack decode(ByteBuffer dataTrackFrame) throws IOException {
        return new BurninTrack(SubtitleDecoder.decodeSubtitle(dataTrackFrame));
    }
}
