/*
 * Checks a stored video against the digest recorded when it was downloaded and, if it has one,
 * against its trusted timestamp. verifyVideoFile publishes a verifying state and queues verify on
 * the deletion thread, or as a long task of the logic when no deletion thread is set. verify loads
 * the video, locks its stored file, computes a digest of the same type as the recorded one, audits
 * the outcome and publishes it. Outcomes are kept per video id in two concurrent maps, read by the
 * getters and sent with each update. This code replaces entries but never removes them.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks stored videos against the digest taken when they were stored, and their trusted
 * timestamps, on request. Checks run as background tasks of the deletion thread, one file at a
 * time; the latest outcome per video is kept for the video's subscribers.
 */
public class FileVerificationLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * The latest outcome per video id, replaced by each check. It is written both by the caller's
     * thread and by the task's thread.
     */
    private final Map<Long, FileVerificationState> states = new ConcurrentHashMap<>();
    /**
     * Set only when a trusted timestamp was checked, so a later check that reaches no timestamp
     * leaves the earlier entry in place.
     */
    private final Map<Long, TimestampVerificationState> timestampStates = new ConcurrentHashMap<>();
    /**
     * Null until setDeletionThread is called; until then, checks run as long tasks instead.
     */
    private DeletionThread deletionThread;

    public FileVerificationLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void setDeletionThread(DeletionThread deletionThread) {
        this.deletionThread = deletionThread;
    }

    public FileVerificationState getVerificationState(long videoFileId) {
        return states.get(videoFileId);
    }

    public TimestampVerificationState getTimestampState(long videoFileId) {
        return timestampStates.get(videoFileId);
    }

    /**
     * Queues a check of the video; its outcome is audited against the session and sent to the
     * listeners.
     */
    public void verifyVideoFile(VideoFile videoFile, AuditSession auditSession) {
        long id = videoFile.getId();
        // The pending state is published before queuing, so listeners see the check as under way
        // at once.
        update(id, new FileVerificationState(FileVerificationState.VerificationState.VERIFYING, null));
        // Read once into a local so that the null test and the call use the same thread.
        DeletionThread thread = deletionThread;
        if (thread != null) {
            thread.addBackgroundTask(timeOfNextPurge -> {
                verify(id, auditSession);
                return true;
            });
        } else {
            logic.addLongTask(() -> verify(id, auditSession));
        }
    }

    private void update(long id, FileVerificationState state) {
        states.put(id, state);
        // The timestamp state sent with each update is whatever is stored for the id, which may
        // come from an earlier check.
        listeners.fireFileVerificationUpdated(id, state, timestampStates.get(id));
    }

    void verify(long id, AuditSession auditSession) {
        FileVerificationState state;
        VideoFile videoFile;
        // The read-only context is closed right after the lookup, so no database context is held
        // while the file is hashed.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            videoFile = ctxt.db.videoFiles.get(id);
        }
        if (videoFile == null) {
            update(id, new FileVerificationState(FileVerificationState.VerificationState.ERROR, "Video not found"));
            return;
        }
        AuditEntryBuilder audit = AuditEntryBuilder.create(auditSession).withAffectedVideo(videoFile);
        try (LockedFileStoreFile file = logic.getLockedFileStoreFile(videoFile)) {
            Digest expected = null;
            // Types are tried in order of preference, and the first digest recorded at download is
            // the one checked; if only a less preferred type was recorded, that type is used.
            for (Digest.DigestType type : DigestController.DIGESTS_BY_PREFERENCE) {
                expected = videoFile.findDigest(type, FileDigest.WhenCreated.DOWNLOAD);
                if (expected != null) {
                    break;
                }
            }
            if (expected == null) {
                state = new FileVerificationState(FileVerificationState.VerificationState.ERROR, "No digest was taken when the video was stored");
            } else {
                // The new digest has the stored digest's type, so equals compares like with like.
                Digest actual = DigestController.createDigest(expected.type, file);
                if (expected.equals(actual)) {
                    state = new FileVerificationState(FileVerificationState.VerificationState.VERIFIED, null);
                    logic.auditLogic().logAudit(audit, AuditTemplateType.FOOTAGE_VERIFIED, videoFile.getName());
                } else {
                    state = new FileVerificationState(FileVerificationState.VerificationState.FAILED, "The video does not match its digest");
                    logic.auditLogic().logAudit(audit, AuditTemplateType.FOOTAGE_VERIFICATION_FAILED, videoFile.getName());
                }
                // The timestamp is checked only when a digest was found, and it is checked against
                // the freshly computed digest.
                VideoFileTrustedTimestamp timestamp = videoFile.findTrustedTimestamp(VideoFileTrustedTimestamp.WhenCreated.DOWNLOAD);
                if (timestamp != null) {
                    TimestampVerificationState ts = logic.certificateLogic().trustedTimestampCertLogic().verifyTimestamp(file, timestamp, actual);
                    timestampStates.put(id, ts);
                    logic.auditLogic().logAudit(audit, ts.isVerified() ? AuditTemplateType.FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED
                            : AuditTemplateType.FOOTAGE_TRUSTED_TIMESTAMP_FAILED, videoFile.getName());
                }
            }
        } catch (Throwable t) {
            // Any failure, including a missing or unreadable file, yields ERROR with the
            // exception's message. This replaces an outcome already reached, such as VERIFIED
            // before a failing timestamp check.
            LOG.error(t, "Cannot verify video %s", id);
            state = new FileVerificationState(FileVerificationState.VerificationState.ERROR, t.getMessage());
        }
        LOG.info("Verification of video %s: %s", id, state);
        // Every path through verify ends in exactly one update with the final state.
        update(id, state);
    }
}
