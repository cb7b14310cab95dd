package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.DateUtil;

import java.io.Closeable;
import java.io.File;
import java.time.Instant;

/**
 * Access to a locked file for a program that reads it by path or URL (ffmpeg, ffprobe, a remote
 * service): the local file where the store has one, else a URL where the web server streams the
 * file (/media-stream/ID), which stays served until this is closed or has expired.
 */
public class TempFileAccess implements Closeable {

    private final TempFileAccessLogic owner;
    private final String id;
    private final LockedFileStoreFile file;
    private final File directFile;
    private final boolean ownsFile;
    /**
     * Volatile, so threads calling hasExpired without a lock see the latest expiry.
     */
    private volatile Instant expiryTime;

    TempFileAccess(TempFileAccessLogic owner, String id, LockedFileStoreFile file, File directFile, boolean ownsFile, Instant expiryTime) {
        this.owner = owner;
        this.id = id;
        this.file = file;
        this.directFile = directFile;
        this.ownsFile = ownsFile;
        this.expiryTime = expiryTime;
    }

    public String getId() {
        return id;
    }

    LockedFileStoreFile getFile() {
        return file;
    }

    /**
     * The input to name on an ffmpeg command line: a local path or a loopback URL.
     */
    public String getFfmpegArgument() {
        // A local path when the store has one, otherwise the URL under which this id is served.
        return directFile != null ? directFile.getPath() : owner.getServedUrl(id);
    }

    public Instant getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Instant expiryTime) {
        this.expiryTime = expiryTime;
    }

    public boolean hasExpired() {
        Instant expiry = expiryTime;
        // A null expiry never expires.
        return expiry != null && DateUtil.getInstant().isAfter(expiry);
    }

    /**
     * Stops serving the file, and releases it if this access was given it to keep.
     */
    @Override
    public void close() {
        // Serving stops before the file is released, so the URL is never served for a file whose
        // lock is gone.
        owner.remove(this);
        // When the access does not own the file, the caller keeps it and must close it.
        if (ownsFile) {
            file.close();
        }
    }

    @Override
    public String toString() {
        return id + ":" + file;
    }
}
