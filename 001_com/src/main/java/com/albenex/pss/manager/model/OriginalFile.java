/*
 * Records a device's source file that was converted into a VideoFile, sharing that video file's
 * primary key and implementing DeviceFile for file-space bookkeeping. Identity comes from
 * convertedFile, ownership from device, and storage from the fileSpace and size pair. A single
 * flag, contentOkay, answers every completion question the DeviceFile contract asks. Several
 * contract methods return fixed values: category FOOTAGE, object type ORIGINAL_FILE, never a
 * directory, and version 1.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The composite index serves lookups of a file by device and name together.
 */
@Entity
@Table(indexes = { @Index(name = "original_file_idx", columnList = "device_id, name") })
public class OriginalFile extends SerializableHibernateEntityBase implements DeviceFile
{
    private static final long serialVersionUID = 1L;

    private VideoFile convertedFile;

    private FileSpace fileSpace;
    private Long size;

    private Device device;
    private String name;

    private Date deletionTimeStamp;
    private boolean contentOkay;
    // Nullable, so no stream index is recorded until one is set.
    private Integer audioStreamIndex;

    /* used by Hibernate */
    public OriginalFile()
    {
    }

    // Leaves fileSpace, size and audioStreamIndex null and contentOkay false until the file is
    // allocated and its content is checked.
    public OriginalFile(VideoFile convertedFile, String srcFilename, Device device)
    {
        this.convertedFile = convertedFile;
        this.name = srcFilename;
        this.device = device;
    }

    // On insert the foreign generator copies the id from convertedFile, so that association must
    // be set before this entity is saved.
    @Override
    @Id
    @GenericGenerator(name = "video_file_fk_generator", strategy = "foreign", parameters = {
            @Parameter(name = "property", value = "convertedFile") })
    @GeneratedValue(generator = "video_file_fk_generator")
    @Column(name = "video_file_id", nullable = false)
    public Long getId()
    {
        return id;
    }
    // Always reports 1 instead of the inherited version field.
    @Override
    public Long getVersion()
    {
        return 1L;
    }

    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @PrimaryKeyJoinColumn
    public VideoFile getConvertedFile()
    {
        return convertedFile;
    }

    public void setConvertedFile(VideoFile file)
    {
        convertedFile = file;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    public Device getDevice()
    {
        return device;
    }

    public void setDevice(Device device)
    {
        this.device = device;
    }

    @Override
    @Column (length = 255)
    @NotNull
    public String getName()
    {
        return name;
    }

    @Override
    @Transient
    public String getIntermediateDirName()
    {
        // Delegates to the converted video file, so convertedFile must not be null when this is
        // called.
        return convertedFile.getIntermediateDirName();
    }

    public void setContentOkay(boolean contentOkay)
    {
        this.contentOkay = contentOkay;
    }

    public boolean isContentOkay()
    {
        return contentOkay;
    }

    // Completion, download status and content validity all read the same contentOkay flag, so
    // setContentOkay(false) makes the file count as both incomplete and not downloaded.
    @Override
    @Transient
    public boolean isFileSpaceObjectComplete()
    {
        return contentOkay;
    }

    @Override
    @Transient
    public boolean hasCompletedDownload()
    {
        return contentOkay;
    }

    @Override
    @Transient
    public void setFileSpaceObjectComplete()
    {
        contentOkay = true;
    }

    @Override
    public Date getDeletionTimeStamp()
    {
        return deletionTimeStamp;
    }

    @Override
    public void setDeletionTimeStamp(Date date)
    {
        deletionTimeStamp = date;
    }

    // Deletion info comes from the original-file factory rather than from stored fields.
    @Override
    @Transient
    public DeviceFileDeletionInfo getDeletionInfo()
    {
        return DeviceFileDeletionInfo.forOriginal();
    }

    @Override
    public void setDownloadTimeStamp(Date date)
    {
        // does nothing
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory()
    {
        return Filesystem.FileSpaceCategory.FOOTAGE;
    }

    // Sets space and size together; the individual setters change one without the other.
    @Override
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size)
    {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id")
    public FileSpace getFileSpace()
    {
        return fileSpace;
    }

    public void setFileSpace(FileSpace fileSpace)
    {
        this.fileSpace = fileSpace;
    }

    @Override
    public Long getSize()
    {
        return size;
    }

    public void setSize(Long size)
    {
        this.size = size;
    }

    public Integer getAudioStreamIndex()
    {
        return audioStreamIndex;
    }

    public void setAudioStreamIndex(Integer audioStreamIndex)
    {
        this.audioStreamIndex = audioStreamIndex;
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory()
    {
        return false;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType()
    {
        return FileSpaceObjectType.ORIGINAL_FILE;
    }

    // Returns the name, which is null until set.
    @Transient
    @Override
    public String toString()
    {
        return getName();
    }
}
