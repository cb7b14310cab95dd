/*
 * Receives a file in separately uploaded chunks, checks each chunk's MD5 as it is written to disk,
 * and rebuilds the whole file once every chunk is complete. Sessions are registered with
 * addUploadSession, which creates the chunk directories first. After that, each uploadChunk call
 * moves a chunk and its file through UploadStatus. The call that completes the last chunk of a
 * file triggers reconstituteFile, which concatenates the chunks in index order and verifies the
 * file checksum. It then hands the result to the import logic and deletes the chunk directory.
 */
package com.albenex.pss.importer.chunked;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;

public class ChunkedFileUploadService {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; UploadSession.isExpired compares idle
     * time against it.
     */
    static final long IDLE_SESSION_TIMEOUT_MS = 30 * 60 * 1000;
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    /**
     * Keyed by session id, which is the import session id; a concurrent map because chunk uploads
     * for the same or different sessions can arrive on parallel requests.
     */
    private final Map<String, UploadSession> sessions = new ConcurrentHashMap<>();
    public ChunkedFileUploadService(Logic logic) {
        this.logic = logic;
    }

    public void removeUploadSession(String sessionId) {
        UploadSession session = sessions.get(sessionId);
        if (session != null) {
            LOG.info("Removing chunked upload session for import %s : %s", session.getImportJobSignature(), session.getSessionId());
            // The session is dropped from the map before it is cancelled, so new requests get
            // NotFound. Cancelling also makes getFile return null and update a no-op for any
            // request already holding the session.
            sessions.remove(session.getSessionId());
            session.cancel();
        }
    }

    /**
     * Creates every file's chunk directory before registering the session. If any directory fails,
     * the IOException escapes and the session is never put in the map.
     */
    public void addUploadSession(UploadSession uploadSession) throws IOException {
        for (UploadFile file : uploadSession.getFiles()) {
            createChunkDir(uploadSession, file.getFileId());
        }
        sessions.put(uploadSession.getSessionId(), uploadSession);
    }

    void createChunkDir(UploadSession uploadSession, String fileId) throws IOException {
        Path chunkDir = uploadSession.getChunkDir(fileId);
        try {
            // Creates the missing parents (temp path, session id directory) too, and does nothing
            // if the directory already exists.
            Files.createDirectories(chunkDir);
        } catch (Exception e) {
            throw new IOException("Failed to create chunk directory for file: " + fileId, e);
        }
    }

    /**
     * Lookups run in this order: session, then file, then chunk. The file must be Queued or
     * InProgress and the chunk Queued or Failed, so a failed chunk can be retried. Any failure
     * after the lock marks the chunk Failed unless it already reached Complete, and then rethrows.
     */
    public void uploadChunk(
        String sessionId,
        String fileId,
        String chunkId,
        InputStream chunk,
        String md5,
        AuditSession auditSession
    ) throws Throwable {
        UploadSession session = sessions.get(sessionId);
        if (session == null) {
            LOG.warn("Chunked session not found: %s", sessionId);
            throw new NotFoundException("Chunked session not found: " + sessionId);
        }

        UploadFile file = session.getFile(fileId);
        if (file == null) {
            LOG.warn("File not found in chunked session (%s) of import (%s): %s", session.getSessionId(), session.getImportJobSignature(), fileId);
            throw new NotFoundException("File not found in chunked session: " + fileId);
        }
        if (file.isComplete()) {
            LOG.warn("Attempt to upload chunk of already completed file in chunked session (%s) of import (%s): %s", session.getSessionId(), session.getImportJobSignature(), fileId);
            throw new IllegalStateException("Chunked file upload already complete: " + fileId);
        }

        if (file.getStatus() != UploadStatus.Queued && file.getStatus() != UploadStatus.InProgress) {
            LOG.warn("Attempt to upload chunk with unexpected file status (%s) in chunked session (%s) of import (%s): %s", file.getStatus(), session.getSessionId(), session.getImportJobSignature(), fileId);
            throw new IllegalStateException("Unexpected file status: " + file.getStatus());
        }

        // Set before the chunk lookup, so an unknown chunkId still leaves the file InProgress.
        file.setStatus(UploadStatus.InProgress);

        FileChunk chunkFile = file.getChunk(chunkId);
        if (chunkFile == null) {
            LOG.warn("Chunk not found in file (%s) of chunked session (%s) of import (%s): %s", fileId, session.getSessionId(), session.getImportJobSignature(), chunkId);
            throw new NotFoundException("Chunk not found in file: " + chunkId);
        }

        // Lock before entering the try so a rejected concurrent upload does not release another request's lock
        chunkFile.lock();
        try {

            if (chunkFile.isComplete()) {
                LOG.warn("Attempt to upload already completed chunk in file (%s) of chunked session (%s) of import (%s): %s", fileId, session.getSessionId(), session.getImportJobSignature(), chunkId);
                throw new IllegalStateException("Chunk already uploaded: " + chunkId);
            }

            if (chunkFile.getStatus() != UploadStatus.Queued && chunkFile.getStatus() != UploadStatus.Failed) {
                LOG.warn("Attempt to upload chunk with unexpected status (%s) in file (%s) of chunked session (%s) of import (%s): %s", chunkFile.getStatus(), fileId, session.getSessionId(), session.getImportJobSignature(), chunkId);
                throw new IllegalStateException("Unexpected chunk status: " + chunkFile.getStatus());
            }
            chunkFile.setStatus(UploadStatus.InProgress);

            // Hex.encodeHexString produces lowercase hex, so the client value is lowercased before
            // the comparison. A null md5 throws here, inside the try, and the chunk is marked
            // Failed.
            md5 = md5.toLowerCase();
            chunkFile.setMd5(md5);

            MessageDigest md = MessageDigest.getInstance("MD5");
            // Each chunk is stored as a file named by its chunkId inside the file's chunk
            // directory. Files.newOutputStream truncates any earlier attempt, so a retry
            // overwrites the failed data.
            Path target = session.getChunkDir(fileId).resolve(chunkFile.getChunkId());

            // The digest is updated by the same write that stores the bytes, so the MD5 covers
            // exactly what landed on disk. The input stream is closed here as well.
            try (
                InputStream inputStream = chunk;
                OutputStream outputStream = Files.newOutputStream(target);
                DigestOutputStream digestOutputStream = new DigestOutputStream(outputStream, md)
            ) {
                byte[] buffer = new byte[8192];
                int n;

                while ((n = inputStream.read(buffer)) != -1) {
                    digestOutputStream.write(buffer, 0, n);
                }
            }

            String actualMd5 = Hex.encodeHexString(md.digest());
            if (!StringUtil.areEqual(md5, actualMd5)) {
                LOG.error("Chunk checksum mismatch for chunk %s in file %s of import %s", chunkId, file.getName(), session.getImportJobSignature());
                throw new IllegalArgumentException("Chunk checksum mismatch for chunk: " + chunkId);
            }

            // The chunk is marked Complete before file.update checks whether every chunk is done.
            chunkFile.setStatus(UploadStatus.Complete);

            // update returns true only for the call that moves the file to Uploaded, and it is
            // synchronized. When two last chunks finish at once, exactly one request reconstitutes
            // the file.
            if (file.update(session.getImportJobSignature())) {
                reconstituteFile(session, file);
                // reconstituteFile reports failure only through the file status. A Failed or
                // ReconstituteFailed status is turned into an exception here. The chunk stays
                // Complete because the catch below only resets incomplete chunks.
                if ( file.getStatus().hasFailed() ) {
                    throw new IOException("Failed to reconstitute file: "+file.getName());
                }
            }

            // Refreshes the session's last-modified time and progress log, which keeps it from
            // expiring while uploads continue.
            session.update();

        } catch (Throwable e) {
            if (!chunkFile.isComplete()) {
                chunkFile.setStatus(UploadStatus.Failed);
            }
            throw e;
        } finally {
            chunkFile.unlock();
        }
    }

    /**
     * Never throws; the result is left in file.getStatus(). A problem while writing or hashing the
     * output sets ReconstituteFailed, as does a checksum mismatch. Any other error sets Failed,
     * for example an unsupported algorithm or a failure in updateImportFile. Success sets
     * Complete.
     */
    void reconstituteFile(UploadSession session, UploadFile file) {
        LOG.info("Reconstituting file for import %s : %s", session.getImportJobSignature(), file.getName());
        long start = System.currentTimeMillis();

        Path outputPath = session.getFilePath(file);
        String fileId = file.getFileId();

        try {
            String expectedHash = file.getChecksum().getChecksum();
            MessageDigest md = digestForAlgorithm(file.getChecksum().getAlgorithm());

            try (
                OutputStream outputStream = Files.newOutputStream(outputPath);
                DigestOutputStream digestOutputStream = new DigestOutputStream(outputStream, md)
            ) {
                // getChunks is in index order, so copying in list order rebuilds the bytes at
                // their original offsets.
                for (FileChunk chunk : file.getChunks() ) {
                    Path chunkPath = session.getChunkDir(fileId).resolve(chunk.getChunkId());
                    Files.copy(chunkPath, digestOutputStream);
                }
            } catch (Throwable e) {
                LOG.error("Unexpected error while reconstituting file %s: %s", file.getName(), e.getMessage());
                file.setStatus(UploadStatus.ReconstituteFailed);
                return;
            }

            // The computed hash is lowercase hex and is compared with the client's declared file
            // checksum.
            String actualHash = Hex.encodeHexString(md.digest());
            if (!StringUtil.areEqual(expectedHash, actualHash)) {
                LOG.error("File checksum mismatch for file %s: expected %s, got %s", file.getName(), expectedHash, actualHash);
                file.setStatus(UploadStatus.ReconstituteFailed);
                return;
            }

            // Runs only after the hash matched; the chunk directory is deleted only after this
            // succeeds.
            logic.importLogic().updateImportFile(session, file);

            cleanAndRemoveChunkDir(session.getChunkDir(file.getFileId()));

            long end = System.currentTimeMillis();
            LOG.info("Reconstituted file for import %s : %s in %d ms", session.getImportJobSignature(), file.getName(), (end-start));

            // Complete is set last, so the file reads as Complete only if every step above
            // finished.
            file.setStatus(UploadStatus.Complete);
        } catch (Throwable e) {
            LOG.error("Failed to reconstitute file %s: %s", file.getName(), e.getMessage());
            file.setStatus(UploadStatus.Failed);
        }
    }

    /**
     * Deletes the entries one level deep and then the directory. A chunk that cannot be deleted is
     * logged and skipped. The directory delete then fails with an IOException, which the outer
     * catch logs, so the method never throws.
     */
    void cleanAndRemoveChunkDir(Path chunkDir) {
        try (Stream<Path> list = Files.list(chunkDir)) {
            list.forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    LOG.error("Failed to delete chunk file: " + path, e);
                }
            });
            Files.deleteIfExists(chunkDir);
        } catch (IOException e) {
            LOG.error("Failed to clean up chunk directory: " + chunkDir, e);
        }
    }

    /**
     * Maps the enum to a JCA digest name, for example sha256 to "SHA-256".
     */
    MessageDigest digestForAlgorithm(ChecksumAlgorithm algorithm) throws IOException {
        try {
            switch (algorithm) {
                case sha256:
                    return MessageDigest.getInstance("SHA-256");
                default:
                    throw new IOException("Unsupported hash algorithm: " + algorithm);
            }
        } catch (Exception e) {
            LOG.error("Failed to create MessageDigest for algorithm: " + algorithm, e);
            throw new IOException("Unsupported hash algorithm: " + algorithm, e);
        }
    }

}
