/*
 * Persistent record for one file within an import job, holding its name, byte size, state, error
 * text, antivirus result and conversion outcome. It can link lazily to an incident, video file,
 * original file and asset file. The link to its job is the import_id column written through
 * ImportJob's mediaFiles mapping, because this class has no field for the job.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

/**
 * import_id is the join column that ImportJob's mediaFiles mapping writes, so the index serves
 * loading a job's file list.
 */
@Entity
@Table(indexes = @Index(name = "import_media_field_import_id_idx", columnList = "import_id"))
public class ImportMediaFile extends SerializableHibernateEntity {

    public static enum ImportMediaFileState {QUEUED, IMPORTED, COMPLETED, FAILED, NOT_IMPORTED}

    public static enum AntivirusResult {NOT_SCANNED, SCANNED, FAILED, NO_ANTIVIRUS}

    private static final long serialVersionUID = 9084189703094227236L;
    private String name;
    private long size;
    private VideoFile videoFile;
    private OriginalFile originalFile;
    private AssetFile assetFile;
    private Incident incident;
    /**
     * Files start QUEUED. The antivirus result defaults to NO_ANTIVIRUS rather than NOT_SCANNED.
     */
    private ImportMediaFileState state = ImportMediaFileState.QUEUED;
    private String errorMessage;
    private ConversionInfoAdto conversionInfo;
    private AntivirusResult antivirusResult = AntivirusResult.NO_ANTIVIRUS;
    private String referencedSourcePath;

    /**
     * No-argument constructor for JPA; application code uses the name and size constructor.
     */
    protected ImportMediaFile() {
    }

    /**
     * Only the name and size are set here; every link stays null and state and antivirus result
     * keep their defaults.
     */
    public ImportMediaFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "incident_id", nullable = true)
    public Incident getIncident() {
        return incident;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    /**
     * The video file is stored in the media_file_id column, not a column named after the property.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "media_file_id", nullable = true)
    public VideoFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    /**
     * No nullable flag is given here, so the column allows null by the JPA default, as it does for
     * the asset file link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "original_file_id")
    public OriginalFile getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(OriginalFile originalFile) {
        this.originalFile = originalFile;
    }

    @NotNull
    public ImportMediaFileState getState() {
        return state;
    }

    public void setState(ImportMediaFileState state) {
        this.state = state;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Written and read through the nested user type of ConversionInfoAdto, so the whole object
     * occupies one column.
     */
    @Type(ConversionInfoAdto.ConversionInfoAdtoUserType.class)
    public ConversionInfoAdto getConversionInfo() {
        return conversionInfo;
    }

    public void setConversionInfo(ConversionInfoAdto conversionInfo) {
        this.conversionInfo = conversionInfo;
    }

    public AntivirusResult getAntivirusResult() {
        return antivirusResult;
    }

    public void setAntivirusResult(AntivirusResult antivirusResult) {
        this.antivirusResult = antivirusResult;
    }

    /**
     * Stored as a CLOB, so long paths are not limited by a column length.
     */
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getReferencedSourcePath() {
        return referencedSourcePath;
    }

    public void setReferencedSourcePath(String referencedSourcePath) {
        this.referencedSourcePath = referencedSourcePath;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "asset_file_id")
    public AssetFile getAssetFile() {
        return assetFile;
    }

    public void setAssetFile(AssetFile assetFile) {
        this.assetFile = assetFile;
    }

}
