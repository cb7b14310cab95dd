package com.albenex.pss.mediaserver.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.mediaserver.MediaTestFiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The codec harnesses, which talk to the codec server (the pss-cs stand-in, stubs/pss-cs, built before this module). */
class CodecHarnessTest {

    /**
     * SilenceTest starts the codec server where the server finds it, <install root>/bin/pss-cs (the install
     * root is the parent of the working folder), and encodes noise, 8 s of inserted samples and noise to MP3.
     */
    @Test
    void encodesThroughTheCodecServerToMp3(@TempDir Path root) throws Exception {
        // The path is relative to the module's working folder.
        File exe = new File("../stubs/pss-cs/bin/pss-cs").getAbsoluteFile();
        assertTrue(new File(exe.getParentFile(), "../target/pss-cs.jar").isFile(), "the pss-cs stand-in must be built first");
        File bin = Files.createDirectory(root.resolve("bin")).toFile(), mp3 = root.resolve("out.mp3").toFile();
        Files.createSymbolicLink(bin.toPath().resolve("pss-cs"), exe.toPath());

        MediaTestFiles.java(bin, SilenceTest.class.getName(), mp3.getPath());

        assertEquals(List.of("mp3", "1"), MediaTestFiles.probe(mp3, "-show_entries", "stream=codec_name,channels"));
        double duration = Double.parseDouble(MediaTestFiles.probe(mp3, "-show_entries", "format=duration").get(0));
        // 8 s plus two noise runs of 20000 samples at 48 kHz: 8 + 40000/48000 ≈ 8.83 s. The 0.1 s
        // tolerance covers MP3 framing.
        assertEquals(8 + 2 * 20000 / 48000.0, duration, 0.1);
    }
}
