/*
 * Works out the size, aspect ratio, rate and quality settings for encoding one video stream into
 * H.264, MPEG-4 or JPEG. compute picks a subclass by codec id and runs the general setup. That
 * setup may step down the source's stream chain to a lower resolution, maps the crop back through
 * the inverse transform, scales to fit pixel and dimension limits, and rounds to the codec's
 * required multiple. It then calls the codec-specific overload with a mapping chosen for the final
 * pixel count. forPassthrough fills the same public fields from the source without re-encoding,
 * and toStreamMetadata describes the resulting output stream.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.mediaserver.PlayQualityCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.h264.H264ExtraData;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.nio.ByteBuffer;

public class VideoCodecValues {
    /**
     * Lower bound, in bits per second, applied only when the bitrate is derived from the source's
     * own bitrate.
     */
    private static final int H264_MIN_PLAYBACK_BITRATE = 2000000;
    
    public VideoStreamMetadata srcMetadata;
    public Codec outputCodec;
    public int preRotateWidth;
    public int preRotateHeight;
    public int finalWidth;
    public int finalHeight;
    public VideoDar dar;
    public boolean scaled;
    public boolean scaledForMaxDimension;
    public SimpleTransformMatrix transform;
    /**
     * Stays true for encoded output; forPassthrough is the only path that sets it to false.
     */
    public boolean transformApplied = true;
    public Rectangle preTransformCrop;
    public int maxFrameRate;
    
    public static class H264VideoCodecValues extends VideoCodecValues {
        public int bitRateBits;
        public int bufferSizeBits;
        public int maxSampleSizeBytes;
        public int cfrFps;
        public int maxPassthroughBitRate;
        public String profile;
        public String preset;
        public String tune;
        public String x264Opts;
        public String threads;

        @Override
        protected void setup(VideoStreamMetadata videoMeta, double estimatedFps, PlayQualityCodecValues cv, int qdiv, PlaybackSourceBitrateOptions sourceBitrateOptions) {
            if (estimatedFps < 1.0) {
                cfrFps = cv.maxFrameRate();
            } else {
                cfrFps = (int) Math.ceil(Math.min(cv.maxFrameRate(), estimatedFps));
            }
            cfrFps = Math.max(4, cfrFps);
            if (videoMeta.codec == Codec.JPEG) {
                cfrFps = 1;
            }
            bitRateBits = getBitRate(videoMeta, cv, sourceBitrateOptions);
            // The buffer holds the bits for the configured number of frames. For example,
            // 2,000,000 bps times 2 frames over 25 fps gives 160,000 bits.
            bufferSizeBits = (int) ((bitRateBits * cv.x264BufferSizeFrames()) / cfrFps);
            // Bits are rounded up to whole bytes before the factor is applied, so 160,000 bits
            // becomes 20,000 bytes times the factor.
            maxSampleSizeBytes = (int)(((bufferSizeBits + 7) >> 3) * cv.maxSampleSizeFactor());
            profile = cv.h264Profile();
            preset = cv.x264Preset();
            tune = cv.x264Tune();
            x264Opts = cv.x264Opts();
            threads= cv.threads();
            maxPassthroughBitRate = cv.videoPassthroughLimit() * 1000;
            // When qdiv is above 1, the limit is first capped at 8,000,000 and then divided. A
            // limit of 20000 with qdiv 2 gives min(20,000,000, 8,000,000) / 2 = 4,000,000.
            if (qdiv > 1) {
                maxPassthroughBitRate = Math.min(cv.videoPassthroughLimit() * 1000, 8000000) / qdiv;
            }
        }

        /**
         * Source-relative mode example: 1,000,000 bps times a factor of 1.5 gives 1,500,000, which
         * is raised to the 2,000,000 floor and then capped by maxBitrate. Otherwise the configured
         * rate is multiplied by 1000.
         */
        private int getBitRate(VideoStreamMetadata videoMeta, PlayQualityCodecValues cv, PlaybackSourceBitrateOptions sourceBitrateOptions) {
            if (sourceBitrateOptions.enable() && videoMeta.bps != null) {
                return Math.min(sourceBitrateOptions.maxBitrate(), Math.max(H264_MIN_PLAYBACK_BITRATE, (int)(videoMeta.bps * cv.videoBitRateFactor())));
            } else {
                return cv.videoBitRate() * 1000;
            }
        }
    
        @Override
        protected int getRequiredResolutionMultiple(boolean horizontal) {
            // Gives masks of 1, so the general setup rounds both dimensions up to even values.
            return 2;
        }
    }
    
    public static class JpegVideoCodecValues extends VideoCodecValues {
        public int qscale;

        @Override
        protected void setup(VideoStreamMetadata videoMeta, double estimatedFps, PlayQualityCodecValues cv, int qdiv, PlaybackSourceBitrateOptions sourceBitrateOptions) {
            qscale = cv.jpegQscale();
        }
    }
    
    public static class Mpeg4VideoCodecValues extends VideoCodecValues {
        public int qscale;

        @Override
        protected int getRequiredResolutionMultiple(boolean horizontal) {
            // Gives masks of 15, so dimensions are rounded up to multiples of 16, for example 721
            // becomes 736.
            return 16;
        }

        @Override
        protected void setup(VideoStreamMetadata videoMeta, double estimatedFps, PlayQualityCodecValues cv, int qdiv, PlaybackSourceBitrateOptions sourceBitrateOptions) {
            // Fixed quantiser; the mapped quality values are not consulted for MPEG-4.
            qscale = 4;
        }
    }
    
    protected void setup(VideoStreamMetadata videoMeta, boolean autoSelectStream, VideoCropAndTransform cropAndTransform, ClientCodecParams clientParams, double estimatedFps, Codec codec) {
        SimpleTransformMatrix transform = cropAndTransform.transform;
        // This first mapping, looked up with no pixel count, drives stream selection and the pixel
        // budget. A second mapping keyed on the final width times height is passed to the codec
        // overload at the end.
        PlayQualityCodecValues cv = PlayQualityCodecMapping.findMapping(codec, clientParams, null);
        if (autoSelectStream) {
            // Keeps stepping down the chain while the next, smaller stream is still judged large
            // enough for the client.
            while (videoMeta.nextStream != null && shouldUseLowerResolution(videoMeta, videoMeta.nextStream, clientParams, cropAndTransform.crop, cv)) {
                videoMeta = videoMeta.nextStream;
            }
        }

        Dimension frameSize = videoMeta.getSafeFrameSize();
        // Masks are the multiple minus one, which assumes each multiple is a power of two (1, 2
        // and 16 are).
        int wMustBeZeroMask = getRequiredResolutionMultiple(true) - 1;
        int hMustBeZeroMask = getRequiredResolutionMultiple(false) - 1;
        if (clientParams.forceSquarePixels()) {
            // With square pixels forced, the working size becomes the display size, so the encoded
            // frame carries the aspect ratio itself.
            frameSize = videoMeta.dar.getDisplaySize(frameSize);
        }
        scaled = false; // override if needed
        scaledForMaxDimension = false;
        if (cropAndTransform.crop != null)
        {
            // crop is specified after transform, so work out where it would be cropped on the untransformed image
            Rectangle2D.Double preTransformCrop = transform.invert().apply(cropAndTransform.crop, 0.5, 0.5); // don't know - have to guess
            // alignment required for crop point
            int xmask = (1 << videoMeta.pixelFormat.getHsub()) - 1;
            // Crop corners are aligned to the chroma subsampling. A subsample shift of 1 gives
            // mask 1, so x and y become even.
            int ymask = (1 << videoMeta.pixelFormat.getVsub()) - 1;
            // Example with width 1920 and a fractional crop starting at 0.25 with width 0.5: x =
            // 480. The width is 1440 - 480 + 1 = 961, masked to 960.
            int x = Math.max(0, (int)Math.round(frameSize.width * preTransformCrop.getX())) & ~xmask;
            int y = Math.max(0, (int)Math.round(frameSize.height * preTransformCrop.getY())) & ~ymask;
            int width = Math.min(frameSize.width, (int)Math.round(frameSize.width * (preTransformCrop.getX() + preTransformCrop.getWidth())) - x + xmask) & ~xmask;
            int height = Math.min(frameSize.height, (int)Math.round(frameSize.height * (preTransformCrop.getY() + preTransformCrop.getHeight())) - y + ymask) & ~ymask;
            // Tiny crops are widened to 16, moving the origin back if the widened area would run
            // past the frame edge.
            if (width < 16) {
                width = 16;
                if (x + width > frameSize.width) x = frameSize.width - width;
            }
            if (height < 16) {
                height = 16;
                if (y + height > frameSize.height) y = frameSize.height - height;
            }
            this.preTransformCrop = new Rectangle(x, y, width, height);
            frameSize = new Dimension(width, height);
        }
        // Size as seen after the transform, for example with width and height swapped when the
        // transform swaps them.
        Dimension srcSize = transform.apply(frameSize);
        // The pixel budget is shared out by qdiv.
        int maxPixelsPerVideoFrame = cv.maxPixelsPerFrame() / clientParams.qdiv();
        // transform our frame size based on supported widths and heights
        final boolean portrait = srcSize.width < srcSize.height;
        int bigDimension = portrait ? srcSize.height : srcSize.width;
        int srcBigDimension = bigDimension;
        int smallDimension = portrait ? srcSize.width : srcSize.height;
        // Scaling keeps the aspect ratio: the new big side is sqrt(budget * big / small). With
        // 1920x1080 and a budget of 921600, that is sqrt(1,638,400) = 1280, and the small side
        // later becomes 1080 * 1280 / 1920 = 720.
        if (srcSize.width * srcSize.height > maxPixelsPerVideoFrame) {
            // need to reduce resolution if we can
            // let's try to keep the aspect ratio the same
            if (smallDimension == 0) {
                // A zero small side would divide by zero, so the big side is set to the minimum of
                // 2.
                bigDimension = 2;
            } else {
                bigDimension = (int)Math.round(Math.sqrt((((double)maxPixelsPerVideoFrame * (double)bigDimension)) / smallDimension));
            }
            scaled = true;
        }
        // A maxDimension of zero or less means the client has no limit.
        if (bigDimension > clientParams.maxDimension() && bigDimension > 0 && clientParams.maxDimension() > 0) {
            bigDimension = clientParams.maxDimension();
            scaled = true;
            scaledForMaxDimension = true;
        }

        if (scaled) {
            bigDimension = Math.max(2, bigDimension);
            // new width
            bigDimension = bigDimension & ~(wMustBeZeroMask);
            // Reductions that keep more than 87% of the original are dropped. For example, 1700 of
            // 1920 gives 88, so the source size is kept.
            if (bigDimension * 100 / srcBigDimension > 87) {
                // we don't really need to scale - it isn't very worthwhile
                scaled = false;
                bigDimension = srcBigDimension;
            } else {
                // Integer scaling of the small side uses the same ratio, with a floor of 2.
                smallDimension = Math.max(2, (smallDimension * bigDimension) / srcBigDimension);
            }
        }
        int width;
        int height;
        if (portrait) {
            width = smallDimension;
            height = bigDimension;
        } else {
            width = bigDimension;
            height = smallDimension;
        }
        // Rounds up to the codec multiple; a value of 0 first becomes 1 and then rounds up to the
        // multiple.
        width = (Math.max(width, 1) + wMustBeZeroMask) & ~wMustBeZeroMask;
        height = (Math.max(height, 1) + hMustBeZeroMask) & ~hMustBeZeroMask;
        // The encoder's input size is the output size mapped back through the inverse transform.
        Dimension preTransformSize = transform.invert().apply(new Dimension(width, height));
        
        // With square pixels, srcSize is already the display size; otherwise the display size of
        // the cropped frame is transformed.
        Dimension dar = clientParams.forceSquarePixels() ? srcSize : transform.apply(videoMeta.dar.getDisplaySize(frameSize));
        
        srcMetadata = videoMeta;
        preRotateWidth = preTransformSize.width;
        preRotateHeight = preTransformSize.height;
        finalWidth = width;
        finalHeight = height;
        this.dar = VideoDar.from(dar.width, dar.height, width, height);
        this.transform = transform;

        maxFrameRate = cv.maxFrameRate();
        setup(videoMeta, estimatedFps, PlayQualityCodecMapping.findMapping(codec, clientParams, width * height), clientParams.qdiv(), clientParams.sourceBitrateOptions());
    }

    /**
     * Two tests on the lower stream, both using the cropped fraction. First, its largest side is
     * at least 5/6 of maxDimension: 640 * 6 = 3840 >= 720 * 5 = 3600. Second, its pixel count
     * exceeds 80% of the budget, computed in long arithmetic. For example, 921600 * 4 = 3,686,400
     * < 800,000 * 5.
     */
    private boolean shouldUseLowerResolution(VideoStreamMetadata hi, VideoStreamMetadata lo, ClientCodecParams clientParams, Rectangle2D crop, PlayQualityCodecValues cv) {
        if (clientParams.quality() == PlayQuality.FULL_RES) {
            // full resolution means we don't do any adaptive switching
            return false;
        }
        if (clientParams.maxDimension() > 0 && clientParams.maxDimension() * 5.0 <= Math.max(lo.frameSize.height * (crop == null ? 1.0d : crop.getHeight()), lo.frameSize.width * (crop == null ? 1.0d : crop.getWidth())) * 6.0) {
            // if they can't display full resolution anyway, use low res
            return true;
        }
        int loPixels = lo.frameSize.height * lo.frameSize.width;
        if (crop != null) {
            loPixels = (int) (loPixels * crop.getWidth() * crop.getHeight());
        }
        return cv.maxPixelsPerFrame() * 4L < loPixels * 5L;
    }

    /**
     * The base class needs no alignment, so both masks are 0.
     */
    protected int getRequiredResolutionMultiple(boolean horizontal) {
        return 1;
    }
    
    /**
     * Codec-specific hook, run last by the general setup; the base version does nothing.
     */
    protected void setup(VideoStreamMetadata videoMeta, double estimatedFps, PlayQualityCodecValues findMapping, int qdiv, PlaybackSourceBitrateOptions sourceBitrateOptions) {}

    public static VideoCodecValues compute(VideoStreamMetadata videoMeta, boolean autoSelectStream, VideoCropAndTransform cropAndTransform, ClientCodecParams clientParams, double estimatedFps, Codec outputCodec) {
        VideoCodecValues vcv;
        // Dispatches on the database id; any other codec throws an Error.
        switch (outputCodec.dbValue()) {
        case Codec.H264_ID:
            vcv = new H264VideoCodecValues();
            break;
        case Codec.MPEG4_ID:
            vcv = new Mpeg4VideoCodecValues();
            break;
        case Codec.JPEG_ID:
            vcv = new JpegVideoCodecValues();
            break;
        default:
            throw new Error("Codec " + outputCodec + " not supported for encode");
        }
        vcv.outputCodec = outputCodec;

        vcv.setup(videoMeta, autoSelectStream, cropAndTransform, clientParams, estimatedFps, outputCodec);
        
        return vcv;
    }

    /**
     * Sizes come straight from the source frame and transform. The transform is left for the
     * player to apply, and no crop, scaling or frame rate cap is computed.
     */
    public static VideoCodecValues forPassthrough(VideoStreamMetadata videoMeta, SimpleTransformMatrix transform) {
        VideoCodecValues vcv = new VideoCodecValues();
        vcv.outputCodec = videoMeta.codec;
        Dimension frameSize = videoMeta.getSafeFrameSize();
        Dimension finalSize = transform.apply(frameSize);
        vcv.preRotateWidth = frameSize.width;
        vcv.preRotateHeight = frameSize.height;
        vcv.finalWidth = finalSize.width;
        vcv.finalHeight = finalSize.height;
        vcv.dar = videoMeta.dar;
        vcv.transform = transform;
        vcv.transformApplied = false; // we do not apply the transform
        return vcv;
    }

    public VideoStreamMetadata toStreamMetadata(ByteBuffer encoderMeta) {
        byte[] codecData = null;
        // A null buffer leaves codecData null.
        if (encoderMeta != null) {
            if (outputCodec == Codec.H264) {
                // H.264 extra data is converted through H264ExtraData.
                H264ExtraData ed = H264ExtraData.fromCodecExtraData(encoderMeta);
                codecData = ed.toExtraData();
            } else {
                // Other codecs copy the remaining bytes through a slice, so the caller's buffer
                // position is unchanged.
                codecData = new byte[encoderMeta.remaining()];
                encoderMeta.slice().get(codecData);
            }
        }
        // The frame rate in the returned metadata is fixed at 25.0.
        return new VideoStreamMetadata(outputCodec, new Dimension(finalWidth, finalHeight), dar, 25.0, codecData);
    }
}
