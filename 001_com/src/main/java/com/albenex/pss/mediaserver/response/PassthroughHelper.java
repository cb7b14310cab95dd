/*
 * Holds passthrough flags shared by the whole process and answers whether an input video stream
 * qualifies for passthrough. The H.264 check combines codec, certification and bit-rate rules. The
 * JPEG check needs a matching transform and enough output resolution. Until init is called, every
 * flag reads as clear.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCodecValues.H264VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCodecValues.JpegVideoCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;

public class PassthroughHelper {
    public static final int FLAG_ALLOW_PASSTHROUGH = 1;
    public static final int FLAG_IGNORE_UNCERTIFIED = 2;
    public static final int FLAG_IGNORE_BITRATE = 4;
    public static final int FLAG_IGNORE_ANNOTATIONS = 8;
    
    /**
     * Static and shared by every caller; init replaces all bits at once.
     */
    private static int FLAGS = 0;
    
    public static void init(int flags) {
        FLAGS = flags;
    }
    
    public static boolean allowUncertified() {
        return (FLAGS & FLAG_IGNORE_UNCERTIFIED) == 0;
    }
    
    public static boolean isH264BitRateInRange(VideoStreamMetadata videoMetadata, H264VideoCodecValues vcodecValues) {
        // With FLAG_IGNORE_BITRATE set, any bit rate passes; otherwise the source bit rate must be
        // known and strictly below the codec's maximum passthrough bit rate.
        return ((FLAGS & FLAG_IGNORE_BITRATE) != 0 ? true :
                   (videoMetadata.bps != null) && (videoMetadata.bps < vcodecValues.maxPassthroughBitRate)); 
    }
    
    public static boolean isH264WithAcceptableBitRateAndCertification(VideoStreamMetadata videoMetadata, VideoCodecValues vcodecValues) {
        // no width/height check here
        return ((videoMetadata.codec == Codec.H264) && (allowUncertified() || videoMetadata.passthroughCertified) &&
                (vcodecValues instanceof H264VideoCodecValues) && (isH264BitRateInRange(videoMetadata, (H264VideoCodecValues)vcodecValues)));
    }
    
    public static boolean ignoreAnnotations() {
        return ((FLAGS & FLAG_IGNORE_ANNOTATIONS) != 0);
    }
    
    public static boolean isJpegSuitableForPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcodecValues) {
        if ((videoMetadata.codec == Codec.JPEG) && (vcodecValues instanceof JpegVideoCodecValues)) {
            if (vcodecValues.transform != videoMetadata.getPassthroughTransform())
                return false;
            Dimension srcSize = videoMetadata.getSafeFrameSize();
            int srcPixelCount = srcSize.width*srcSize.height;
            // A 1920x1080 source has 2073600 pixels: a 640x360 output gives 230400*7 = 1612800,
            // too few, while 960x540 gives 3628800 and passes.
            int scaledPixelCount = vcodecValues.finalWidth*vcodecValues.finalHeight;
            
            // only pass through if the output keeps more than a seventh of the source pixels
            return scaledPixelCount*7 > srcPixelCount;
        } else
            return false;
    }
}
