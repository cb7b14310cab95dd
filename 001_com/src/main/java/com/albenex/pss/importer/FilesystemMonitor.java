/*
 * Polls one configured directory and passes each qualifying subdirectory to ImportProcess.process.
 * The constructor throws IllegalArgumentException when the profile has no monitor path or the path
 * is not a readable directory, and it compiles the optional name pattern once. Each scan first
 * checks that the logic is not frozen and that resurrectImports succeeds. It then walks the
 * top-level entries and drops plain files, empty directories, names that fail the pattern, paths
 * already in the inherited skip set, and trees that lack the required file. A path joins the skip
 * set before it is processed, and a shutdown or a failed space reservation ends the scan early.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilesystemMonitor extends Monitor {
    private static final Log LOG = Log.makeLog();

    private final Path watchDir;
    /**
     * Null when no detection pattern is configured, in which case every nonempty subdirectory
     * passes the name check.
     */
    private final Pattern directoryDetectionPattern;
    /**
     * Name of a file that must appear somewhere under a candidate directory before that directory
     * is processed; null turns the check off.
     */
    private final String requiresFilename;

    public FilesystemMonitor(Logic logic, ImportProfile importProfile) {
        super(logic, importProfile);
        if (importProfile.getProfile().monitorPath == null) {
            throw new IllegalArgumentException("monitorPath not configured for profile : " + importProfile.getName());
        }
        Path watchDir = Paths.get(importProfile.getProfile().monitorPath);
        // Rejects a path that is missing, is a plain file or cannot be read, so the watch
        // directory is known to exist when the monitor is built.
        if (watchDir == null || !Files.exists(watchDir) || !Files.isDirectory(watchDir) || !Files.isReadable(watchDir)) {
            throw new IllegalArgumentException(
                "Invalid monitorPath (" + watchDir + ") for profile : " + importProfile.getName());
        }
        this.watchDir = watchDir;
        if (importProfile.getProfile().monitorDetectionPattern != null) {
            directoryDetectionPattern = Pattern.compile(importProfile.getProfile().monitorDetectionPattern);
        }
        else {
            directoryDetectionPattern = null;
        }

        this.requiresFilename = importProfile.getProfile().requires;
    }

    @Override
    void scan(AutoImportService.ImportProcess importProcess) {
        try {
            try {
                // A FileStoreUnavailableException here pauses only this scan: it is logged at info
                // level and nothing is listed.
                logic.checkNotFrozen();
            }
            catch (FileStoreUnavailableException fsae) {
                LOG.info("Scanning of '%s' is paused. Reason : %s", watchDir, fsae.getMessage());
                return;
            }
            if (!resurrectImports()) {
                return;
            }

            LOG.info("Scanning: %s", watchDir);
            try (Stream<Path> s = Files.list(watchDir)) {
                // The listing is collected into a list while the stream is open, so the loop works
                // on a snapshot taken when the scan began.
                for (Path filePath : s.collect(Collectors.toList())) {
                    if (isShutdown) {
                        return;
                    }
                    if (!Files.isDirectory(filePath) || IoUtil.isDirEmpty(filePath)) {
                        continue;
                    }
                    String file = filePath.getFileName().toString();
                    // matches() requires the whole name to fit the pattern, so the pattern "job"
                    // accepts "job" but not "job1".
                    if (directoryDetectionPattern != null && !directoryDetectionPattern.matcher(file).matches()) {
                        continue;
                    }
                    if (pathsToSkipDuringScan.contains(filePath.toString())) {
                        continue;
                    }

                    LOG.info("Found import for processing : %s", file);
                    if (requiresFilename != null) {
                        if (!foundInDir(filePath, requiresFilename)) {
                            LOG.info(
                                "Required import file ( %s ) is not yet present in directory tree. Skipping.",
                                requiresFilename);
                            continue;
                        }
                    }

                    LOG.info("Processing : %s", file);

                    // Added before process is called, so the path is marked whatever process
                    // returns or throws.
                    pathsToSkipDuringScan.add(filePath.toString());
                    ImportJob importJob = importProcess.process(filePath);
                    // A null job counts as success; only a failed space reservation stops the rest
                    // of the listing.
                    if (importJob != null && importJob.hasFailedSpaceReservation()) {
                        LOG.info("Scan stopped. There may be filespace problems: %s", watchDir);
                        return;
                    }
                }
            }
            LOG.info("Scan complete: %s", watchDir);

        }
        catch (IOException ex) {
            // I/O failures from listing are logged and not rethrown, and the scan ends with
            // whatever was already processed.
            LOG.error(ex, "Failed to scan: %s", watchDir);
        }
    }

    /**
     * Depth-first search that compares only non-directories, using Path.endsWith on whole name
     * elements, so "data.xml" matches /a/b/data.xml but not /a/b/mydata.xml. A directory with that
     * name does not count. A directory matches when any child subtree matches, and a level that
     * cannot be listed counts as not found.
     */
    static boolean foundInDir(Path rootPath, String requiresFilename) {
        if (!Files.isDirectory(rootPath)) {
            return rootPath.endsWith(requiresFilename);
        }

        try (Stream<Path> stream = Files.list(rootPath)) {
            return stream.anyMatch(sub -> foundInDir(sub, requiresFilename));
        }
        catch (IOException e) {
            LOG.error(e, "Error searching tree for %s at level %s: %s", requiresFilename, rootPath, e.getMessage());
            return false;
        }
    }

    @Override
    String name() {
        return "filesystem";
    }
}
