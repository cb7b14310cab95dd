/*
 * Decides whether a set of file spaces fits on a partition and returns the result as a
 * StorageCheckReport. checkFileSpaces adds up the limits of the spaces whose category asks for a
 * check. It compares that sum with what those spaces already use plus the free space from
 * getUsableSpace, which measures the nearest existing ancestor folder.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class StorageSpaceChecker {

    public static final Log LOG = Log.makeLog();

    /**
     * Only static members are meant to be used, so creating an instance throws.
     */
    private StorageSpaceChecker() {
        throw new IllegalStateException("Utility class");
    }

    public static StorageCheckReport checkFileSpaces(Logic logic, File partition, List<FileSpace> fileSpaces) {
        long usedBytes = 0;
        long requestedBytes = 0;
        for(FileSpace fs : fileSpaces) {
            // Spaces whose category skips the check add nothing to either total, though the report
            // still lists them.
            if (fs.getCategory().shouldCheckStorage()) {
                usedBytes += logic.getUsedOrReservedBytes(fs);
                requestedBytes += fs.getMaxBytes();
            }
        }
        // With the check turned off, available is set to requested + 1, so the report is always ok
        // and shows available above requested.
        if (!logic.getInitSettings().shouldCheckFilesystemSpaceAvailable()) {
            return new StorageCheckReport(true, requestedBytes, requestedBytes+1, partition, fileSpaces);
        }
        long usableBytes = getUsableSpace(partition);
        // Bytes already held by the checked spaces count as available; for example, used 40 and
        // free 60 give 100, so a request of 100 passes.
        long availableBytes = usedBytes + usableBytes;
        // A sum past Long.MAX_VALUE wraps to a negative number, so it is clamped to the largest
        // value.
        if (availableBytes < 0) {
            availableBytes = Long.MAX_VALUE; // overflow
        }
        boolean ok = requestedBytes <= availableBytes;
        if(!ok) {
            LOG.warn("Requested Space (%d) > available (%d) - useable=%d, used=%d", requestedBytes, availableBytes, usableBytes, usedBytes);
        }
        return new StorageCheckReport(ok, requestedBytes, availableBytes, partition, fileSpaces);
    }

    /**
     * Returns 0 rather than throwing when no folder on the path exists or the OS call fails, so an
     * unknown free space leaves only the used bytes as available.
     */
    public static long getUsableSpace(File folder) {
        if(folder == null) {
            throw new IllegalArgumentException("folder cannot be null");
        }
        File dir = folder;
        // For a missing /data/a/b where /data exists, the loop climbs to /data and measures that
        // filesystem.
        while(dir != null && !dir.exists()) {
            File parent = dir.getParentFile();
            LOG.info("Folder doesn't exist (%s) - trying parent (%s)", dir, parent);
            dir = parent;
        }
        if(dir == null) {
            LOG.warn("Storage path doesn't exist and has no existing parents: %s", folder.getPath());
            return 0;
        }
        try {
            return OsUtil.getFilesystemFreeBytes(dir);
        } catch (IOException ex) {
            LOG.warn("Could not determine free space for storage path: %s", folder.getPath());
            return 0;
        }
    }
}
