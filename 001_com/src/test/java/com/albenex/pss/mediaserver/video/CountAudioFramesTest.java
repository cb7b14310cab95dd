/*
 * Builds an audio-only fragmented MP4 from the test file with ffmpeg and checks that
 * CountAudioFrames prints the same sample count that ffprobe reads as packets in the audio stream.
 */
package com.albenex.pss.mediaserver.video;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.mediaserver.MediaTestFiles;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountAudioFramesTest {

    @Test
    void countsTheFramesThatFfprobeCounts(@TempDir Path dir) throws Exception {
        File fragmented = dir.resolve("audio.mp4").toFile();
        // Copies the audio without re-encoding into fragments of about 500000 microseconds each.
        MediaTestFiles.run("ffmpeg", "-v", "error", "-i", MediaTestFiles.mp4(dir).getPath(), "-vn", "-c:a", "copy",
            "-movflags", "frag_keyframe+empty_moov+default_base_moof", "-frag_duration", "500000", fragmented.getPath());
        String frames = MediaTestFiles.probe(fragmented, "-count_packets", "-select_streams", "a",
            "-show_entries", "stream=nb_read_packets").get(0);

        String out = MediaTestFiles.stdout(() -> CountAudioFrames.main(new String[] {fragmented.getPath()}));

        // The label's spacing and the trailing newline must match the tool's output exactly.
        assertTrue(out.contains("Sample count:     " + frames + "\n"), out);
    }
}
