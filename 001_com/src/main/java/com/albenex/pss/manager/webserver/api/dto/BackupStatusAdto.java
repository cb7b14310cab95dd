/*
 * Keeps a short backup history, updated by startBackup and completeBackup under the object's lock.
 * startBackup records an in-progress entry. completeBackup replaces it, reusing its start time
 * when the latest entry is still in progress.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackupStatusAdto {
    /**
     * Order matters, because append compares ordinals: a new entry displaces every entry of its
     * own or a later constant.
     */
    public enum BackupResult {
        SUCCEEDED,
        FAILED,
        SKIPPED,
        IN_PROGRESS,
    }

    public static class Entry {
        public Date started;
        public Date ended;
        public BackupResult result;
        public String errorMessage;

        protected Entry() {
        }

        protected Entry(Date started, Date ended, BackupResult result, String errorMessage) {
            this.started = started;
            this.ended = ended;
            this.result = result;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Kept in strictly rising result order, so it holds at most four entries and any in-progress
     * entry is last.
     */
    private List<Entry> backupHistory = new ArrayList<>();

    @Override
    public synchronized BackupStatusAdto clone() {
        BackupStatusAdto result = new BackupStatusAdto();
        result.backupHistory.addAll(backupHistory);
        return result;
    }

    public synchronized void startBackup() {
        final Entry e = new Entry(new Date(), null, BackupResult.IN_PROGRESS, null);
        append(e);
    }

    public synchronized void completeBackup(BackupResult result, String errorMessage) {
        // Because IN_PROGRESS is the last constant, the last entry is the running one whenever a
        // backup is in progress.
        final Entry runningEntry = backupHistory.isEmpty() ? null : backupHistory.get(backupHistory.size() - 1);
        // E.g. startBackup at t1, then completeBackup(FAILED) at t2, gives a FAILED entry spanning
        // t1 to t2; with no running entry, both times are now.
        final Entry e = new Entry((runningEntry != null && runningEntry.result == BackupResult.IN_PROGRESS)
                ? runningEntry.started
                : new Date(), new Date(), result, errorMessage);
        append(e);
    }

    /**
     * Only called from the synchronized methods. Appending SUCCEEDED removes everything, so a
     * success clears earlier failures and skips.
     */
    private void append(Entry entry) {
        // Remove entries whose result ranks at or after this one, e.g. on complete the in-progress entry goes.
        backupHistory.removeIf(e -> e.result.ordinal() >= entry.result.ordinal());

        backupHistory.add(entry);
    }
}
