/*
 * Holds the attribute block of one evidence item inside EvidenceDataDto: title and description,
 * status and domain labels, timestamps kept as text, and lists of categories, tags, notes,
 * locations and case ids. Numeric fields read as zero and booleans as false when no value is set.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

public class EvidenceAttributeDto {

    public String domain; // "cnd.field.domain",
    public String status; // "cnd.field.evidence.status_complete",
    public String title; // "Video.avi",
    public String description; // "desc",
    public String externalId; // "Video.avi",
    public String recordedOn; // "2022-03-01T18:43:44Z",
    public String uploadedOn; // "2022-03-01T18:43:44Z",
    public String modifiedOn; // "2022-03-01T18:43:44Z",
    /**
     * Duration is a double so fractional values survive; size is a long so byte counts beyond the
     * int range fit.
     */
    public double duration; // 0,
    public long size; // 1179643,
    // "mediaType": null,
    public List<NamedDto> categories;
    public String fileType; // "cnd.field.evidence.video_type_unknown",
    public boolean sensitive; // false,
    public List<TagDto> tags;
    public List<TextNoteDto> notes;
    // "thumbnails": null,
    public String deletionTime; // "2022-03-01T18:47:17Z",
    public List<LocationDto> location;
    // "audioTranscript": null,
    public MetadataDto metadata;
    public String sourceChannel; // "WebEntry",
    public String storageTier; // "File",
    public String contentType; // "video/x-msvideo",
    //"uploadContext": null,
    public List<String> evidenceCaseIds;
    public String humanReadableReferenceNumber; // "22-000007",
    public int restrictionLevel; // 1
}
