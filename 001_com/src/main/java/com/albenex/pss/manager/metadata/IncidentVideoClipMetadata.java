/*
 * Snapshot of one incident video clip. The constructor copies times, notes, annotation and
 * bookmark JSON, stream indexes and export status, gets device metadata from the builder, and
 * records each video file's URN. The transform field is filled only by deserialisation, and
 * getAnnotationConfig merges it into the annotation JSON. addBookmark is package-private;
 * IncidentMetadata.normalizeBookmarks calls it to move incident-level bookmarks onto this clip.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class IncidentVideoClipMetadata {

    private Date                creationTimeStamp;
    private Date                editTimeStamp;
    private int                 audioStreamIndex;
    private int                 videoStreamIndex;
    private Date                startTimeStamp;
    private Date                endTimeStamp;
    private String              notes;
    private String              annotationConfig;
    private String              bookmarkConfig;
    private DeviceMetadata      device;
    /**
     * Never set by the public constructor, so it is null unless deserialised data supplies it.
     */
    private SimpleTransformMatrix transform;
    /**
     * One URN per video file, in the order getVideoFiles returns them.
     */
    private List<String>        videosUrns;
    private TrackedExportStatus exportStatus;
    /**
     * No-arg constructor for deserialisation.
     */
    protected IncidentVideoClipMetadata() {
    }

    public IncidentVideoClipMetadata(IncidentVideoClip videoClip, MetadataBuilder metadataBuilder) {
        creationTimeStamp = videoClip.getCreationTimeStamp();
        editTimeStamp     = videoClip.getEditTimeStamp();
        startTimeStamp    = videoClip.getStartTimeStamp();
        endTimeStamp      = videoClip.getEndTimeStamp();
        notes             = videoClip.getNotes();
        annotationConfig  = videoClip.getAnnotationConfig();
        bookmarkConfig    = videoClip.getBookmarkConfig();
        device            = metadataBuilder.getDeviceMetadata(videoClip.getDevice());
        videosUrns        = new ArrayList<>();
        for (VideoFile vf : videoClip.getVideoFiles()) {
            videosUrns.add(vf.getUrn());
        }
        audioStreamIndex  = videoClip.getAudioStreamIndex();
        videoStreamIndex  = videoClip.getVideoStreamIndex();
        exportStatus      = videoClip.getExportStatus();

    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public Date getEditTimeStamp() {
        return editTimeStamp;
    }

    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    public String getNotes() {
        return notes;
    }

    public String getAnnotationConfig() {
        // There are three cases. With no transform, or the IDENT instance (compared by reference),
        // the stored text is returned unchanged. With existing annotations, they are parsed, their
        // transform is overwritten and they are re-serialised. Otherwise a config is built from
        // the transform alone.
        if (transform == null || transform == SimpleTransformMatrix.IDENT) {
            return annotationConfig;
        } else if (annotationConfig != null) {
            AnnotationConfig ac = AnnotationConfig.parse(annotationConfig);
            ac.transform = transform;
            return ac.toJson();
        } else {
            return AnnotationConfig.fromTransform(transform);
        }
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public String getBookmarkConfig() {
        return bookmarkConfig;
    }

    public List<String> getVideosUrns() {
        return videosUrns;
    }

    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    public int getVideoStreamIndex() {
        return videoStreamIndex;
    }

    /**
     * Parses the current bookmark JSON, adds the new bookmark, sorts with
     * BookmarkConfig.COMPARATOR and writes the whole list back as JSON. Repeated calls therefore
     * keep the stored list sorted.
     */
    void addBookmark(BookmarkConfig bookmark) {
        List<BookmarkConfig> bookmarks = BookmarkConfig.fromJson(bookmarkConfig);
        bookmarks.add(bookmark);
        Collections.sort(bookmarks, BookmarkConfig.COMPARATOR);
        bookmarkConfig = BookmarkConfig.toJson(bookmarks);
    }

    public TrackedExportStatus getExportStatus() {
        // A missing export status reads as NO.
        return exportStatus == null ? TrackedExportStatus.NO : exportStatus;
    }
}
