/*
 * Persists one export request as a JPA entity: the export profile it was built from, its lifecycle
 * state and timestamps, the file space it occupies and the files it has produced. The constructor
 * resolves each profile option against optional per-request overrides and packs each answer into
 * one bit of contentFlags, which the flag getters and setters later test, set or clear. The short
 * random signature comes from generateSignature and is stored once through assignSignature; it
 * then serves as path, watermark text and output file name. The profile's type selects the
 * extension, MIME type and whether the output is a single file or a zip.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.export.TvNorm;
import com.albenex.pss.manager.hibernate.LongArrayUserType;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.security.SecureRandom;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

/**
 * The signature column is both unique and indexed, so a generated signature that collides with an
 * existing row is refused at the database rather than silently shared.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "signature" }),
        indexes = {
                @Index(name = "export_job_job_creation_timestamp_idx", columnList = "jobCreationTimeStamp"),
                @Index(name = "export_job_signature_idx", columnList = "signature"),
                @Index(name = "export_job_video_file_id", columnList = "video_file_id"),
                @Index(name = "export_job_export_recording_id", columnList = "export_recording_id")
        }
)
public class ExportJob extends SerializableHibernateEntity implements OwnedItem, FileSpaceObject {
    private static final long serialVersionUID = 1310397404569818877L;

    // Bytes per second for each output kind; as a worked case, one hour at the MP4 rate is 262500
    // × 3600 = 945,000,000 bytes.
    public static final double RATE_BYTES_PER_SEC_DVD = 694725;
    public static final double RATE_BYTES_PER_SEC_MP4 = 262500;
    public static final double RATE_BYTES_PER_SEC_PSS = 250000;

    // Evidence exports use this fixed name as their output file instead of signature plus
    // extension, as getOutputFilename shows.
    public static final String JSON_METADATA_FILE_NAME = "metadata.json";

    // Stored as an integer through IntegerJdbcType, so the order of these constants matters to
    // existing rows. isFinished treats only SUCCEEDED and FAILED as finished; CANCELLED and
    // DELETED are not.
    public enum ExportJobState {
        QUEUED,
        UPLOADING,
        SUCCEEDED,
        FAILED,
        CANCELLED,
        DELETED,
        AWAIT_VIDEO,    // evidence export specific state. Indicates we have exportrecording files but have not got corresponding video files in PSS
        AWAITING_CONFIRMATION // waiting on user to confirm some state
    }

    // Each constant carries its medium's capacity in decimal bytes, e.g. a single-layer disc at
    // 4,700,000,000.
    public enum ExportDvdMedia {
        DVDR            ( 4700000000L),
        DVDRW           ( 4700000000L),
        DVDRDL          ( 8550000000L),
        DVDRAM          ( 4700000000L),
        DVDRAMDL        ( 9400000000L),
        MINIDVD         ( 1460000000L),
        MINIDVDDL       ( 2660000000L);

        private ExportDvdMedia(long capacity) {
            this.capacity = capacity;
        }

        public final long capacity;
    }

    // Stored as an integer like the state, so constants must not be reordered; new jobs start at
    // NORMAL via the field initializer.
    public enum ExportJobPriority {
        LOW,
        NORMAL,
        MEDIUM,
        HIGH
    }

    // Immutable holder pairing a custom field with its long and short text forms; instances live
    // in the customFieldValues map.
    public static class CustomFieldEntry {

        public final CustomField field;
        public final String displayValue;
        public final String shortValue;

        public CustomFieldEntry(CustomField field, String displayValue, String shortValue) {
            this.field = field;
            this.displayValue = displayValue;
            this.shortValue = shortValue;
        }
    }

    // The path is the signature itself, so it stays null until a signature has been assigned.
    @Override
    @Transient
    public String getPath() {
        return this.signature;
    }

    // Signatures are SIGNATURE_DIGITS base-36 digits; SIGNATURE_MAX is filled in by the static
    // block below.
    private static final int SIGNATURE_RADIX = 36;
    public static final int SIGNATURE_DIGITS = 5;
    private static int SIGNATURE_MAX = 1;

    static {
        // Multiplies by the radix once per digit: 36^5 = 60,466,176 distinct signatures, the
        // exclusive upper bound for random.nextInt.
        for (int i = 0; i < SIGNATURE_DIGITS; i++) {
            SIGNATURE_MAX *= SIGNATURE_RADIX;
        }
    }

    // One SecureRandom shared by all calls to generateSignature.
    private static final Random random = new SecureRandom();

    // One bit per option within contentFlags; bits 0 to 14 are in use. The quality bits and the
    // DMZ bit are not set by the constructor and only change through their setters.
    public static final int FLAG_Q_HIGH                          = 1 << 0;
    public static final int FLAG_Q_MEDIUM                        = 1 << 1;
    public static final int FLAG_Q_LOW                           = 1 << 2;
    public static final int FLAG_INCLUDE_ORIGINAL_FOOTAGE        = 1 << 3;
    public static final int FLAG_NTSC                            = 1 << 4;
    public static final int FLAG_INCLUDE_CONFIDENTIAL_METADATA   = 1 << 5;
    public static final int FLAG_FOR_DMZ_EXPORT_SERVER           = 1 << 6;
    public static final int FLAG_WATERMARK                       = 1 << 7;
    public static final int FLAG_TITLE_PAGES                     = 1 << 8;
    public static final int FLAG_OVERLAY                         = 1 << 9;
    public static final int FLAG_FILE_PER_CLIP                   = 1 << 10;
    public static final int FLAG_INCLUDE_CONVERTED_FOOTAGE       = 1 << 11;
    public static final int FLAG_SIMULATED_EXPORT                = 1 << 12;
    public static final int FLAG_ENCRYPTED_EXPORT                = 1 << 13;
    public static final int FLAG_INCLUDE_GPS_METADATA            = 1 << 14;


    private String description;
    private String createdBy;
    private String externalIdentifier;
    private String signature;
    // A newly built job starts QUEUED; the no-arg constructor keeps this initializer too.
    private ExportJobState state = ExportJobState.QUEUED;
    private Date jobCreationTimeStamp;
    private Date jobCompletionTimeStamp;
    // A non-null deletion time is what isDeleted checks, independent of state.
    private Date jobDeletionTimeStamp;
    private String errorMessage;
    private Long metadataVersionWindowStart;
    private FileSpace fileSpace;
    private Long size;
    private ExportProfile profile;

    // Holds the FLAG_ bits; the flags are int values promoted to long when masked.
    private long contentFlags;

    private String nonFilespaceDirName;

    private boolean transientJob;
    private boolean automatic;
    private PssUserOrGroup owner;
    private Incident incident;
    private VideoFile videoFile;
    private ExportRecording exportRecording;
    private ExportJobPriority priority = ExportJobPriority.NORMAL;

    // Created empty by the public constructor so hasExportFile and updateExportFiles work before
    // the job is saved.
    private transient List<ExportJobUploadFile> uploadFiles;
    private transient List<ExportJobExportFile> exportFiles; // The files that have been exported
    public String downloadFilename;
    // Live status kept only in memory: the last status message, whether a worker is running the
    // job, and its progress.
    private String statusMessage;
    private boolean running;
    private int progress;

    private CCVaultUploadRecord ccVaultIncidentUploadRecord;
    // Clip ids chosen at creation from the overrides; stored through LongArrayUserType.
    private Long[] selectedClipIds;
    private String errorStack;

    private String url;
    // The public constructor gives every new job a random UUID.
    private UUID uuid;

    // Retry bookkeeping: the earliest time to retry and how many failed attempts have been
    // counted.
    private Date retryAfterTimeStamp;
    private int failedRetryCount;

    @Transient
    private transient Map<String, CustomFieldEntry> customFieldValues;


    // The profile must be non-null, since each option is read from it. A null overrides object is
    // replaced by defaults so every getValue call gets an override field to consult. The signature
    // is not set here; it must be assigned afterwards.
    public ExportJob(ExportProfile profile, ExportProfileOverrides profileOverrides, String description, String createdBy, String externalIdentifier, PssUserOrGroup owner) {
        if (profileOverrides == null) {
            profileOverrides = new ExportProfileOverrides();
        }

        this.profile = profile;
        this.description = description;
        this.externalIdentifier = externalIdentifier;

        this.createdBy = createdBy;

        this.owner = owner;

        // Each option comes from the profile's setting resolved against the matching override;
        // getValue receives the override so a per-request choice can take part.
        setContentFlag(FLAG_TITLE_PAGES,                   profile.getTitlePages().getValue(profileOverrides.includeTitlePages));
        setContentFlag(FLAG_OVERLAY,                       profile.getOverlay().getValue(profileOverrides.includeOverlay));
        setContentFlag(FLAG_WATERMARK,                     profile.getWatermark().getValue(profileOverrides.includeWatermark));
        setContentFlag(FLAG_INCLUDE_ORIGINAL_FOOTAGE,      profile.getOriginalFootage().getValue(profileOverrides.includeOriginalFootage));
        setContentFlag(FLAG_INCLUDE_CONFIDENTIAL_METADATA, profile.getConfidentialMetadata().getValue(profileOverrides.includeConfidentialMetadata));
        setContentFlag(FLAG_NTSC,                          profile.getNtscDvd().getValue(profileOverrides.ntscDvd));
        // Passing null gives the profile setting no override, so file-per-clip comes from the
        // profile alone.
        setContentFlag(FLAG_FILE_PER_CLIP,                 profile.getFilePerClip().getValue(null));
        setContentFlag(FLAG_INCLUDE_CONVERTED_FOOTAGE,     profile.getConvertedFootage().getValue(profileOverrides.includeConvertedFootage));
        // Simulated only when the override is explicitly TRUE; a null override means not
        // simulated.
        setContentFlag(FLAG_SIMULATED_EXPORT,              profileOverrides.simulatedExport != null && profileOverrides.simulatedExport);
        // Encryption follows the profile alone and cannot be overridden per request.
        setContentFlag(FLAG_ENCRYPTED_EXPORT,              profile.isEncrypt());
        setContentFlag(FLAG_INCLUDE_GPS_METADATA,          ExportProfileEvidenceComConfig.getIncludeGpsMetadataValue(profile, profileOverrides.includeGpsMetadata));

        jobCreationTimeStamp = DateUtil.getNow();

        uploadFiles = new ArrayList<>();
        exportFiles = new ArrayList<>();

        selectedClipIds = profileOverrides.selectedClipIds;
        // The url getter is @NotNull, so new jobs start with an empty string rather than null.
        url = "";
        uuid = UUID.randomUUID();
    }

    // For JPA only; it leaves fields null apart from the state and priority initializers.
    protected ExportJob() {
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getDescription() {
        return description;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getCreatedBy() {
        return createdBy;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    @NotNull
    @JdbcType(IntegerJdbcType.class)
    public ExportJobState getState() {
        return state;
    }

    public void setState(ExportJobState state) {
        this.state = state;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getJobCreationTimeStamp() {
        return jobCreationTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobDeletionTimeStamp() {
        return jobDeletionTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCompletionTimeStamp() {
        return jobCompletionTimeStamp;
    }

    @Transient
    public boolean getRequiresUpload() {
        // False when no profile is attached, instead of dereferencing null.
        return profile != null && profile.getType().getRequiresUpload();
    }

    @Transient
    public boolean getRequiresProcessing() {
        return true;
    }

    // Upload files live in a collection table joined on the export_job column and load lazily.
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(joinColumns = @JoinColumn(name = "export_job"))
    public List<ExportJobUploadFile> getUploadFiles() {
        return uploadFiles;
    }

    @NotNull
    @Column(length = 255)
    public String getSignature() {
        return signature;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable = true)
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "export_profile_id", nullable = false)
    public ExportProfile getProfile() {
        return profile;
    }

    @Transient
    public ExportProfileType getProfileType() {
        return profile.getType();
    }

    public long getContentFlags() {
        return contentFlags;
    }

    @Deprecated
    @JdbcTypeCode(Types.CLOB)
    @Column(nullable = true)
    public String getDownloadFilename() {
        return downloadFilename;
    }

    // Falls back when no download name is stored: signature "0k3z9" on a VIDEO_MP4 profile gives
    // "export-0k3z9.mp4", while on a FILE profile, which is not single-file, it gives
    // "export-0k3z9.zip".
    @Transient
    public String getDownloadFilenameSafe() {
        String name = getDownloadFilename();

        if (StringUtil.isEmpty(name)) {
            name = "export-" + getSignature() + "." + getDownloadExtension();
        }

        return name;
    }

    @Transient
    public String getDownloadExtension() {
        // Only DVD and MP4 video profiles yield one file; every other type is downloaded as a zip.
        return producesSingleFile()
                ? getExtension()
                : "zip";
    }

    public boolean isTransientJob() {
        return transientJob;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public Long getMetadataVersionWindowStart() {
        return metadataVersionWindowStart;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    protected void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    // The assert only guards against reassignment when assertions are enabled; without them a
    // second call overwrites the signature.
    public void assignSignature(String signature) {
        assert this.signature == null;

        this.signature = signature;
    }

    public void setJobCompletionTimeStamp(Date jobCompletionTimeStamp) {
        this.jobCompletionTimeStamp = jobCompletionTimeStamp;
    }

    public void setUploadFiles(List<ExportJobUploadFile> uploadFiles) {
        this.uploadFiles = uploadFiles;
    }

    protected void setJobCreationTimeStamp(Date jobCreationTimeStamp) {
        this.jobCreationTimeStamp = jobCreationTimeStamp;
    }

    public void setJobDeletionTimeStamp(Date jobDeletionTimeStamp) {
        this.jobDeletionTimeStamp = jobDeletionTimeStamp;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void setFileSpace(FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }

    public void setProfile(ExportProfile profile) {
        this.profile = profile;
    }

    public void setContentFlags(long contentFlags) {
        this.contentFlags = contentFlags;
    }

    public void setDownloadFilename(String downloadFilename) {
        this.downloadFilename = downloadFilename;
    }

    public void setTransientJob(boolean transientJob) {
        this.transientJob = transientJob;
    }

    public void setAutomatic(boolean auto) {
        this.automatic = auto;
    }

    public void setMetadataVersionWindowStart(Long metadataVersionWindowStart) {
        this.metadataVersionWindowStart = metadataVersionWindowStart;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "incident_id", nullable = true)
    public Incident getIncident() {
        return incident;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_file_id", nullable = true)
    public VideoFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id", nullable = true)
    public PssUserOrGroup getOwner() {
        return owner;
    }

    public void setOwner(PssUserOrGroup owner) {
        this.owner = owner;
    }

    @Override
    public Long getSize() {
        return size;
    }

    // Treats an unknown size as 0 so callers summing space need no null check.
    @Override
    @Transient
    public long safeGetSize() {
        return size == null ? 0 : size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @NotNull
    @JdbcType(IntegerJdbcType.class)
    public ExportJobPriority getPriority() {
        return priority;
    }

    public void setPriority(ExportJobPriority priority) {
        this.priority = priority;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getRetryAfterTimeStamp() {
        return retryAfterTimeStamp;
    }

    public void setRetryAfterTimeStamp(Date retryAfterTimeStamp) {
        this.retryAfterTimeStamp = retryAfterTimeStamp;
    }

    public int getFailedRetryCount() {
        return failedRetryCount;
    }

    public void setFailedRetryCount(int failedRetryCount) {
        this.failedRetryCount = failedRetryCount;
    }

    @Transient
    public void setLastStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Transient
    public String getLastStatusMessage() {
        return this.statusMessage;
    }

    @Transient
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Transient
    public boolean isRunning() {
        return running;
    }

    // Based on the deletion timestamp, so a job counts as deleted even if its state was never set
    // to DELETED.
    @Transient
    public boolean isDeleted() {
        return jobDeletionTimeStamp != null;
    }

    @Transient
    public int getProgress() {
        return progress;
    }

    @Transient
    public void setProgress(int progress) {
        this.progress = progress;
    }

    // QUEUED and UPLOADING prefer the last status message when one exists; other states build
    // fixed text. DELETED and CANCELLED both format jobDeletionTimeStamp with the caller's format,
    // so that timestamp is expected to be set for them.
    @Transient
    public String getStatusMessage(DateFormat timestampFormat) {
        switch (state) {
            case QUEUED:
                if (statusMessage != null) return statusMessage;
                return "Pending";

            case UPLOADING:
                if (statusMessage != null) return statusMessage;
                return "Ready for upload";

            case AWAIT_VIDEO:
                return "Awaiting video from site";

            case AWAITING_CONFIRMATION:
                return "Awaiting confirmation";

            case SUCCEEDED:
                return isTransientJob() ? "Complete" : "Available to view";

            case FAILED:
                return "Error: " + errorMessage;

            case DELETED:
                return "Deleted on " + timestampFormat.format(jobDeletionTimeStamp);
            case CANCELLED:
                return "Cancelled on " + timestampFormat.format(jobDeletionTimeStamp);

            default:
                return state.toString();
        }
    }

    @Transient
    public boolean includeTitlePages() {
        return this.hasContentFlag(FLAG_TITLE_PAGES);
    }

    @Transient
    public boolean isFinished() {
        return state == ExportJobState.SUCCEEDED || state == ExportJobState.FAILED;
    }

    @Transient
    public boolean isNew() {
        // A job with no signature yet has not been through assignSignature.
        return this.signature == null;
    }

    @Transient
    public String getOutputFilename() {
        // Non-evidence jobs name their output by signature and extension, e.g. "0k3z9.iso" for
        // DVD; evidence exports always write metadata.json.
        return profile.getType() != ExportProfileType.EVIDENCE_EXPORT
                ? signature + "." + getExtension()
                : JSON_METADATA_FILE_NAME;
    }

    @Transient
    public boolean isHighQuality() {
        return hasContentFlag(FLAG_Q_HIGH);
    }

    @Transient
    public boolean isMediumQuality() {
        return hasContentFlag(FLAG_Q_MEDIUM);
    }

    @Transient
    public boolean isLowQuality() {
        return hasContentFlag(FLAG_Q_LOW);
    }

    @Transient
    public boolean getIncludeOriginalFootage() {
        return hasContentFlag(FLAG_INCLUDE_ORIGINAL_FOOTAGE);
    }

    @Transient
    public boolean getIncludeConvertedFootage() {
        return hasContentFlag(FLAG_INCLUDE_CONVERTED_FOOTAGE);
    }

    @Transient
    public boolean getIncludeOverlay() {
        return hasContentFlag(FLAG_OVERLAY);
    }

    @Transient
    public TvNorm getTvNorm() {
        // PAL unless the NTSC bit is set.
        return hasContentFlag(FLAG_NTSC) ? TvNorm.NTSC : TvNorm.PAL;
    }

    @Transient
    public boolean getIncludeConfidentialMetadata() {
        return hasContentFlag(FLAG_INCLUDE_CONFIDENTIAL_METADATA);
    }

    @Transient
    public String getWatermarkText() {
        // The watermark shown is the job's signature, or null when watermarking is off.
        return hasContentFlag(FLAG_WATERMARK) ? signature : null;
    }

    @Transient
    public boolean isForDmzExportServer() {
        return hasContentFlag(FLAG_FOR_DMZ_EXPORT_SERVER);
    }

    @Transient
    public boolean getEvidenceExportSingleFilePerClip() {
        return hasContentFlag(FLAG_FILE_PER_CLIP);
    }

    @Transient
    public boolean isSimulatedExport() {
        return hasContentFlag(FLAG_SIMULATED_EXPORT);
    }

    @Transient
    public boolean isEncryptedExport() {
        return hasContentFlag(FLAG_ENCRYPTED_EXPORT);
    }

    @Transient
    public boolean shouldIncludeGpsMetadata() {
        return hasContentFlag(FLAG_INCLUDE_GPS_METADATA);
    }

    // Fixed answers here: the composite clip is always exported and the non-composite clips are
    // not when a composite exists.
    @Transient
    public boolean shouldExportCompositeClip() {
        return true;
    }

    @Transient
    public boolean shouldExportNonCompositeClipsIfCompositePresent() {
        return false;
    }

    @Transient
    private boolean hasContentFlag(int flag) {
        // A non-zero masked result means the bit is set.
        return (contentFlags & flag) != 0;
    }

    @Transient
    public void setHighQuality(boolean enabled) {
        setContentFlag(FLAG_Q_HIGH, enabled);
    }

    @Transient
    public void setMediumQuality(boolean enabled) {
        setContentFlag(FLAG_Q_MEDIUM, enabled);
    }

    @Transient
    public void setLowQuality(boolean enabled) {
        setContentFlag(FLAG_Q_LOW, enabled);
    }

    @Transient
    public void setIncludeOriginalFootage(boolean include) {
        setContentFlag(FLAG_INCLUDE_ORIGINAL_FOOTAGE, include);
    }

    @Transient
    public void setIncludeConfidentialMetadata(boolean include) {
        setContentFlag(FLAG_INCLUDE_CONFIDENTIAL_METADATA, include);
    }

    @Transient
    public void setWatermark(boolean watermark) {
        setContentFlag(FLAG_WATERMARK, watermark);
    }

    @Transient
    public void setIsForDmzExportServer(boolean forDmz) {
        setContentFlag(FLAG_FOR_DMZ_EXPORT_SERVER, forDmz);
    }

    @Transient
    public void setFilePerClip(boolean filePerClip) {
        setContentFlag(FLAG_FILE_PER_CLIP, filePerClip);
    }

    @Transient
    public void setShouldIncludeGpsMetadata(boolean includeGpsMetadata) {
        setContentFlag(FLAG_INCLUDE_GPS_METADATA, includeGpsMetadata);
    }


    @Transient
    private void setContentFlag(int flag, boolean enabled) {
        // OR turns the bit on; AND with the complement turns it off. Clearing FLAG_Q_LOW (4) from
        // 0b101 leaves 0b001; the complement is sign-extended to long, so bits above 31 survive.
        if (enabled) {
            contentFlags |= flag;
        }
        else {
            contentFlags &= ~flag;
        }
    }

    @Transient
    public boolean isDvdVideo() {
        return profile.getType() == ExportProfileType.VIDEO_DVD;
    }

    @Transient
    public boolean isMp4Video() {
        return profile.getType() == ExportProfileType.VIDEO_MP4;
    }

    @Transient
    public static String generateSignature() {
        // Draws a value in [0, 36^5) and writes it in lowercase base 36, then pads on the left to
        // five digits: 1295 becomes "zz", then "000zz". Two calls can return the same value; the
        // unique constraint on signature catches that when saved.
        String signature = Integer.toString(random.nextInt(SIGNATURE_MAX), SIGNATURE_RADIX);

        while (signature.length() < SIGNATURE_DIGITS) {
            signature = "0" + signature;
        }

        return signature;
    }

    // Coarser view of the job state reported for web streaming.
    public enum WebStreamStatus {
        READY,
        ERROR,
        OTHER,
        DELETED,
    }

    @Transient
    public WebStreamStatus getWebStreamStatus() {
        // SUCCEEDED is READY, FAILED is ERROR, DELETED and CANCELLED both map to DELETED, and
        // every other state is OTHER.
        switch (state) {
            case SUCCEEDED:
                return WebStreamStatus.READY;

            case FAILED:
                return WebStreamStatus.ERROR;

            case DELETED:
            case CANCELLED:
                return WebStreamStatus.DELETED;

            default:
                return WebStreamStatus.OTHER;
        }
    }

    @Transient
    public String getExtension() {
        // Picks the file extension from the profile type; types without a case get an empty
        // string.
        switch (profile.getType()) {
            case VIDEO_DVD:
                return "iso";

            case FILE:
                return "mp4";

            case PSS:
                return "pss";

            case VIDEO_MP4:
                return "mp4";

            case EVIDENCE_EXPORT:
                return "mp4";

            case GENETEC_CLEARANCE:
                return "mp4";

            case CLEARANCE_FILE:
                return "mp4";

            case CC_VAULT_FILE:
                return "mp4";

            default:
                return "";
        }
    }

    @Transient
    public String getMimeType() {
        // MIME type by profile type; DVD images are sent as generic binary and types without a
        // case get an empty string.
        switch (profile.getType()) {
            case VIDEO_DVD:
                return "application/octet-stream";

            case FILE:
                return "video/mp4";

            case PSS:
                return "video/x-pss";

            case VIDEO_MP4:
                return "video/mp4";

            case GENETEC_CLEARANCE:
                return "video/mp4";

            case CLEARANCE_FILE:
                return "video/mp4";

            case CC_VAULT_FILE:
                return "video/mp4";

            case CC_EVIDENCE_FILE:
                return "video/mp4";

            default:
                return "";
        }
    }

    // Export jobs report no shares and a relationship of 0 to the ownership interface.
    @Override
    @Transient
    public Map<PssUserOrGroup, ShareDetails> getShares() {
        return null;
    }

    @Override
    @Transient
    public int getUserRelationship() {
        return 0;
    }

    // Sets the file space and the size together, so the two stay in step.
    @Override
    @Transient
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.EXPORTS;
    }

    @Transient
    public boolean producesSingleFile() {
        return profile.getType() == ExportProfileType.VIDEO_DVD || profile.getType() == ExportProfileType.VIDEO_MP4;
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        // Reported as a directory even for types that produce a single file.
        return true;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.EXPORT_JOB;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        // Only a successful job counts as complete file-space content.
        return state == ExportJobState.SUCCEEDED;
    }

    @Transient
    public boolean isSystemJob() {
        // System jobs are those whose profile type reports itself as metadata.
        return profile.getType().isMetaData();
    }

    // An attached incident takes precedence and is filtered by the passed clip ids; otherwise the
    // single video file is returned, and with neither an empty list. The clip ids come from the
    // argument, not the stored field.
    @Transient
    public Collection<VideoFile> getVideoFiles(Long[] selectedClipIds) {
        if (incident != null) {
            return incident.getAllVideoFiles(true, selectedClipIds);
        }
        if (videoFile != null) {
            return CollectionUtil.list(videoFile);
        }
        return Collections.emptyList();
    }

    // Public route to the protected creation-time setter, used to move a job's creation time when
    // it is queued again.
    public void updateJobCreationTimeStampForRequeue(Date jobCreationTimeStamp) {
        this.setJobCreationTimeStamp(jobCreationTimeStamp);
    }

    @Type(CCVaultUploadRecord.CCVaultUploadRecordUserType.class)
    public CCVaultUploadRecord getCcVaultIncidentUploadRecord() {
        return this.ccVaultIncidentUploadRecord;
    }

    public void setCcVaultIncidentUploadRecord(CCVaultUploadRecord ccVaultUploadRecord) {
        this.ccVaultIncidentUploadRecord = ccVaultUploadRecord;
    }

    // Export files use their own collection table joined on export_job and load lazily.
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(joinColumns = @JoinColumn(name = "export_job"))
    public List<ExportJobExportFile> getExportFiles() {
        return exportFiles;
    }

    protected void setExportFiles(List<ExportJobExportFile> exportFiles) {
        this.exportFiles = exportFiles;
    }

    @Transient
    public boolean hasExportFile(String name) {
        // Matches through contains against a new instance built by forPath, so the result depends
        // on how ExportJobExportFile compares instances.
        return exportFiles.contains(ExportJobExportFile.forPath(name));
    }

    @Type(LongArrayUserType.class)
    public Long[] getSelectedClipIds() {
        return selectedClipIds;
    }

    public void setSelectedClipIds(Long[] selectedClipIds) {
        this.selectedClipIds = selectedClipIds;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "export_recording_id", nullable = true)
    public ExportRecording getExportRecording() {
        return exportRecording;
    }

    public void setExportRecording(ExportRecording exportRecording) {
       this.exportRecording = exportRecording;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getNonFilespaceDirName() {
        return nonFilespaceDirName;
    }

    public void setNonFilespaceDirName(String dirName) {
        this.nonFilespaceDirName = dirName;
    }

    public void updateExportFiles(List<String> newExportFiles) {
        // Indexes current files by relative path; two existing entries with the same path make
        // toMap throw IllegalStateException.
        Map<String, ExportJobExportFile> existingFilesByName = exportFiles.stream().collect(Collectors.toMap(f -> f.getRelativePath(), f -> f));

        // Each new name is removed from the map when present, keeping the existing entry;
        // otherwise a fresh entry is added. With existing [a, b] and new [b, c], b is kept, c
        // added, and a stays in the map. A name repeated in the new list that was not already
        // present is added once per occurrence.
        for (String newFile : newExportFiles) {
            if (existingFilesByName.remove(newFile) == null) {
                exportFiles.add(new ExportJobExportFile(newFile));
            }
        }

        // Whatever is left in the map was not in the new list, so it is dropped; the example ends
        // as [b, c].
        exportFiles.removeAll(existingFilesByName.values()); // anything that was in existingFilesByName but not in newExportFiles
    }

    @Transient
    public String getDetailsForAuditLog(String evidenceId, String fileId, String incidentSignature, String filename, long size, String errorMessage) {
        // A new formatter per call keeps this free of SimpleDateFormat's shared-state issues.
        SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Builds one colon-separated audit line; the owner must be non-null because its username
        // is read first, and a missing creation time is written as "n/a". The errorMessage
        // parameter is used here, not the stored field.
        return String.format("%s : %s : %s : %s : %s : %s bytes : %s : %s", getOwner().getUsername(), evidenceId, fileId, incidentSignature, filename, size, jobCreationTimeStamp != null ? isoDateFormatter.format(DateUtil.toDate(jobCreationTimeStamp.toInstant())) : "n/a", errorMessage);
    }
}
