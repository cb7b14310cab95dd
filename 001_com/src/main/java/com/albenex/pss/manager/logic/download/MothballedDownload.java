package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;

import java.util.concurrent.CompletableFuture;

/**
 * A download that lost its connection part way and is kept, with its paused pipe, its partial
 * file and its space reservation, so that the next download of the same file from the same device
 * resumes it ({@link #tryRestore}) instead of starting again. Until then it can be released, which
 * stops the pipe and gives back the file and its space.
 */
public class MothballedDownload {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final Device device;
    private final String localFilename;
    private final String remoteFilename;
    private final long fileSize;
    private final DownloaderMothballedFileRecord fileRecord;
    private final DownloaderMothballedContentRecord contentRecord;
    private final StopWatch elapsedTime;

    /**
     * Each flag goes from false to true once, under this object's lock; after either one,
     * tryRestore refuses.
     */
    private boolean restored;
    private boolean released;

    public MothballedDownload(Logic logic, Device device, String localFilename, String remoteFilename, long fileSize,
            DownloaderMothballedFileRecord fileRecord, DownloaderMothballedContentRecord contentRecord, StopWatch elapsedTime) {
        this.logic = logic;
        this.device = device;
        this.localFilename = localFilename;
        this.remoteFilename = remoteFilename;
        this.fileSize = fileSize;
        this.fileRecord = fileRecord;
        this.contentRecord = contentRecord;
        this.elapsedTime = elapsedTime;
    }

    public Device getDevice() {
        return device;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    public DownloaderMothballedFileRecord getFileRecord() {
        return fileRecord;
    }

    public DownloaderMothballedContentRecord getContentRecord() {
        return contentRecord;
    }

    public StopWatch getElapsedTime() {
        return elapsedTime;
    }

    /**
     * True while it has been neither restored nor released.
     */
    public synchronized boolean isRestorable() {
        return !restored && !released;
    }

    /**
     * Takes the download back for resuming. Refused when the file on the device no longer has the
     * size it had, since the kept part may then not belong to it; the caller then releases it.
     */
    public synchronized boolean tryRestore(long currentFileSize) {
        if (!isRestorable()) {
            return false;
        }
        if (currentFileSize != fileSize) {
            LOG.info("Not resuming mothballed download of %s from %s: size was %s, is now %s", remoteFilename, device, fileSize, currentFileSize);
            return false;
        }
        restored = true;
        return true;
    }

    /**
     * True when this holds the partial download of the given file.
     */
    boolean isFor(DeviceFile file) {
        DeviceFile held = fileRecord.deviceFile;
        // Matches on the same class and a non-null equal id, so files with null ids never match,
        // nor do files of different classes that share an id.
        return held != null && file != null && held.getClass() == file.getClass() && held.getId() != null && held.getId().equals(file.getId());
    }

    /**
     * Stops the kept pipe, deletes the partial file and gives back its space, off the caller's
     * thread; then runs onReleased.
     */
    public void releaseAsync(String reason, Runnable onReleased) {
        // Setting released under the lock makes a second release a no-op and makes a later
        // tryRestore fail.
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        LOG.info("Releasing mothballed download of %s from %s (%s)", remoteFilename, device, reason);
        Runnable release = () -> {
            try {
                // A failed release is logged, and onReleased still runs.
                fileRecord.release();
            } catch (Throwable t) {
                LOG.error(t, "Failed to release mothballed download of %s", remoteFilename);
            }
            if (onReleased != null) {
                onReleased.run();
            }
        };
        // The release waits for the kept pipe to stop, so the partial file isn't given back under
        // a running pipe; when stopIfRequired returns false, it runs at once.
        contentRecord.setOnPipeStoppedListener(() -> CompletableFuture.runAsync(release));
        if (!contentRecord.stopIfRequired()) {
            CompletableFuture.runAsync(release);
        }
    }

    @Override
    public String toString() {
        return "MothballedDownload[" + device + ":" + remoteFilename + ", size=" + fileSize + "]";
    }
}
