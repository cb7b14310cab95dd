/*
 * Holds the export progress of one video or asset file inside an ExportRecording. Each entry
 * starts in WAITING_FOR_DATA, and the two update methods can move it only out of that state. An
 * eligible video goes to READY_FOR_EXPORT; an asset with okay content goes to READY_FOR_EXPORT or
 * EXPORT_UNSUPPORTED depending on its file extension. Any later state is set from outside through
 * setState, and equality rests on the file id alone.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.export.CCVaultExportFileType;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

@Embeddable
@Access(AccessType.PROPERTY)
public class ExportRecordingVideoFile implements Serializable {

    private static final long serialVersionUID = -5652430996442044877L;

    public enum ExportRecordingFileState {
        WAITING_FOR_DATA, READY_FOR_EXPORT, QUEUED_FOR_EXPORT, EXPORTED, EXPORT_CANCELLED, EXPORT_FAILED,
        EXPORT_UNSUPPORTED
    }

    private Long videoFileId;
    private int index;
    /**
     * ExportRecording.update requires at least one entry with this flag set before the recording
     * can leave WAITING_FOR_DATA.
     */
    private boolean endOfRecording;
    private ExportRecordingFileState state = ExportRecordingFileState.WAITING_FOR_DATA;
    private boolean multi;

    public ExportRecordingVideoFile() {
    }

    /**
     * A null end-of-recording flag on the VideoFile counts as false.
     */
    public ExportRecordingVideoFile(VideoFile videoFile) {
        this.videoFileId = videoFile.getId();
        this.index = videoFile.getIndex();
        this.endOfRecording = videoFile.isEndOfRecording() != null && videoFile.isEndOfRecording();
        this.multi = videoFile.isMultiFile();
    }

    /**
     * Assets take index 0, never end a recording, and keep multi false.
     */
    public ExportRecordingVideoFile(AssetFile videoFile) {
        this.videoFileId = videoFile.getId();
        this.index = 0;
        this.endOfRecording = false;
    }

    /**
     * Once the entry has left WAITING_FOR_DATA, later calls change nothing, the end flag included,
     * and simply return the state. While the entry is waiting, an ineligible video stays waiting
     * so a later call can try again.
     */
    public ExportRecordingFileState update(VideoFile videoFile) {
        if (state == ExportRecordingFileState.WAITING_FOR_DATA) {
            this.endOfRecording = videoFile.isEndOfRecording() != null && videoFile.isEndOfRecording();
            if (RecordingExportLogic.videoIsEligibleForExport(videoFile)) {
                state = ExportRecordingFileState.READY_FOR_EXPORT;
            }
        }
        return state;
    }

    public ExportRecordingFileState update(AssetFile videoFile) {
        if (state == ExportRecordingFileState.WAITING_FOR_DATA) {
            this.endOfRecording = false;
            if (videoFile.isContentOkay()) {
                state = getAssetFileExportReadyState(videoFile);
            }
        }
        return state;
    }

    /**
     * Example: a name ending in .mp4 yields the extension mp4, which is looked up as a file type
     * and then checked for export support.
     */
    ExportRecordingFileState getAssetFileExportReadyState(AssetFile videoFile) {
        String ext = FilenameUtils.getExtension(videoFile.getName());
        CCVaultExportFileType type = CCVaultExportFileType.fromExt(ext);
        if (!RecordingExportLogic.isFileTypeSupportedForExport(type)) {
            return ExportRecordingFileState.EXPORT_UNSUPPORTED;
        }
        return ExportRecordingFileState.READY_FOR_EXPORT;
    }

    public void setVideoFileId(Long videoFileId) {
        this.videoFileId = videoFileId;
    }

    @Column(nullable = false)
    public Long getVideoFileId() {
        return videoFileId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Column(name = "video_file_index", nullable = false)
    public int getIndex() {
        return index;
    }

    public void setEndOfRecording(boolean endOfRecording) {
        this.endOfRecording = endOfRecording;
    }

    @Column(nullable = false)
    public boolean isEndOfRecording() {
        return endOfRecording;
    }

    public void setState(ExportRecordingFileState state) {
        this.state = state;
    }

    @Column(nullable = false)
    public ExportRecordingFileState getState() {
        return state;
    }

    @Column(nullable = false)
    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /**
     * Compares only videoFileId, so entries for the same file are equal whatever their state or
     * flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExportRecordingVideoFile that = (ExportRecordingVideoFile) o;
        return Objects.equals(videoFileId, that.videoFileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(videoFileId);
    }

}
