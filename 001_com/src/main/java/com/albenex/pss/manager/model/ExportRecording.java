/*
 * Tracks one device recording as it moves through export, keeping per-file progress in a map of
 * ExportRecordingVideoFile entries keyed by file id. update folds each incoming VideoFile, and the
 * asset files of a multi-file video, into that map. It can also move the stored state from
 * WAITING_FOR_DATA to VIDEOS_READY_FOR_EXPORT. calculateExportState derives a state afresh from
 * the file states, the evidence id and the two completion timestamps, and leaves the stored state
 * unchanged. The persistence mapping is declared on the getters, so the provider reads and writes
 * the fields through them.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.annotations.Type;

@Entity
@Table(
    indexes = {
        @Index(name = "recordings_idx", columnList = "device_id, recordingIdentifier, recordingStartTimeStamp")
    }
)
public class ExportRecording extends SerializableHibernateEntity {

    private static final long serialVersionUID = 3713069703207001527L;

    public enum ExportRecordingState {
        WAITING_FOR_DATA, VIDEOS_READY_FOR_EXPORT,
        EVIDENCE_EVENT_QUEUED,
        EVIDENCE_EVENT_CREATED,
        VIDEOS_QUEUED_FOR_EXPORT,
        EXPORT_COMPLETED,
        EVIDENCE_VIDEOS_EXPORTED,
        EXPORT_CANCELLED,
        EXPORT_FAILED,
        POST_PROCESSING,
        POST_PROCESS_FAILED
    }

    // These sets group states for ExportRecordingFilter.getStates, and each is an immutable
    // Set.of. EVIDENCE_EVENT_QUEUED counts as in progress, while POST_PROCESSING belongs to none
    // of the three sets.
    public static final Set<ExportRecordingState> STATES_SUCCESS = Set.of(ExportRecordingState.EXPORT_COMPLETED);
    public static final Set<ExportRecordingState> STATES_IN_PROGRESS = Set.of(ExportRecordingState.WAITING_FOR_DATA,
        ExportRecordingState.VIDEOS_READY_FOR_EXPORT, ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT,
        ExportRecordingState.EVIDENCE_EVENT_CREATED, ExportRecordingState.EVIDENCE_VIDEOS_EXPORTED,
        ExportRecordingState.EVIDENCE_EVENT_QUEUED);
    public static final Set<ExportRecordingState> STATES_FAILED = Set.of(ExportRecordingState.EXPORT_CANCELLED,
        ExportRecordingState.EXPORT_FAILED, ExportRecordingState.POST_PROCESS_FAILED);

    private String evidenceId;
    private Device device;
    private Date recordingStartTimeStamp;
    private UUID recordingIdentifier;
    private Date createdTimeStamp, createdInEvidenceTimeStamp, completionTimeStamp, evidenceCompletionTimeStamp;
    // New recordings start out waiting. Within this class, only update changes this value, and
    // only from WAITING_FOR_DATA to VIDEOS_READY_FOR_EXPORT; any other change comes through
    // setState.
    private ExportRecordingState state = ExportRecordingState.WAITING_FOR_DATA;
    // Keys are VideoFile ids or AssetFile ids, since both kinds of entry share this one map, and
    // calculateExportState counts every entry.
    private Map<Long, ExportRecordingVideoFile> videoFiles;

    // Starts with an empty map so update can add entries. createdTimeStamp stays null here and
    // must be set before persisting, because its getter is @NotNull.
    public ExportRecording() {
        super();
        videoFiles = new HashMap<>();
    }

    // Seeds the recording from its first VideoFile with a single entry and a creation time of now.
    // Unlike update, it adds no entries for that file's asset files.
    public ExportRecording(VideoFile videoFile) {
        this.device = videoFile.getDevice();
        this.recordingStartTimeStamp = videoFile.getRecordingStartTimeStamp();
        this.recordingIdentifier = videoFile.getRecordingIdentifier();
        this.createdTimeStamp = DateUtil.getNow();
        this.videoFiles = new HashMap<>();
        this.videoFiles.put(videoFile.getId(), new ExportRecordingVideoFile(videoFile));
    }

    // Merges one VideoFile into the recording and returns its entry. A null start time is filled
    // in from the file, and an existing entry is reused rather than replaced, so its state carries
    // over. Example: the recording is WAITING_FOR_DATA, three entries are READY_FOR_EXPORT and the
    // last is marked end of recording; if this file's entry returns READY_FOR_EXPORT, the
    // recording moves to VIDEOS_READY_FOR_EXPORT.
    public ExportRecordingVideoFile update(VideoFile videoFile) {
        if (recordingStartTimeStamp == null) {
            setRecordingStartTimeStamp(videoFile.getRecordingStartTimeStamp());
        }
        ExportRecordingVideoFile ervf = videoFiles.computeIfAbsent(videoFile.getId(),
            vf -> new ExportRecordingVideoFile(videoFile));
        // Each asset of a multi-file video gets its own entry under the asset id, and every call
        // updates it. An asset left in WAITING_FOR_DATA, such as one whose content is not okay,
        // keeps the whole recording waiting.
        if (videoFile.isMultiFile()) {
            for (AssetFile assetFile : videoFile.getFiles()) {
                ExportRecordingVideoFile af = videoFiles.computeIfAbsent(assetFile.getId(),
                    vf -> new ExportRecordingVideoFile(assetFile));
                af.update(assetFile);
            }
        }
        ExportRecordingVideoFile.ExportRecordingFileState vfState = ervf.update(videoFile);
        // All four conditions must hold: the recording is still waiting, this call's file is
        // ready, some entry marks end of recording, and no entry is waiting. Entries in
        // EXPORT_UNSUPPORTED do not block the change.
        if (state == ExportRecordingState.WAITING_FOR_DATA &&
            vfState == ExportRecordingVideoFile.ExportRecordingFileState.READY_FOR_EXPORT &&
            videoFiles.values().stream().anyMatch(ExportRecordingVideoFile::isEndOfRecording) &&
            videoFiles.values().stream()
                .noneMatch(v -> v.getState() == ExportRecordingVideoFile.ExportRecordingFileState.WAITING_FOR_DATA))
        {
            setState(ExportRecordingState.VIDEOS_READY_FOR_EXPORT);
        }
        return ervf;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    // Loaded lazily; device_id is non-null and is part of the table index.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    public Device getDevice() {
        return device;
    }

    public void setRecordingStartTimeStamp(Date recordingStartTimeStamp) {
        this.recordingStartTimeStamp = recordingStartTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getRecordingStartTimeStamp() {
        return recordingStartTimeStamp;
    }

    public void setRecordingIdentifier(UUID recordingIdentifier) {
        this.recordingIdentifier = recordingIdentifier;
    }

    @NotNull
    @Type(UuidUserType.class)
    public UUID getRecordingIdentifier() {
        return recordingIdentifier;
    }

    public void setCreatedTimeStamp(Date createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setState(ExportRecordingState state) {
        this.state = state;
    }

    @NotNull
    public ExportRecordingState getState() {
        return state;
    }

    public void setVideoFiles(Map<Long, ExportRecordingVideoFile> videoFiles) {
        this.videoFiles = videoFiles;
    }

    // Entries are stored as embedded rows in export_recording_video_file, joined on
    // export_recording_id, with the map key kept in the id column.
    @ElementCollection
    @CollectionTable(
        name = "export_recording_video_file",
        joinColumns = @JoinColumn(
            name = "export_recording_id",
            referencedColumnName = "id"
        )
    )
    @MapKeyColumn(name = "id")
    @Column(name = "video_file")
    public Map<Long, ExportRecordingVideoFile> getVideoFiles() {
        return videoFiles;
    }

    @Column(length = 128)
    public String getEvidenceId() {
        return evidenceId;
    }

    public void setEvidenceId(String evidenceId) {
        this.evidenceId = evidenceId;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedInEvidenceTimeStamp() {
        return createdInEvidenceTimeStamp;
    }

    public void setCreatedInEvidenceTimeStamp(Date createdInEvidenceTimeStamp) {
        this.createdInEvidenceTimeStamp = createdInEvidenceTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCompletionTimeStamp() {
        return completionTimeStamp;
    }

    public void setCompletionTimeStamp(Date completionTimeStamp) {
        this.completionTimeStamp = completionTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEvidenceCompletionTimeStamp() {
        return evidenceCompletionTimeStamp;
    }

    public void setEvidenceCompletionTimeStamp(Date evidenceCompletionTimeStamp) {
        this.evidenceCompletionTimeStamp = evidenceCompletionTimeStamp;
    }

    // Derives a state from current data and never writes the state field. It returns null when no
    // entry is exportable, which includes an empty map. Checks run in a fixed priority: completion
    // time, evidence completion time, all exportable entries exported, any queued, any waiting,
    // any ready, some exported, any cancelled, any failed, an evidence id, and otherwise waiting.
    // Example: three exportable entries, two EXPORTED and one EXPORT_FAILED, give 2 of 3 exported
    // with nothing queued, waiting or ready, so the result is VIDEOS_QUEUED_FOR_EXPORT.
    @Transient
    public ExportRecordingState calculateExportState() {
        long totalExportableVideos = videoFiles.values().stream()
            .filter(v -> v.getState() != ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_UNSUPPORTED)
            .count();
        if (totalExportableVideos == 0) {
            return null;
        }
        // Tallies the entries per file state, unsupported ones included. zero is the shared
        // default for states that have no entries.
        AtomicInteger zero = new AtomicInteger();
        Map<ExportRecordingVideoFile.ExportRecordingFileState, AtomicInteger> totals = new HashMap<>();
        videoFiles.values().forEach(v -> {
            AtomicInteger value = totals.computeIfAbsent(v.getState(), t -> new AtomicInteger());
            value.incrementAndGet();
        });

        int exported = totals.getOrDefault(ExportRecordingVideoFile.ExportRecordingFileState.EXPORTED, zero).get();

        if (completionTimeStamp != null) {
            return ExportRecordingState.EXPORT_COMPLETED;
        }
        if (evidenceCompletionTimeStamp != null) {
            return ExportRecordingState.POST_PROCESSING;
        }
        // Compares against the exportable count, so unsupported entries need not be exported for
        // this check to match.
        if (totalExportableVideos == exported) {
            return ExportRecordingState.EVIDENCE_VIDEOS_EXPORTED;
        }
        if (totals.containsKey(ExportRecordingVideoFile.ExportRecordingFileState.QUEUED_FOR_EXPORT)) {
            return ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT;
        }
        if (totals.containsKey(ExportRecordingVideoFile.ExportRecordingFileState.WAITING_FOR_DATA)) {
            return ExportRecordingState.WAITING_FOR_DATA;
        }
        if (totals.containsKey(ExportRecordingVideoFile.ExportRecordingFileState.READY_FOR_EXPORT)) {
            return ExportRecordingState.VIDEOS_READY_FOR_EXPORT;
        }
        if (exported > 0) {
            return ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT;
        }
        if (totals.containsKey(ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_CANCELLED)) {
            return ExportRecordingState.EXPORT_CANCELLED;
        }
        if (totals.containsKey(ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_FAILED)) {
            return ExportRecordingState.EXPORT_FAILED;
        }
        if (evidenceId != null) {
            return ExportRecordingState.EVIDENCE_EVENT_CREATED;
        }
        return ExportRecordingState.WAITING_FOR_DATA;
    }

    // Matches asset file ids as well as VideoFile ids, because both are used as keys.
    public boolean hasVideoFileId(long id) {
        return getVideoFiles().containsKey(id);
    }
}
