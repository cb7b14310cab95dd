/*
 * Keeps a list of file spaces and merges an edited list into it, matching entries by id. Entries
 * with no match are appended, matched ones are updated in place, and unmatched originals are
 * soft-deleted with a timestamp. Audit events can be logged through Logic as it goes. The rest are
 * lookups by category or path over the same list. The constructor's list is stored and mutated
 * directly, and getFileSpaces returns that same list.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSpaceCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<FileSpace> fileSpaces;

    public FileSpaceCollection(List<FileSpace> fileSpaces) {
        this.fileSpaces = fileSpaces;
    }

    /**
     * Needs a non-null new collection. An updated entry with a null id always counts as new.
     * Originals with a null id are never matched and never soft-deleted, because they are left out
     * of the map below.
     */
    public void updateFileSpaces(Logic logic, FileSpaceCollection newFileSpaceCollection, boolean auditChanges, AuditSession as) {
        List<FileSpace> newFileSpaces = newFileSpaceCollection.getFileSpaces();
        // keep track of originals that are not updates, so can be deleted
        Map<Long, FileSpace> originals = new HashMap<>();
        for (FileSpace fileSpace : fileSpaces) {
            if (fileSpace.getId() != null) {
                originals.put(fileSpace.getId(), fileSpace);
            }
        }
        // Step through the updates, applying updates or creating new file spaces
        for (FileSpace updated : newFileSpaces) {
            // Find matching original
            FileSpace original = updated.getId() == null ? null : originals.get(updated.getId());
            // No original was found, so the caller's own object is appended. Matched originals are
            // removed from the map after use. So if two updates share id 5, the first updates
            // original 5 and the second finds nothing and is appended as a new entry.
            if (original == null) {
                // New file space
                fileSpaces.add(updated);
                if (auditChanges) {
                    logic.log(AuditLog.roleEvent(
                            AuditEntry.EventType.FILE_SPACE_CREATED, as, name(updated) + " created"));
                }
            }
            else {
                // Updated file space
                String name = name(original);
                // Read before update() runs, because update may change the deleted state. It is
                // needed to tell a fresh deletion apart from other changes.
                boolean wasDeleted = original.isDeleted();
                // Update the entity and extract all changed values in a string
                Changes changes = original.update(updated);
                if (auditChanges && changes.hasChanged()) {
                    // Only a change from live to deleted is audited as a deletion. Any other
                    // change, including undeleting, is logged as FILE_SPACE_UPDATED with the
                    // change string.
                    if (!wasDeleted && updated.isDeleted()) {
                        auditDeletion(logic, original, as);
                    } else {
                        logic.log(AuditLog.roleEvent(
                                AuditEntry.EventType.FILE_SPACE_UPDATED,
                                as, name + " updated:{" + changes.changedString() + "}"));
                    }
                }
                // Remove this from the list of originals
                originals.remove(updated.getId());
            }
        }
        // The remaining originals were deleted FileSpaces - set them as deleted
        for (FileSpace deleted : originals.values()) {
            // Originals that are already deleted are left alone, so their timestamp is kept and no
            // second deletion event is logged.
            if (!deleted.isDeleted()) {
                // this file space is deleted
                deleted.setDeletionTimeStamp(new Date());
                if (auditChanges) {
                    auditDeletion(logic, deleted, as);
                }
            }
        }
    }

    /**
     * Adds the used or reserved byte count only when it is non-zero. For example, 4096 gives "
     * (including 4096 bytes of data)" and 0 adds nothing.
     */
    private static void auditDeletion(Logic logic, FileSpace deleted, AuditSession as) {
        long usedBytes = logic.getUsedOrReservedBytes(deleted);
        String usedByteReport = usedBytes == 0L ? "" : " (including " + usedBytes + " bytes of data)";
        logic.log(AuditLog.roleEvent(
                AuditEntry.EventType.FILE_SPACE_DELETED,
                as, name(deleted) + " deleted" + usedByteReport));
    }

    /**
     * Builds the audit label as category and path joined by a colon.
     */
    private static String name(FileSpace fs) {
        return fs.getCategory() + ":" + fs.getPath();
    }

    /**
     * Returns the lowest file space by compareTo among those of the category, or null if there are
     * none. Ties keep the earlier entry, since a candidate is replaced only when strictly greater.
     * The category must be non-null.
     */
    public FileSpace findFirstFileSpace(Filesystem.FileSpaceCategory category, boolean activeRequired) {
        FileSpace candidate = null;
        for (FileSpace fs : fileSpaces) {
            if (activeRequired && !fs.isActive()) {
                continue;
            }
            if (category.equals(fs.getCategory())) {
                if (candidate == null) {
                    candidate = fs;
                } else if (candidate.compareTo(fs) > 0) {
                    // keep the lowest-ordered file space
                    candidate = fs;
                }
            }
        }
        return candidate;
    }

    /**
     * Counts any entry of the category, whether it is active or deleted.
     */
    public boolean hasFileSpace(Filesystem.FileSpaceCategory category) {
        assert category != null;
        for (FileSpace fs : fileSpaces) {
            if (category.equals(fs.getCategory())) {
                return true;
            }
        }
        return false;
    }

    public List<FileSpace> getFileSpaces() {
        return fileSpaces;
    }

    public FileSpace getReportsFileSpace() {
        return findFirstFileSpace(Filesystem.FileSpaceCategory.REPORTS, false);
    }

    public FileSpace getExportFileSpace() {
        return findFirstFileSpace(Filesystem.FileSpaceCategory.EXPORTS, false);
    }

    /**
     * Only this lookup requires the file space to be active; the report and export lookups accept
     * inactive ones.
     */
    public FileSpace getReportAutoCopyFileSpace() {
        return findFirstFileSpace(Filesystem.FileSpaceCategory.REPORT_AUTO_COPY, true);
    }

    /**
     * Returns the first entry whose path matches, deleted or not, or null when none matches.
     */
    public FileSpace getFileSpaceWithPath(String path) {
        for (FileSpace fs : fileSpaces) {
            if (StringUtil.areEqual(fs.getPath(), path)) {
                return fs;
            }
        }
        return null;
    }
}
