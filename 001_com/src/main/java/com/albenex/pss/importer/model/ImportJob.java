/*
 * Persistent record of one import run from a source path, owned by a user or group and optionally
 * linked to the import profile it used. It owns its ordered list of ImportMediaFile rows, tracks a
 * lifecycle state with creation, completion, deletion and failure timestamps, and counts retries.
 * The running flag, the progress object and the space-reservation flag are transient, so they
 * exist only in memory and reset on every load. As an OwnedItem it reports no shares and a
 * relationship value of 0.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.Job;
import com.albenex.pss.manager.model.JobProgress;
import com.albenex.pss.manager.model.OwnedItem;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The index on signature speeds lookups by that value, but it is not declared unique.
 */
@Entity
@Table(indexes = @Index(name = "import_job_signature_idx", columnList = "signature"))
public class ImportJob extends SerializableHibernateEntity implements OwnedItem, Job {
    private static final long serialVersionUID = 7147677063487776965L;

    public static enum ImportJobState {PROCESSING, COMPLETED, FAILED, QUEUED, CANCELLED, DELETED, COMPLETING, POST_PROCESS_FAILED}

    private PssUserOrGroup owner;
    private String sourcePath;
    private String signature;
    /**
     * New jobs start QUEUED until something changes the state.
     */
    private ImportJobState state = ImportJobState.QUEUED;
    private Date jobCreationTimeStamp;
    private Date jobCompletionTimeStamp;
    private Date jobDeletionTimeStamp;
    private List<ImportMediaFile> mediaFiles;
    private String errorMessage;
    private boolean automatic;
    private int retries;
    private Date lastFailedTimeStamp;
    private ImportProfile profile;
    private String profileName;
    private boolean running;
    private JobProgress progress = new JobProgress();
    private boolean failedSpaceReservation;

    /**
     * No-argument constructor for JPA; it leaves mediaFiles null and sets no creation timestamp.
     */
    protected ImportJob() {
    }

    public ImportJob(String sourcePath, PssUserOrGroup owner) {
        this.sourcePath = sourcePath;
        this.owner = owner;
        jobCreationTimeStamp = DateUtil.getNow();
        mediaFiles = new ArrayList<>();
    }

    /**
     * Loaded lazily through the owner_id column, so it must be read inside an open session.
     */
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    public PssUserOrGroup getOwner() {
        return owner;
    }

    public void setOwner(PssUserOrGroup owner) {
        this.owner = owner;
    }

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @NotNull
    @Column(length = 255)
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @NotNull
    public ImportJobState getState() {
        return state;
    }

    public void setState(ImportJobState state) {
        this.state = state;
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCreationTimeStamp() {
        return jobCreationTimeStamp;
    }

    public void setJobCreationTimeStamp(Date jobCreationTimeStamp) {
        this.jobCreationTimeStamp = jobCreationTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCompletionTimeStamp() {
        return jobCompletionTimeStamp;
    }

    public void setJobCompletionTimeStamp(Date jobCompletionTimeStamp) {
        this.jobCompletionTimeStamp = jobCompletionTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobDeletionTimeStamp() {
        return jobDeletionTimeStamp;
    }

    public void setJobDeletionTimeStamp(Date jobDeletionTimeStamp) {
        this.jobDeletionTimeStamp = jobDeletionTimeStamp;
    }

    /**
     * The join column import_id lives on the media file table and idx keeps list order. With
     * cascade ALL and orphan removal, saving or deleting the job does the same to its files, and
     * removing a file from the list deletes its row.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "import_id", nullable = false)
    @OrderColumn(name = "idx", nullable = false)
    public List<ImportMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(List<ImportMediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    /**
     * Returns 10 random letters and digits. It is static, so it is not a mapped property, and
     * nothing here checks the result against existing signatures.
     */
    @Transient
    public static String generateSignature() {
        return RandomStringUtils.randomAlphanumeric(10);
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Not persisted, so a freshly loaded job always reports false.
     */
    @Transient
    public boolean isRunning() {
        return running;
    }

    @Transient
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Deletion is judged by the deletion timestamp alone, not by the DELETED state value.
     */
    @Transient
    public boolean isDeleted() {
        return jobDeletionTimeStamp != null;
    }

    @Transient
    @Override
    public JobProgress getProgress() {
        return progress;
    }

    /**
     * Both overloads delegate to the in-memory JobProgress and return its result; nothing they
     * change is saved.
     */
    @Transient
    public boolean updateProgress(String message, int percentComplete) {
        return progress.update(message, percentComplete);
    }

    public boolean updateProgress(String message, int percentComplete, int count, int totalCount) {
        return progress.update(message, percentComplete, count, totalCount);
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastFailedTimeStamp() {
        return lastFailedTimeStamp;
    }

    public void setLastFailedTimeStamp(Date lastFailedTimeStamp) {
        this.lastFailedTimeStamp = lastFailedTimeStamp;
    }

    /**
     * Jobs carry no share map, so callers of getShares must handle null.
     */
    @Transient
    @Override
    public Map<PssUserOrGroup, ShareDetails> getShares() {
        return null;
    }

    @Transient
    @Override
    public int getUserRelationship() {
        return 0;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_id", nullable = true)
    public ImportProfile getProfile() {
        return profile;
    }

    public void setProfile(ImportProfile profile) {
        this.profile = profile;
    }

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * In-memory only; it is lost when the job is reloaded.
     */
    @Transient
    public boolean hasFailedSpaceReservation() {
        return failedSpaceReservation;
    }

    public void setFailedSpaceReservation(boolean failedSpaceReservation) {
        this.failedSpaceReservation = failedSpaceReservation;
    }
}
