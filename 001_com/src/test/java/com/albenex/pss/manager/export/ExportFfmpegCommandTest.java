/*
 * Makes a 2-second white 320x240 clip with ffmpeg and runs TranscodeVideoSegmentTask on it with
 * one solid rectangle redaction. It then checks the segment's duration and the pixels of a frame
 * taken at 1 second. The task runs the ffmpeg script under stubs/ffmpeg, found from the working
 * folder. The clip and the frame are made by the ffmpeg on the path, through MediaTestFiles. The
 * helper and Logic are mocks that hand the task local files in the JUnit folder.
 */
package com.albenex.pss.manager.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.videos.VideoFileLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.MediaTestFiles;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ffmpeg command of an export segment with a box redaction, as TranscodeVideoSegmentTask has
 * ExportFfmpegCommand build it (the product's crop=fr_eval=1 and redact filters with their sendcmd
 * file), run through the stand-in for the product's ffmpeg, stubs/ffmpeg/ffmpeg. The clip is a local
 * file; the export job's helper and Logic are mocks.
 */
class ExportFfmpegCommandTest {

    @TempDir
    Path dir;

    @Test
    void aSolidBoxRedactionCoversItsRegionOfTheExportedClipAndNothingElse() throws Throwable {
        File clip = dir.resolve("clip.mp4").toFile();
        // Solid white with a sine track, encoded as H.264 and AAC, so any dark pixel in the output
        // can only come from the redaction.
        MediaTestFiles.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=white:size=320x240:rate=25", "-f", "lavfi", "-i",
            "sine=sample_rate=48000", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.getPath());
        VideoFile video = new VideoFile(new Device("", 0), "clip.mp4", null, new Date(0), new Date(2000), null, false, null, 0, 0, null);
        // Width and height match the generated clip.
        video.setFrameWidth(320);
        video.setFrameHeight(240);
        InitSettings init = mock(InitSettings.class);
        // Resolved against the working folder, so the test must run from a module folder that sits
        // beside stubs.
        when(init.getFfmpegTool()).thenReturn(Path.of("..", "stubs", "ffmpeg", "ffmpeg").toAbsolutePath().toString());
        when(init.getFfmpegHangTimeoutSecs()).thenReturn(120);
        when(init.getFrameReadTimeoutSeconds()).thenReturn(30);
        Logic logic = mock(Logic.class);
        when(logic.getInitSettings()).thenReturn(init);
        // The video is read straight from the local clip file.
        when(logic.getLockedFileStoreFile(video)).thenReturn(LockedFileStoreFile.createLocal(clip));
        when(logic.videoLogic()).thenReturn(mock(VideoFileLogic.class));
        ExportTaskHelper helper = mock(ExportTaskHelper.class);
        when(helper.getInitSettings()).thenReturn(init);
        when(helper.getLogic()).thenReturn(logic);
        when(helper.getProgress()).thenReturn(new ExportProgressMonitor((message, percent) -> { }));
        when(helper.shouldRunTaskEvenForSimulatedRun()).thenReturn(true);
        when(helper.getOverlay()).thenReturn(new ExportOverlay(logic, false, null));
        // A temp file is the name plus the suffix inside the JUnit folder; for example, segment
        // and .mp4 give segment.mp4 there.
        when(helper.getExportTempFile(anyString(), any())).thenAnswer(a -> dir.resolve(a.<String>getArgument(0) + a.<String>getArgument(1)).toFile());
        // One rectangle keyframe at time 0. Both axes run from 0.25 to 0.25 + 0.5 = 0.75 of the
        // frame.
        AnnotationConfig redaction = AnnotationConfig.parse("{\"annotations\":[{\"type\":\"VIDEO_REDACTION\",\"shape\":\"RECTANGLE\","
            + "\"redactionEffect\":\"SOLID\",\"keyFrames\":[{\"time\":0,\"x\":0.25,\"y\":0.25,\"width\":0.5,\"height\":0.5}]}]}");
        ExportVideoFileSpec spec = new ExportVideoFileSpec(video, null, 0, 2, new AnnotationConfigIterator(redaction, 0), 0, 0);

        // The target keeps the source's 320x240 size, so pixel positions in the output line up
        // with the box worked out from the fractions.
        TranscodeVideoSegmentTask task = new TranscodeVideoSegmentTask(helper, spec,
            TargetVideoFormat.forMp4(new Dimension(320, 240), new Dimension(320, 240), 1_000_000, 25.0, false), null);
        task.run();

        File segment = task.getOutput().getTargetFile("segment", ".mp4");
        // The segment must keep the whole 2 seconds; ffprobe prints the duration with six
        // decimals.
        assertEquals("2.000000", MediaTestFiles.probe(segment, "-show_entries", "format=duration").get(0));
        File frame = dir.resolve("frame.png").toFile();
        // One frame decoded at the 1-second mark, well after the keyframe at 0.
        MediaTestFiles.run("ffmpeg", "-v", "error", "-ss", "1", "-i", segment.getPath(), "-frames:v", "1", frame.getPath());
        BufferedImage image = ImageIO.read(frame);
        // the box covers x 80-240, y 60-180 of the 320x240 picture
        for (int[] p : new int[][] {{90, 70}, {160, 120}, {230, 170}}) {
            // Only the lowest byte of the ARGB value, the blue channel, is read. Below 40 means
            // the white has been covered at this point.
            assertTrue((image.getRGB(p[0], p[1]) & 0xff) < 40, "inside the box at " + p[0] + "," + p[1]);
        }
        for (int[] p : new int[][] {{10, 10}, {70, 120}, {250, 120}, {160, 200}}) {
            // Above 215 means still near white. The points lie just left of, right of and below
            // the box, and in a corner, so the redaction must not spill out.
            assertTrue((image.getRGB(p[0], p[1]) & 0xff) > 215, "outside the box at " + p[0] + "," + p[1]);
        }
    }
}
