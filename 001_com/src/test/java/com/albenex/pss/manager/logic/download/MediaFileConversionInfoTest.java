package com.albenex.pss.manager.logic.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.importer.FileProbeCapability;
import com.albenex.pss.importer.FileProbeHandler;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo.StreamDisposition;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.manager.model.download.FfmpegConverterProcessor;
import com.albenex.pss.mediaserver.MediaTestFiles;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An imported file is probed into a MediaFileConversionInfo (FileProbeHandler), and the download
 * pipe's ffmpeg stage (FfmpegConverterProcessor) carries out the conversion it decides.
 */
class MediaFileConversionInfoTest {

    @TempDir
    Path dir;

    private MediaFileConversionInfo probe(File file) throws Exception {
        return FileProbeHandler.probeFileType("ffprobe", file.getName(), file.getPath(), new FileProbeCapability());
    }

    /** The file as the pipe stores it, passed through the conversion stage. */
    private File convert(File file, MediaFileConversionInfo conversion) throws Exception {
        InitSettings init = mock(InitSettings.class);
        when(init.getFfmpegTool()).thenReturn("ffmpeg");
        when(init.getFfmpegHangTimeoutSecs()).thenReturn(60);
        FfmpegConverterProcessor converter = new FfmpegConverterProcessor(init, dir.toFile(), conversion);
        converter.offer(new DataChunk(Files.readAllBytes(file.toPath())));
        converter.endOfChunks();
        File stored = dir.resolve("stored." + conversion.newFileExtension).toFile();
        try (FileOutputStream out = new FileOutputStream(stored)) {
            for (DataChunk chunk; (chunk = converter.poll()) != null;) {
                out.write(chunk.getData());
            }
        }
        converter.tidyUp();
        assertFalse(conversion.conversionFailed);
        return stored;
    }

    private File make(String name, String... encoding) throws Exception {
        File file = dir.resolve(name).toFile();
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
            "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2"));
        cmd.addAll(List.of(encoding));
        cmd.add(file.getPath());
        MediaTestFiles.run(cmd.toArray(new String[0]));
        return file;
    }

    @Test
    void aCameraMp4IsStoredAsItCame() throws Exception {
        MediaFileConversionInfo conversion = probe(MediaTestFiles.mp4(dir));
        assertEquals("mov", conversion.newFileExtension);
        assertEquals(StreamDisposition.COPY, conversion.video);
        assertEquals(StreamDisposition.COPY, conversion.audio);
        assertFalse(conversion.isConversionRequired());
    }

    @Test
    void surroundSoundIsMixedDownAndAVideoTheStoreCantPlayIsLeftOut() throws Exception {
        File ts = make("surround.ts", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-ac", "6", "-c:a", "ac3");
        MediaFileConversionInfo surround = probe(ts);
        assertEquals(StreamDisposition.COPY, surround.video);
        assertEquals(StreamDisposition.TRANSCODE, surround.audio);
        assertTrue(surround.mustRecontain && surround.isConversionRequired());
        File stored = convert(ts, surround);
        assertEquals(List.of("h264", "aac", "2"), MediaTestFiles.probe(stored, "-show_entries", "stream=codec_name,channels"));
        assertEquals(List.of("mov,mp4,m4a,3gp,3g2,mj2"), MediaTestFiles.probe(stored, "-show_entries", "format=format_name"));

        File avi = make("lossless.avi", "-c:v", "ffv1", "-c:a", "pcm_s16le");
        MediaFileConversionInfo lossless = probe(avi);
        assertEquals(StreamDisposition.DISCARD, lossless.video);
        assertEquals(StreamDisposition.COPY, lossless.audio);
        assertEquals(List.of("pcm_s16le"), MediaTestFiles.probe(convert(avi, lossless), "-show_entries", "stream=codec_name"));
    }

    @Test
    void aVideoOfOddSizeOverTheLimitIsScaledDownToIt() throws Exception {
        File odd = make("odd.mp4", "-s", "321x241", "-c:v", "libx264", "-pix_fmt", "yuv444p", "-c:a", "aac");
        MediaFileConversionInfo conversion = FileProbeHandler.probeFileType("ffprobe", odd.getName(), odd.getPath(),
            new FileProbeCapability(120, null, null, null, null));
        assertEquals(StreamDisposition.TRANSCODE, conversion.video);
        assertEquals(new Dimension(160, 120), conversion.newVideoResolution);
    }
}
