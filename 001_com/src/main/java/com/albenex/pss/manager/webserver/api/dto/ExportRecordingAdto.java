/*
 * Turns an ExportRecording into its API form through the static from method. That method always
 * copies the identity, start time and state. In detailed mode it also copies the later timestamps
 * and builds one ExportRecordingVideoFileAdto per video file. The nested ExportRecordingJobState
 * holds progress counts, and ExportRecordingVideoFileAdto keeps each file's index and state.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class ExportRecordingAdto
{
    public Long id;
    public String evidenceId;
    public UUID recordingIdentifier;
    public Date recordingStartTimeStamp;
    public ExportRecording.ExportRecordingState state;
    public ExportRecordingJobState jobState;
    public Date createdTimeStamp;
    public Date createdInEvidenceTimeStamp;
    public Date completionTimeStamp;
    public List<ExportRecordingVideoFileAdto> videoFiles;
    public Date evidenceCompletionTimeStamp;

    public static ExportRecordingAdto from(ExportRecording recording, boolean detailed)
    {
        ExportRecordingAdto adto = new ExportRecordingAdto();
        adto.id = recording.getId();
        adto.evidenceId = recording.getEvidenceId();
        adto.recordingIdentifier = recording.getRecordingIdentifier();
        adto.recordingStartTimeStamp = recording.getRecordingStartTimeStamp();
        adto.state = recording.getState();
        // A new job state is attached in both modes, and as built here its four counts are all
        // zero.
        adto.jobState = new ExportRecordingJobState();

        // Without detailed, the later timestamps and videoFiles stay null, so a null videoFiles
        // marks the short form rather than an empty list.
        if (detailed)
        {
            adto.createdTimeStamp = recording.getCreatedTimeStamp();
            adto.createdInEvidenceTimeStamp = recording.getCreatedInEvidenceTimeStamp();
            adto.completionTimeStamp = recording.getCompletionTimeStamp();
            adto.evidenceCompletionTimeStamp = recording.getEvidenceCompletionTimeStamp();
            // Only the values of the video file map are used, in that map's iteration order, and
            // an empty map gives an empty list.
            adto.videoFiles = recording.getVideoFiles().values().stream()
                    .map(ExportRecordingVideoFileAdto::new)
                    .collect(Collectors.toList());
        }

        return adto;
    }

    public static class ExportRecordingJobState
    {
        public int total;
        public int inProgress;
        public int complete;
        public int failed;
    }

    public static class ExportRecordingVideoFileAdto
    {
        int index;
        ExportRecordingVideoFile.ExportRecordingFileState state;

        public ExportRecordingVideoFileAdto(ExportRecordingVideoFile videoFile)
        {
            this.index = videoFile.getIndex();
            this.state = videoFile.getState();
        }
    }
}
