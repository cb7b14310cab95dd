package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.PssFileTypeCategory;
import com.albenex.pss.manager.metadata.FileDigestMetadata;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.metadata.VideoFileTrustedTimestampMetadata;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.Ternary;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.awt.Dimension;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

@Entity
@Table(
    uniqueConstraints = {
        // identified by name within device
        @UniqueConstraint(columnNames = {"device_id", "name"}),
        // identified by a unique URN for external access
        @UniqueConstraint(columnNames = "urn")
    },
    indexes = {@Index(name = "video_file_urn_idx", columnList = "urn"),
        @Index(name = "video_file_idx", columnList = "device_id, recordingIdentifier, recordingStartTimeStamp"),
        @Index(name = "video_file_owner_idx", columnList = "owner_id, operator_id, device_id, download_location_id, file_space_id, site_id")})
public class VideoFile extends SerializableReplicatableHibernateEntity implements OwnedItem, DeviceFile, VideoCustomFieldHolder {

    // 1 << 20 is 1 MiB (1048576 bytes).
    public static final long VIDEO_FILE_HEADER_SIZE = 1 << 20;
    public static final long VIDEO_FILE_CHOP_PRECISION_MS = (long) (500.0);
    public static final String PSS_MIME_TYPE = "video/x-pss";
    public static final String MP4_MIME_TYPE = "video/mp4";

    // Bit flags combined into the byte burnFlags; all five fit in the low five bits.
    public static final int
        BURN_HARD = (1 << 0),
        BURN_SOFT = (1 << 1),
        BURN_REQUESTED = (1 << 2),
        BURN_METADATA = (1 << 3),
        BURN_SOFT_EXTERNAL_SOURCE = (1 << 4);

    private static final long serialVersionUID = -989945642581753533L;

    private static final Log LOG = Log.makeLog();

    // convenience comparator that orders videos by start timestamp, arbitrarily treating null as earlier than any non-null value for ease of handling
    public static final Comparator<VideoFile> startTimestampComparator = (o1, o2) -> {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        // If either start time is missing, both are compared by name, so the ordering can mix time
        // and name comparisons and may not be transitive over a mixed list.
        if (o1.getStartTimeStamp() == null || o2.getStartTimeStamp() == null) {
            LOG.warn("StartTimeStamps not available - comparing by name");
            return o1.getName().compareTo(o2.getName());
        }
        return o1.getStartTimeStamp().compareTo(o2.getStartTimeStamp());
    };

    // convenience comparator that orders videos by index for video files within the same recording
    public static final Comparator<VideoFile> indexComparator = Comparator.comparingInt(VideoFile::getIndex);

    // comparator for video files within the same recording by recording identifier then index
    public static final Comparator<VideoFile> recordingComparator = Comparator.comparing((VideoFile o) -> o.recordingIdentifier, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparingInt(VideoFile::getIndex);

    /**
     * Device to which this file belongs.
     */
    private Device device;

    /**
     * Name of the video file.
     */
    private String name;

    /**
     * Name as originally downloaded.
     */
    private String originalName;

    /**
     * FileSpace where the file is stored.
     */
    private FileSpace fileSpace;

    /**
     * VDS site that downloaded the video, or null for uploaded video or media imported on Synergy.
     */
    private Basestation site;

    /**
     * Date when the video started recording.
     */
    private Date recordingStartTimeStamp;

    /**
     * Date and time of first frame.
     */
    private Date startTimeStamp;

    /**
     * Date and time of the end of the file.
     */
    private Date endTimeStamp;

    /**
     * How this video file should be burned (if it can be burned).
     */
    private byte burnFlags;

    /**
     * Flag indicating if this file is prerecorded.
     */
    private boolean preRecording;

    /**
     * Flag indicating if this file is routine recording.
     */
    private boolean routineRecording;

    /**
     * The duration of the file, in 90kHz frame ticks.
     */
    private long duration;

    /**
     * Whether this file contains the end of a recording. 
     */
    private Boolean endOfRecording;

    /**
     * If this is a BWT1 device, the operator that did the download.
     */
    private PssUserOrGroup operator;

    /**
     * Whether the content of the download was successfully transferred. Used to verify downloads from legacy BWT-1.
     */
    private boolean contentOkay;

    /**
     * Whether the content of the download was successfully transferred to disk.
     */
    private boolean contentLocal;

    /**
     * Date and time when the content was deleted, or null.
     */
    private Date deletionTimeStamp;

    /**
     * Date and time, if available, when a deletion request was made.
     */
    private Date deletionRequestTimeStamp;

    /**
     * A 16-byte UUID identifier for the recording composed of the basestation ID, recorder number, field
     * trip number, and recording number (4 bytes each respectively), or null if unavailable.
     */
    private UUID recordingIdentifier;

    /**
     * An opaque UUID identifier for the recording. This avoids the need to know the RU number in advance,
     * since it can change when a recorder unit is replaced.
     */
    private UUID mediaUuid;

    /**
     * The index of this file within the recording. This can have any meaning if recordingIdentifier is null, but in
     * any case can be 0 for the first item in the list, so check recordingIdentifier for null first.
     */
    private int index;

    /**
     * The date the file was downloaded by the CS2000 (BWT1) and downloaded into PSS Synergy.
     */
    private Date downloadTimeStamp;

    /**
     * The date the video metadata was last edited (but not the ownership changed)
     */
    private Date editTimeStamp;

    /**
     * The input channel number on the PES or primary input number on the DSS.
     *
     * For synergy-imported files with no recording, this is set to 0.
     */
    private int input;

    /**
     * The number of 90KHz frame clock units per frame for video frames.
     *
     * For files with no video this may have any value.
     */
    private int ticksPerFrame;

    /**
     * If the stream from a DSS contains a Display Aspect Ratio atom (DAR) that differs from square pixels, that aspect ratio here.
     *
     * Resolution-changing video streams carry their own DAR atoms so this is not applicable for media imported from Synergy.
     */
    private VideoDar dar = VideoDar.SQUARE_PIXELS;

    /**
     * Video frame width in the original stream without any display aspect ratio adjustments.
     *
     * For audio-only files this may have any value.
     */
    private int frameWidth;

    /**
     * Video frame height in the original stream without any display aspect ratio adjustments.
     *
     * For audio-only files this may have any value.
     */
    private int frameHeight;

    /**
     * The 2x3 transform matrix used on stored video frames according to BWT1-LOCAL format documentation.
     *
     * For audio-only files this may have any value, for video clips on Synergy this should match the source clip.
     */
    private SimpleTransformMatrix transform = SimpleTransformMatrix.IDENT;

    /**
     * An enumerated value describing the video codec. A value of 0 means no video.
     */
    private int videoCodec;

    /**
     * An enumerated value describing the audio codec. A value of 0 means no audio.
     */
    private int audioCodec;

    /**
     * The prerecording length, in seconds, of the recording, or 0 if there is no prerecording.
     */
    private int prerecordSecs;

    /**
     * The point at which prerecording stopped, in 90kHz ticks, relative to the start of this video. This may be negative if the prerecord video is in an earlier part of
     * the recording. -1 if unknown.
     */
    private long prerecordTransition;

    /**
     * Whether the video has frame loss, or UNKNOWN if the information is not available.
     */
    private Ternary hasFrameLoss;

    /**
     * Whether the audio is acceptable, or UNKNOWN if the information is not available.
     */
    private Ternary hasAcceptableAudio;

    private List<IncidentVideoClip> clips;

    private String urn;

    /**
     * Owner of the item. This user has privileges: - to change ownership - to change levels of access - to delete the item
     */
    private PssUserOrGroup owner;

    /**
     * Privileges for other users.
     */
    private Map<PssUserOrGroup, ShareDetails> shares = new HashMap<>(1);

    /**
     * If true, access is restricted and access control list applies.
     */
    private boolean restricted;

    private String bookmarkConfig;

    private Long size;

    private AuditLocation downloadLocation;

    private Map<CustomField, Variant> properties;

    /**
     * The configuration assigned controlling preparation of this video file.
     */
    private String preparationConfig;

    /**
     * The digests that this video file has, in stored order.
     */
    private List<FileDigest> digests;

    /**
     * The trusted timestamps that this video file has, in stored order.
     */
    private List<VideoFileTrustedTimestamp> trustedTimestamps;

    /**
     * The folder name where the video file is in. Once crystallised, it is not replaced by crystaliseFolder().
     */
    private String folder;

    /**
     * Date when last owner change occurred.
     */
    private Date lastOwnerChangeTime;

    /**
     * The result of the signature verification.
     */
    private SignatureVerificationResultType signatureVerifyResult = SignatureVerificationResultType.NOT_VERIFIED;

    private boolean multiFile;

    private Set<AssetFile> files;

    private String assetInfo;

    private transient AssetInfo parsedAssetInfo;

    private List<VideoFile> sourceVideoFiles;

    /**
     * The number of incidents this video is associated with.
     */
    private Integer incidentCount;

    /**
     * The users access to the file in the context of where it is being retrieved.
     */
    private int userRelationship;

    private DeviceFileDeletionInfo deletionInfo;

    private VideoFile(Device device, String name, String originalName, String urn, FileSpace fileSpace, Date recordingStartTimeStamp, Date startTimeStamp,
        Date endTimeStamp, PssUserOrGroup operator, boolean preRecording, UUID recordingUuid, int index, Date downloadTimeStamp, Date editTimeStamp,
        int input, PssUserOrGroup owner) {
        this.device = device;
        this.name = name;
        // originalName is kept only when it differs from name and is not empty; getOriginalName
        // then falls back to name when it is null.
        this.originalName = (StringUtil.isEmpty(originalName) || StringUtil.areEqual(name, originalName)) ? (null) : (originalName);
        // With no URN supplied, one is derived from device and name, so device must be non-null
        // here.
        this.urn = (urn != null) ? (urn) : (generateUrn(device, name));
        this.fileSpace = fileSpace;
        this.recordingStartTimeStamp = recordingStartTimeStamp;
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
        this.operator = operator;
        this.owner = owner;
        this.preRecording = preRecording;
        this.routineRecording = false;
        this.recordingIdentifier = recordingUuid;
        this.index = index;
        this.downloadTimeStamp = downloadTimeStamp;
        this.editTimeStamp = editTimeStamp;
        this.input = input;
        this.properties = new HashMap<>();
        this.preparationConfig = null;
        this.digests = new ArrayList<>();
        this.trustedTimestamps = new ArrayList<>();
        this.assetInfo = "";
    }

    public VideoFile(Device device, String name, String originalName, Date startTimeStamp, Date endTimeStamp, PssUserOrGroup operator, boolean preRecording,
        UUID recordingUuid, int index, int input, PssUserOrGroup owner) {
        this(device, name, originalName, null, null, null, startTimeStamp, endTimeStamp, operator, preRecording, recordingUuid, index, null, null, input, owner);
    }

    public VideoFile(Device device, String name, String originalName, FileSpace fileSpace, PssUserOrGroup operator, PssUserOrGroup owner) {
        this(device, name, originalName, null, fileSpace, null, null, null, operator, false, null, 0, null, null, 0, owner);
    }

    public VideoFile(Device device, String name, String originalName, FileSpace fileSpace) {
        this(device, name, originalName, null, fileSpace, null, null, null, null, false, null, 0, null, null, 0, null);
    }

    // This constructor sets no device, name or URN, and the owner, digest and trusted timestamp
    // lists are still created so the update and find methods work.
    public VideoFile(Date startTimeStamp, Date endTimeStamp) {
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
        this.properties = new HashMap<>();
        this.digests = new ArrayList<>();
        this.trustedTimestamps = new ArrayList<>();
    }

    public VideoFile(VideoFileMetadata metadata, Device device, AuditLocation downloadLocation, PssUserOrGroup operator, PssUserOrGroup owner) {
        this(device, metadata.getName(), metadata.getOriginalName(), metadata.getUrn(), null, null, null, null, operator, metadata.isPreRecording(), null,
            metadata.getIndex(), null, null, metadata.getInput(), owner);
        // Runs after the delegated constructor so metadata values overwrite the defaults set
        // there, such as recordingIdentifier, which that constructor sets to null.
        updateFromMetadata(metadata, downloadLocation);
    }
    public void updateFromMetadata(VideoFileMetadata metadata, AuditLocation downloadLocation) {
        setContentOkay(metadata.isContentOkay());
        setRecordingStartTimeStamp(metadata.getRecordingStartTimeStamp());
        setStartTimeStamp(metadata.getStartTimeStamp());
        setEndTimeStamp(metadata.getEndTimeStamp());
        setRecordingIdentifier(metadata.getRecordingUuid());
        setDownloadTimeStamp(metadata.getDownloadTimeStamp());
        setEditTimeStamp(metadata.getEditTimeStamp());
        setDownloadLocation(downloadLocation);
        setAudioCodec(metadata.getAudioCodec());
        setBurnFlags(metadata.getBurnFlags());
        setDuration(metadata.getDuration());
        setFrameHeight(metadata.getFrameHeight());
        setFrameWidth(metadata.getFrameWidth());
        setTransform(metadata.getTransform());
        setHasAcceptableAudio(metadata.getHasAcceptableAudio());
        setHasFrameLoss(metadata.getHasFrameLoss());
        setVideoCodec(metadata.getVideoCodec());
        setTicksPerFrame(metadata.getTicksPerFrame());
        setDar(metadata.getDar());
        setEndOfRecording(metadata.isEndOfRecording());
        setBookmarkConfig(metadata.getBookmarkConfig());
        setPrerecordSecs(metadata.getPrerecordSecs());
        setPrerecordTransition(metadata.getPrerecordTransition());
        setLastOwnerChangeTime(metadata.getLastOwnerChangeTime());
        setSignatureVerifyResult(metadata.getSignatureVerifyResult());
        setMultiFile(metadata.isMultiFile());
        setAssetInfo(metadata.getAssetInfo());
        setMediaUuid(metadata.getMediaUuid());
        setRoutineRecording(metadata.isRoutineRecording());
    }


    protected VideoFile() {

    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    public Device getDevice() {
        return device;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "download_location_id", nullable = true)
    public AuditLocation getDownloadLocation() {
        return downloadLocation;
    }

    @Override
    @Column(length = 255)
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @Transient
    public String getIntermediateDirName() {
        // Uses the first two characters of the URN as a directory bucket; a null or one-character
        // URN would throw.
        return urn.substring(0, 2);
    }

    @Column(length = 255, name = "original_name")
    public String getOriginalNameIfDifferentToName() {
        return originalName;
    }

    public void setOriginalNameIfDifferentToName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    @Transient
    public String getOriginalName() {
        return originalName != null ? originalName : name;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable = true)
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    public void setFileSpace(FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "site_id", nullable = true)
    public Basestation getSite() {
        return site;
    }

    public void setSite(Basestation site) {
        this.site = site;
    }

    @Transient
    public boolean isFromVdsSite() {
        return site != null;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getRecordingStartTimeStamp() {
        return recordingStartTimeStamp;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    @Transient
    public Date safeGetEndTimeStamp() {
        if (endTimeStamp == null) {
            return startTimeStamp;
        }
        return endTimeStamp;
    }

    // An end that runs past this file's end by at most 1000 ms is clamped to endTimeStamp; a
    // larger overshoot is only logged and returned unchanged. end must be non-null.
    public Date sanitiseRecordingEndTime(Date end) {
        // clamp an end time that overshoots the end of this file by up to a second
        if (endTimeStamp != null && end.after(endTimeStamp)) {
            if (end.getTime() - endTimeStamp.getTime() <= 1000) {
                end = endTimeStamp;
            } else {
                LOG.warn("video file %s lengthened from %s to %s", name, endTimeStamp, end);
            }
        }
        return end;
    }

    public byte getBurnFlags() {
        return burnFlags;
    }

    @Transient
    public boolean useGlobalVideoMetadataDisplaySetting() {
        return (burnFlags & BURN_METADATA) != 0;
    }

    public boolean isPreRecording() {
        return preRecording;
    }

    @NotNull
    public boolean isRoutineRecording() {
        return routineRecording;
    }

    @Override
    @Transient
    public double getDurationInSeconds() {
        // Duration is in 90 kHz ticks, so 900000 ticks is 10.0 seconds.
        return duration / 90000.0;
    }

    public long getDuration() {
        return duration;
    }

    public Boolean isEndOfRecording() {
        return endOfRecording;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "operator_id")
    public PssUserOrGroup getOperator() {
        return operator;
    }

    public boolean isContentOkay() {
        return contentOkay;
    }

    public boolean isContentLocal() {
        return contentLocal;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        return isContentLocal();
    }

    @Override
    @Transient
    public boolean hasCompletedDownload() {
        return contentOkay;
    }

    @Override
    @Transient
    public void setFileSpaceObjectComplete() {
        this.contentLocal = true;
        this.contentOkay = true;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    @Override
    public void setDeletionTimeStamp(Date deletionTimestamp) {
        this.deletionTimeStamp = deletionTimestamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionRequestTimeStamp() {
        return deletionRequestTimeStamp;
    }

    public void setDeletionRequestTimeStamp(Date deletionRequestTimeStamp) {
        this.deletionRequestTimeStamp = deletionRequestTimeStamp;
    }

    @Transient
    public boolean isViewable() {
        return isAvailable();
    }

    @Override
    @Transient
    public boolean isAvailable() {
        return contentOkay && deletionTimeStamp == null;
    }

    @Transient
    public boolean isReplicatable() {
        return startTimeStamp != null;
    }

    @Transient
    public boolean isDeletionRequested() {
        return deletionRequestTimeStamp != null;
    }

    @Transient
    public boolean hasVideo() {
        // Video needs a non-zero codec and positive frame size, because width and height may hold
        // any value for audio-only files.
        return videoCodec != 0 && frameWidth > 0 && frameHeight > 0;
    }

    @Transient
    public boolean hasAudio() {
        return audioCodec != 0;
    }

    @Transient
    public boolean isPdf() {
        return getFileType().isPdf();
    }

    /**
     * @return Flag for media that does not have a duration at all. Even for audio and video files a very short duration is assumed to be for still images.
     */
    @Transient
    public boolean isTimeless() {
        // Anything shorter than 90000 ticks (one second) is treated as a still, whatever its file
        // type.
        return getFileType().isTimeless() || duration < 90000;
    }

    @Transient
    public boolean canViewFile() {
        return StringUtil.isNotEmpty(InitSettings.SupportedMimeTypes.getMimeTypeByExtension(name));
    }

    @Transient
    public PssFileType getFileType() {
        return PssFileType.fromFileName(this.name, this.multiFile);
    }

    public void setContentOkay(boolean contentOkay) {
        this.contentOkay = contentOkay;
    }

    public void setContentLocal(boolean contentLocal) {
        this.contentLocal = contentLocal;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    protected void setDownloadLocation(AuditLocation downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public void setOperator(PssUserOrGroup operator) {
        this.operator = operator;
    }

    public void setEndTimeStamp(Date endTimestamp) {
        this.endTimeStamp = endTimestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecordingStartTimeStamp(Date recordingStartTimestamp) {
        this.recordingStartTimeStamp = recordingStartTimestamp;
    }

    public void setStartTimeStamp(Date startTimestamp) {
        this.startTimeStamp = startTimestamp;
    }

    public void setBurnFlags(byte burnFlags) {
        this.burnFlags = burnFlags;
    }

    public void setPreRecording(boolean preRecording) {
        this.preRecording = preRecording;
    }

    public void setRoutineRecording(boolean routineRecording) {
        this.routineRecording = routineRecording;
    }

    public void setDuration(long durationInTicks) {
        this.duration = durationInTicks;
    }

    public void setEndOfRecording(Boolean endOfRecording) {
        this.endOfRecording = endOfRecording;
    }

    @Override
    @Type(UuidUserType.class)
    public UUID getRecordingIdentifier() {
        return recordingIdentifier;
    }

    @Column(name = "video_file_index", nullable = false)
    public int getIndex() {
        return index;
    }

    public int getInput() {
        return input;
    }

    public int getTicksPerFrame() {
        return ticksPerFrame;
    }

    public void setTicksPerFrame(int ticksPerFrame) {
        this.ticksPerFrame = ticksPerFrame;
    }

    @Transient
    public double getFps() {
        if (ticksPerFrame <= 0) {
            return 0;
        }
        // Example: 3000 ticks per frame gives 90000 / 3000 = 30 fps. Non-positive values return 0
        // rather than dividing.
        return 90000.0 / ticksPerFrame;
    }

    @Type(VideoDarUserType.class)
    @NotNull
    public VideoDar getDar() {
        return dar;
    }

    @Transient
    public Dimension getDisplaySize() {
        return dar.getDisplaySize(frameWidth, frameHeight);
    }

    public void setDar(VideoDar dar) {
        // Null is mapped to square pixels so the column, which is NotNull, always has a value.
        this.dar = dar == null ? VideoDar.SQUARE_PIXELS : dar;
    }

    @Override
    public int getFrameWidth() {
        return frameWidth;
    }

    @Override
    public int getFrameHeight() {
        return frameHeight;
    }

    @NotNull
    @JdbcType(IntegerJdbcType.class)
    public SimpleTransformMatrix getTransform() {
        return transform;
    }

    @Override
    public int getVideoCodec() {
        return videoCodec;
    }

    @Override
    public int getAudioCodec() {
        return audioCodec;
    }

    public int getPrerecordSecs() {
        return prerecordSecs;
    }

    public long getPrerecordTransition() {
        return prerecordTransition;
    }

    @Transient
    public double getDefaultPlaybackOffset() {
        // The prerecord transition is used as the start offset only when it lies inside this file,
        // 0 to duration; -1 (unknown) or a transition in an earlier file gives 0. Example: 450000
        // ticks gives 5.0 seconds.
        return (prerecordTransition >= 0 && prerecordTransition < duration) ? ((double) prerecordTransition) / 90000.0 : 0;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id", nullable = true)
    public PssUserOrGroup getOwner() {
        return owner;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getBookmarkConfig() {
        return bookmarkConfig;
    }

    @Override
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setRecordingIdentifier(UUID recordingUuid) {
        this.recordingIdentifier = recordingUuid;
    }

    public void setOwner(PssUserOrGroup owner) {
        this.owner = owner;
    }

    public void setBookmarkConfig(String bookmarkConfig) {
        this.bookmarkConfig = bookmarkConfig;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    protected void setInput(int input) {
        this.input = input;
    }

    public void setFrameWidth(int width) {
        this.frameWidth = width;
    }

    public void setFrameHeight(int height) {
        this.frameHeight = height;
    }

    public void setTransform(SimpleTransformMatrix transform) {
        this.transform = transform;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setPrerecordSecs(int prerecordSecs) {
        this.prerecordSecs = prerecordSecs;
    }

    protected void setPrerecordTransition(long prerecordTransition) {
        this.prerecordTransition = prerecordTransition;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEditTimeStamp() {
        return editTimeStamp;
    }

    public void setEditTimeStamp(Date editTimeStamp) {
        this.editTimeStamp = editTimeStamp;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDownloadTimeStamp() {
        return downloadTimeStamp;
    }

    @Override
    public void setDownloadTimeStamp(Date timeStamp) {
        downloadTimeStamp = timeStamp;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    @ElementCollection(fetch = FetchType.LAZY)
    @JoinTable(name = "video_file_property", joinColumns = @JoinColumn(name = "video_file_id", nullable = false))
    @MapKeyJoinColumn(name = "custom_field_id")
    @BatchSize(size = 64)
    public Map<CustomField, Variant> getProperties() {
        return properties;
    }

    public void setProperties(Map<CustomField, Variant> properties) {
        this.properties = properties;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastOwnerChangeTime() {
        return lastOwnerChangeTime;
    }

    public void setLastOwnerChangeTime(Date lastOwnerChangeTime) {
        this.lastOwnerChangeTime = lastOwnerChangeTime;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPreparationConfig() {
        return preparationConfig;
    }

    public void setPreparationConfig(String config) {
        this.preparationConfig = config;
    }

    @Transient
    public boolean isStill() {
        return getFileType().isStill();
    }

    @Transient
    public int getIncidentCount() {
        return incidentCount == null ? 0 : incidentCount;
    }

    @Transient
    public boolean isIncidentCountKnown() {
        return this.incidentCount != null;
    }

    @Transient
    public void setIncidentCount(int incidentCount) {
        this.incidentCount = incidentCount;
    }

    @Override
    @Transient
    public boolean isLocal() {
        // If not from a VDS site, it is local - site can be null for uploaded videos and the ones imported on Synergy locally
        return contentLocal || site == null;
    }

    @Override
    @Transient
    public int getUserRelationship() {
        return userRelationship;
    }

    public void setUserRelationship(int userRelationship) {
        this.userRelationship = userRelationship;
    }

    @Transient
    public boolean isSingleFileRecording() {
        // A file counts as a whole recording when it has no recording id, when it is both the
        // first piece and the end of the recording, or when the recording start time is unknown.
        return recordingIdentifier == null ||
            (index == 0 && BooleanUtils.isTrue(endOfRecording)) ||
            recordingStartTimeStamp == null;
    }

    @Override
    public String toString() {
        return name;
    }

    // Returns true if any field was written. A non-null argument only replaces an existing value
    // when accurateTimesProvided is true; otherwise it only fills a value that is still null (or a
    // duration still 0). Start and end times are then silently left alone, while the recording
    // start and duration are checked by assertion to match.
    public boolean updateTimes(Date recordingStartTimestamp, Date startTimestamp, Date endTimestamp, boolean accurateTimesProvided, Long duration) {
        boolean updated = false;
        if (recordingStartTimestamp != null) {
            if (this.recordingStartTimeStamp == null || accurateTimesProvided) {
                setRecordingStartTimeStamp(recordingStartTimestamp);
                updated = true;
            } else {
                assert this.recordingStartTimeStamp.getTime() == recordingStartTimestamp.getTime();
            }
        }
        if (startTimestamp != null) {
            if (this.startTimeStamp == null || accurateTimesProvided) {
                setStartTimeStamp(startTimestamp);
                updated = true;
            }
        }
        if (endTimestamp != null) {
            if (this.endTimeStamp == null || accurateTimesProvided) {
                setEndTimeStamp(endTimestamp);
                updated = true;
            }
        }
        if (duration != null) {
            if (this.duration == 0 || accurateTimesProvided) {
                setDuration(duration);
                updated = true;
            } else {
                // Compares a long to a Long, so the Long is unboxed and compared by value, not by
                // reference.
                assert this.duration == duration : "Cannot change duration from " + this.duration + " to " + duration;
            }
        }
        return updated;
    }
    public void update(PssUserOrGroup operator, AuditLocation downloadLocation, Boolean endOfRecording, Byte burnFlags,
                       Boolean preRecording, UUID newRecordingIdentifier, Integer index, Date downloadDate, Integer input,
                       Integer frameWidth, Integer frameHeight, VideoDar videoDar, Integer ticksPerFrame, SimpleTransformMatrix transform,
                       Integer videoCodec, Integer audioCodec, Ternary hasFrameLoss, Ternary hasAcceptableAudio, PssUserOrGroup owner,
                       String bookmarkConfig, Integer prerecordSeconds, Long prerecordTransition, Boolean routineRecording) {
        if (operator != null && (this.operator == null || !this.operator.equals(operator))) {
            setOperator(operator);
        }

        if (downloadLocation != null && (this.downloadLocation == null || !this.downloadLocation.equals(downloadLocation))) {
            setDownloadLocation(downloadLocation);
        }

        // Changing the owner also stamps lastOwnerChangeTime with the current time; passing the
        // same owner again leaves both untouched.
        if (owner != null && (this.owner == null || !this.owner.equals(owner))) {
            setOwner(owner);
            setLastOwnerChangeTime(DateUtil.getNow());
        }

        // endOfRecording is write-once: the first non-null value wins and later values are only
        // checked by assertion.
        if (endOfRecording != null) {
            if (this.endOfRecording == null) {
                this.endOfRecording = endOfRecording;
            } else {
                assert this.endOfRecording.equals(endOfRecording);
            }
        }

        if (burnFlags != null) {
            setBurnFlags(burnFlags);
        }

        if (preRecording != null) {
            setPreRecording(preRecording);
        }

        if (routineRecording != null) {
            setRoutineRecording(routineRecording);
        }

        if (newRecordingIdentifier != null) {
            this.recordingIdentifier = newRecordingIdentifier;
        }

        if (index != null) {
            // The index is only filled in while it is still 0; since 0 is also a valid first
            // index, a later non-zero value can still overwrite a real index 0.
            if (this.index == 0) {
                setIndex(index.intValue());
            } else if (index != this.index) {
                LOG.warn("Updated index value %s not the same as the current value, %s", index, this.index);
            }
        }

        if (input != null) {
            setInput(input.intValue());
        }

        if (videoDar != null && !ObjectUtil.areEqual(videoDar, dar)) {
            this.dar = videoDar;
        }

        // Zero or negative ticksPerFrame are ignored so getFps never divides by a non-positive
        // value that came from an update.
        if (ticksPerFrame != null && ticksPerFrame > 0 && this.ticksPerFrame != ticksPerFrame) {
            this.ticksPerFrame = ticksPerFrame;
        }

        if (frameWidth != null) {
            setFrameWidth(frameWidth);
        }

        if (frameHeight != null) {
            setFrameHeight(frameHeight);
        }

        if (transform != null) {
            setTransform(transform);
        }

        if (videoCodec != null) {
            setVideoCodec(videoCodec);
        }

        if (audioCodec != null) {
            setAudioCodec(audioCodec);
        }

        if (downloadDate != null) {
            if (downloadTimeStamp == null) {
                setDownloadTimeStamp(downloadDate);
            } else {
                assert downloadTimeStamp.equals(downloadTimeStamp);
            }
        }

        if (hasFrameLoss != null) {
            setHasFrameLoss(hasFrameLoss);
        }

        if (hasAcceptableAudio != null) {
            setHasAcceptableAudio(hasAcceptableAudio);
        }

        if (bookmarkConfig != null && !StringUtil.areEqual(bookmarkConfig, this.bookmarkConfig)) {
            this.bookmarkConfig = bookmarkConfig;
        }

        if (prerecordSeconds != null) {
            this.prerecordSecs = prerecordSeconds.intValue();
        }

        if (prerecordTransition != null) {
            this.prerecordTransition = prerecordTransition;
        }
    }

    // Replaces the whole map, not a merge, and stamps editTimeStamp only when the new map differs
    // by equals. A null map is ignored.
    public boolean updateProperties(Map<CustomField, Variant> properties) {
        if (properties != null && !properties.equals(this.properties)) {
            this.properties = properties; // updates custom fields
            this.editTimeStamp = new Date();
            return true;
        } else {
            return false;
        }
    }

    // Digests are filled only once: if any digests exist, the metadata is ignored and false is
    // returned. Returns true only when at least one digest was added.
    public boolean updateDigests(List<FileDigestMetadata> digestsMetadata) {
        if (!digests.isEmpty()) {
            return false;
        }
        boolean updated = !digestsMetadata.isEmpty();
        for (FileDigestMetadata digestMetadata: digestsMetadata) {
            digests.add(new FileDigest(digestMetadata.getWhenCreated(), digestMetadata.getType(), digestMetadata.getDigest()));
        }
        return updated;
    }

    public boolean hasRecordingIdentifier() {
        return recordingIdentifier != null;
    }

    /**
     * @return True if this video immediately follows the given one (both with recording identifiers and following on
     * with indexes), or false otherwise.
     */
    public boolean follows(VideoFile video) {
        return hasRecordingIdentifier() && video != null && ObjectUtil.areEqual(recordingIdentifier, video.recordingIdentifier) && (video.index + 1) == index;
    }

    /**
     * @return True if this video belongs to the same recording as the given one (both have the same recording
     * identifiers), or false otherwise.
     */
    public boolean sameRecording(VideoFile video) {
        return hasRecordingIdentifier() && video != null && ObjectUtil.areEqual(recordingIdentifier, video.recordingIdentifier);
    }

    /**
     * Group together videos with recording identifiers that are the same and sequential
     *
     * @return List of lists.
     */
    public static List<List<VideoFile>> createGroupedList(Collection<VideoFile> videoFiles) {
        // Copied so that sorting never reorders the caller's collection. An empty input gives an
        // empty list, and the group sort below never sees an empty group.
        List<VideoFile> vids = new ArrayList<>(videoFiles);

        // sort by recording id and index in file
        vids.sort(recordingComparator);

        List<List<VideoFile>> grouped = new ArrayList<>();
        VideoFile previous = null;
        List<VideoFile> currentGroup = null;
        // skip duplicates (same recording identifier and index); videos of the same recording that follow one
        // another are joined into one group
        for (VideoFile vid : vids) {
            // The list is sorted by recording id then index, so a duplicate (same recording and
            // index) sits right after its twin and is skipped here. Only the first copy in sort
            // order is kept, and previous stays on it.
            if (previous == null || !vid.sameRecording(previous) || vid.getIndex() != previous.getIndex()) {
                // A new group starts unless this video's index is exactly one more than the
                // previous video in the same recording; a gap in indexes (e.g. 0, 1, 3) splits one
                // recording into two groups.
                if (previous == null || !vid.follows(previous)) {
                    // this video does not directly follow the previous one, so start a new group
                    currentGroup = new ArrayList<>();
                    grouped.add(currentGroup);
                }
                currentGroup.add(vid);
                previous = vid;
            }
        }

        // sort groups by the start timestamp of their first video
        grouped.sort((o1, o2) -> startTimestampComparator.compare(o1.get(0), o2.get(0)));

        return grouped;
    }

    public void setHasFrameLoss(Ternary hasFrameLoss) {
        this.hasFrameLoss = hasFrameLoss;
    }

    @JdbcType(IntegerJdbcType.class)
    public Ternary getHasFrameLoss() {
        return hasFrameLoss;
    }

    public void setHasAcceptableAudio(Ternary hasAcceptableAudio) {
        this.hasAcceptableAudio = hasAcceptableAudio;
    }

    @JdbcType(IntegerJdbcType.class)
    public Ternary getHasAcceptableAudio() {
        return hasAcceptableAudio;
    }

    @Override
    @NotNull
    @Column(length = 255)
    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "videoFiles")
    public List<IncidentVideoClip> getClips() {
        return clips;
    }

    public void setClips(List<IncidentVideoClip> clips) {
        this.clips = clips;
    }

    @Override
    @ElementCollection(fetch = FetchType.LAZY)
    @JoinTable(name = "video_file_share", joinColumns = @JoinColumn(name = "video_file_id", nullable = false))
    @MapKeyJoinColumn(name = "user_id")
    public Map<PssUserOrGroup, ShareDetails> getShares() {
        return shares;
    }

    protected void setShares(Map<PssUserOrGroup, ShareDetails> shares) {
        this.shares = shares;
    }

    @Transient
    public static boolean containsDeleted(List<VideoFile> videoFiles) {
        for (VideoFile videoFile : videoFiles) {
            // Counts a file as deleted when it is unavailable (content not okay, or deleted) or
            // has a pending deletion request.
            if (!(videoFile.isAvailable() && !videoFile.isDeletionRequested())) {
                return true;
            }
        }
        return false;
    }

    @Transient
    public static boolean containsDeleteable(List<VideoFile> videoFiles) {
        for (VideoFile videoFile : videoFiles) {
            if (videoFile.isAvailable() && !videoFile.isDeletionRequested()) {
                return true;
            }
        }
        return false;
    }

    @Transient
    public static boolean containsRemote(List<VideoFile> videoFiles) {
        for (VideoFile videoFile : videoFiles) {
            if (!videoFile.isLocal()) {
                return true;
            }
        }
        return false;
    }

    // These filters return null to drop an element and the file itself to keep it; filterDeletable
    // keeps only files that cannot be deleted.
    public final static CollectionUtil.Filter<VideoFile> filterDeletable = videoFile -> videoFile.isAvailable() && !videoFile.isDeletionRequested() ? null : videoFile;

    // Keeps only files without a deletion request.
    public final static CollectionUtil.Filter<VideoFile> filterDeleted = videoFile -> !videoFile.isDeletionRequested() && videoFile.getDeletionRequestTimeStamp() == null ? videoFile : null;

    public final static CollectionUtil.Filter<VideoFile> filterRemote = videoFile -> videoFile.isLocal() ? null : videoFile;

    @Transient
    public void reinstate() {
        setDeletionRequestTimeStamp(null);
    }

    // The URN is the lowercase hex MD5 of "<device long id>/<local name>", always 32 characters,
    // so it is the same for the same device and name. getIntermediateDirName relies on it being at
    // least two characters.
    public static String generateUrn(Device device, String localName) {
        StringBuilder hashString = new StringBuilder();
        hashString.append(device.getLongId());
        hashString.append("/");
        hashString.append(localName);
        String digestName = "MD5";
        try {
            MessageDigest digester = MessageDigest.getInstance(digestName);
            byte[] digest = digester.digest(hashString.toString().getBytes(StandardCharsets.UTF_8));
            return new String(Hex.encodeHex(digest));
        } catch (NoSuchAlgorithmException x) {
            // MD5 is a required MessageDigest algorithm on every Java platform, so this branch is
            // not expected in practice.
            throw new Error("DigestType not supported: " + digestName);
        }
    }

    @Transient
    public String getCachedName() {
        return getUrn() + "." + FilenameUtils.getExtension(name);
    }

    @Override
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    @Transient
    public DeviceFileDeletionInfo getDeletionInfo() {
        return deletionInfo;
    }

    @Transient
    public void setDeletionInfo(DeviceFileDeletionInfo deletionInfo) {
        this.deletionInfo = deletionInfo;
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.FOOTAGE;
    }

    public static UUID createRecordingUuidFromIds(int basestationIdentifier, int recorderIdentifier, int fieldTripIdentifier, int recordingIdentifier) {
        // All three leading ids zero means the device never set them; returning null makes
        // isSingleFileRecording true and makes follows and sameRecording false, so such files are
        // never joined into one recording group. The recording number alone is not checked.
        if (basestationIdentifier == 0 && recorderIdentifier == 0 && fieldTripIdentifier == 0) {
            // identifier has not been set and is zeroed. We consider this a missing identifier and set to null as it counts as new file group in all the checks and sorts.
            return null;
        }
        // Packs four 32-bit ids into a UUID: basestation in the high half of the most significant
        // long, recorder in its low half, field trip and recording likewise in the least
        // significant long. The 0xffffffffL masks stop a negative int from sign-extending over the
        // upper 32 bits. Example: basestation 1, recorder 2 gives most significant bits
        // 0x0000000100000002.
        return new UUID(
            (((long) basestationIdentifier) << 32) | (recorderIdentifier & 0xffffffffL),
            (((long) fieldTripIdentifier) << 32) | (recordingIdentifier & 0xffffffffL));
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        return isMultiFile();
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.VIDEO_FILE;
    }

    @Override
    @Transient
    public Variant getDerivedValue(CustomField f) {
        final Variant variant;
        // Only a few field types derive a value from this file; the media-specific types give a
        // null text value here, and user-defined fields are not derivable.
        switch (f.getFieldType()) {
            case CREATION_TIME:
                variant = Variant.timestamp(this.startTimeStamp);
                break;
            case OWNER:
                variant = Variant.text(this.owner == null? null : this.owner.toString());
                break;
            case SIGNATURE:
                variant = Variant.text(this.urn);
                break;
            case UPDATE_TIME:
                variant = Variant.timestamp(this.editTimeStamp);
                break;
            case MEDIA_NAME:
            case MEDIA_ORIGIN:
            case MEDIA_DURATION:
            case MEDIA_VIDEO_ID:
            case MEDIA_ENCODING:
            case MEDIA_OPERATOR:
            case MEDIA_START_TIME:
            case MEDIA_TIME_ADDED:
            case MEDIA_RECORDING_ID:
            case MEDIA_SIGNATURE:
            case MEDIA_STATUS:
            case MEDIA_TYPE:
            case MEDIA_VERIFICATION:
            case MEDIA_SCHEDULED_DELETION:
            case MEDIA_TRUSTED_TIMESTAMP:
                variant = Variant.text(null);
                break;
            case USER_DEFINED:
                throw new IllegalArgumentException("Should not call getDerivedValue for a non-derived field.");
            default:
                throw new UnsupportedOperationException("Cannot derive value for field type " + f);
        }
        return variant;
    }

    @Override
    @Transient
    public Date getCfDeletionTimeStamp() {
        return deletionRequestTimeStamp;
    }

    @Override
    @Transient
    public VideoFileMediaType getMediaType() {
        PssFileType fileType = getFileType();
        // Order matters: a still image is reported as IMAGE before the video check, and a file
        // with both video and audio is VIDEO.
        if (fileType.getCategory() == PssFileTypeCategory.STILL_IMAGE) {
            return VideoFileMediaType.IMAGE;
        }
        if (hasVideo()) {
            return VideoFileMediaType.VIDEO;
        }
        if (hasAudio()) {
            return VideoFileMediaType.AUDIO;
        }
        if (fileType == PssFileType.PDF) {
            return VideoFileMediaType.PDF;

        }
        return VideoFileMediaType.OTHER;
    }

    @Transient
    public boolean isVideoOrImage() {
        PssFileType fileType = getFileType();
        return fileType.getCategory() == PssFileTypeCategory.STILL_IMAGE || hasVideo();
    }

    @Override
    @Transient
    public boolean isBookmarked() {
        return getBookmarkConfig() != null;
    }

    @ElementCollection
    @JoinTable(name = "video_file_digest", joinColumns = @JoinColumn(name = "video_file_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<FileDigest> getDigests() {
        return digests;
    }

    public void addDigest(FileDigest digest) {
        digests.add(digest);
    }

    protected void setDigests(List<FileDigest> digests) {
        this.digests = digests;
    }

    @ElementCollection
    @JoinTable(name = "video_file_trusted_timestamp", joinColumns = @JoinColumn(name = "video_file_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<VideoFileTrustedTimestamp> getTrustedTimestamps() {
        return trustedTimestamps;
    }

    protected void setTrustedTimestamps(List<VideoFileTrustedTimestamp> timestamps) {
        this.trustedTimestamps = timestamps;
    }

    public void addTrustedTimestamps(VideoFileTrustedTimestamp timestamp) {
        trustedTimestamps.add(timestamp);
    }

    /**
     * Finds the trusted timestamp by when it was created.
     *
     * @param whenCreated   The identifier of the trusted timestamp
     *
     * @return  The retrieved trusted timestamp. Can be null if could not find it.
     */
    public VideoFileTrustedTimestamp findTrustedTimestamp(VideoFileTrustedTimestamp.WhenCreated whenCreated) {
        for (VideoFileTrustedTimestamp trustedTimestamp: trustedTimestamps) {
            if (whenCreated.equals(trustedTimestamp.getWhenCreated())) {
                return trustedTimestamp;
            }
        }
        return null;
    }

    /**
     * Finds the digest by its type and when it was created.
     *
     * @param digestType    The type of digest
     * @param whenCreated   The identifier of the digest
     *
     * @return  The retrieved digest. Can be null if could not find it.
     */
    public FileDigest findVideoFileDigest(Digest.DigestType digestType, FileDigest.WhenCreated whenCreated) {
        for (FileDigest videoFileDigest: getDigests()) {
            if (videoFileDigest.getDigestType() == digestType && whenCreated == videoFileDigest.getWhenCreated()) {
                return videoFileDigest;
            }
        }
        return null;
    }

    public Digest findDigest(Digest.DigestType digestType, FileDigest.WhenCreated whenCreated) {
        FileDigest videoFileDigest = findVideoFileDigest(digestType, whenCreated);
        return videoFileDigest == null ? null : videoFileDigest.getDigest();
    }

    @Override
    @JdbcTypeCode(Types.CLOB)
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void crystaliseFolder() {
        // Only fixes the folder once; after that the stored folder stays even if the base path
        // changes.
        if (getFolder() == null) {
            setFolder(getBasePath());
        }
    }

    @NotNull
    @JdbcType(IntegerJdbcType.class)
    public SignatureVerificationResultType getSignatureVerifyResult() {
        return signatureVerifyResult;
    }

    public void setSignatureVerifyResult(SignatureVerificationResultType signatureVerifyResult) {
        this.signatureVerifyResult = signatureVerifyResult;
    }

    public boolean isMultiFile() {
        return multiFile;
    }

    public void setMultiFile(boolean multiFile) {
        this.multiFile = multiFile;
    }

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "video_file_id", nullable = false, insertable = false, updatable = false)
    @OrderColumn(name = "idx", nullable = false)
    public Set<AssetFile> getFiles() {
        // Created lazily so callers never get null, including for entities loaded or built without
        // files.
        if (this.files == null) {
            files = new HashSet<>();
        }
        return files;
    }

    public void setFiles(Set<AssetFile> files) {
        this.files = files;
    }

    @NotNull
    @Column(length = 2048)
    public String getAssetInfo() {
        return assetInfo;
    }

    public void setAssetInfo(String assetInfo) {
        // A null value is stored as the empty string to satisfy the NotNull column, and the parsed
        // cache is reset so the next getParsedAssetInfo parses the new text.
        this.assetInfo = assetInfo == null ? "" : assetInfo;
        this.parsedAssetInfo = null;
    }

    @Transient
    public AssetInfo getParsedAssetInfo() {
        // Parsed lazily and cached in a transient field, so it is rebuilt after deserialisation or
        // after setAssetInfo.
        if (parsedAssetInfo == null) {
            parsedAssetInfo = AssetInfo.parse(assetInfo);
        }
        return parsedAssetInfo;
    }

    @Override
    @Transient
    public boolean hasDirectoryEntries() {
        return multiFile;
    }

    @Override
    @Transient
    public List<FileSpaceObjectSubFile> getDirectoryEntries() {
        return new ArrayList<>(getFiles());
    }

    public boolean hasMultipleVideoStreams() {
        if (!isStoredAsDirectory()) {
            return false;
        }
        return getParsedAssetInfo() != null && getParsedAssetInfo().hasMultipleVideoStreams();
    }

    /**
     * @return Whether the file was downloaded via the Calipsa download location.
     */
    @Transient
    public boolean isAiRedacted() {
        AuditLocation dLoc = getDownloadLocation();
        return dLoc != null && dLoc.getType() == AuditLocationType.Calipsa;
    }
    @ManyToMany(targetEntity=VideoFile.class, fetch = FetchType.LAZY)
    @JoinTable(
        name="video_file_source_files",
        inverseJoinColumns=@JoinColumn(name="source_id"),
        joinColumns=@JoinColumn( name="derived_id")
    )
    public List<VideoFile> getSourceVideoFiles() {
        return sourceVideoFiles;
    }

    public void setSourceVideoFiles(List<VideoFile> sourceVideoFiles) {
        this.sourceVideoFiles = sourceVideoFiles;
    }

    @Type(UuidUserType.class)
    public UUID getMediaUuid() {
        return mediaUuid;
    }

    public void setMediaUuid(UUID mediaUuid) {
        this.mediaUuid = mediaUuid;
    }

    // Like updateDigests, this only fills an empty list; a null metadata list or existing
    // timestamps leave everything unchanged and return false.
    public boolean updateTrustedTimestamp(List<VideoFileTrustedTimestampMetadata> trustedTimestampsMetadata) {
        if ((trustedTimestampsMetadata != null) && trustedTimestamps.isEmpty()) {
            boolean updated = !trustedTimestampsMetadata.isEmpty();
            for (VideoFileTrustedTimestampMetadata trustedTimestampMetadata : trustedTimestampsMetadata) {
                trustedTimestamps.add(new VideoFileTrustedTimestamp(trustedTimestampMetadata.getTrustedTimestampRequest(), trustedTimestampMetadata.getTrustedTimestampResponse(), trustedTimestampMetadata.getWhenCreated()));
            }
            return updated;
        }
        return false;
    }
}
