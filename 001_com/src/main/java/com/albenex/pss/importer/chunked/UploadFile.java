/*
 * Represents one file in a chunked upload: its declared name, size and checksum, together with the
 * ordered chunks it is split into. Chunk ids come back to the client in the response DTO, and
 * uploads look chunks up by id. Status moves from Queued to InProgress to Uploaded once every
 * chunk is complete. Reconstitution then sets it to Complete or a failure state.
 */
package com.albenex.pss.importer.chunked;

import com.albenex.pss.importer.AssetImportChunkedResponseChunkInfoAdto;
import com.albenex.pss.importer.AssetImportChunkedResponseFileInfoAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class UploadFile {
    private static final Log LOG = Log.makeLog();

    private final String externalId;
    private final String name;
    private final String fileId;
    /**
     * The list keeps index order for reassembly, and the map gives lookup by chunk id. Both hold
     * the same chunk objects.
     */
    private final List<FileChunk> chunks = new ArrayList<>();
    private final Map<String, FileChunk> chunkMap = new HashMap<>();
    private final long size;
    private final Long lastModified;
    private final Checksum checksum;
    private UploadStatus status;
    private long lastUpdated;
    private int lastProgress;

    private UploadFile(String fileId, String externalId, String name, Checksum checksum, long size, Long lastModified) {
        this.fileId = fileId;
        this.externalId = externalId;
        this.name = name;
        this.checksum = checksum;
        this.size = size;
        this.lastModified = lastModified;
        this.status = UploadStatus.Queued;
    }

    /**
     * A random UUID without dashes, which is 32 hex characters. It is used for file and chunk ids
     * and therefore also as on-disk names.
     */
    private static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Splits size into consecutive chunks of at most maxChunkSize. For example, size 25 with max
     * 10 gives (index 0, offset 0, 10), (1, 10, 10) and (2, 20, 5). A size of zero or less yields
     * no chunks. maxChunkSize must be positive, or remainingSize never shrinks.
     */
    public static UploadFile createFile(
        String externalId,
        String name,
        Checksum checksum,
        long size,
        Long lastModified,
        long maxChunkSize
    ) {
        UploadFile file = new UploadFile(generateId(), externalId, name, checksum, size, lastModified);
        long remainingSize = size;
        long offset = 0;
        int chunkNumber = 0;

        while (remainingSize > 0) {
            long chunkSize = Math.min(remainingSize, maxChunkSize);
            FileChunk chunk = new FileChunk(chunkNumber, offset, chunkSize, generateId());
            file.chunks.add(chunk);
            file.chunkMap.put(chunk.getChunkId(), chunk);
            remainingSize -= chunkSize;
            offset += chunkSize;
            chunkNumber++;
        }

        return file;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public String getFileId() {
        return fileId;
    }

    public FileChunk getChunk(String chunkId) {
        return chunkMap.get(chunkId);
    }

    public List<FileChunk> getChunks() {
        return chunks;
    }

    public int getChunkCount() {
        return chunks.size();
    }

    public long getSize() {
        return size;
    }

    public Checksum getChecksum() {
        return checksum;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }

    public boolean isComplete() {
        return status == UploadStatus.Complete;
    }

    public boolean isUploaded() {
        return status == UploadStatus.Uploaded;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public AssetImportChunkedResponseFileInfoAdto toResponseFileInfoAdto() {
        AssetImportChunkedResponseFileInfoAdto responseFileInfo = new AssetImportChunkedResponseFileInfoAdto(externalId, fileId, name);
        for (FileChunk chunk : chunks) {
            responseFileInfo.addChunk(AssetImportChunkedResponseChunkInfoAdto.from(chunk));
        }
        return responseFileInfo;
    }

    /**
     * Returns true only on the call that first sees every chunk complete while the status is not
     * yet Uploaded. Because it is synchronized, concurrent callers cannot both get true.
     */
    public synchronized boolean update(String importJobId) {
        boolean stateChanged = false;

        boolean allChunksComplete = chunks.stream().allMatch(FileChunk::isComplete);
        if (allChunksComplete && !isUploaded()) {
            this.status = UploadStatus.Uploaded;
            stateChanged = true;
        }

        long time = System.currentTimeMillis();
        // The first call only starts the clock. Later calls log at most once every 10 seconds, and
        // only when the percentage has changed.
        if (lastUpdated == 0) {
            lastUpdated = time;
        } else {
            int progress = progress();
            if (lastUpdated + 10_000 < time && lastProgress != progress) {
                lastUpdated = time;
                lastProgress = progress();
                LOG.info("(%s) File %s upload progress: %d%%", importJobId, fileId, progress);
            }
        }

        return stateChanged;
    }

    public String getFileExtension() {
        // FilenameUtils returns the text after the last dot, so "report.pdf" gives ".pdf". A name
        // with no extension, such as "data", gives ".bin".
        String ext = FilenameUtils.getExtension(name);
        if (ext == null || ext.isEmpty()) {
            return ".bin";
        }
        return "." + ext;
    }

    /**
     * The on-disk name uses the generated id rather than the client's name, for example the fileId
     * followed by ".pdf".
     */
    public String getMappedName() {
        return getFileId() + getFileExtension();
    }

    /**
     * The percentage is truncated, so 3 of 7 chunks gives 42. With no chunks the division is 0/0,
     * which is NaN, and the cast to int gives 0.
     */
    public int progress() {
        int completedChunks = (int) chunks.stream().filter(FileChunk::isComplete).count();
        return (int) (((double) completedChunks / (double) chunks.size()) * 100.0);
    }
}
