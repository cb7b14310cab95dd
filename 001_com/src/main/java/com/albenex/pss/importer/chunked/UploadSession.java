/*
 * Tracks a chunked upload bound to one import session. It creates the UploadFiles from the
 * request, registers their ids with the import session, and places chunk and rebuilt files under
 * that session's temp directory. update records activity for the idle timeout and logs progress,
 * and cancel makes the session look empty to later lookups.
 */
package com.albenex.pss.importer.chunked;

import com.albenex.pss.importer.AssetImportChunkedFileAdto;
import com.albenex.pss.importer.AssetImportChunkedRequestAdto;
import com.albenex.pss.importer.AssetImportChunkedResponseAdto;
import com.albenex.pss.importer.ImportSession;
import com.albenex.pss.util.Log;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UploadSession {
    private static final Log LOG = Log.makeLog();

    private long lastModified;
    private final ImportSession importSession;
    private final Map<String, UploadFile> files = new HashMap<>();
    private final long maxChunkSize;
    private long lastLogged;
    private int lastProgress;
    private boolean cancelled;

    /**
     * Calls update last so that lastModified is set, because otherwise a new session would report
     * isExpired immediately.
     */
    public UploadSession(ImportSession importSession, AssetImportChunkedRequestAdto requestAdto, long maxChunkSize) {
        this.importSession = importSession;
        this.maxChunkSize = maxChunkSize;
        configure(requestAdto);
        update();
    }

    private void configure(AssetImportChunkedRequestAdto requestAdto) {
        // A request with a null files list produces a session with no files.
        if (requestAdto.files != null) {
            for (AssetImportChunkedFileAdto file : requestAdto.files) {
                UploadFile uploadFile = UploadFile.createFile(
                    file.id,
                    file.name,
                    Checksum.from(file.checksum),
                    file.size,
                    file.lastModified,
                    maxChunkSize
                );
                files.put(uploadFile.getFileId(), uploadFile);
                // Registers by the generated fileId, the same key used by the files map and the
                // on-disk names.
                importSession.addFile(uploadFile.getFileId());
            }
        }
    }

    public UploadFile getFile(String fileId) {
        // Once cancelled, every lookup returns null, so uploadChunk answers NotFound.
        if (cancelled) {
            return null;
        }
        return files.get(fileId);
    }

    public long getTotalSize() {
        return files.values().stream().mapToLong(UploadFile::getSize).sum();
    }

    public int getFileCount() {
        return files.size();
    }

    public Collection<UploadFile> getFiles() {
        return files.values();
    }

    public boolean isComplete() {
        return files.values().stream().allMatch(UploadFile::isComplete);
    }

    /**
     * Stamps the activity time and sets the import session's keepAlive flag. lastLogged starts at
     * 0, so the first call logs whenever progress is already non-zero. After that, it logs at most
     * once every 10 seconds, and only when the percentage has changed.
     */
    public void update() {
        if (cancelled) {
            return;
        }

        long time = System.currentTimeMillis();
        lastModified = time;
        getImportSession().keepAlive = true;
        int progress = progress();
        if (time - lastLogged > 10_000 && lastProgress != progress) {
            lastLogged = time;
            lastProgress = progress;
            LOG.info("Chunked upload session progress for import %s : %s - %d%%", getImportJobSignature(), getSessionId(), progress);
        }
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Expired after more than 30 minutes without an update call.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - lastModified > ChunkedFileUploadService.IDLE_SESSION_TIMEOUT_MS;
    }

    public ImportSession getImportSession() {
        return importSession;
    }

    public AssetImportChunkedResponseAdto toResponseAdto() {
        AssetImportChunkedResponseAdto responseAdto = new AssetImportChunkedResponseAdto(importSession.id);
        for (UploadFile file : files.values()) {
            responseAdto.addFile(file.toResponseFileInfoAdto());
        }
        return responseAdto;
    }

    /**
     * Resolves to temp/<sessionId>/<fileId>_chunks, which holds one file per chunkId.
     */
    public Path getChunkDir(String fileId) {
        return importSession.importTemp
            .getTempPath()
            .resolve(importSession.id)
            .resolve(fileId+"_chunks");
    }

    /**
     * A sibling of the chunk directories: temp/<sessionId>/<fileId><ext>.
     */
    public Path getFilePath(UploadFile file) {
        return importSession.importTemp
                .getTempPath()
                .resolve(importSession.id)
                .resolve(file.getMappedName());
    }

    public String getSessionId() {
        return importSession.id;
    }

    /**
     * Used in log messages; falls back to the session id while no import job is attached.
     */
    public String getImportJobSignature() {
        if ( importSession.importJob != null ) {
            return importSession.importJob.getSignature();
        }
        return getSessionId();
    }

    public ImportSession.ImportFile getImportFile(String fileId) {
        return importSession.get(fileId);
    }

    /**
     * Weighted by chunk count across all files, not by bytes or by files. For example, 3 complete
     * out of 7 chunks gives 300 / 7 = 42.
     */
    public int progress() {
        long totalChunkCount = files.values().stream().mapToLong(UploadFile::getChunkCount).sum();
        long completedChunkCount = files.values().stream()
            .flatMap(file -> file.getChunks().stream())
            .filter(FileChunk::isComplete)
            .count();

        // With no chunks at all there is nothing left to upload, so progress is complete.
        if (totalChunkCount == 0) {
            return 100;
        }
        return (int) (completedChunkCount * 100L / totalChunkCount);
    }

    public void cancel() {
        this.cancelled = true;
    }
}
