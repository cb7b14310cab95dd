/*
 * Turns incident clips, already grouped by recording hash, into one recording DTO per group. Each
 * clip becomes a clip DTO through IncidentsResource. One representative file is then chosen: the
 * first end-of-recording file, else the last file of the recording from videoLogic for audio or
 * video, else any file. From that file and the earliest-starting file come the start time,
 * duration, media fields, operator, device and device type. Operator, device and visible duration
 * are each filled in only when the matching incident-clip custom field is visible to the caller.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CreateIncidentRecordingsAdto {
    /**
     * One DTO per map entry, in the map's own iteration order.
     */
    static List<IncidentRecordingAdto> createIncidentRecordingAdtos(Logic logic, PssVisit visit, MediaGroupBatch mediaBatch, IncidentAllowedActions actions, Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode, Map<String, List<IncidentVideoClip>> groupedClips, CFLocale locale) {
        return groupedClips.entrySet()
            .stream()
            .map(hashToClipList -> createRecording(logic, visit, mediaBatch, actions, getClipMode, locale, hashToClipList.getKey(), hashToClipList.getValue()))
            .collect(Collectors.toList());
    }

    private static IncidentRecordingAdto createRecording(Logic logic, PssVisit visit, MediaGroupBatch mediaBatch, IncidentAllowedActions actions,
                                                         Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode, CFLocale locale, String recordingHash,
                                                         List<IncidentVideoClip> clips) {
        IncidentRecordingAdto recording = new IncidentRecordingAdto(recordingHash);
        VideoFileMediaType mediaType = null;
        VideoFile anyVideo = null;
        VideoFile lastVideo = null;
        // The earliest-starting file across all clips, used as the start time when the
        // representative file has no recording start stamp.
        VideoFile firstVideo = findEarliestStart(clips);
        CustomFieldSet incidentClipFieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_CLIP);
        for (IncidentVideoClip clip : clips) {
            // Each of these three picks keeps the first value found in clip order and never
            // overwrites it: the first end-of-recording file, the first file of the first
            // non-empty clip and the first non-null media type.
            lastVideo = lastVideo != null ? lastVideo : getEndVideoOrNull(clip);
            anyVideo = anyVideo == null && !clip.getVideoFiles().isEmpty() ? clip.getVideoFiles().get(0) : anyVideo;
            mediaType = mediaType != null ? mediaType : clip.getMediaType();
            IncidentVideoClipAdto clipAdto = IncidentsResource.createIncidentVideoClipAdto(logic, visit, mediaBatch, clip, getClipMode, actions, locale);
            recording.clips.add(clipAdto);
        }
        // Only audio and video get a duration and a lookup of the whole recording; other media
        // types, or a null type, skip both.
        boolean isAudioOrVideo = mediaType == VideoFileMediaType.VIDEO || mediaType == VideoFileMediaType.AUDIO;
        // No clip held an end-of-recording file, so the representative is derived from any file in
        // the group.
        if (lastVideo == null && anyVideo != null) {
            lastVideo = getLastVideo(logic, anyVideo, isAudioOrVideo);
        }
        ArrayList<CustomFieldAdto> clipFieldsAdto = new ArrayList<>();
        // With no representative, for example when every clip has no files, the recording keeps
        // its clip DTOs but gets no times, duration or device data.
        if (lastVideo != null) {
            Date startTime = getStartOfRecording(firstVideo, lastVideo);
            setDurationIfAudioOrVideo(actions, recording, lastVideo, incidentClipFieldSet, isAudioOrVideo, startTime);
            setMediaFields(logic, visit, actions, locale, lastVideo, clipFieldsAdto);
            setRecordingOperator(actions, recording, lastVideo, incidentClipFieldSet);
            setRecordingDevice(actions, recording, lastVideo, incidentClipFieldSet);
            setRecordingDeviceType(recording, lastVideo);
            recording.startTime = startTime;
        }
        // Fallback when no start time was derived: if any file is the first segment (index 0), its
        // own start stamp serves as the recording start.
        if (recording.startTime == null && anyVideo != null && anyVideo.getIndex() == 0 ) {
            recording.startTime = anyVideo.getStartTimeStamp();
        }
        recording.mediaFields = clipFieldsAdto;
        // Allowed actions depend on the visit and the media type found above, which may be null.
        IncidentRecordingAllowedActions allowedActions = new IncidentRecordingAllowedActions(visit, mediaType);
        recording.allowedActions = allowedActions.asString();
        return recording;
    }

    private static void setDurationIfAudioOrVideo(IncidentAllowedActions actions, IncidentRecordingAdto recording, VideoFile lastVideo, CustomFieldSet incidentClipFieldSet, boolean isAudioOrVideo, Date startTime) {
        if (isAudioOrVideo) {
            // durationInSeconds is set whenever both timestamps exist; visibleDurationSeconds is
            // copied only when the CLIP_DURATION field is visible.
            setDurationsIntoRecordingAdto(recording, startTime, lastVideo, durationVisible(actions, incidentClipFieldSet));
        }
    }

    private static void setMediaFields(Logic logic, PssVisit visit, IncidentAllowedActions actions, CFLocale locale, VideoFile lastVideo, ArrayList<CustomFieldAdto> clipFieldsAdto) {
        // Media custom fields are added only when the optional media properties feature is
        // present; otherwise the list stays empty.
        if (PssOptionalFeature.hasMediaProps()) {
            CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
            clipFieldsAdto.addAll(CustomFieldResourceUtil.createAdtos(lastVideo, fields, actions, visit.getClientBundle(), true, locale));
        }
    }

    private static boolean durationVisible(IncidentAllowedActions actions, CustomFieldSet incidentClipFieldSet) {
        return actions.isVisibleCustomField(incidentClipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DURATION));
    }

    private static void setRecordingDeviceType(IncidentRecordingAdto recording, VideoFile lastVideo) {
        // deviceType is set only for source devices; otherwise the DTO keeps whatever value it was
        // created with.
        if (lastVideo.getDevice().isSource()) {
            recording.deviceType = VideoClipAdto.SpecialDeviceType.SOURCE;
        }
    }

    private static void setRecordingDevice(IncidentAllowedActions actions, IncidentRecordingAdto recording, VideoFile lastVideo, CustomFieldSet incidentClipFieldSet) {
        if (actions.isVisibleCustomField(incidentClipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DEVICE))) {
            recording.deviceName = lastVideo.getDevice().getDisplayId();
        }
    }

    private static void setRecordingOperator(IncidentAllowedActions actions, IncidentRecordingAdto recording, VideoFile lastVideo, CustomFieldSet incidentClipFieldSet) {
        if (actions.isVisibleCustomField(incidentClipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_OPERATOR))) {
            recording.operator = UserNameAdto.convert(lastVideo.getOperator());
        }
    }

    /**
     * isEndOfRecording returns a Boolean that may be null, and null counts as not the end.
     */
    private static VideoFile getEndVideoOrNull(IncidentVideoClip clip) {
        return clip.getVideoFiles()
                .stream()
                .filter(videoFile -> videoFile.isEndOfRecording() != null && videoFile.isEndOfRecording())
                .findFirst()
                .orElse(null);
    }

    private static VideoFile findEarliestStart(List<IncidentVideoClip> clips) {
        VideoFile firstVideo = null;
        for (IncidentVideoClip clip : clips) {
            Optional<VideoFile> firstInClip = clip.getVideoFiles()
                    .stream()
                    .sorted(Comparator.comparing(VideoFile::getStartTimeStamp))
                    .findFirst();
            // The replacement is made only when the clip's earliest file starts strictly earlier.
            // On a tie, the file from the earlier clip in the list is kept.
            if (earlierVideoInClip(firstVideo, firstInClip)) {
                firstVideo = firstInClip.get();
            }
        }
        return firstVideo;
    }

    private static boolean earlierVideoInClip(VideoFile firstVideo, Optional<VideoFile> firstInClip) {
        return firstInClip.isPresent() && (firstVideo == null || firstVideo.getStartTimeStamp().after(firstInClip.get().getStartTimeStamp()));
    }

    private static VideoFile getLastVideo(Logic logic, VideoFile anyVideo, boolean isAudioOrVideo) {
        if (isAudioOrVideo) {
            // For audio or video, the final entry of the list of files in the same recording is
            // taken as the latest segment.
            List<VideoFile> allVideosInRecording = logic.videoLogic().findVideoFilesInSameRecording(anyVideo, false, true);
            return allVideosInRecording.get(allVideosInRecording.size() - 1);
        } else {
            return anyVideo;
        }
    }

    private static void setDurationsIntoRecordingAdto(IncidentRecordingAdto recording, Date startOfRecording, VideoFile last, boolean setDuration) {
        Date endOfRecording = last.getEndTimeStamp();
        if (startOfRecording != null && endOfRecording != null) {
            // Example: start at 10:00:00.000 and end at 10:01:30.500 give 90500 ms, which is 90.5
            // seconds.
            long diffInMs = endOfRecording.getTime() - startOfRecording.getTime();
            recording.durationInSeconds = diffInMs / 1000.0;
            if (setDuration) {
                recording.visibleDurationSeconds = recording.durationInSeconds;
            }
        }
    }

    private static Date getStartOfRecording(VideoFile first, VideoFile last) {
        // Prefers the recording start stamp stored on the representative file. Without it, the
        // earliest file's start is used, and null is returned when neither exists.
        if (last.getRecordingStartTimeStamp() != null) {
            return last.getRecordingStartTimeStamp();
        } else if (first != null){
            return first.getStartTimeStamp();
        }
        return null;
    }
}
