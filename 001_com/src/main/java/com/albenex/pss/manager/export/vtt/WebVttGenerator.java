/*
 * Turns caption annotations into WebVTT cues and renders them as a WebVTT document. The public
 * constructor filters the annotations and converts each one that passes into a numbered cue.
 * generate then writes the header, followed by one block per cue: an optional identifier line, a
 * timing line clamped to the clip length, and the escaped payload with an optional voice span. The
 * cue list and the clip length in milliseconds are fixed at construction and shared by both steps.
 */
package com.albenex.pss.manager.export.vtt;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.vtt.WebVttCue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class WebVttGenerator {

    /**
     * Cues in the order they are rendered, returned as they are by getCues.
     */
    private final List<WebVttCue> cues;
    private final long clipLengthMs;
    /**
     * Running counter that numbers cue identifiers from 1 upward, in the order annotations are
     * accepted.
     */
    private int index;
    private final static String WEBVTT_HEADER = "WEBVTT\n\n";

    /**
     * Creates a new WebVttGenerator with `annotations` formatted as WebVTT render info.
     */
    public WebVttGenerator(AnnotationConfig.Annotation[] annotations, double clipLengthSeconds) {
        // Fractional milliseconds are truncated, so 12.5007 s becomes 12500 ms. This value caps
        // every rendered timestamp.
        this.clipLengthMs = (long) (clipLengthSeconds * 1000);
        this.cues =
            annotations != null
                ? Arrays
                .stream(annotations)
                .filter((annotation)-> {
                    if (annotation.type != AnnotationConfig.AnnotationType.CAPTION) {
                        return false;
                    }
                    if (annotation.keyFrames.length != 2) {
                        return false;
                    }
                    AnnotationConfig.AnnotationKeyFrame start = annotation.keyFrames[0];
                    AnnotationConfig.AnnotationKeyFrame end = annotation.keyFrames[1];
                    // Keeps a caption only if its span overlaps the clip. Start -2 s and end 3 s
                    // on a 10 s clip passes, and the negative start is later rendered as
                    // 00:00:00.000.
                    return end.time >= 0 && start.time <= clipLengthSeconds;
                })
                .map(this::convertAnnotationToCue)
                .collect(Collectors.toList())
                : new ArrayList<>()
        ;
    }

    /**
     * Takes ready-made cues and a clip length already in milliseconds, skipping the annotation
     * filter.
     */
    WebVttGenerator(List<WebVttCue> cues, long clipLength) {
        this.cues = cues;
        this.clipLengthMs = clipLength;
    }
   
    /**
     * Generates the WebVTT content.
     */
    public String generate() {
        StringBuilder sb = new StringBuilder(WEBVTT_HEADER);
        for (WebVttCue cue : cues) {
            // A null or newline-only identifier comes back as null, and then no identifier line is
            // written.
            String identifier = sanitiseIdentifier(cue.getIdentifier());
            if (identifier != null) {
                sb.append(identifier).append('\n');
            }
            // Render and check timestamps here
            sb.append(createTimestamp(cue.getStartMs()));
            sb.append(" --> ");
            sb.append(createTimestamp(cue.getEndMs())).append('\n');
            // The cue text is split into an optional speaker and the remaining text. A non-empty
            // speaker is written as a leading <v speaker> span before the escaped text.
            WebVttCue.VoiceTag voiceTag = WebVttCue.VoiceTag.from(cue.getText());
            if (StringUtil.isNotEmpty(voiceTag.speaker)) {
                sb.append("<v ").append(voiceTag.speaker).append("> ");
            }
            sb.append(escapeCuePayload(voiceTag.text));
            // The blank line ends the cue block.
            sb.append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Remove invalid newlines from identifier.
     */
    private static String sanitiseIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        identifier = identifier.replaceAll("\n", "");
        return StringUtil.isEmpty(identifier) ? null : identifier;
    }

    private WebVttCue convertAnnotationToCue(AnnotationConfig.Annotation annotation) {
        // Key-frame times are in seconds and are truncated to whole milliseconds.
        long startTime = (long) (annotation.keyFrames[0].time * 1000);
        long endTime;
        int keyframeCount = annotation.keyFrames.length;
        if (keyframeCount > 1) {
            AnnotationConfig.AnnotationKeyFrame endKeyFrame = annotation.keyFrames[keyframeCount - 1];
            endTime = (long) (endKeyFrame.time * 1000);
        } else {
            endTime = clipLengthMs;
        }
        // The pre-increment makes the identifier of the first accepted annotation "1".
        return new WebVttCue(String.valueOf(++index), startTime, endTime, annotation.text);
    }

    /**
     * Formats a time in milliseconds as a WebVTT timestamp. The format is hh:mm:ss.ttt.
     */
    private String createTimestamp(long time) {
        // Limit the time to ensure cues end with the video clip.
        time = Math.min(clipLengthMs, Math.max(time, 0));
        // Example: 3725042 ms gives 42 ms, 5 s, 2 min and 1 h, rendered as 01:02:05.042. Hours are
        // not wrapped at 24.
        long millis = time % 1000;
        long seconds = (time / 1000) % 60;
        long minutes = (time / 60000) % 60;
        long hours = time / 3600000;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }

    /**
     * Escape the payload using the provided escaping rules.
     */
    private static String escapeCuePayload(String rawText) {
        // The ampersand is replaced first so the entities added by later steps are not escaped
        // again. Runs of carriage returns and line feeds collapse to a single line feed, because a
        // blank line would end the cue early, and a line break left at the very start is dropped.
        return rawText
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\u200e", "&lrm;")
            .replace("\u200f", "&rlm;")
            .replace("\u00a0", "&nbsp;")
            .replaceAll("[\r\n]+", "\n")
            .replaceAll("^[\r\n]+", "");
    }

    public List<WebVttCue> getCues() {
        return cues;
    }
}
