/*
 * Manages backups: it starts one background backup thread when needed and records backup files in
 * the database together with reserved storage space. A new backup's record is saved with an
 * estimated reservation. Completion replaces that estimate with the real size and marks the record
 * complete. Deletion releases the stored file, the reservation and the record in one transaction.
 * Start and shutdown are synchronized, so at most one backup thread exists at a time.
 */
package com.albenex.pss.manager.logic.backups;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.BackupThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;

public class BackupsLogic extends BaseLogic {

    /**
     * Null when no thread is running; `requestEarlyBackup` and `getBackupThreadStatus` read it
     * without locking.
     */
    private BackupThread backupThread;

    public BackupsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public synchronized void shutdown() {
        if (backupThread != null) {
            backupThread.shutdown();
            // Clearing the field lets a later `startBackupThreadIfRequired` create a fresh thread.
            backupThread = null;
        }
    }

    public synchronized void startBackupThreadIfRequired(boolean usingExternalDatabase) {

        // A thread starts only on a database-core node that is not using an external database;
        // further calls do nothing while one exists.
        if (logic.gridLogic().isDbCore() && !usingExternalDatabase && backupThread == null) {
            backupThread = new BackupThread(logic, listeners);
            backupThread.start();
        }
    }

    public void saveAndReserveSpaceForBackup(BackupFile bf) throws FileStoreUnavailableException, FilesystemFull {

        logic.checkNotFrozen();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {

            BackupFile lastBackup = ctxt.db.backupFiles.getMostRecentBackup(bf.getBackupFileType());
            final long estimatedSize;
            // No earlier backup of this type, or its size is unknown, so a fixed default is used:
            // 50000 for a database backup and 1000 for any other type.
            if (lastBackup == null || lastBackup.getSize() == null) {
                switch (bf.getBackupFileType()) {
                    case POSTGRES_DATABASE:
                        estimatedSize = 50000;
                        break;
                    default:
                        estimatedSize = 1000;
                }
            } else {
                // Adds 5% headroom, truncated toward zero: a last size of 20000 gives 21000.
                estimatedSize = (long) (lastBackup.getSize() * 1.05);
            }

            // The record is saved before space is reserved against it; both are committed together
            // or not at all.
            ctxt.db.backupFiles.save(bf);
            logic.reservationHelper().doReserveSpace(ctxt, bf, estimatedSize, false, null);

            ctxt.commit();
        }
    }

    public void completedBackup(BackupFile backupFile, long size) {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            // Reloads the record under a lock before changing its size and completion flag.
            backupFile = ctxt.db.backupFiles.getLocked(backupFile);
            logic.reservationHelper().doUpdateFileSpaceObjectSize(ctxt, backupFile, size);
            backupFile.setComplete(true);
            ctxt.commit();
        }
    }

    public void deleteBackup (BackupFile backupFile) throws FileStoreLockException {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            backupFile = ctxt.db.backupFiles.getLocked(backupFile);

            // A stored file exists only if file space was assigned; its removal is deferred
            // through `deleteEventually`.
            if (backupFile.getFileSpace() != null) {
                try (LockedFileStoreFile fsf = logic.fileStorageLogic().getLockedStoreFile(backupFile, true)) {
                    fsf.deleteEventually();
                }
            }

            logic.reservationHelper().doUnreserveSpace(ctxt, backupFile, true);
            ctxt.db.backupFiles.delete(backupFile);

            ctxt.commit();
        }
    }

    public void requestEarlyBackup () {
        if (backupThread != null) {
            backupThread.requestEarlyBackup();
        }
    }

    public BackupStatusAdto getBackupThreadStatus () {

        // Copies the field into a local so that a concurrent `shutdown` nulling it between the
        // check and the call cannot cause a null dereference.
        BackupThread backupThread = this.backupThread;
        if (backupThread == null) {
            return null;
        }

        return backupThread.getStatus();
    }
}
