/*
 * Renders the caption transcript PDF of one clip and reads its text back with PDFBox to check the
 * caption's time, speaker and text. The helper is a deep-stub mock whose temp-file call returns a
 * path in the JUnit folder, so the task writes the file the test then opens.
 */
package com.albenex.pss.manager.export;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transcript PDF of a clip with captions, as an evidence export has CreateVideoTranscriptTask
 * render it from its template; the export job's helper is a mock.
 */
class CreateVideoTranscriptTaskTest {

    @TempDir
    Path dir;

    @Test
    void theTranscriptPdfHoldsTheClipsCaptions() throws Throwable {
        File pdf = dir.resolve("transcript.pdf").toFile();
        // Deep stubs make any further helper call the task makes return a mock instead of null.
        ExportTaskHelper helper = mock(ExportTaskHelper.class, RETURNS_DEEP_STUBS);
        when(helper.getUiBundle()).thenReturn(new UiBundle.AccessorImpl(Locale.ENGLISH));
        when(helper.getIncidentCustomFields()).thenReturn(List.of());
        // Every temp-file request, whatever its name, yields this one PDF path.
        when(helper.getNamedTempFile(anyString(), anyBoolean())).thenReturn(pdf);
        IncidentVideoClip clip = mock(IncidentVideoClip.class);
        when(clip.getDurationInSeconds()).thenReturn(10.0);
        // One caption with keyframes at 1.5 and 4 seconds; its text carries a voice tag and
        // characters that need escaping in markup.
        when(clip.getAnnotationConfig()).thenReturn("{\"annotations\":[{\"type\":\"CAPTION\",\"text\":\"<v Anna>Un café & <du> pain\","
            + "\"keyFrames\":[{\"time\":1.5},{\"time\":4}]}]}");

        CreateVideoTranscriptTask task = new CreateVideoTranscriptTask(helper, mock(Incident.class), clip, "transcript.pdf");
        task.run();

        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            // The first keyframe must show as 00:00:01.500, and the speaker and the text, with &
            // and <du> kept literally, must appear; the extracted text is the failure message.
            assertTrue(text.contains("00:00:01.500") && text.contains("Anna") && text.contains("Un café & <du> pain"), text);
        }
    }
}
