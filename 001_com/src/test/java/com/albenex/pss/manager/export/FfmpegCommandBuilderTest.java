package com.albenex.pss.manager.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.MediaTestFiles;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ffmpeg command of an export task, built and run for one clip: the task that an automatic
 * file export uses to recontain a video into MP4 with AAC audio. The clip is read from a local
 * file; the export job's helper and Logic are mocks.
 */
class FfmpegCommandBuilderTest {

    @TempDir
    Path dir;

    @Test
    void aClipIsRecontainedIntoMp4WithItsAudioTranscodedWhileFfmpegReportsItsProgress() throws Throwable {
        File clip = dir.resolve("clip.ts").toFile();
        // MPEG-TS with MP2 audio at 44100 Hz cannot simply be copied into MP4, so the audio has to
        // be transcoded. Hence the expected AAC at 48000.
        MediaTestFiles.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
            "sine=sample_rate=44100", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "mp2", clip.getPath());
        VideoFile video = mock(VideoFile.class);
        // Size and duration come from the mock, not from the file. The progress percentage is
        // measured against the 3.0 seconds.
        when(video.getSize()).thenReturn(clip.length());
        when(video.getDurationInSeconds()).thenReturn(3.0);
        when(video.getStartTimeStamp()).thenReturn(new Date());
        when(video.getDisplaySize()).thenReturn(new Dimension(320, 240));
        InitSettings init = mock(InitSettings.class);
        // This is the real ffmpeg from the PATH, not a stub.
        when(init.getFfmpegTool()).thenReturn("ffmpeg");
        when(init.getFfmpegHangTimeoutSecs()).thenReturn(60);
        Logic logic = mock(Logic.class);
        when(logic.getLockedFileStoreFile(video)).thenReturn(LockedFileStoreFile.createLocal(clip));
        List<String> steps = new ArrayList<>();
        ExportTaskHelper helper = mock(ExportTaskHelper.class);
        when(helper.getInitSettings()).thenReturn(init);
        when(helper.getLogic()).thenReturn(logic);
        // The subclass records the description of every progress step so the last report can be
        // checked.
        when(helper.getProgress()).thenReturn(new ExportProgressMonitor((message, percent) -> { }) {
            @Override
            public void advance(String desc, long delta) {
                steps.add(desc);
                super.advance(desc, delta);
            }
        });
        when(helper.shouldRunTaskEvenForSimulatedRun()).thenReturn(true);
        File out = dir.resolve("1.mp4").toFile();
        // Whatever name is asked for, the output always goes to this one file.
        when(helper.getExportTempFile(any(), any())).thenReturn(out);

        RecontainVideoTask task = new RecontainVideoTask(helper, video, "clip.mp4", true, false);
        task.run();

        // Codec names come in stream order, video then audio. The video stream has no sample rate
        // and reports N/A, which is dropped.
        assertEquals(List.of("h264", "aac", "48000"), MediaTestFiles.probe(out, "-show_entries", "stream=codec_name,sample_rate")
            .stream().filter(v -> !v.equals("N/A")).toList());
        // ffmpeg's last report, before the task closes its step, counts the whole clip in the
        // step's tenths of a second
        String lastReport = steps.get(steps.size() - 2);
        // 90 to 100% is accepted because ffmpeg's last report may come a little before the clip's
        // end.
        assertTrue(lastReport.matches("Convert video \\((9\\d|100)%\\)"), steps.toString());
    }
}
