package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.monitor.Warning;

import java.io.File;
import java.io.IOException;

/**
 * Builds file store controllers for files outside any file space: a local directory, or a driver
 * that the caller made. These have no database, no warnings and no checks.
 */
public class FileStoreNodeUtil {

    private FileStoreNodeUtil() {
    }

    /**
     * @param root Directory that the controller's paths are relative to.
     * @param tmpDir Directory for temporary copies, or null for the system's.
     */
    public static FileStoreController makeServiceForLocal(File root, File tmpDir) {
        return makeServiceForDriver(new FileStoreFileSystemDriver(root, null, 8192, false), root.getPath(), tmpDir);
    }

    /**
     * @param driver An initialised driver, which the controller disposes when shut down.
     * @param tmpDir Directory for temporary copies, or null for the system's.
     */
    public static FileStoreController makeServiceForDriver(FileStoreDriver driver, File tmpDir) {
        return makeServiceForDriver(driver, driver.toString(), tmpDir);
    }

    private static FileStoreController makeServiceForDriver(FileStoreDriver driver, String description, File tmpDir) {
        // The standalone owner turns grid use, validation and warnings off and has no factory or
        // database context.
        FileStoreController controller = new FileStoreController(new StandaloneOwner(tmpDir), 0);
        // A transient file space lets the controller delete files and describe failures; it is
        // never saved. Its category is the one for folders that the server does not manage.
        controller.setFileSpace(new FileSpace(description, Filesystem.FileSpaceCategory.REPORT_AUTO_COPY, description, 0, 0, null));
        controller.setDriver(driver);
        return controller;
    }

    /**
     * Owner for controllers outside the server. Broken warnings and service notices are dropped,
     * and getFactory and getContext return null.
     */
    private static class StandaloneOwner implements FileStoreController.FileStoreControllerOwner {
        private final File tmpDir;

        StandaloneOwner(File tmpDir) {
            this.tmpDir = tmpDir;
        }

        @Override
        public boolean useGridFs() {
            return false;
        }

        @Override
        public boolean checkFileStoreOnFileNotFound() {
            return false;
        }

        @Override
        public void addBrokenWarning(Warning warning) {
        }

        @Override
        public void clearBrokenWarning(Warning warning) {
        }

        @Override
        public void notifyServiceBroken() {
        }

        @Override
        public FileStoreDriverFactory getFactory() {
            return null;
        }

        @Override
        public PssHibernateThreadContext getContext() {
            return null;
        }

        @Override
        public boolean upgradeFileSpace(FileSpace fs) {
            // A file space here is never upgraded.
            return false;
        }

        @Override
        public File getTmpDir() throws IOException {
            // With no directory given, the JVM's java.io.tmpdir is used.
            return tmpDir != null ? tmpDir : new File(System.getProperty("java.io.tmpdir"));
        }

        @Override
        public boolean shouldValidateDriver() {
            return false;
        }
    }
}
