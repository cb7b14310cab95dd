/*
 * Converts a file space from an older folder layout, with one routine per category: footage,
 * exports, reports and backups. Each routine walks the folders on disk, removes leftover or
 * incomplete data, and asks Logic to recover the matching database records. Files with no record
 * are deleted. An IOException from a failed move or delete stops the routine, and the moves and
 * deletes already made are not undone.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Routines for upgrading an existing filesystem to the new structure.
 */
public class FileSystemUpgrader {
    private static final Log LOG = Log.makeLog();

    /**
     * Handles only devices that are in the database and whose folder exists in this file space.
     * Attachments for the whole file space are moved afterwards.
     */
    public static void upgradeFootageFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        // process all device folders
        for (DeviceController deviceController : logic.deviceLogic().getAllDevices()) {
            if (!deviceController.isInDatabase()) {
                continue;
            }
            Device device = deviceController.getDevice();
            String dirName = FileStorageLogic.getDeviceDirName(device);
            File deviceDir = new File(fileSpace.getPath(), dirName);
            if (!deviceDir.exists()) {
                continue;
            }
            // old sub folders
            File downloading = new File(deviceDir, "uploading");
            File downloaded = new File(deviceDir, "uploaded");
            File unindexed = new File(deviceDir, "unindexed");
            File processing = new File(deviceDir, "processing");
            File archive = new File(deviceDir, "archive");
            File lostAndFound = new File(deviceDir, "lost_and_found");
            // delete
            // - leftover downloads
            if (downloading.exists() && downloading.isDirectory()
                    && !IoUtil.deleteDir(downloading)) {
                // The old uploading folder is deleted whole. If that fails, the upgrade of the
                // file space stops here.
                throw new IOException("Failed to delete directory " + downloading);
            }
            // - move archived files into the device folder and delete the archive folder
            if (archive.exists() && archive.isDirectory()) {
                for (File srcFile : IoUtil.listDir(archive)) {
                    File targetFile = new File(deviceDir, srcFile.getName());
                    // Archived files go to the device folder under the same name. A failed move
                    // stops the upgrade before the archive folder is removed.
                    if (!IoUtil.moveFile(srcFile, targetFile, false)) {
                        throw new IOException("Failed to move file " + srcFile + " to " + targetFile);
                    }
                }
                // Reached only after every archived file has moved.
                if (!IoUtil.deleteDir(archive)) {
                    throw new IOException("Failed to delete directory " + archive);
                }
            }
            // - move files in unprocessed folders if they are video files not in main dir
            for (File srcDir : new File[] { processing, unindexed, downloaded, lostAndFound }) {
                // Only video files are rescued, and only when the device folder has no file of the
                // same name. For example, a.mp4 in processing is dropped if a.mp4 already sits in
                // the device folder.
                if (srcDir.exists() && srcDir.isDirectory()) {
                    for (File srcFile : IoUtil.listDir(srcDir)) {
                        if (canRescuePartiallyIndexedFile(srcFile.getName())) {
                            File targetFile = new File(deviceDir, srcFile.getName());
                            if (!targetFile.exists() && !IoUtil.moveFile(srcFile, targetFile, false)) {
                                throw new IOException(
                                        "Failed to move file " + srcFile + " to " + targetFile);
                            }
                        }
                    }
                    // The folder is deleted together with anything not rescued, such as non-video
                    // files.
                    if (!IoUtil.deleteDir(srcDir)) {
                        throw new IOException("Failed to delete directory " + srcDir);
                    }
                }
            }
            // re-import all files in the device folder
            long totalSize = 0l;
            // Only plain files are passed to recoverDeviceFile, with their name, modification time
            // and size; subfolders are skipped. totalSize adds only the files that were recovered.
            for (File deviceFile : IoUtil.listDir(deviceDir)) {
                if (deviceFile.isFile()) {
                    long size = deviceFile.length();
                    DeviceFile dbFile = logic.recoverDeviceFile(fileSpace, device, deviceFile.getName(),
                            new Date(deviceFile.lastModified()), size);
                    if (dbFile == null) {
                        // not able to find a matching database file - delete
                        LOG.info("Failed to recover file %s; deleting", deviceFile);
                        if (!IoUtil.deleteFile(deviceFile)) {
                            throw new IOException("Failed to delete file " + deviceFile);
                        }
                    } else {
                        totalSize += size;
                    }
                }
            }
            LOG.info("Recovered folder %s: %s bytes", deviceDir, totalSize);
        }
        // attachments folder
        File newAttachmentDir = new File(fileSpace.getPath(), "attachments");
        // Creates the attachments folder if needed, so the moves below have a target.
        Filesystem.mkdirs(newAttachmentDir); // create if necessary
        // move all attachments into the attachments folder
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // all attachments
            for (AttachedFile af : ctxt.db.attachedFiles.findAll()) {
                // only attachments uploaded to this file space
                if (af.isUploaded() && ObjectUtil.areEqual(fileSpace, af.getFileSpace())) {
                    // Only uploaded attachments of this file space are moved, from the root into
                    // the attachments folder, keyed by identifier. If the old file is missing, the
                    // attachment is skipped without error.
                    File oldFile = new File(fileSpace.getPath(), af.getIdentifier());
                    File newFile = new File(newAttachmentDir, af.getIdentifier());
                    if (oldFile.exists() && !IoUtil.moveFile(oldFile, newFile, true)) {
                        throw new IOException("Failed to move file " + oldFile + " to " + newFile);
                    }
                }
            }
        }
    }

    /**
     * Return whether a file may be processed/unindexed but partially recovered (video file)
     */
    private static boolean canRescuePartiallyIndexedFile(String fileName) {
        // Decides by the file type taken from the name alone.
        return PssFileType.fromFileName(fileName).isVideoFile();
    }

    public static void upgradeExportFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        // all export jobs
        ExportJobFilter filter = new ExportJobFilter();
        // Uses a filter built with no settings changed.
        for (ExportJob export : logic.exportLogic().findExportJobs(filter)) {
            File dir = new File(fileSpace.getPath(), export.getSignature());
            Long size = null;
            if (dir.exists() && dir.isDirectory()) {
                // Folders of jobs that did not succeed are deleted, and the result of the delete
                // is not checked. Their size stays null.
                if (export.getState() != ExportJob.ExportJobState.SUCCEEDED) {
                    // remove incomplete export
                    IoUtil.deleteDir(dir);
                } else {
                    // calculate size of export
                    size = countDirSpaceConsumed(dir, fileSpace);
                }
            }
            // Called for every job, including those with no folder, in which case the size is
            // null.
            logic.recoverExportDir(fileSpace, export, size);
        }
    }

    public static void upgradeReportFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        // re-import all reports
        for (ReportJob report : logic.reportLogic().findReportJobs()) {
            File dir = new File(fileSpace.getPath(), report.getSignature());
            Long size = null;
            if (dir.exists() && dir.isDirectory()) {
                // Deleted, not-ready and failed reports lose their folder and are recovered with a
                // null size.
                if (report.isDeleted() || !report.isReadyToView() || report.isFailed()) {
                    // remove incomplete or deleted report
                    IoUtil.deleteDir(dir);
                } else {
                    // calculate size of report
                    size = countDirSpaceConsumed(dir, fileSpace);
                }
            }
            logic.recoverReportDir(fileSpace, report, size);
        }
        // delete any zip files
        for (File file : IoUtil.listDir(new File(fileSpace.getPath()))) {
            // Runs after all reports and removes zip files at the root only. Failed deletes are
            // ignored.
            if (file.getName().toLowerCase().endsWith(".zip") && file.isFile()) {
                IoUtil.deleteFile(file);
            }
        }
    }

    /**
     * Returns quietly when the backup folder does not exist. Otherwise it recovers each root file
     * by name, time and size, and deletes files with no database match.
     */
    public static void upgradeBackupsFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        long totalSize = 0l;
        File backupDir = new File(fileSpace.getPath());
        if (!backupDir.exists()) {
            return;
        }
        for (File backupFile : IoUtil.listDir(backupDir)) {
            // Skips subfolders and the file named _PSS_filesystem, whatever its case.
            if (backupFile.isFile() && !backupFile.getName().equalsIgnoreCase("_PSS_filesystem")) {
                long size = backupFile.length();
                BackupFile dbFile = logic.recoverBackupFile(fileSpace, backupFile.getName(),
                        new Date(backupFile.lastModified()), size);
                if (dbFile == null) {
                    // not able to find a matching database file - delete
                    LOG.info("Failed to recover backup %s; deleting", backupFile);
                    if (!IoUtil.deleteFile(backupFile)) {
                        throw new IOException("Failed to delete backup file " + backupFile);
                    }
                } else {
                    totalSize += size;
                }
            }
        }
        LOG.info("Recovered folder %s: %s bytes", backupDir, totalSize);
    }

    /**
     * Sums the whole tree recursively. For each file it adds what fileSpace.getSpaceConsumedByFile
     * reports for the file's length, not the raw length.
     */
    private static long countDirSpaceConsumed(File dir, FileSpace fileSpace) {
        long total = 0l;
        for (File srcFile : IoUtil.listDir(dir)) {
            if (srcFile.isDirectory()) {
                total += countDirSpaceConsumed(srcFile, fileSpace);
            } else {
                total += fileSpace.getSpaceConsumedByFile(srcFile.length());
            }
        }
        return total;
    }
}
