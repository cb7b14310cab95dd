/*
 * Persistent record that a video file was taken out of an incident. It holds the file, the removal
 * time, and a copy of the file's recording device, identifier and recording start time taken when
 * the record is built. The copy lets removals be found by recording through the composite index
 * without joining to the video file. Mapping annotations sit on the getters, so the persistence
 * provider reads and writes state through these getters and setters.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.Type;

/**
 * Stores details of a video file that has been removed from an Incident.
 */
@Entity
@Table(indexes = {
        @Index(name = "video_file_id_idx", columnList = "video_file_id"),
        @Index(name = "incident_video_file_removal_idx", columnList = "recording_device_id, recordingIdentifier, recordingStartTimeStamp")
})
public class IncidentVideoFileRemoval extends HibernateEntity
{
    private VideoFile videoFile;
    private Date removedFromIncidentTime;

    // Details about the recording, copied from the video file at construction.
    private Device recordingDevice;
    private Date recordingStartTimeStamp;
    private UUID recordingIdentifier;

    // No-argument constructor for the persistence provider, which then fills state through the
    // setters. It skips the recording-details copy.
    protected IncidentVideoFileRemoval()
    {
    }

    public IncidentVideoFileRemoval(VideoFile videoFile, Date removedFromIncidentTime)
    {
        this.videoFile = videoFile;
        this.removedFromIncidentTime = removedFromIncidentTime;
        // Must run after videoFile is assigned, because it reads the recording details from that
        // file.
        updateRecordingDetails();
    }

    // Fetched lazily, so reading removal rows by recording does not load each video file unless it
    // is accessed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_file_id", nullable = false)
    @NotNull
    public VideoFile getVideoFile()
    {
        return videoFile;
    }

    // Setting the file leaves the copied device, identifier and start time as they are, so a
    // loaded removal keeps the details recorded at construction.
    public void setVideoFile(VideoFile videoFile)
    {
        this.videoFile = videoFile;
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Date getRemovedFromIncidentTime()
    {
        return removedFromIncidentTime;
    }

    public void setRemovedFromIncidentTime(Date removedFromIncidentTime)
    {
        this.removedFromIncidentTime = removedFromIncidentTime;
    }

    // The join column is not nullable, so the copied device must be present before the row is
    // written.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "recording_device_id", nullable = false)
    public Device getRecordingDevice()
    {
        return recordingDevice;
    }

    // Setting this directly leaves it out of step with the video file.
    public void setRecordingDevice(Device recordingDevice)
    {
        this.recordingDevice = recordingDevice;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getRecordingStartTimeStamp()
    {
        return recordingStartTimeStamp;
    }

    public void setRecordingStartTimeStamp(Date recordingStartTimeStamp)
    {
        this.recordingStartTimeStamp = recordingStartTimeStamp;
    }

    @Type(UuidUserType.class)
    public UUID getRecordingIdentifier()
    {
        return recordingIdentifier;
    }

    public void setRecordingIdentifier(UUID recordingIdentifier)
    {
        this.recordingIdentifier = recordingIdentifier;
    }

    // Takes all three recording details from the current file, or clears all three when there is
    // no file, so the copy never mixes values from two sources.
    private void updateRecordingDetails()
    {
        if (videoFile == null)
        {
            this.recordingDevice = null;
            this.recordingIdentifier = null;
            this.recordingStartTimeStamp = null;
        }
        else
        {
            this.recordingDevice = videoFile.getDevice();
            this.recordingIdentifier = videoFile.getRecordingIdentifier();
            this.recordingStartTimeStamp = videoFile.getRecordingStartTimeStamp();
        }
    }

}
