/*
 * Routes every file operation on one file space through a replaceable FileStoreDriver and turns
 * driver IOExceptions into FileNotFoundException or FileStoreUnavailableException. When an error
 * means the storage is broken, the driver is swapped for a BrokenFileStoreDriver placeholder and a
 * warning is raised through the owner. setFileSpace records new driver settings and whether a
 * fresh driver is needed; check then creates or reuses a driver, validates it, upgrades the space,
 * replays pending deletions, and installs either that driver or a broken placeholder. Until check
 * has run, the placeholder makes every operation report the space as not found. Each operation
 * reads the driver field once, so errors are mapped against the driver actually used, and errors
 * from an already replaced driver are ignored.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.monitor.FileSpaceWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Function;

/**
 * Also serves as the error sink for output streams and drivers, which call back through
 * handleError and asyncWriteError.
 */
public class FileStoreController implements FileStoreAsyncErrorListener,
        FileStoreOutputStream.FileStoreOutputStreamDriver {

    private static final Log LOG = Log.makeLog();

    /**
     * Callbacks through which the owning service supplies configuration, the driver factory, a
     * database context and warning handling.
     */
    public interface FileStoreControllerOwner {
        /**
         * Indicates whether to use the grid edition file store.
         *
         * @return true if grid edition should be used.
         */
        boolean useGridFs();

        /**
         * Tests whether media files should be subject to a quick existence check.
         *
         * @return true if media files should be automatically tested for existence (and the corresponding file space
         * checked if they don't exist).
         */
        boolean checkFileStoreOnFileNotFound();

        /**
         * Add warning that a filespace needs human investigation and repair.
         */
        void addBrokenWarning(Warning warning);

        /**
         * Clear a previously added broken warning.
         */
        void clearBrokenWarning(Warning warning);

        /**
         * Called when a file space has been found to be broken.
         */
        void notifyServiceBroken();

        /**
         * Get the driver factory for this store.
         */
        FileStoreDriverFactory getFactory();

        /**
         * Get context for database access.
         */
        PssHibernateThreadContext getContext();

        /**
         * Called to save a file space that has been upgraded.
         */
        boolean upgradeFileSpace(FileSpace fs) throws IOException;

        /**
         * Get a temporary directory.
         */
        File getTmpDir() throws IOException;

        /**
         * Should this file store validate its driver when it is checked?
         */
        boolean shouldValidateDriver();
    }

    private FileStoreControllerOwner owner;
    private long fileSpaceId;
    /**
     * True only while a non-deleted file space is set; when false, delete and tryDelete return
     * without touching the driver, and the next setFileSpace forces a new driver.
     */
    private boolean couldFilesEverBeAccessible;
    private FileSpace fileSpace;
    private FileStoreDriverSettings driverSettings;
    /**
     * The initial placeholder makes every operation fail as FS_NOT_FOUND until check installs a
     * working driver.
     */
    private FileStoreDriver driver = new BrokenFileStoreDriver(FileStoreDriver.ErrorMeaning.FS_NOT_FOUND);
    /**
     * Sticky flag: once setFileSpace sets it, later setFileSpace calls leave it true, and only
     * doCheck clears it.
     */
    private boolean forceNewDriver;
    /**
     * Volatile so a result stored by check is visible to threads calling getLastValidationResult.
     */
    private volatile FileSpaceValidationResult lastValidationResult;
    /**
     * The broken-space warning currently registered with the owner; at most one is held, and a
     * successful check clears it.
     */
    private Warning issue;

    public FileStoreController(FileStoreControllerOwner owner, long fileSpaceId) {
        this.owner = owner;
        this.fileSpaceId = fileSpaceId;
    }

    /**
     * Disposes the current driver and leaves the field null; doCheck treats a null driver as
     * needing a new one.
     */
    public void shutdown() {
        setDriver(null);
    }

    public FileSpace getFileSpace() {
        return fileSpace;
    }

    /**
     * Settings are built before the fields are overwritten so they can be compared with the
     * previous settings. For example, if a space was already accessible, has a working driver and
     * has identical settings, the flag stays false and check reuses the driver.
     */
    public void setFileSpace(FileSpace fileSpace) {
        FileStoreDriverSettings newDriverSettings = (fileSpace == null ? null :
                new FileStoreDriverSettings(fileSpace, owner.useGridFs()));
        if (!forceNewDriver) {
            // A new driver is needed if the space was previously absent or deleted, the current
            // driver is a placeholder, either settings object is missing, or the settings differ.
            forceNewDriver = !couldFilesEverBeAccessible || driver instanceof BrokenFileStoreDriver ||
                    newDriverSettings == null || driverSettings == null || !newDriverSettings.areIdenticalTo(driverSettings);
        }
        this.fileSpace = fileSpace;
        driverSettings = newDriverSettings;
        this.couldFilesEverBeAccessible = (fileSpace != null) && !fileSpace.isDeleted();
    }

    /**
     * Does this file space have a driver that has been replaced because of an error?
     *
     * @return true if the current driver is broken with FS_BROKEN
     */
    public boolean isUnexpectedlyBroken() {
        // Local copy so the instanceof test and the meaning query look at the same object even if
        // another thread replaces the driver.
        FileStoreDriver driver = this.driver;
        return driver instanceof BrokenFileStoreDriver &&
                driver.getExceptionMeaning(null) == FileStoreDriver.ErrorMeaning.FS_BROKEN;
    }

    /**
     * Throws with the reason that matches the placeholder's meaning (inactive, deleted or broken);
     * a working driver passes silently.
     */
    void checkAvailable() throws FileStoreUnavailableException {
        FileStoreDriver driver = this.driver;
        if (driver instanceof BrokenFileStoreDriver) {
            throw createFileStoreUnavailableException(driver.getExceptionMeaning(null));
        }
    }

    /**
     * Get the database ID of the file space.
     *
     * @return database id of the file space
     */
    public long getFileSpaceId() {
        return fileSpaceId;
    }

    /**
     * The empty name denotes the root; FileStoreDir builds child paths from it.
     */
    public FileStoreDir getRoot() {
        return new FileStoreDir(this, "");
    }

    public FileStoreDriver getDriver() {
        return driver;
    }

    /**
     * handleErrorNoIoException always throws, so every failure reaches the caller as
     * FileStoreUnavailableException and the null return is never reached.
     */
    public MediaServerStream readMedia(String name) throws FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            return driver.readMedia(name);
        } catch (IOException e) {
            handleErrorNoIoException(driver, e, name);
            return null;
        }
    }

    /**
     * Failures while opening reach the caller as FileNotFoundException for a missing file; any
     * other failure becomes FileStoreUnavailableException, after the space is marked broken.
     */
    public InputStream read(String name, long offset, Long length) throws FileNotFoundException, FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            return new FileStoreInputStream(driver, this, name, offset, length);
        } catch (IOException e) {
            handleErrorNotFoundOnly(driver, e, name);
            return null;
        }
    }

    /**
     * Same error handling as read; the 0 return is never reached because the handler always
     * throws.
     */
    public long getLength(String name) throws FileNotFoundException, FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            return driver.getLength(name);
        } catch (IOException e) {
            handleErrorNotFoundOnly(driver, e, name);
            return 0;
        }
    }

    /**
     * See FileStoreDriver.walkTree().
     */
    public <T extends FileStoreFile> void walkTree(String rootName,
                                                   Function<String, T> createFile,
                                                   FileStoreFileVisitor<T> visitor)
            throws IOException, FileStoreUnavailableException {
        // handleError rethrows the mapped error, which may still be a plain IOException when the
        // driver gives the error no recognised meaning.
        FileStoreDriver driver = this.driver;
        try {
            driver.walkTree(createFile, rootName, true, null, visitor);
        } catch (IOException e) {
            handleError(driver, e, rootName);
        }
    }

    public FileStoreOutputStream write(String name) throws IOException, FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            // The stream receives the driver that opened it and this controller, which acts as its
            // FileStoreOutputStreamDriver for error handling and space accounting.
            return new FileStoreOutputStream(driver.writeOpen(name, false), driver, this, name);
        } catch (IOException e) {
            handleError(driver, e, name);
            return null;
        }
    }

    /**
     * Returns both the byte count written and the space the file occupies according to the file
     * space's cluster rounding; the zero result after handleError is never reached.
     */
    public FileSpaceFileSize copyFrom(String name, File file) throws IOException, FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            long fileSize = driver.writeFile(name, file);
            return new FileSpaceFileSize(fileSize, getSpaceConsumed(fileSize));
        } catch (IOException e) {
            handleError(driver, e, name);
            return new FileSpaceFileSize(0, 0);
        }
    }

    public FileSpaceFileSize copyFrom(String name, InputStream src) throws IOException, FileStoreUnavailableException {
        FileStoreDriver driver = this.driver;
        try {
            long fileSize = driver.writeBytes(name, src);
            return new FileSpaceFileSize(fileSize, getSpaceConsumed(fileSize));
        } catch (IOException e) {
            handleError(driver, e, name);
            return new FileSpaceFileSize(0, 0);
        }
    }

    /**
     * A miss on a working driver can mean the storage itself is gone, so when the owner enables
     * the check, the driver is validated against the marker UUID. A passing validation means the
     * file is really absent; a failing one breaks the space.
     */
    public boolean fileExists(String name) throws FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            boolean exists = driver.fileExists(name);
            if (exists) {
                return true;
            }
            if (owner.checkFileStoreOnFileNotFound()) {
                ValidationResult r = FileStoreValidator.validateDriver(driver,
                        FileStorageLogic.getMarkerUuid(), false, false, false);
                if (r.isSuccess()) {
                    return false;
                }
                breakFileSpace(driver, FileStoreDriver.ErrorMeaning.FS_BROKEN,
                        new IOException("File " + name + " cannot be accessed"));
                // After breakFileSpace the field normally holds the broken placeholder, so this
                // call asks the replacement driver, and any exception it raises is handled by the
                // catch below.
                return this.driver.fileExists(name);
            } else {
                return false;
            }
        } catch (IOException e) {
            handleErrorNoIoException(driver, e, name);
            return false;
        }
    }

    /**
     * No-op for an absent or deleted space. On failure, mapError may already break the space, and
     * a caller that cannot defer the delete breaks it explicitly. In every failure case a
     * PendingFileSpaceDeletion row is saved, and doCheck retries it; if there is no database
     * context, an Error wrapping the mapped cause is thrown instead.
     */
    public void delete(String name, boolean isDirectory, boolean canDeleteLater, FileLockHolder lockHolder) {
        if (!couldFilesEverBeAccessible) {
            return;
        }
        final FileStoreDriver driver = this.driver;
        try {
            // A null lock holder means the caller already holds whatever lock the delete needs.
            if (lockHolder != null) {
                lockHolder.upgradeToExclusive();
            }
            driver.delete(name, isDirectory);
        } catch (IOException e) {
            IOException e1 = mapError(driver, e, name);
            if (!canDeleteLater && !(driver instanceof BrokenFileStoreDriver)) {
                breakFileSpace(driver, FileStoreDriver.ErrorMeaning.FS_BROKEN, e1);
            }
            try (PssHibernateThreadContext ctxt = owner.getContext()) {
                if (ctxt == null) {
                    throw new Error("Failed to delete " + name, e1);
                }
                // The canDeleteLater flag is stored with the row and the query in
                // performNonDeferrablePendingDeletions selects by it.
                PendingFileSpaceDeletion del = new PendingFileSpaceDeletion(fileSpace, name, isDirectory, canDeleteLater);
                ctxt.db.pendingFileSpaceDeletions.save(del);
                ctxt.commit();
            }
        }
    }

    /**
     * Returns the raw exception instead of mapping it, so a failure here neither breaks the space
     * nor records a pending deletion; null means success or nothing to delete.
     */
    public IOException tryDelete(String name, boolean isDirectory) {
        if (!couldFilesEverBeAccessible) {
            return null;
        }
        FileStoreDriver driver = this.driver;
        try {
            driver.delete(name, isDirectory);
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    public File getDirectAccessFile(String name) throws FileStoreUnavailableException {
        final FileStoreDriver driver = this.driver;
        try {
            return driver.getDirectAccessFile(name);
        } catch (IOException e) {
            handleErrorNoIoException(driver, e, name);
            return null;
        }
    }

    public boolean isAvailable() {
        return !(driver instanceof BrokenFileStoreDriver);
    }

    public boolean isAwaitingEvacuation() {
        if (fileSpace == null) {
            return false;
        }
        return fileSpace.isEvacuate();
    }

    /**
     * Stores the result so getLastValidationResult can return it later.
     */
    public FileSpaceValidationResult check(boolean cleanupTestFiles) {
        return lastValidationResult = doCheck(cleanupTestFiles);
    }

    /**
     * Get space that will be consumed by a file of a given size given the cluster size in the current file space.
     *
     * @param fileSize file size
     * @return the total space this file consumes.
     */
    @Override
    public long getSpaceConsumed(long fileSize) {
        FileSpace fs = fileSpace;
        // With no file space there is no cluster size to round by, so the file size is returned
        // unchanged.
        if (fs == null) {
            return fileSize;
        }
        return fs.getSpaceConsumedByFile(fileSize);
    }

    @Override
    public void handleError(FileStoreDriver driver, IOException e, String fileName) throws IOException {
        throw mapError(driver, e, fileName);
    }

    @Override
    public void asyncWriteError(FileStoreDriver driver, IOException e, String fileName) throws IOException {
        // Errors reported by a driver that has since been replaced are dropped, so a stale stream
        // cannot break or fail the current driver.
        if (this.driver == driver) {
            throw mapError(driver, e, fileName);
        }
    }

    /**
     * Anything that does not map to unavailable, including a missing file, breaks the space and
     * becomes a BROKEN exception. If mapError already replaced the driver, the breakFileSpace call
     * here is a no-op because its old driver is no longer current.
     */
    private void handleErrorNoIoException(FileStoreDriver driver, IOException e, String fileName) throws FileStoreUnavailableException {
        IOException newError = mapError(driver, e, fileName);
        if (newError instanceof FileStoreUnavailableException) {
            throw (FileStoreUnavailableException) newError;
        }
        breakFileSpace(driver, FileStoreDriver.ErrorMeaning.FS_BROKEN, e);
        throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "File space " + this + " is broken");
    }

    /**
     * Like handleErrorNoIoException, but a missing file passes through as FileNotFoundException
     * instead of breaking the space.
     */
    private void handleErrorNotFoundOnly(FileStoreDriver driver, IOException e, String fileName)
            throws FileStoreUnavailableException, FileNotFoundException {
        IOException newError = mapError(driver, e, fileName);
        if (newError instanceof FileStoreUnavailableException) {
            throw (FileStoreUnavailableException) newError;
        }
        if (newError instanceof FileNotFoundException) {
            throw (FileNotFoundException) newError;
        }
        breakFileSpace(driver, FileStoreDriver.ErrorMeaning.FS_BROKEN, e);
        throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "File space " + this + " is broken");
    }

    private IOException mapError(FileStoreDriver driver, IOException e, String fileName) {
        // Exceptions that already carry a meaning are returned as they are, without asking the
        // driver to classify them.
        if (e instanceof FileNotFoundException ||
                e instanceof FileStoreUnavailableException ||
                e instanceof FileStoreLockException) {
            return e;
        }
        FileStoreDriver.ErrorMeaning errorMeaning = driver.getExceptionMeaning(e);
        switch (errorMeaning) {
            case FS_BROKEN:
                // isAvailable looks at the current driver, so a space already marked broken is not
                // broken again; breakFileSpace also ignores drivers that have been replaced.
                if (isAvailable()) {
                    breakFileSpace(driver, FileStoreDriver.ErrorMeaning.FS_BROKEN, e);
                }
                // The only difference is the message: a full drive is still reported with reason
                // BROKEN.
                if (ExceptionUtil.isOutOfSpace(e)) {
                    return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "Drive full", e);
                } else {
                    return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "File space " + this + " is broken", e);
                }
            case FS_INACTIVE:
            case FS_NOT_FOUND:
                return createFileStoreUnavailableException(errorMeaning);
            case NO_SUCH_FILE:
                // With checking enabled, marker validation tells a genuinely missing file from
                // storage that has become unreachable.
                if (!owner.checkFileStoreOnFileNotFound()) {
                    return fileNotFound(fileName);
                }
                ValidationResult r = FileStoreValidator.validateDriver(driver,
                        FileStorageLogic.getMarkerUuid(), false, false, false);
                if (r.isSuccess()) {
                    return fileNotFound(fileName);
                } else {
                    breakFileSpace(driver, FileStoreDriver.ErrorMeaning.FS_BROKEN, e);
                    return createFileStoreUnavailableException(FileStoreDriver.ErrorMeaning.FS_BROKEN);
                }
            // Unrecognised meanings leave the original exception unchanged, so callers using
            // handleError can receive a plain IOException.
            default:
                return e;
        }
    }

    private static FileNotFoundException fileNotFound(String fileName) {
        // A null name is reported as "unknown".
        return new FileNotFoundException("File " + (fileName == null ? "unknown" : fileName) + " is missing");
    }

    /**
     * FS_BROKEN and any other meaning fall to the default case and give reason BROKEN.
     */
    private FileStoreUnavailableException createFileStoreUnavailableException(FileStoreDriver.ErrorMeaning meaning) {
        switch (meaning) {
            case FS_INACTIVE:
                return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.INACTIVE, "File space " + this + " is inactive");
            case FS_NOT_FOUND:
                return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.NOT_FOUND, "File space " + this + " has been deleted");
            default:
                return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "File space " + this + " is broken");
        }
    }

    /**
     * Synchronized, like setDriver, so the check for whether the driver is current and its
     * replacement happen atomically. A null oldDriver skips the check. Only FS_BROKEN registers a
     * warning (once, until a successful check clears it) and notifies the owner; other meanings
     * just install the placeholder.
     */
    private synchronized void breakFileSpace(FileStoreDriver oldDriver, FileStoreDriver.ErrorMeaning error, IOException e) {
        if (oldDriver != null && oldDriver != driver) {
            return;
        }
        LOG.error(e, "Filespace %s %s: %s", this, error, e.getMessage());
        if (error == FileStoreDriver.ErrorMeaning.FS_BROKEN && issue == null) {
            Warning warning = new FileSpaceWarning(fileSpace, new ValidationResult(ValidationResult.Result.ERR_ACCESSING, e.getMessage()));
            issue = warning;
            owner.addBrokenWarning(warning);
        }
        setDriver(new BrokenFileStoreDriver(error));
        if (error == FileStoreDriver.ErrorMeaning.FS_BROKEN) {
            owner.notifyServiceBroken();
        }
    }

    /**
     * Set the filestore driver.
     */
    protected synchronized void setDriver(FileStoreDriver driver) {
        // Installing the same instance again does nothing, so the driver being kept is never
        // disposed; the old driver is disposed only after the field already points at its
        // replacement.
        if (driver != this.driver) {
            //Dispose of the old driver as it is being replaced.
            FileStoreDriver oldDriver = this.driver;
            this.driver = driver;
            if (oldDriver != null) {
                oldDriver.dispose();
            }
        }
    }

    /**
     * Deleted, missing, inactive and hidden-category spaces get the matching placeholder and count
     * as success, so they raise no warning. Otherwise a candidate driver is validated, the space
     * is upgraded if required and pending deletions are replayed with it, and only then is the
     * driver installed or replaced by an FS_BROKEN placeholder. The result carries the status and
     * the cluster size, which is 1 when no file space is set.
     */
    private FileSpaceValidationResult doCheck(boolean cleanupTestFiles) {
        ValidationResult validation;
        FileStoreDriver driver = null;
        if (fileSpace == null || fileSpace.isDeleted()) {
            setDriver(new BrokenFileStoreDriver(FileStoreDriver.ErrorMeaning.FS_NOT_FOUND));
            forceNewDriver = false;
            validation = ValidationResult.success();
        } else if (!fileSpace.isActive() || fileSpace.getCategory().isHidden()) {
            setDriver(new BrokenFileStoreDriver(FileStoreDriver.ErrorMeaning.FS_INACTIVE));
            forceNewDriver = false;
            validation = ValidationResult.success();
        } else {
            driver = this.driver;
            try {
                // A driver is created when settings changed, the driver was cleared by shutdown,
                // or the current one is an FS_BROKEN placeholder.
                if (forceNewDriver || driver == null || isUnexpectedlyBroken()) {
                    driver = owner.getFactory().createDriver(driverSettings, this);
                }
                // Not reached if createDriver throws, so the flag stays set and the next check
                // tries to create a driver again.
                forceNewDriver = false;
                // Validation is skipped for the grid driver or when the owner disables it.
                if (driver instanceof FileStoreGridDriver || !owner.shouldValidateDriver()) {
                    validation = ValidationResult.success();
                } else {
                    validation = FileStoreValidator.validateDriver(driver,
                            FileStorageLogic.getMarkerUuid(), false, true, cleanupTestFiles);
                }
            } catch (IOException e) {
                // The local driver still refers to the current driver here, so the failure path
                // below does not dispose it.
                validation = new ValidationResult(ValidationResult.Result.ERR_CANNOT_START_DRIVER, e.getMessage());
            }
            // The upgrade is attempted only after validation passes; if the upgrade fails, the
            // result becomes UPGRADE_REQUIRED.
            if (!validation.isFail() && fileSpace.isUpgradeRequired()) {
                if (!tryUpgradeFileSpace()) {
                    validation = new ValidationResult(ValidationResult.Result.UPGRADE_REQUIRED, "File space upgrade failed");
                }
            }

            if (!validation.isFail()) {
                // Do any pending deletions on this filesystem that cannot be deferred
                validation = performNonDeferrablePendingDeletions(driver);
            }
            if (validation.isFail()) {
                // Keeps an existing FS_BROKEN driver rather than replacing it with an identical
                // one. A freshly created driver is disposed rather than installed.
                if (driver != null && driver != this.driver) {
                    driver.dispose();
                }
                if (!isUnexpectedlyBroken()) {
                    setDriver(new BrokenFileStoreDriver(FileStoreDriver.ErrorMeaning.FS_BROKEN));
                }
            } else {
                setDriver(driver);
            }
        }
        // An existing warning, possibly registered by breakFileSpace, is kept rather than
        // replaced; any successful check withdraws it.
        if (validation.isFail()) {
            if (issue == null) {
                Warning warning = new FileSpaceWarning(fileSpace, validation);
                issue = warning;
                owner.addBrokenWarning(warning);
            }
        } else if (issue != null) {
            owner.clearBrokenWarning(issue);
            issue = null;
        }
        if (fileSpace != null && !fileSpace.isDeleted()) {
            LOG.info("Filespace %s check: %s, Status: %s", this, validation, getFileSpaceStatus().toString());
        }
        return new FileSpaceValidationResult(validation, getFileSpaceStatus(), fileSpace == null ? 1 : fileSpace.getClusterSize());
    }

    /**
     * Perform any pending deletions that have been marked as being eligible for non-deferred cleanup
     */
    private ValidationResult performNonDeferrablePendingDeletions(FileStoreDriver driver) {
        // Rows are fetched in batches of 50, and each row is deleted once its path is removed. The
        // loop stops when a batch comes back smaller than 50: for example, 120 rows give batches
        // of 50, 50 and 20, and exactly 100 rows need a final empty batch. On the first failed
        // delete, the completed removals are committed and ERR_CANNOT_CLEANUP is returned, leaving
        // the failed row and any later rows in place. Without a database context, nothing is done
        // and success is returned.
        final int MAX_DELETIONS = 50;

        ValidationResult result = ValidationResult.success();

        try (PssHibernateThreadContext ctxt = owner.getContext()) {
            if (ctxt == null) {
                return result;
            }
            List<PendingFileSpaceDeletion> pendingDeletions;

            boolean done = false;
            while (!done) {
                pendingDeletions = ctxt.db.pendingFileSpaceDeletions.findNonDeferrablePendingDeletions(fileSpace, MAX_DELETIONS);
                for (PendingFileSpaceDeletion pendingDeletion : pendingDeletions) {
                    String type = pendingDeletion.isDirectory() ? "directory" : "file";
                    //delete the file or directory
                    try {
                        driver.delete(pendingDeletion.getPath(), pendingDeletion.isDirectory());
                        LOG.info("Cleaned up %s %s %s", type, this, pendingDeletion.getPath());
                    } catch (IOException e) {
                        LOG.error(e, "Failed to clean up %s %s %s", type, this, pendingDeletion.getPath());
                        result = new ValidationResult(ValidationResult.Result.ERR_CANNOT_CLEANUP,
                                "Cannot delete " + type + " " + pendingDeletion.getPath());
                        ctxt.commit();
                        return result;
                    }
                    ctxt.db.pendingFileSpaceDeletions.delete(pendingDeletion);
                }
                if (pendingDeletions.size() < MAX_DELETIONS) {
                    done = true;
                }
            }
            ctxt.commit();
        }
        return result;
    }

    /**
     * An FS_BROKEN placeholder maps to sBROKEN and every other placeholder to sINACTIVE; any other
     * driver, including null after shutdown, counts as sOK.
     */
    private FileSpaceStatus getFileSpaceStatus() {
        FileStoreDriver driver = this.driver;
        if (!(driver instanceof BrokenFileStoreDriver)) {
            return FileSpaceStatus.sOK;
        }
        switch (driver.getExceptionMeaning(null)) {
            case FS_BROKEN:
                return FileSpaceStatus.sBROKEN;
            default:
                return FileSpaceStatus.sINACTIVE;
        }
    }

    public FileSpaceValidationResult getLastValidationResult() {
        return lastValidationResult;
    }

    @Override
    public String toString() {
        if (fileSpace == null) {
            return "?id=" + fileSpaceId;
        }
        return fileSpace.getPathDescription();
    }

    /**
     * Every failure is logged and turned into false, including the Error thrown for grid edition,
     * because Throwable is caught.
     */
    private boolean tryUpgradeFileSpace() {
        try {
            if (owner.useGridFs()) {
                throw new Error("Can't upgrade file space " + fileSpace + " on grid worker");
            }
            LOG.info("Upgrading file space %s", fileSpace.getPath());
            try {
                // The cluster size is the one reported by the operating system, raised to at least
                // 1.
                fileSpace.setClusterSize(Math.max(1,
                        (int) OsUtil.getFilesystemBytesPerCluster(new File(fileSpace.getPath()))));
            } catch (IOException e) {
                throw new IOException("Failed to determine cluster size for filespace " + fileSpace.getPath(), e);
            }
            // The owner persists the upgraded space, and its answer becomes the result.
            return owner.upgradeFileSpace(fileSpace);
        } catch (Throwable t) {
            LOG.error(t, "Failed to upgrade file space %s", fileSpace);
        }
        return false;
    }

    /**
     * This method, validateRoot and fileCopyVerificationRequired use the field directly, with no
     * local copy or error mapping, so driver exceptions propagate unchanged.
     */
    public void cleanupEmptyDirectories() throws IOException {
        driver.cleanupEmptyDirectories();
    }

    /**
     * Check whether the root directory exists.
     */
    public void validateRoot() throws FileStoreValidationException {
        driver.checkRootExists(false);
    }

    public File getTmpDir() throws IOException {
        return owner.getTmpDir();
    }

    public FileStoreDriverFactory getDriverFactory() {
        return owner.getFactory();
    }

    public boolean fileCopyVerificationRequired() {
        return driver.fileCopyVerificationRequired();
    }
}
