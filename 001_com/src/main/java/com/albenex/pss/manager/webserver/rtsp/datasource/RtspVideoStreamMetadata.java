/*
 * Video stream metadata extended with the clock rate used for RTSP timestamps and an optional
 * factory for RTP depacketizers. The constructor copies the codec, frame size, aspect ratio, rate,
 * codec data, pixel format and range from the base metadata. Two instances are equal only if their
 * clocks match and the base fields compare equal.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.util.function.Function;

public class RtspVideoStreamMetadata extends VideoStreamMetadata
{
    private Function<StreamTimestampConditioner, RtpDepacketizer> depacketizerFactory;
    public final int clock;

    public RtspVideoStreamMetadata(VideoStreamMetadata vsm, int clock,
                                   Function<StreamTimestampConditioner, RtpDepacketizer> depacketizerFactory)
    {
        super(vsm.codec, vsm.frameSize, vsm.dar, vsm.fps, vsm.codecData);
        this.pixelFormat = vsm.pixelFormat;
        this.range = vsm.range;
        this.clock = clock;
        this.depacketizerFactory = depacketizerFactory;
    }

    public RtpDepacketizer createDepacketizer(StreamTimestampConditioner timestampConditioner)
    {
        // Returns null when no factory was given, as with stored-file playback.
        return depacketizerFactory != null ? depacketizerFactory.apply(timestampConditioner) : null;
    }

    @Override
    public boolean equals(Object o)
    {
        // The depacketizer factory takes no part in equality.
        return o instanceof RtspVideoStreamMetadata && isEqual((RtspVideoStreamMetadata) o);
    }

    private boolean isEqual(RtspVideoStreamMetadata o)
    {
        return o.clock == clock && super.isEqual(o);
    }

    @Override
    public String toString()
    {
        return codec + " " + frameSize.width + "x" + frameSize.height;
    }
}
