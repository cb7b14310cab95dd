/*
 * Describes one chunked upload: an id, total size, checksum, target attachment and the chunks that
 * cover it. createFile cuts the size into consecutive chunks of at most maxChunkSize and asks the
 * controller to create a storage record for each. As chunks are marked complete, update moves the
 * file's status to Uploaded once all are done and logs percentage progress from progress().
 */
package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.importer.chunked.UploadStatus;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkedAttachmentUploadFile {
    private static final Log LOG = Log.makeLog();
    private static final int PROGRESS_UPDATE_INTERVAL = 10000;

    private final String fileId;
    private final long size;
    private final String checksum;
    /**
     * Both hold the same chunks: the list keeps offset order for streaming and cleanup, and the
     * map looks them up by chunk id.
     */
    private final Map<String, AttachmentChunk> chunkMap = new ConcurrentHashMap<>();
    private final List<AttachmentChunk> chunks = new ArrayList<>();
    private final AttachedFile attachedFile;
    private UploadStatus status;
    /**
     * Zero means update has not run yet, so the first call only records the time.
     */
    private long lastUpdated;
    private int lastProgress;

    public ChunkedAttachmentUploadFile(String fileId, long size, String checksum, AttachedFile attachedFile) {
        this.fileId = fileId;
        this.size = size;
        this.checksum = checksum;
        this.attachedFile = attachedFile;
        this.status = UploadStatus.Queued;
    }

    public static ChunkedAttachmentUploadFile createFile(String checksum, long size, long maxChunkSize,
                                                         AttachedFile attachedFile,
                                                         AttachedFileChunkUploadController controller) throws IOException {
        ChunkedAttachmentUploadFile file = new ChunkedAttachmentUploadFile(
                generateId(), size, checksum, attachedFile);

        long remainingSize = size;
        long offset = 0;
        // For size 250 and maxChunkSize 100 this makes chunks of 100 at offset 0, 100 at offset
        // 100 and 50 at offset 200; a size of 0 makes none.
        while (remainingSize > 0) {
            long chunkSize = Math.min(remainingSize, maxChunkSize);
            AttachedFile chunkAttachment = controller.createChunkAttachment(generateId(), chunkSize);
            AttachmentChunk chunk = new AttachmentChunk(offset, chunkSize,
                    chunkAttachment.getOriginalFileName(), chunkAttachment);
            file.chunks.add(chunk);
            file.chunkMap.put(chunk.getChunkId(), chunk);
            remainingSize -= chunkSize;
            offset += chunkSize;
        }

        return file;
    }

    private static String generateId() {
        // The hex digits of a random UUID with the dashes removed, used for both file and chunk
        // ids.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getFileId() {
        return fileId;
    }

    public long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    public AttachedFile getAttachedFile() {
        return attachedFile;
    }

    public List<AttachmentChunk> getChunks() {
        return chunks;
    }

    public AttachmentChunk getChunk(String chunkId) {
        return chunkMap.get(chunkId);
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }

    /**
     * Synchronized so two concurrent calls cannot both report the move to Uploaded, and it returns
     * true only on the call that first sets it. With no chunks, allMatch is true, so the first
     * call marks the file uploaded.
     */
    public synchronized boolean update() {
        boolean stateChanged = false;
        boolean allChunksComplete = chunks.stream().allMatch(AttachmentChunk::isComplete);
        if (allChunksComplete && !isUploaded()) {
            status = UploadStatus.Uploaded;
            stateChanged = true;
        }

        // Progress is logged at most once per interval, and only when it has changed.
        long time = System.currentTimeMillis();
        if (lastUpdated == 0) {
            lastUpdated = time;
        } else {
            int progress = progress();
            // The interval is in milliseconds, so 10 s. A call 12 s after the last log with a
            // changed percentage logs and resets lastUpdated, while an unchanged percentage or a
            // gap under 10 s logs nothing and keeps lastUpdated.
            if (((lastUpdated + PROGRESS_UPDATE_INTERVAL) < time) && (lastProgress != progress)) {
                lastUpdated = time;
                lastProgress = progress();
                LOG.info("(%s) Attachment %s upload progress: %d%%", attachedFile.getOriginalFileName(), fileId, progress );
            }
        }
        return stateChanged;
    }

    public boolean isUploaded() {
        return status == UploadStatus.Uploaded;
    }

    public int progress() {
        int completedChunks = (int) chunks.stream().filter(AttachmentChunk::isComplete).count();
        // Gives the whole percent of completed chunks, rounded down, so 2 of 3 gives 66. With no
        // chunks the ratio is NaN, which the int cast turns into 0.
        return (int) ((completedChunks / (double) chunks.size()) * 100.0);
    }

}
