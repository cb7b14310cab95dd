package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(indexes = @Index(name = "video_edge_nvr_video_file_id", columnList = "video_file_id"))
public class VideoEdgeNvrFile extends HibernateEntity {

    /**
     * Sequence numbers stay within an unsigned 32-bit range, 0 to 4294967295.
     */
    public static final long MAX_SEQUENCE_NUMBER = (1L << 32) - 1;
    public static final long MIN_SEQUENCE_NUMBER = 0L;

    /**
     * Sequency number used to know when to update changelog in nvr
     */
    private long sequenceNumber;

    /**
     * The associated file that need to be downloaded by nvr
     */
    private VideoFile videoFile;

    /**
     * Flag that checks to see if file was successfully downloaded
     */
    private boolean downloaded;

    /**
     * The associated nvr file needs to be downloaded from
     */
    private VideoEdgeNvr videoEdgeNvr;

    public VideoEdgeNvrFile() {}

    public VideoEdgeNvrFile(VideoEdgeNvr videoEdgeNvr, VideoFile videoFile) {
        // After the maximum the sequence wraps back to MIN_SEQUENCE_NUMBER.
        if (videoEdgeNvr.getLastSequenceNumberUsed() == MAX_SEQUENCE_NUMBER) {
            this.sequenceNumber = MIN_SEQUENCE_NUMBER;
        } else {
            this.sequenceNumber = videoEdgeNvr.getLastSequenceNumberUsed() + 1;
        }
        // Creating a file changes the NVR's counter, so the NVR must be saved with the new file or
        // the number is reused.
        videoEdgeNvr.setLastSequenceNumberUsed(this.sequenceNumber); // sequence number unique to one NVR so updated inside the constructor
        this.videoFile = videoFile;
        this.videoEdgeNvr = videoEdgeNvr;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_file_id", nullable = false)
    public VideoFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_edge_nvr_id", nullable = false)
    public VideoEdgeNvr getVideoEdgeNvr() {
        return videoEdgeNvr;
    }

    public void setVideoEdgeNvr(VideoEdgeNvr videoEdgeNvr) {
        this.videoEdgeNvr = videoEdgeNvr;
    }
}
