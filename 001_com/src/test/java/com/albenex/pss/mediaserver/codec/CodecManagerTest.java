/*
 * Drives real H.264 samples through VideoCodecPipeline and checks the JPEG frames that come back.
 * setUp builds one shared CodecManager around the external codec-server executable. It also reads
 * the first FRAMES samples and the avcC decoder configuration from a generated MP4, and every test
 * then builds its own pipeline on that manager. transcode feeds the frames, ends the input and
 * waits on a latch that the listener releases on the first error or on the last decoded frame. The
 * pixel helpers at the end compare the decoded images by luma.
 */
package com.albenex.pss.mediaserver.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.MediaTestFiles;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CodecManager with the pss-cs stand-in (stubs/pss-cs, built before this module): H.264 frames of an
 * MP4 that Debian's ffmpeg makes go through a decoder, a filter graph and a JPEG encoder context.
 */
class CodecManagerTest {

    /**
     * Number of video samples fed per pipeline. The result arrays are sized by it, and setUp takes
     * subList(0, FRAMES), which throws if the track has fewer samples.
     */
    static final int FRAMES = 8;

    /**
     * Static so one directory serves all tests: it holds the generated MP4 and is also passed to
     * the CodecManager constructor.
     */
    @TempDir
    static Path dir;
    static CodecManager codecManager;
    static VideoStreamMetadata videoMeta;
    /**
     * Samples are stored once and never consumed: every use takes duplicate(), so each pipeline
     * reads from its own position and the stored buffer stays intact.
     */
    static List<ByteBuffer> samples = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // The system property pss.codecServer overrides the default path, which is relative to the
        // working directory.
        File exe = new File(System.getProperty("pss.codecServer", "../stubs/pss-cs/bin/pss-cs"));
        // Fails early with a build hint unless the executable can run and a pss-cs.jar sits at
        // ../target from its folder.
        assertTrue(exe.canExecute() && new File(exe.getParentFile(), "../target/pss-cs.jar").isFile(),
            "the pss-cs stand-in must be built first: mvn -B -f stubs/pss-cs/pom.xml package");
        File mp4 = MediaTestFiles.mp4(dir);
        Movie movie = MovieCreator.build(mp4.getPath());
        // First track whose handler type is vide; get() throws if the MP4 has no video track.
        Track video = movie.getTracks().stream().filter(t -> t.getHandler().equals("vide")).findFirst().get();
        AvcConfigurationBox avcC = ((VisualSampleEntry) video.getSampleDescriptionBox().getSampleEntry())
            .getBoxes(AvcConfigurationBox.class).get(0);
        // The avcC box is written out whole and its first 8 bytes, the ISO box size and type
        // header, are dropped, leaving the decoder configuration record as codec data.
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        avcC.getBox(Channels.newChannel(box));
        byte[] codecData = Arrays.copyOfRange(box.toByteArray(), 8, box.size());
        // Size and frame rate are given here rather than read from the track; both transcode and
        // values() pass this metadata to VideoCodecValues.compute.
        videoMeta = new VideoStreamMetadata(Codec.H264, new Dimension(320, 240), null, 25.0, codecData);
        for (Sample s : video.getSamples().subList(0, FRAMES)) {
            samples.add(s.asByteBuffer());
        }
        // Built once for all tests and closed in tearDown; the executable path and the temporary
        // directory are the arguments that come from setUp.
        codecManager = new CodecManager(1, exe.getPath(), dir.toString(), null, false, new PlaybackSourceBitrateOptions(false, 13000000),
            AgcFilterGenerator.getDefault(), true);
    }

    @AfterAll
    static void tearDown() {
        // setUp can fail before the manager is assigned, for instance when the executable check
        // does not pass.
        if (codecManager != null) {
            codecManager.close();
        }
    }

    /**
     * Sends the frames through a JPEG pipeline, the i-th (display sequence i) with redact[i] (null =
     * none), and decodes what comes back, by display sequence.
     */
    static List<BufferedImage> transcode(String[] redact) throws Exception {
        // Indexed by the seq the listener receives, so frames land by display sequence whatever
        // order they arrive in.
        ByteBuffer[] jpegs = new ByteBuffer[FRAMES];
        List<String> errors = new ArrayList<>();
        // Count 1: released by the first error or by handleLastDecodeFrameComplete, so the await
        // below ends on either outcome and the errors list is checked after it.
        CountDownLatch done = new CountDownLatch(1);
        CodecPipelineListener listener = new CodecPipelineListener() {
            public void setError(int httpErrorCode, String errorMessage) {
                errors.add(errorMessage);
                done.countDown();
            }

            public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener dataWritten) {
            }

            public void handleProcessedFrame(ByteBuffer frame, FrameFlags frameFlags, double timestamp, int seq,
                DataWrittenListener onDataWritten) {
                jpegs[seq] = frame;
            }

            public void handleLastDecodeFrameComplete(boolean isAudio) {
                done.countDown();
            }

            public void encoderReady(boolean isAudio) {
            }
        };
        // Identity transform with no crop, highest quality, 25 fps and JPEG output; values()
        // computes the same, which the size test compares against.
        VideoCodecValues values = VideoCodecValues.compute(videoMeta, false,
            new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null),
            new ClientCodecParams.Builder().setQuality(PlayQuality.HIGHEST).build(), 25.0, Codec.JPEG);
        // The fourth argument is false here and true in the single-frame test.
        VideoCodecPipeline pipeline = new VideoCodecPipeline(listener, codecManager, values, false, false, true);
        // A decode path is created from the metadata and selected before any frame is processed.
        pipeline.selectDecodePath(pipeline.createDecodePath(videoMeta));
        for (int i = 0; i < FRAMES; i++) {
            FilterFrameInfo ffi = FilterFrameInfo.create(i);
            ffi.redact = redact[i];
            // Timestamps step by 1/25 s, so frame 3 goes in at 0.12 s; the duplicate keeps the
            // stored sample's position intact for the next transcode call.
            pipeline.processVideoFrame(i / 25.0, samples.get(i).duplicate(), 0, ffi, null);
        }
        // Ends the input so the pipeline drains its remaining frames and signals the last decoded
        // one, which releases the latch.
        pipeline.inputFinished(false);
        assertTrue(done.await(60, TimeUnit.SECONDS), "the pipeline finishes");
        assertEquals(List.of(), errors);
        List<BufferedImage> images = new ArrayList<>();
        for (ByteBuffer jpeg : jpegs) {
            // A missing entry means no output arrived for that sequence number.
            assertTrue(jpeg != null, "every frame comes back");
            // Copies the buffer's remaining bytes so ImageIO reads exactly the JPEG it holds.
            byte[] bytes = new byte[jpeg.remaining()];
            jpeg.get(bytes);
            images.add(ImageIO.read(new ByteArrayInputStream(bytes)));
        }
        return images;
    }

    @Test
    void transcodesFramesThroughDecoderFilterAndEncoder() throws Exception {
        // All entries are null, so no frame is redacted.
        List<BufferedImage> images = transcode(new String[FRAMES]);
        assertEquals(FRAMES, images.size());
        for (BufferedImage image : images) {
            // Every decoded JPEG must have the final size that VideoCodecValues computed.
            assertEquals(values().finalWidth, image.getWidth());
            assertEquals(values().finalHeight, image.getHeight());
        }
    }

    /**
     * Frame 2 gets a solid black rectangle over its top-left quarter and frame 3 a blurred one (the
     * RedactFilterFrameCommand form: count, subdivisions, in-betweening, then shape 1 = rectangle,
     * left:top:width:height in 1/10000, effect (2 = SOLID with colour 0, 0 = BLUR) and brightness).
     */
    @Test
    void redactsTheNamedRegionOnly() throws Exception {
        String[] redact = new String[FRAMES];
        redact[2] = "1:20:0:1:0:0:5000:5000:2:0:0";
        redact[3] = "1:20:0:1:0:0:5000:5000:0:0";
        // The same samples go through two pipelines, one plain and one with the redactions, so
        // frames can be compared pixel by pixel.
        List<BufferedImage> plain = transcode(new String[FRAMES]);
        List<BufferedImage> redacted = transcode(redact);
        BufferedImage a = plain.get(2), b = redacted.get(2);
        int w = a.getWidth(), h = a.getHeight();
        // The mean absolute luma difference over the top-left quarter, x below w/2 and y below
        // h/2, must exceed 40 of 255.
        assertTrue(meanDifference(a, b, 0, 0, w / 2, h / 2) > 40, "the region is covered");
        // Measured on an area 4 pixels smaller than the quarter in each direction, so the
        // rectangle's edge pixels are not counted: a mean luma under 24 with a variance under 4
        // means dark and flat.
        assertTrue(luma(b, 0, 0, w / 2 - 4, h / 2 - 4) < 24 && variance(b, 0, 0, w / 2 - 4, h / 2 - 4) < 4, "the region is black");
        // Starts 8 pixels beyond the quarter's corner and runs to the bottom-right, so only pixels
        // well clear of the rectangle are compared.
        assertTrue(meanDifference(a, b, w / 2 + 8, h / 2 + 8, w, h) < 6, "the rest is as it was");
        // The blur on frame 3 must cut the neighbour-difference measure to under a third of the
        // plain frame's.
        assertTrue(detail(redacted.get(3), w / 2 - 4, h / 2 - 4) < detail(plain.get(3), w / 2 - 4, h / 2 - 4) / 3,
            "the blurred region loses its detail");
        // Frame 4 had a null redaction in both runs, so the whole frame must match within a mean
        // difference of 6.
        assertTrue(meanDifference(plain.get(4), redacted.get(4), 0, 0, w, h) < 6, "a frame without redaction is unchanged");
    }

    /**
     * A single-frame pipeline (as for a thumbnail) decodes frames 0-2 only to reach frame 3, the one
     * it encodes; its input ends by itself once that frame has gone in.
     */
    @Test
    void singleFramePipelineFinishesAfterALaterEncodeFrame() throws Exception {
        ByteBuffer[] jpegs = new ByteBuffer[FRAMES];
        List<String> errors = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        CodecPipelineListener listener = new CodecPipelineListener() {
            public void setError(int httpErrorCode, String errorMessage) {
                errors.add(errorMessage);
                done.countDown();
            }

            public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener dataWritten) {
            }

            public void handleProcessedFrame(ByteBuffer frame, FrameFlags frameFlags, double timestamp, int seq,
                DataWrittenListener onDataWritten) {
                jpegs[seq] = frame;
            }

            public void handleLastDecodeFrameComplete(boolean isAudio) {
                done.countDown();
            }

            public void encoderReady(boolean isAudio) {
            }
        };
        // Passes true as the fourth argument, and inputFinished is never called: the latch depends
        // on the pipeline ending its input by itself.
        VideoCodecPipeline pipeline = new VideoCodecPipeline(listener, codecManager, values(), true, false, true);
        pipeline.selectDecodePath(pipeline.createDecodePath(videoMeta));
        for (int i = 0; i <= 3; i++) {
            FilterFrameInfo ffi = FilterFrameInfo.create(i);
            // Frames 0 to 2 get their flags cleared to 0, so only frame 3 keeps the flags
            // FilterFrameInfo.create gave it and is the frame to encode.
            if (i < 3) {
                ffi.flags = 0;
            }
            pipeline.processVideoFrame(i / 25.0, samples.get(i).duplicate(), 0, ffi, null);
        }
        assertTrue(done.await(30, TimeUnit.SECONDS), "the pipeline finishes");
        assertEquals(List.of(), errors);
        // Only frame 3 is asserted.
        assertTrue(jpegs[3] != null, "the encode frame comes back");
    }

    /**
     * Recomputes the values transcode uses, so tests can read finalWidth and finalHeight without
     * building a pipeline.
     */
    static VideoCodecValues values() {
        return VideoCodecValues.compute(videoMeta, false, new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null),
            new ClientCodecParams.Builder().setQuality(PlayQuality.HIGHEST).build(), 25.0, Codec.JPEG);
    }

    /**
     * Mean Rec. 601 luma over the half-open rectangle [x0, x1) by [y0, y1). A white pixel gives
     * 0.299*255 + 0.587*255 + 0.114*255 = 255, and an empty rectangle divides 0.0 by zero and
     * yields NaN.
     */
    static double luma(BufferedImage img, int x0, int y0, int x1, int y1) {
        double sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = img.getRGB(x, y);
                sum += 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }

    /**
     * Population variance of per-pixel luma around the rectangle's mean, with each pixel read
     * through luma on a 1 by 1 rectangle.
     */
    static double variance(BufferedImage img, int x0, int y0, int x1, int y1) {
        double mean = luma(img, x0, y0, x1, y1), sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                double d = luma(img, x, y, x + 1, y + 1) - mean;
                sum += d * d;
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }

    /** Mean squared difference between neighbouring pixels in the top-left w x h: what blurring takes away. */
    static double detail(BufferedImage img, int w, int h) {
        double sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x + 1 < w; x++) {
                double d = luma(img, x, y, x + 1, y + 1) - luma(img, x + 1, y, x + 2, y + 1);
                sum += d * d;
            }
        }
        // Each row has w - 1 neighbouring pairs, so w = 156 gives 155 pairs a row, and the result
        // is a mean per pair.
        return sum / ((w - 1) * h);
    }

    /**
     * Mean absolute per-pixel luma difference between two images over the same rectangle; both
     * images must be at least x1 wide and y1 high.
     */
    static double meanDifference(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        double sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                sum += Math.abs(luma(a, x, y, x + 1, y + 1) - luma(b, x, y, x + 1, y + 1));
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }
}
