/*
 * Hibernate entity holding the state kept for one VideoEdge NVR: its id, when it last checked in,
 * the last file sequence number handed out, and the last processed video changelog version.
 * VideoEdgeNvrFile reads and advances lastSequenceNumberUsed each time a file is queued for this
 * NVR.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class VideoEdgeNvr extends HibernateEntity {

    /**
     * ID of VideoEdge NVR
     */
    private String nvrId;

    /**
     * The time the nvr last checked in
     */
    private Instant lastConnected;

    /**
     * Checks sequence number is higher before adding file
     */
    private long lastSequenceNumberUsed;

    /**
     * Last processed video chanagelog version
     */
    private long lastProcessedVideoVersion;

    public VideoEdgeNvr() {}

    public VideoEdgeNvr(String nvrId) {
        super();
        this.nvrId = nvrId;
        this.lastConnected = Instant.now();
        // Starts at -1 so that the first VideoEdgeNvrFile, which adds 1, gets sequence number 0.
        this.lastSequenceNumberUsed = -1;
        this.lastProcessedVideoVersion = 0L;
    }

    /**
     * Stored as a CLOB column and validated as non-null.
     */
    @JdbcTypeCode(java.sql.Types.CLOB)
    @NotNull
    public String getNvrId() {
        return nvrId;
    }

    public void setNvrId(String nvrId) {
        this.nvrId = nvrId;
    }

    @NotNull
    public Instant getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(Instant lastConnected) {
        this.lastConnected = lastConnected;
    }

    public long getLastSequenceNumberUsed() {
        return lastSequenceNumberUsed;
    }

    public void setLastSequenceNumberUsed(long lastSequenceNumberUsed) {
        this.lastSequenceNumberUsed = lastSequenceNumberUsed;
    }

    public long getLastProcessedVideoVersion() {
        return lastProcessedVideoVersion;
    }

    public void setLastProcessedVideoVersion(long lastProcessedVersion) {
        this.lastProcessedVideoVersion = lastProcessedVersion;
    }

    /**
     * Advances lastConnected only when the new time is more than 30 minutes past the stored one.
     * For example, with 10:00 stored, 10:20 is ignored and 10:31 is stored. Earlier times are
     * always ignored. lastConnected must already be set, which the no-arg constructor does not do.
     */
    public void updatelastConnectedTime(Instant timeConnected) {
        if (timeConnected.isAfter(lastConnected.plus(30, ChronoUnit.MINUTES))) {
            this.setLastConnected(timeConnected);
        }
    }

    /**
     * Keeps the highest value seen: with 5 stored, 3 is ignored and 5 or 7 is stored. The int
     * argument is widened to long.
     */
    public void updateLastSequenceNumberUser(int sequenceNumber) {
        if (lastSequenceNumberUsed <= sequenceNumber) {
            this.setLastSequenceNumberUsed(sequenceNumber);
        }
    }
}
