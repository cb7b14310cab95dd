/*
 * Persists a time-bounded clip cut from one device's recorded video files, with notes, annotation
 * JSON, bookmark JSON, chosen audio and video stream indices and an export tracking status, as a
 * Hibernate entity mapped through its getters. The ordered video file list drives most derived
 * values: recording identifier and start time, media type, codecs, names, owner, availability and
 * merged custom field values come from the first, the last or all files. getNewClipChanges and
 * getClipChanges compare clips and record readable change lines and bit flags in IncidentChanges.
 * update then copies another clip's values and uses those flags to decide whether the export
 * status resets.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.PssFileTypeCategory;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.metadata.IncidentVideoClipMetadata;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.VideoFileUtils;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.DateRange;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * Represents a clip of video.
 */
@Entity
@Table(indexes = {
    @Index(name = "incident_video_clip_incident_id", columnList = "incident_id"),
    @Index(name = "incident_video_clip_idx", columnList = "device_id, recordingIdentifier, recordingStartTimeStamp")
})
public class IncidentVideoClip extends SerializableHibernateEntity implements Comparable<IncidentVideoClip>, VideoCustomFieldHolder {
    // Annotation config JSON holding one rectangle with redaction effect METADATA and a single
    // keyframe at time 0; the coordinates and sizes read as fractions of the frame.
    public static final String DEFAULT_METADATA_ANNOTATION = "{\"type\":\"VIDEO_REDACTION\",\"shape\":\"RECTANGLE\",\"redactionEffect\":\"METADATA\", \"keyFrames\":[{\"time\":0,\"x\":0.01,\"y\":0.9299999999999999,\"width\":0.64,\"height\":0.05,\"isEased\":true,\"isTerminal\":false}]}";
    
    // Create and drop SQL for an index on the join table's video_file_id column; the @Table
    // indexes above cover only this entity's own table, not incident_video_clip_file.
    public static final DialectAwareSimpleAuxiliaryDatabaseObject DB_INDEX1 = new DialectAwareSimpleAuxiliaryDatabaseObject(
            "create index incident_video_clip_file_video_file_id on incident_video_clip_file (video_file_id)",
            "drop index incident_video_clip_file_video_file_id on incident_video_clip_file");

    
    // Same kind of create/drop pair, indexing the join table's incident_video_clip_id column so
    // the files of one clip can be found without a full scan.
    public static final DialectAwareSimpleAuxiliaryDatabaseObject DB_INDEX2 = new DialectAwareSimpleAuxiliaryDatabaseObject(
            "create index incident_video_clip_file_incident_video_clip_id on incident_video_clip_file (incident_video_clip_id)",
            "drop index incident_video_clip_file_incident_video_clip_id on incident_video_clip_file");

    
    
    private static final long serialVersionUID = 1032620145795863310L;
    
    /**
     * Compares two IncidentVideoClip items based on their startTimestamp values.
     * null values always compare as less than anything else.
     */
    public static final Comparator<IncidentVideoClip> startTimestampComparator = (o1, o2) -> {
        if (o1 == null && o2 == null) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }

        if (o2 == null) {
            return 1;
        }

        return o1.startTimeStamp.compareTo(o2.startTimeStamp);
    };

    // Device the clip was cut from; mapped as a lazy, non-nullable many-to-one through getDevice.
    private Device device;
    private Date startTimeStamp;
    private Date endTimeStamp;    
    private String notes;    
    private Date creationTimeStamp;
    private Date editTimeStamp;
    private List<VideoFile> videoFiles;
    private String annotationConfig;
    private String bookmarkConfig;
    // Copied from the first video file by updateRecordingDetails, not set by the main
    // constructor's arguments; it forms part of the device/recording index declared on the table.
    private Date recordingStartTimeStamp;
    // Copied from the first video file together with recordingStartTimeStamp, and null whenever
    // the file list is empty.
    private UUID recordingIdentifier;
    // Selected stream indices; a value other than 0 counts as a stream change when a new clip's
    // changes are recorded.
    private int audioStreamIndex;
    private int videoStreamIndex;
    // Export tracking state; the main constructor turns null into NO, and update resets it to NO
    // when its flags include any of the content-change bits.
    private TrackedExportStatus exportStatus;
    
    // Main constructor that all the others delegate to; the file list is copied into a new
    // ArrayList, so later edits to the caller's list don't reach this clip, and a null list
    // becomes an empty one.
    public IncidentVideoClip(Device device, Date startTimeStamp, Date endTimeStamp, String notes,  
            String annotationConfig, String bookmarkConfig, Date creationTimeStamp, Date editTimeStamp, List<VideoFile> videoFiles, int audioStreamIndex, int videoStreamIndex, TrackedExportStatus exportStatus) {
        this.device = device;
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
        this.notes = notes;        
        this.annotationConfig = annotationConfig;
        this.bookmarkConfig = bookmarkConfig;
        this.creationTimeStamp = DateUtil.copy(creationTimeStamp);
        this.editTimeStamp = DateUtil.copy(editTimeStamp);
        if (videoFiles == null) {
            this.videoFiles = new ArrayList<>();
        } else {
            this.videoFiles = new ArrayList<>(videoFiles);
        }
        this.audioStreamIndex = audioStreamIndex;
        this.videoStreamIndex = videoStreamIndex;
        
        // A null export status becomes NO, so the @NotNull getter has a value even when metadata
        // lacks one.
        this.exportStatus = exportStatus == null ? TrackedExportStatus.NO : exportStatus;

        // Must run after videoFiles is assigned, since it reads the first file to fill the
        // recording identifier and start time.
        updateRecordingDetails();
    }
    
    public IncidentVideoClip(Device device, Date startTimeStamp, Date endTimeStamp, List<VideoFile> videoFiles, int audioStreamIndex, int videoStreamIndex) {
        this(device, startTimeStamp, endTimeStamp, null, null, null, DateUtil.getNow(), null, videoFiles, audioStreamIndex, videoStreamIndex, TrackedExportStatus.NO);
    }
    
    // Builds a clip from a clip buffer's time range and the files that are part of it, then copies
    // bookmarks found on those files into this clip's bookmark JSON.
    public IncidentVideoClip(VideoFileClipBuffer clip, UiBundle.Accessor serverBundle, int audioStreamIndex, int videoStreamIndex) {
       this(clip.getClipStartVideo().getDevice(), clip.getClipStart(), clip.getClipEnd(), null, null, null, DateUtil.getNow(), null, clip.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP), audioStreamIndex, videoStreamIndex, TrackedExportStatus.NO);
       
        for (VideoFile vf : clip.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
            if (StringUtil.isNotEmpty(vf.getBookmarkConfig())) {
                List<VideoBookmarkConfig> videoBookmarks = VideoBookmarkConfig.fromJson(vf.getBookmarkConfig());
                for (VideoBookmarkConfig vfBookmark : videoBookmarks) {
                    // Skips bookmarks whose post or recording flag is TRUE; a null flag counts as
                    // false, so such bookmarks are copied.
                    if (!Boolean.TRUE.equals(vfBookmark.post) && !Boolean.TRUE.equals(vfBookmark.recording)) {
                        BookmarkConfig ibookmark = BookmarkConfig.fromVideoBookmark(vfBookmark, vf, serverBundle);
                        // Each call parses, appends to, re-sorts and re-serializes bookmarkConfig,
                        // so the result stays ordered by BookmarkConfig.COMPARATOR however many
                        // files add bookmarks.
                        addBookmark(ibookmark);
                    }
                }
            }
        }
    }

    // Copy constructor; dates and the file list are copied, while the device, strings and
    // VideoFile elements are shared with the source.
    public IncidentVideoClip(IncidentVideoClip clip) {
        this(clip.device, DateUtil.copy(clip.startTimeStamp), DateUtil.copy(clip.endTimeStamp), clip.notes, clip.annotationConfig, clip.bookmarkConfig, DateUtil.copy(clip.creationTimeStamp),
          DateUtil.copy(clip.editTimeStamp), new ArrayList<>(clip.getVideoFiles()), clip.getAudioStreamIndex(), clip.getVideoStreamIndex(), clip.exportStatus);
        // The id is carried over, so the copy stands for the same persisted row.
        this.id = clip.id;
        // Overrides the values that updateRecordingDetails just derived from the first file with
        // the source clip's stored ones, which can differ if the source's were set directly.
        setRecordingIdentifier(clip.getRecordingIdentifier());
        setRecordingStartTimeStamp(DateUtil.copy(clip.getRecordingStartTimeStamp()));
    }
    
    // Rebuilds a clip from stored metadata with an empty file list, so recording details start
    // null until files are set.
    public IncidentVideoClip(Device device, IncidentVideoClipMetadata metadata) {
        this(device, metadata.getStartTimeStamp(), metadata.getEndTimeStamp(), metadata.getNotes(), metadata.getAnnotationConfig(), metadata.getBookmarkConfig(), metadata.getCreationTimeStamp(),
          metadata.getEditTimeStamp(), null, metadata.getAudioStreamIndex(), metadata.getVideoStreamIndex(), metadata.getExportStatus());
    }
    
    //for Hibernate
    protected IncidentVideoClip() {
    }
    
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    public Device getDevice() {
        return device;
    }
    
    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getStartTimeStamp() {
        return startTimeStamp;
    }
    
    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getEndTimeStamp() {
        return endTimeStamp;
    }
    
    @JdbcTypeCode(Types.CLOB)
    public String getNotes() {
        return notes;
    }
    
    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEditTimeStamp() {
        return editTimeStamp;
    }
    
    @Temporal(TemporalType.TIMESTAMP)
    public Date getRecordingStartTimeStamp() {
        return recordingStartTimeStamp;
    }
    
    @NotNull
    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }
    
    @NotNull
    public int getVideoStreamIndex() {
        return videoStreamIndex;
    }

    // Records an added clip: one "added" line plus a flag word that always starts with bit 0x01
    // and gains bits for the content that differs from a plain cut.
    public void getNewClipChanges(IncidentChanges incidentChanges) {
        List<String> changes = new ArrayList<>();
        int mods = 1;

        changes.add("added " + this);
        // Evaluates as isEmpty OR (first file not timeless AND (start differs OR end differs by
        // more than 1 ms)); e.g. a last file ending at 10:00:05.000 with a clip end at
        // 10:00:05.001 is still treated as an untrimmed range.
        if (videoFiles.isEmpty() || (!videoFiles.get(0).isTimeless()) && (!DateUtil.areEqual(videoFiles.get(0).getStartTimeStamp(), startTimeStamp)
                || (Math.abs(videoFiles.get(videoFiles.size()-1).getEndTimeStamp().getTime() - endTimeStamp.getTime()) > 1))) {
            mods |= 0x08;
        }
        if (!StringUtil.isEmpty(notes)) {
            mods |= 0x10;
        }
        // Both stream indices set the same 0x80 bit, so a non-zero audio and video index together
        // still give one flag.
        if (audioStreamIndex != 0) {
            mods |= 0x80;
        }
        if (videoStreamIndex != 0) {
            mods |= 0x80;
        }
        // An empty JSON object is normalized to null on this clip itself, which also changes the
        // annotation config it stores.
        if (StringUtil.areEqual(annotationConfig, "{}")) {
            annotationConfig = null;
        }
        if (StringUtil.isNotEmpty(annotationConfig)) {
            AnnotationConfig annoConfig = AnnotationConfig.parse(annotationConfig);
            // A parsed config that couldBeDefaultForClip reports as default for these files adds
            // no 0x40 flag; a null parse result adds none either.
            if (annoConfig != null && !annoConfig.couldBeDefaultForClip(videoFiles)) {
                mods |= 0x40;
            }
        }

        for (String change : changes) {
            incidentChanges.add(change);
        }
        // Always registers the clip, since mods is at least 0x01.
        incidentChanges.addClip(this, mods);
    }
    
    // Compares this stored clip with newClip, adds one readable line per difference and a flag bit
    // per kind of change, writes the bits into modFlags and returns whether any line was added.
    // Bits set here: 0x04 clone, 0x08 time range or files, 0x10 notes, 0x20 bookmarks, 0x40
    // annotation, 0x80 streams.
    public boolean getClipChanges(IncidentVideoClip newClip, boolean clone, IncidentChanges incidentChanges, AtomicInteger modFlags) {
        int mods = 0;
        List<String> changes = new ArrayList<>();

        if (clone) {
            mods |= 0x04;
            changes.add("cloned from " + this);
        }

        
        // Both start and end edits set the same 0x08 bit, giving one bit for any range change.
        if (!DateUtil.areEqual(newClip.startTimeStamp, startTimeStamp)) {
            changes.add("edited clip start time");
            mods |= 0x08;
        }
        if (!DateUtil.areEqual(newClip.endTimeStamp, endTimeStamp)) {
            changes.add("edited clip end time");
            mods |= 0x08;
        }
        // Null and empty notes compare equal because both sides pass through nonNull first.
        if (!StringUtil.areEqual(StringUtil.nonNull(newClip.notes), StringUtil.nonNull(notes))) {
            changes.add("edited clip notes");
            mods |= 0x10;
        }
        String oldAnnotationConfig = this.annotationConfig;
        // Only configs shorter than 150 characters are parsed; when they parse as empty they count
        // as no config, so a stored empty config and a null new config are not reported as a
        // change.
        if (oldAnnotationConfig != null && oldAnnotationConfig.length() < 150) {
            try {
                AnnotationConfig ac = AnnotationConfig.parse(oldAnnotationConfig);
                if (ac.isEmpty()) {
                    oldAnnotationConfig = null; // an empty config counts as no config
                }
            } catch (Throwable e) {
                // pre existing config is invalid, don't try to understand 
            }
        }
        // Normalizes "{}" to null on newClip itself before the comparison, altering the passed
        // clip's state.
        if (StringUtil.areEqual(newClip.annotationConfig, "{}")) {
            newClip.annotationConfig = null;
        }

        // With an old config of null and a new non-empty one the line reads "added redaction"; the
        // reverse reads "removed redaction"; any other difference reads "edited redaction".
        if (!StringUtil.areEqual(newClip.annotationConfig, oldAnnotationConfig)) {
            if (StringUtil.isEmpty(oldAnnotationConfig) && StringUtil.isNotEmpty(newClip.annotationConfig)) {
                changes.add("added redaction");
            } else if (StringUtil.isNotEmpty(oldAnnotationConfig) && StringUtil.isEmpty(newClip.annotationConfig)) {
                changes.add("removed redaction");
            } else {
                changes.add("edited redaction");
            }
            mods |= 0x40;
        }
        
        if (newClip.getAudioStreamIndex() != getAudioStreamIndex()) {
            changes.add("changed audio stream");
            mods |= 0x80;
        }
        if (newClip.getVideoStreamIndex() != getVideoStreamIndex()) {
            changes.add("changed video stream");
            mods |= 0x80;
            // Uses the normalized old config: if any of its annotations is video-based, a video
            // stream switch also sets the annotation bit 0x40.
            if (streamSelectRequiresUnredact(oldAnnotationConfig, true)) {
                mods |= 0x40;
            }
        }
        
        if (!StringUtil.areEqual(newClip.bookmarkConfig, this.bookmarkConfig)) {
            changes.add("edited bookmarks");
            mods |= 0x20;
        }
        // File list differences set 0x08 with their own line only when no time edit has set it, so
        // a trimmed range does not add a second line.
        if (!getVideoFiles().equals(newClip.videoFiles) && ((mods & 0x08) == 0)) {
            changes.add("edited clip start/end time");
            mods |= 0x08;
        }
        // An export status difference adds a line but no flag bit, so it alone leaves mods at 0
        // and update then copies the status across.
        if (newClip.exportStatus != this.exportStatus) {
            changes.add("edited export status");
        }
        if (!changes.isEmpty()) {
            for (String change : changes) {
                incidentChanges.add(change);
            }
            // when cloning, the changes are recorded against the new clip
            IncidentVideoClip modifiedClip = clone ? newClip : this;
            // When cloning, the change is filed under newClip rather than the source clip.
            incidentChanges.addClip(modifiedClip, mods);
        }
        
        // modFlags is set even when nothing changed, so callers always get this call's bits, 0 in
        // that case.
        modFlags.set(mods);
        return !changes.isEmpty();
    }
    
    // Returns true only for a video stream selection on a config holding at least one annotation
    // whose isVideo is true; an empty config, an audio selection or a config that fails to parse
    // gives false.
    public static boolean streamSelectRequiresUnredact(String annoConfig, boolean isVideoSelect) {
        if (isVideoSelect && StringUtil.isNotEmpty(annoConfig)) {
            try {
                AnnotationConfig.Annotation[] annos = AnnotationConfig.parse(annoConfig).annotations;
                return annos != null && Arrays.stream(annos).anyMatch(IncidentVideoClip::annoConflictsWithVideoStreamSelect);
            } catch (Throwable e) {
                // an invalid config is treated as not requiring unredaction
            }
        }
        return false;
    }

    private static boolean annoConflictsWithVideoStreamSelect(AnnotationConfig.Annotation a) { return a.isVideo(); }
    
	// Copies another clip's range, notes, configs, stream indices and, when they differ, its file
	// list into this instance, then sets timestamps and export status; mods is the flag word from
	// getClipChanges.
	public void update(IncidentVideoClip clip, boolean copyEditTimeFromSource, int mods) {
        startTimeStamp = clip.startTimeStamp;
        endTimeStamp = clip.endTimeStamp;
        notes = clip.notes;        
        this.annotationConfig = clip.annotationConfig;
        this.bookmarkConfig = clip.bookmarkConfig;
        // The file list is replaced in place, keeping this clip's list instance, and recording
        // details are re-derived only when the contents actually changed.
        if (!getVideoFiles().equals(clip.videoFiles)) {
            getVideoFiles().clear();
            getVideoFiles().addAll(clip.videoFiles);
            updateRecordingDetails();
        }
        if (copyEditTimeFromSource) {
            // when updating a clip with data from another, also copy the other clip's edit timestamp
            creationTimeStamp = clip.creationTimeStamp;
            editTimeStamp = clip.editTimeStamp;
        } else {
            // when updating a clip with locally modified data, mark the edit timestamp
            editTimeStamp = DateUtil.getNow();
        }
        this.audioStreamIndex = clip.audioStreamIndex;
        this.videoStreamIndex = clip.videoStreamIndex;
        
        // range, notes, bookmark, redaction or track changes invalidate the export status
        if ((mods & 0xf8) != 0)
            exportStatus = TrackedExportStatus.NO;
        else
            exportStatus = clip.exportStatus;
    }
    
    // Keeps the recording identifier and start time in step with the first file, or clears both
    // when the list is empty.
    private void updateRecordingDetails() {
        if (videoFiles.isEmpty()) {
            recordingStartTimeStamp = null;
            recordingIdentifier = null;
        } else {
            // get details from the first video in the clip - they should be the same for all clips
            VideoFile videoFile = videoFiles.get(0);
            recordingStartTimeStamp = videoFile.getRecordingStartTimeStamp();
            recordingIdentifier = videoFile.getRecordingIdentifier();
        }
    }
    
    @Transient
    public Pair<Device, Range<Long>> getClipIdentifier() {
        // Pairs the device with the clip's millisecond start and end; both timestamps must be
        // non-null.
        return Pair.of(device, new Range<>(startTimeStamp.getTime(), endTimeStamp.getTime()));
    }

    // for hibernate
    protected void setDevice(Device device) {
        this.device = device;
    }
    
    // for hibernate
    protected void setStartTimeStamp(Date startTimestamp) {
        this.startTimeStamp = startTimestamp;
    }

    // for hibernate
    protected void setEndTimeStamp(Date endTimestamp) {
        this.endTimeStamp = endTimestamp;
    }
    
    public void setNotes(String notes) {
        this.notes = notes;
    }
    
    public void setEditTimeStamp(Date timeStamp) {
        this.editTimeStamp = timeStamp;
    }
    
    public void setCreationTimeStamp(Date timeStamp) {
        this.creationTimeStamp = timeStamp;
    }

    // for hibernate
    public void setRecordingStartTimeStamp(Date recordingStartTimeStamp) {
        this.recordingStartTimeStamp = recordingStartTimeStamp;
    }
    
    public void setAudioStreamIndex(int index) {
        this.audioStreamIndex = index;
    }
    
    public void setVideoStreamIndex(int index) {
        this.videoStreamIndex = index;
    }
    
    // Lazy many-to-many through the incident_video_clip_file join table; the idx order column
    // keeps files in list order across saves and loads.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "incident_video_clip_file",
            joinColumns = @JoinColumn(name = "incident_video_clip_id", nullable = false),
            inverseJoinColumns = @JoinColumn(name = "video_file_id", nullable = false)
            )
    @OrderColumn(name = "idx", nullable = false)
    public List<VideoFile> getVideoFiles() {
        return videoFiles;
    }
    
    // for hibernate
    protected void setVideoFiles(List<VideoFile> videoFiles) {
        this.videoFiles = videoFiles;
        updateRecordingDetails();
    }

    @JdbcTypeCode(Types.CLOB)
    public String getBookmarkConfig() {
        return bookmarkConfig;
    }
    
    public void setBookmarkConfig(String bookmarkConfig) {
        this.bookmarkConfig = bookmarkConfig;
    }
    
    @JdbcTypeCode(Types.CLOB)
    public String getAnnotationConfig() {
        return annotationConfig;
    }

    public void setAnnotationConfig(String newConfig) {
        this.annotationConfig = newConfig;
    }

    @NotNull
    public TrackedExportStatus getExportStatus() {
        return exportStatus;
    }
    
    public void setExportStatus(TrackedExportStatus exportStatus) {
        this.exportStatus = exportStatus;
    }

    @Override
    public String toString() {
        // Uses the Date and Device toString forms; getNewClipChanges and getClipChanges embed this
        // text in their change lines.
        return String.format("VideoClip: Device=(%s), Range=%s-%s, Comment='%s'", device, startTimeStamp, endTimeStamp, notes);
    }

    @Override
    public int compareTo(IncidentVideoClip o) {
        return startTimestampComparator.compare(this, o);
    }
    
    
    /**
     * Compares this IncidentVideoClip range with another.  This IncidentVideoClip
     * range is considered to overlap a given IncidentVideoClip range if they have
     * any time instances in common or touch.
     *
     * @param clip the clip whose range is checked against this range.
     * @return true if the ranges overlap or touch.
     */
    @Transient
    public boolean overlaps(IncidentVideoClip clip) {
        assert clip != null;
        // Touching counts as overlap: a clip ending at 10:00 and one starting at 10:00 return
        // true.
        return DateRange.rangesOverlapOrTouch(startTimeStamp, endTimeStamp, clip.startTimeStamp, clip.endTimeStamp);
    }
    
    @Transient
    public static boolean rangesAreEqual(IncidentVideoClip o1, IncidentVideoClip o2) {
        assert o1 != null;
        assert o2 != null;
        return DateRange.rangesAreEqual(o1.startTimeStamp, o1.endTimeStamp, o2.startTimeStamp, o2.endTimeStamp);
    }
    
    @Transient
    public IncidentVideoClip filterExcessVideoFiles() {
        // Trims the file list in place and returns this, so the call can be chained.
        VideoFileUtils.cleanListFromExtraVideoClips(this, getVideoFiles());
        return this;
    }
    
    @Transient
    public boolean isEquivalentTo(IncidentVideoClip clip) {
        // Milliseconds are dropped before comparing, so starts of 10:00:00.400 and 10:00:00.900
        // count as equal; the devices must also be equal.
        return DateUtil.areEqual(DateUtil.truncateMilliseconds(getStartTimeStamp()), DateUtil.truncateMilliseconds(clip.getStartTimeStamp())) &&
               DateUtil.areEqual(DateUtil.truncateMilliseconds(getEndTimeStamp()), DateUtil.truncateMilliseconds(clip.getEndTimeStamp())) &&
                getDevice().equals(clip.getDevice());        
    }    
    
    @Override
    @Transient    
    public PssUserOrGroup getOperator() {
        // The operator is taken from the first file only; an empty or null list yields null.
        if (videoFiles != null && videoFiles.size() > 0) {
            VideoFile vf =  videoFiles.get(0);
            return vf.getOperator();
        }
        return null;
    }
    
    @Transient
    public void addBookmark(BookmarkConfig bookmark) {
        // Assumes fromJson returns a list that allows add; the updated list is sorted and written
        // back as JSON.
        List<BookmarkConfig> bookmarks = BookmarkConfig.fromJson(this.bookmarkConfig);
        bookmarks.add(bookmark);
        Collections.sort(bookmarks, BookmarkConfig.COMPARATOR);
        this.bookmarkConfig = BookmarkConfig.toJson(bookmarks);            
    }    
    
    @Transient
    public PssFileTypeCategory getCategory() {
        // Category and media type come from the first file; an empty clip reports OTHER.
        if (videoFiles.isEmpty()) {
            return PssFileTypeCategory.OTHER;
        }
        return videoFiles.get(0).getFileType().getCategory();         
    }
    
    @Override
    @Transient
    public VideoFileMediaType getMediaType() {
        if (videoFiles.isEmpty()) {
            return VideoFileMediaType.OTHER;
        }
        return videoFiles.get(0).getMediaType();    
    }    
    
    @Transient
    public boolean isVideoMediaType() {
        return getMediaType() == VideoFileMediaType.VIDEO;
    }    
    
    @Transient
    public SimpleTransformMatrix getTransform() {
        // No config, or one that parses to null, yields the identity transform.
        if (StringUtil.isEmpty(annotationConfig)) {
            return SimpleTransformMatrix.IDENT;
        }
        
        AnnotationConfig ac = AnnotationConfig.parse(annotationConfig);
        return ac == null ? SimpleTransformMatrix.IDENT : ac.getTransform();    		
    }
    
    @Override
    @Transient
    public Map<CustomField, Variant> getProperties() {
        // fields with differing values across files are tracked in conflicts and left out of the result
        Set<CustomField> conflicts = new HashSet<>();
        Map<CustomField, Variant> mergedProperties = new HashMap<>();
        for (VideoFile file: getVideoFiles()) {
            file.getProperties().forEach((f, v) -> {
                if (f.isEmpty(v)) {
                    return; // skip empty values
                }
                Variant existing = mergedProperties.get(f);
                if (existing == null) {
                    // Field was not seen earlier, so it could be added. It will be removed when a conflict is detected
                    if (!conflicts.contains(f)) {
                        mergedProperties.put(f, v);
                    }
                }
                // Field already seen, check if it has an equal or conflicting value
                else if (!f.areEqual(existing, v)) {
                    // remove existing value, the field will not be present in the merged set
                    mergedProperties.remove(f);
                    // add to the conflicts set so that the field is ignored if it occurs again in another file.
                    conflicts.add(f);
                }
            });
        }
        return mergedProperties;
    }
    
    @Override
    @Transient
    public Variant getDerivedValue(CustomField f) {
        // Reads the first file before the switch, so this needs at least one video file even for
        // CREATION_TIME.
        VideoFile firstClip = videoFiles.get(0);
        switch (f.getFieldType()) {
            case CREATION_TIME:
                return Variant.timestamp(getStartTimeStamp());
            case OWNER:
                // Falls back to the operator's text when the first file has no owner.
                return Variant.text(firstClip.getOwner() == null ? getOperator().toString() : firstClip.getOwner().toString());
            case SIGNATURE:
                return Variant.text(firstClip.getUrn());
            case UPDATE_TIME:
                return Variant.timestamp(getEditTimeStamp());
            case USER_DEFINED:
                // User-defined fields hold stored values, so asking to derive one is rejected.
                throw new IllegalArgumentException("Should not call getDerivedValue for a non-derived field.");
            default:
                throw new UnsupportedOperationException("Cannot derive value for field type " + f);
        }
    }
    
    @Override
    @Transient
    public Date getCfDeletionTimeStamp() {
        // Returns the first non-null deletion request time in list order, not the earliest one.
        return videoFiles.stream().map(VideoFile::getDeletionRequestTimeStamp).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    @Transient
    public boolean isRestricted() {
        // A clip is restricted if any one of its files is.
        return videoFiles.stream().anyMatch(VideoFile::isRestricted);
    }
    
    @Override
    @Transient
    public int getVideoCodec() {
        if (videoFiles.isEmpty()) {
            return -1;
        }
        // Video codec comes from the first file, while the audio codec below comes from the last;
        // -1 marks an empty clip.
        return videoFiles.get(0).getVideoCodec();
    }

    @Override
    @Transient
    public int getAudioCodec() {
        if (videoFiles.isEmpty()) {
            return -1;
        }
        return videoFiles.get(videoFiles.size() - 1).getAudioCodec();
    }

    @Override
    @Transient
    public String getUrn() {
        if (videoFiles.isEmpty()) {
            return "";
        }
        return videoFiles.get(0).getUrn();
    }

    @Override
    @Transient
    public int getFrameWidth() {
        // Largest width over all files, 0 when there are none; the height below is computed the
        // same way.
        return videoFiles.stream().map(VideoFile::getFrameWidth).mapToInt(Integer::intValue).max().orElse(0);
    }

    @Override
    @Transient
    public int getFrameHeight() {
        return videoFiles.stream().map(VideoFile::getFrameHeight).mapToInt(Integer::intValue).max().orElse(0);
    }

    @Override
    @Transient
    public double getDurationInSeconds() {
        // Sums every file's full duration, not the clip's start-to-end span.
        return videoFiles.stream().map(VideoFile::getDurationInSeconds).mapToDouble(Double::doubleValue).sum();
    }

    @Override
    @Transient
    public String getName() {
        if (videoFiles.isEmpty()) {
            return "";
        }
        return videoFiles.get(0).getName();
    }

    @Override
    @Transient
    public String getOriginalName() {
        if (videoFiles.isEmpty()) {
            return "";
        }
        return videoFiles.get(0).getOriginalName();
    }

    @Override
    @Transient
    public PssUserOrGroup getOwner() {
        if (videoFiles.isEmpty()) {
            return null;
        }
        return videoFiles.get(0).getOwner();
    }

    @Override
    @Type(UuidUserType.class)
    public UUID getRecordingIdentifier() {
        return this.recordingIdentifier;
    }
    public void setRecordingIdentifier(UUID recordingIdentifier) {
        this.recordingIdentifier = recordingIdentifier;
    }

    @Override
    @Transient
    public boolean isAvailable() {
        // The empty check is needed because allMatch on an empty stream returns true; without it
        // an empty clip would report as available.
        if (videoFiles.isEmpty()) {
            return false;
        }
        return videoFiles.stream().allMatch(VideoFile::isAvailable);
    }

    @Override
    @Transient
    public boolean isLocal() {
        // Same empty guard as isAvailable, for the same allMatch reason.
        if (videoFiles.isEmpty()) {
            return false;
        }
        return videoFiles.stream().allMatch(VideoFile::isLocal);
    }

    @Override
    @Transient
    public boolean isBookmarked() {
        // Unlike the two checks above, this needs only one bookmarked file.
        if (videoFiles.isEmpty()) {
            return false;
        }
        return videoFiles.stream().anyMatch(VideoFile::isBookmarked);
    }

    @Override
    @Transient
    public Date getDownloadTimeStamp() {
        // This clip type always reports no download time.
        return null;
    }
}
