package com.albenex.pss.mediaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media files for the media tests, made by Debian's ffmpeg, and ffprobe's view of them. */
public class MediaTestFiles {

    /** An MP4 of three seconds with H.264 video (320x240, 25 fps) and AAC audio (48 kHz mono). */
    public static File mp4(Path dir) throws Exception {
        File mp4 = dir.resolve("test.mp4").toFile();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
            "sine=frequency=440:sample_rate=48000", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a",
            "aac", "-shortest", mp4.getPath());
        return mp4;
    }

    /** ffprobe's entries for the file, e.g. probe(f, "-show_entries", "stream=codec_name"), one value a line. */
    public static List<String> probe(File file, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffprobe", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(List.of("-of", "default=noprint_wrappers=1:nokey=1", file.getPath()));
        return List.of(run(cmd.toArray(new String[0])).trim().split("\\s+"));
    }

    /** Runs a program, fails unless it exits with 0, and gives its standard output. */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** What a command-line tool's main prints on standard output. */
    public static String stdout(ThrowingRunnable main) throws Exception {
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
