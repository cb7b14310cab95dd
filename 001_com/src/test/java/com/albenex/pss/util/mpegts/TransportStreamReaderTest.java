/*
 * Makes an MP4 with MediaTestFiles, converts it to MPEG-TS with ffmpeg, runs
 * TransportStreamReader.main to turn the TS back into an MP4, then inspects the result with
 * ffprobe and the ISO box reader. Each test works in its own temporary directory, and the ffmpeg
 * tools must be runnable.
 */
package com.albenex.pss.util.mpegts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.mediaserver.MediaTestFiles;
import com.coremedia.iso.IsoFile;
import com.mp4parser.iso14496.part12.BitRateBox;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportStreamReaderTest {

    /** The TS as cameras send it: one AAC frame a PES packet (pes_payload_size 0), the PCR on the video PID. */
    @Test
    void convertsATransportStreamToMp4(@TempDir Path dir) throws Exception {
        File ts = dir.resolve("test.ts").toFile(), mp4 = dir.resolve("out.mp4").toFile();
        // With -c copy the streams are remuxed without re-encoding, so the TS keeps the source's
        // codecs.
        MediaTestFiles.run("ffmpeg", "-v", "error", "-i", MediaTestFiles.mp4(dir).getPath(), "-c", "copy", "-f", "mpegts",
            "-pes_payload_size", "0", ts.getPath());

        // The arguments are the input TS path, then the output MP4 path.
        TransportStreamReader.main(new String[] {ts.getPath(), mp4.getPath()});

        assertEquals(List.of("h264", "aac"), MediaTestFiles.probe(mp4, "-show_entries", "stream=codec_name"));
        assertEquals(List.of("320", "240"), MediaTestFiles.probe(mp4, "-select_streams", "v", "-show_entries", "stream=width,height"));
        double duration = Double.parseDouble(MediaTestFiles.probe(mp4, "-show_entries", "format=duration").get(0));
        // The output may differ from 3.0 seconds by up to 0.15 s either way.
        assertEquals(3.0, duration, 0.15);
    }

    /** The video's btrt box gives its average bitrate in bits a second, as ffprobe gives the source's. */
    @Test
    void writesTheVideoBitrateInBitsASecond(@TempDir Path dir) throws Exception {
        File source = MediaTestFiles.mp4(dir), ts = dir.resolve("test.ts").toFile(), mp4 = dir.resolve("out.mp4").toFile();
        MediaTestFiles.run("ffmpeg", "-v", "error", "-i", source.getPath(), "-c", "copy", "-f", "mpegts",
            "-pes_payload_size", "0", ts.getPath());

        TransportStreamReader.main(new String[] {ts.getPath(), mp4.getPath()});

        // The expected value is the source's own video bitrate as ffprobe reports it. The 10%
        // tolerance means a source of 200000 bit/s accepts 180000 to 220000.
        double expected = Double.parseDouble(MediaTestFiles.probe(source, "-select_streams", "v", "-show_entries", "stream=bit_rate").get(0));
        try (IsoFile iso = new IsoFile(mp4.getPath())) {
            // The true flag searches nested boxes too. Exactly one btrt box is expected, so the
            // audio track must not carry one.
            List<BitRateBox> boxes = iso.getBoxes(BitRateBox.class, true);
            assertEquals(1, boxes.size());
            assertEquals(expected, boxes.get(0).getAvgBitrate(), expected * 0.1);
        }
    }
}
