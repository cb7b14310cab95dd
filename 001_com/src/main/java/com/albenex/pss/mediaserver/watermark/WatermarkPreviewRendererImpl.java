/*
 * Renders a preview of text watermarks onto a JPEG still by pushing it through a video codec
 * pipeline as one frame with a redact command attached, and returns the encoded bytes. render
 * reads metadata from the image, builds the redact command string with one text shape per
 * watermark from the redaction builder, sets up a pipeline that outputs JPEG and feeds it the
 * frame. The nested awaiter is the pipeline's listener. It takes its lock when it is constructed,
 * so no callback can signal before render is waiting. render then blocks on its condition for up
 * to three seconds and reads the data or error the awaiter stored.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.redact.RedactFilterFrameCommand;
import com.albenex.pss.util.redact.RedactFilterKeyFrame;
import com.albenex.pss.util.redact.RedactFilterShape;

import java.awt.geom.Point2D;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class WatermarkPreviewRendererImpl implements WatermarkPreviewRenderer {

    private static final Log LOG = Log.makeLog();

    /**
     * Seconds render waits for the pipeline to report a frame or an error before giving up.
     */
    private static final int DEFAULT_WAIT_TIME = 3;

    private final WatermarkRedactionBuilder redactionBuilder;

    private final CodecManager codecManager;

    public WatermarkPreviewRendererImpl(WatermarkRedactionBuilder redactionBuilder, CodecManager codecManager) {
        this.redactionBuilder = redactionBuilder;
        this.codecManager = codecManager;
    }

    @Override
    public byte[] render(List<Watermark> watermarks, byte[] image, int maxDimension, PlayQuality quality)
            throws InterruptedException, WatermarkException, TimeoutException {

        // Metadata comes from the JPEG itself, so the frame and display sizes used by the redact
        // command match the image that was passed in.
        VideoStreamMetadata videoStreamMetadata = getVideoStreamMetadata(image);
        FilterFrameInfo ffi = FilterFrameInfo.create(0);
        // The frame's redact field carries the serialised watermark shapes that the pipeline draws
        // while transcoding.
        ffi.redact = buildRedactCommandString(watermarks, videoStreamMetadata);

        // Create codec pipeline
        try (CodecPipelineAwaiter codecPipelineAwaiter = new CodecPipelineAwaiter()) {
        VideoCodecPipeline codecPipeline = new VideoCodecPipeline(
                codecPipelineAwaiter,
                codecManager,
                getVideoCodecValues(videoStreamMetadata, maxDimension, quality),
                true,
                true,
                false);

        // Transcode the watermark
        codecPipeline.setupEncoder();
        // The decode path is built from the JPEG's metadata so the pipeline can decode the still
        // before re-encoding it.
        codecPipeline.selectDecodePath(codecPipeline.createDecodePath(videoStreamMetadata));
        // The whole image goes in as a single frame, stamped with the current time in
        // milliseconds; its callbacks may arrive on another thread.
        codecPipeline.processFrame(new Date().getTime(), ByteBuffer.wrap(image), ffi, null);
        // Releases the lock while waiting, so a callback thread can take it, store its result and
        // signal; returns false if three seconds pass with no signal.
        boolean ok = codecPipelineAwaiter.await(DEFAULT_WAIT_TIME);

        // Extract the rendered image
        if (ok) {
            // Data is checked before the error, so if both were set the rendered image wins.
            byte[] data = codecPipelineAwaiter.getData();
            if (data != null) {
                return data;
            }

            String error = codecPipelineAwaiter.getError();
            if (error != null) {
                throw new WatermarkException("Failed to transcode watermark data: " + error);
            }
        }

        // Reached on timeout, and also when a signal came but neither data nor a non-null error
        // was stored, so both cases surface as TimeoutException.
        throw new TimeoutException("Timeout occurred while transcoding watermark data");
        }
    }

    /**
     * JPEG output with the identity transform and no crop, so the preview keeps the source
     * geometry apart from scaling to the client limits.
     */
    private static VideoCodecValues getVideoCodecValues(VideoStreamMetadata videoStreamMetadata, int maxDimension, PlayQuality quality) {
        return VideoCodecValues.compute(
                videoStreamMetadata,
                false,
                new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null),
                getClientCodecParams(maxDimension, quality),
                25.0,
                Codec.JPEG
        );
    }

    /**
     * Asks for the caller's quality and maximum dimension, square pixels and a short GOP, with the
     * agent string "preview".
     */
    private static ClientCodecParams getClientCodecParams(int maxDimension, PlayQuality quality) {
        return new ClientCodecParams.Builder()
                .setQuality(quality)
                .setMaxDimension(maxDimension)
                .setForceSquarePixels(true)
                .setAgentString("preview")
                .setShortGop(true)
                .build();
    }

    /**
     * Wraps the JPEG's metadata as stream metadata so the pipeline and the redact command can
     * treat the still like a video source.
     */
    private static VideoStreamMetadata getVideoStreamMetadata(byte[] image) {
        return new RtspVideoStreamMetadata(
                StaticImageWithMetadata.getMetadataForJpeg(image, null),
                1000,
                null
        );
    }

    /**
     * Seeds a redact command from an annotation config that holds one video-redaction entry, which
     * supplies the zoom factor and any configured redactions. It appends each watermark as a TEXT
     * shape spanning one fixed region, then serialises the command into the argument string the
     * pipeline expects.
     */
    private String buildRedactCommandString(List<Watermark> watermarks, VideoStreamMetadata videoStreamMetadata) {

        // Configure the annotation iterator
        AnnotationConfig.Annotation videoRedactionAnnotationConfig = new AnnotationConfig.Annotation();
        videoRedactionAnnotationConfig.type = AnnotationConfig.AnnotationType.VIDEO_REDACTION;
        AnnotationConfig annotationConfig = new AnnotationConfig();
        annotationConfig.annotations = new AnnotationConfig.Annotation[]{videoRedactionAnnotationConfig};
        AnnotationConfigIterator annotationConfigIter = new AnnotationConfigIterator(annotationConfig, 0.0);

        // Create and configure the redact command
        RedactFilterFrameCommand redactCommand = new RedactFilterFrameCommand(
                new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null),
                videoStreamMetadata.getSafeFrameSize(),
                null,
                annotationConfigIter.getZoomFactor()
        );
        // Loads the configured video redactions into the command before the watermark shapes are
        // added.
        annotationConfigIter.getVideoRedactions(redactCommand);

        // Configure the default watermark key frame
        RedactFilterKeyFrame defaultWatermarkKeyFrame = new RedactFilterKeyFrame();
        // The same key frame is later passed as both start and end, so each watermark covers one
        // unchanging region.
        defaultWatermarkKeyFrame.points = getDefaultWatermarkFramePoints();

        // Build and add watermark redaction entries to the redact command
        watermarks.stream()
                .map(watermark -> redactionBuilder.build(watermark, redactCommand.getDisplaySize()))
                .forEach(redaction -> redactCommand.addRedaction(
                        RedactFilterShape.TEXT,
                        redaction,
                        defaultWatermarkKeyFrame,
                        defaultWatermarkKeyFrame,
                        0.0,
                        false)
                );

        // Construct and return the redaction command string
        return redactCommand.toRedactCommandArgs(true);
    }

    /**
     * Corner points of the region shared by every watermark shape; a new array is built on each
     * call.
     */
    private static Point2D.Double[] getDefaultWatermarkFramePoints() {
        return new Point2D.Double[]{new Point2D.Double(0.01, 0.01), new Point2D.Double(0.99, 0.98)};
    }

    /**
     * Bridges the asynchronous pipeline callbacks to the blocking render call through one lock and
     * condition. The rendering thread owns the lock from construction until await; callbacks lock,
     * store a result, signal and unlock.
     */
    private static class CodecPipelineAwaiter implements CodecPipelineListener, AutoCloseable {

        private final ReentrantLock lock = new ReentrantLock();

        private final Condition condition = lock.newCondition();

        { // Lock is acquired immediately and held until await() is called
            lock.lock();
        }

        /**
         * Written under the lock by handleProcessedFrame, and read by render only after await has
         * reacquired the lock.
         */
        private byte[] data;

        /**
         * Written under the lock by setError; only the message is kept and the HTTP code is
         * dropped.
         */
        private String error;

        @Override
        public void setError(int httpErrorCode, String error) {
            // This lock is released by signal, so each callback holds it only for the store and
            // the signal.
            lock.lock();
            this.error = error;
            signal();
        }

        @Override
        public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
            LOG.trace("Called beforeWriteProcessedFrame on CodecPipelineAwaiter");
        }

        @Override
        public void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameSeqNo, DataWrittenListener onDataWritten) {
            LOG.trace("Called handleProcessedFrame on CodecPipelineAwaiter");
            lock.lock();
            // Keeps the buffer's backing array, which ByteBuffer.array only provides for an
            // array-backed, writable buffer.
            data = processedFrame.array();
            signal();
        }

        @Override
        public void handleLastDecodeFrameComplete(boolean isAudio) {
            LOG.trace("Called handleLastDecodeFrameComplete on CodecPipelineAwaiter");
        }

        @Override
        public void encoderReady(boolean isAudio) {
            LOG.trace("Called encoderReady on CodecPipelineAwaiter");
        }

        /**
         * Only valid on the thread that holds the lock from construction, before await() was
         * called or after it returned, since await() reacquires the lock.
         */
        @Override
        public void close() {
            lock.unlock();
        }

        /**
         * Condition.await requires the caller to hold the lock; render's thread has held it since
         * construction. It returns true when signalled and false on timeout.
         */
        public boolean await(int seconds) throws InterruptedException {
            return condition.await(seconds, TimeUnit.SECONDS);
        }

        public byte[] getData() {
            return data;
        }

        public String getError() {
            return error;
        }

        /**
         * The unlock in finally balances the lock() each callback takes just before calling this
         * method.
         */
        private void signal() {
            try {
                condition.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}
