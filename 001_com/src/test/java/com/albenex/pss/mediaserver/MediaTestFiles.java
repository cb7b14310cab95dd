package com.albenex.pss.mediaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxFactory;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilderWithQboxes;
import com.albenex.pss.util.mp4.PssMp4Constants;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** Media files for the media tests, made by Debian's ffmpeg, and ffprobe's view of them. */
public class MediaTestFiles {

    /**
     * An MP4 of three seconds with H.264 video (320x240, 25 fps) and AAC audio (48 kHz mono), as cameras
     * send them: no B-frames (frames in display order) and no encoder tag in the first AAC frame.
     */
    public static File mp4(Path dir) throws Exception {
        File mp4 = dir.resolve("test.mp4").toFile();
        // -bf 0 rules out B-frames, -g 25 makes a keyframe each second, and +bitexact keeps the
        // encoder tag out of the first AAC frame. -shortest ends the endless sine input with the
        // video.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
            "sine=frequency=440:sample_rate=48000", "-t", "3", "-c:v", "libx264", "-bf", "0", "-pix_fmt", "yuv420p", "-g", "25",
            "-c:a", "aac", "-flags:a", "+bitexact", "-shortest", mp4.getPath());
        return mp4;
    }

    /**
     * The MP4 of {@link #mp4} as a device records it: written by the recorder's builder, each sample in a
     * qbox in the mdat after the streams' meta qboxes, and a PSS header qbox in the udta.
     */
    public static File pssMp4(Path dir) throws Exception {
        Movie movie = MovieCreator.build(mp4(dir).getPath());
        Mp4IncrementalBuilderWithQboxes builder = new Mp4IncrementalBuilderWithQboxes(Mp4Builder.FileType.MP4,
            new FixupMdatAllocator(), Mp4Builder.VIDEO_TIMEBASE);
        QBox header = QBoxFactory.createPssHeaderQBox(true, true, false, false, false, false, false, false, false, true, null, 1);
        // The header qbox is serialized into a buffer of exactly its size.
        byte[] headerBytes = new byte[header.getOffsetToNextQBox()];
        header.write(headerBytes);
        UserBox udtaHeader = new UserBox(PssMp4Constants.PSS_HEADER_USER_BOX_TYPE);
        udtaHeader.setData(headerBytes);
        builder.addUserBox(udtaHeader);
        builder.setStartTime(new Date());
        record Frame(long cts, boolean video, boolean sync, ByteBuffer data) {}
        List<Frame> frames = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            boolean video = track.getHandler().equals("vide");
            if (video) {
                ByteArrayOutputStream avcC = new ByteArrayOutputStream();
                ((VisualSampleEntry) track.getSampleDescriptionBox().getSampleEntry()).getBoxes(AvcConfigurationBox.class).get(0)
                    .getBox(Channels.newChannel(avcC));
                builder.setVideoMeta(new VideoStreamMetadata(Codec.H264, new Dimension(320, 240), null, 25.0,
                    Arrays.copyOfRange(avcC.toByteArray(), 8, avcC.size())), Mp4Builder.VIDEO_TIMEBASE / 25);
            } else {
                // AudioSpecificConfig: AAC LC, 48 kHz, mono
                builder.setAudioMeta(new AudioStreamMetadata(Codec.AAC, 48000, 16, 1, new byte[] {0x11, (byte) 0x88}, null));
            }
            long time = 0, timescale = track.getTrackMetaData().getTimescale();
            for (int i = 0; i < track.getSamples().size(); i++) {
                // Without a sync-sample table every sample is a sync sample. The table's numbers
                // start at 1, hence i + 1.
                boolean sync = track.getSyncSamples() == null || Arrays.binarySearch(track.getSyncSamples(), i + 1) >= 0;
                // Converts from the track's timescale to VIDEO_TIMEBASE. It multiplies before
                // dividing so whole-tick precision is kept.
                frames.add(new Frame(time * Mp4Builder.VIDEO_TIMEBASE / timescale, video, sync,
                    track.getSamples().get(i).asByteBuffer()));
                time += track.getSampleDurations()[i];
            }
        }
        // Interleaves audio and video by time, as a recorder receives them. The sort is stable, so
        // equal times keep track order.
        frames.sort(Comparator.comparingLong(Frame::cts));
        File pssMp4 = dir.resolve("pss.mp4").toFile();
        try (FileChannel out = FileChannel.open(pssMp4.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            for (Frame f : frames) {
                int size = f.data.remaining();
                if (f.video) {
                    builder.addVideoIndexEntry(f.cts, size, 0, size, f.sync);
                } else {
                    builder.addAudioIndexEntry(f.cts, size, 0, size);
                }
                builder.addMdatData(f.data);
            }
            builder.mdatComplete();
            // All mdat output is written in order first. The fixups then overwrite bytes at their
            // offsets, so they must come after.
            for (ByteBuffer bb; (bb = builder.poll()) != null;) {
                out.write(bb);
            }
            for (ByteBufferAtOffset fixup; (fixup = builder.pollFixup()) != null;) {
                out.write(fixup.data, fixup.offset);
            }
        }
        return pssMp4;
    }

    /** ffprobe's entries for the file, e.g. probe(f, "-show_entries", "stream=codec_name"), one value a line. */
    public static List<String> probe(File file, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffprobe", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(List.of("-of", "default=noprint_wrappers=1:nokey=1", file.getPath()));
        // Splits on any whitespace; empty output gives one empty string.
        return List.of(run(cmd.toArray(new String[0])).trim().split("\\s+"));
    }

    /** Runs a program, fails unless it exits with 0, and gives its standard output. */
    public static String run(String... cmd) throws Exception {
        // Standard error goes to the test's own, and only standard output is captured.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Output is read to the end before waitFor, so a child with a full pipe cannot block.
            in.transferTo(out);
        }
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs a command-line tool (one that ends with System.exit) in a JVM of its own, in the folder dir. */
    public static String java(File dir, String mainClass, String... args) throws Exception {
        // The child runs on the same JDK and class path as the test.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Errors are merged into the output, so a non-zero exit shows everything the tool printed.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** What a command-line tool's main prints on standard output. */
    public static String stdout(ThrowingRunnable main) throws Exception {
        // System.out is replaced for the whole JVM while main runs and is restored even if main
        // throws.
        java.io.PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
