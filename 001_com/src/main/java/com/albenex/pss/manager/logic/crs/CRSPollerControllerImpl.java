/*
 * Moves CRS calls from download to import through two self-rescheduling tasks. startDownload asks
 * CRSLogic for the next call, reserves temp space, downloads the recordings and queues a
 * CRSImportFile. startImport drains that queue into a fixed pool, bounded by an atomic count of
 * running imports. Database progress records keyed by call id and import profile stop a call being
 * imported twice, and each outcome is reported back to the CRS side through markAsImported. The
 * queue, the running count and the shutdown flag are shared across threads; shutdown stops both
 * pools and makes the loops return.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.crs.model.Call;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

public class CRSPollerControllerImpl implements CRSPollerController {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    /**
     * This scheduled pool also runs the startImport scheduling loop; the import jobs themselves
     * run on importExecutors.
     */
    private ScheduledExecutorService downloadExecutors;
    private ExecutorService importExecutors;
    private Queue<CRSImportFile> importQueue;
    /**
     * Raised by startImport before each submit and lowered when the job ends, even by exception,
     * so it counts submitted import jobs that have not finished.
     */
    private final AtomicInteger currentRunningImports;
    private final int maxConcurrentImports;
    private final int maxDownloads;
    /**
     * Read by the download loop and by the retry loop in createImportJob; once it is set, neither
     * loop does further work.
     */
    private boolean shutdown;
    /**
     * Error keys treated as transient: createImportJob tries the import again for as long as the
     * last attempt failed with one of these keys.
     */
    private final Set<UiBundle.Key> importTransientErrorKeys = new HashSet<>(
            Arrays.asList(
                    UiBundle.Key.AssetImportErrorSourceDirNotValid,
                    UiBundle.Key.AssetImportErrorCreatingTempDir,
                    UiBundle.Key.AssetImportErrorConfigurationProblem,
                    UiBundle.Key.AssetImportErrorFileUpload,
                    UiBundle.Key.AssetImportErrorDuplicateFile,
                    UiBundle.Key.AssetImportErrorUnspecifiedFile,
                    UiBundle.Key.AssetImportErrorArchivePathNotSet,
                    UiBundle.Key.AssetImportErrorFailedToReserveSpace));

    public CRSPollerControllerImpl(Logic logic) {
        maxConcurrentImports = logic.getInitSettings().getCRSMaxConcurrentImports();
        maxDownloads = logic.getInitSettings().getCRSMaxDownloads();
        this.logic = logic;
        this.currentRunningImports = new AtomicInteger(0);
    }

    /**
     * Lets a caller supply the queue; start creates one only when none is set.
     */
    void start(Queue<CRSImportFile> queue) {
        this.importQueue = queue;
        this.start();
    }

    @Override
    public void start() {
        final ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("crs_import_controller", false);
        final ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        // The scheduled pool is sized by maxDownloads and the import pool by maxConcurrentImports,
        // both read from init settings in the constructor.
        downloadExecutors = Executors.newScheduledThreadPool(this.maxDownloads, poolThreadFactory);
        importExecutors = Executors.newFixedThreadPool(this.maxConcurrentImports, poolThreadFactory);

        if (importQueue == null) {
            importQueue = new LinkedBlockingQueue<>();
        }

        // Both loops first run after one minute and after that schedule their own next run.
        downloadExecutors.schedule(this::startDownload, 1, TimeUnit.MINUTES);
        downloadExecutors.schedule(this::startImport, 1, TimeUnit.MINUTES);
    }

    @Override
    public void shutdown() {
        LOG.info("Shutting down CRS Poller Controller");
        this.shutdown = true;
        downloadExecutors.shutdownNow();
        importExecutors.shutdownNow();
    }

    private void startDownload() {
        CRSPollerDownloadFile file;
        // Keeps downloading back to back while files are available; the loop ends only on
        // shutdown, a full queue or no file.
        do {
            if (shutdown) {
                return;
            }

            // Checked before each download: with maxDownloads of 4 and four downloaded calls
            // waiting in the queue, downloading pauses and is tried again in two seconds.
            if (isDownloadThresholdReached()) {
                downloadExecutors.schedule(this::startDownload, 2, TimeUnit.SECONDS);
                return;
            }

            try {
                file = logic.crsLogic().getNextDownloadFile();
            } catch (Exception e) {
                LOG.error(e, "Error fetching next CRS download file: %s", e.getMessage());
                // A failing lookup counts as no file, so the loop falls through to the ten-second
                // wait instead of ending the task.
                file = null;
            }

            if (file != null) {
                download(file);
            }
        } while (file != null);

        downloadExecutors.schedule(this::startDownload, 10, TimeUnit.SECONDS);
    }

    private boolean isDownloadThresholdReached() {
        return getImportQueueSize() >= this.maxDownloads;
    }

    int getImportQueueSize() {
        return importQueue.size();
    }

    void download(CRSPollerDownloadFile file) {
        if (isMediaAvailableToDownload(file)) {
            // A call with a completed progress record is not downloaded again; only its flag is
            // set to 1.
            if (hasBeenImported(file)) {
                try {
                    LOG.info("Skipping already imported call : %s", file.getCall().callId);
                    // Waits up to 1000 seconds on the client's executor; an interrupt restores the
                    // thread's interrupt flag.
                    file.markAsImported(1).get(1000, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LOG.error("Error while updating third party flag : %s", file.getCall().callId);
                    if(e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            }

            // A null temp means no space could be reserved, and the call is then neither
            // downloaded nor flagged.
            ImportTemp importTemp = createImportTempTargetDir(file);

            if (importTemp != null) {
                // Each call gets its own subdirectory named from a filesystem-safe form of its
                // call id; startImport and createImportJob rebuild the same path to release it.
                Path targetDir = importTemp.getTempPath().resolve(StringUtil.toSafeFileName(file.getCall().callId));
                try {
                    if (file.download(targetDir).get(1000, TimeUnit.SECONDS)) {
                        // Only a successful download is queued, and the CRSImportFile carries the
                        // ImportTemp so the importer can release the reserved space.
                        importQueue.add(new CRSImportFile(file.getCall(), file.getCrsClient(), importTemp));
                    } else {
                        LOG.error("Error downloading file : %s", file.getCall().callId);
                        // A failed or timed-out download deletes the call's directory and
                        // unreserves its space.
                        releaseImportTemp(targetDir, importTemp);
                    }
                } catch (Exception e) {
                    LOG.error("Error downloading file : %s", file.getCall().callId);
                    releaseImportTemp(targetDir, importTemp);
                    if(e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            //skipping the call and marking it as imported
            try {
                // A call without media is flagged 1 without being downloaded, and the skip is
                // audited only when the flag update reports success.
                if (file.markAsImported(1).get(1000, TimeUnit.SECONDS)) {
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.createWithSystemSession(),
                            AuditTemplateType.CRS_EMPTY_CALL_SKIPPED,
                            file.getCall().callId,
                            file.getCall().startTime,
                            file.getCall().callDurationInMs);
                }
            } catch (Exception e) {
                LOG.error("Error while updating third party flag : %s", file.getCall().callId);
                if(e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void releaseImportTemp(Path targetDir, ImportTemp importTemp) {
        try {
            // Space is unreserved even when deleting the directory fails.
            FileUtils.deleteDirectory(targetDir.toFile());
        } catch (IOException e) {
            LOG.error("Error deleting import files");
        }
        logic.unreserveImportTempFileSpace(importTemp);
    }

    public boolean isMediaAvailableToDownload(CRSPollerDownloadFile file) {
        return file.getCall().hasMedia();
    }

    public ImportTemp createImportTempTargetDir(CRSPollerDownloadFile file) {
        // Estimate the download size from the call duration.
        long assumedFileSize = file.getCall().callDurationInMs / 1000 * 256L * 2;
        // Integer division drops the milliseconds first, so a 90,500 ms call gives 90 × 256 × 2 =
        // 46,080. Any failure returns null, which download treats as no space.
        try {
            return logic.importLogic().createImportTempForImportFiles(2,
                    assumedFileSize, false);
        } catch (Exception e) {
            LOG.error("Error creating import target directory");
            return null;
        }
    }

    private void startImport() {

        // Stops taking files once running imports reach maxConcurrentImports; the rest stay queued
        // for the next pass one second later.
        while (!importQueue.isEmpty() && !isImportThresholdReached()) {
            CRSImportFile file = importQueue.poll();
            if (file != null) {
                if (hasBeenImported(file)) {
                    // Already imported calls are flagged without waiting on the future, and their
                    // files are deleted and their space released.
                    file.markAsImported(1);
                    releaseImportTemp(file.getImportTemp().getTempPath().resolve(StringUtil.toSafeFileName(file.getCall().callId)), file.getImportTemp());
                } else {
                    // The count is raised here, on the scheduling thread, so the threshold check
                    // on the next loop pass already sees this job; the finally block lowers it
                    // even if the import throws.
                    currentRunningImports.getAndIncrement();
                    importExecutors.submit(() -> {
                        try {
                            createImportJob(file);
                        } finally {
                            currentRunningImports.getAndDecrement();
                        }
                    });
                }
            }
        }

        downloadExecutors.schedule(this::startImport, 1, TimeUnit.SECONDS);
    }

    public void createImportJob(CRSImportFile file) {
        // A progress record that already exists for this call and profile means the call is being
        // imported elsewhere, so it is skipped and only its download here is released.
        if (!isRegisteredImportProgress(file, file.getCrsClient().getCrsConfig().getImportProfile())) {
            // The running-import counter is raised by startImport before the job is submitted.
            CrsImportProgress crsImportProgress = registerImportProgress(file, file.getCrsClient().getCrsConfig().getImportProfile());
            ImportJob importJob = null;
            UiBundle.Key errorKey = null;
            // The same per-call directory that download filled.
            String targetDir = Paths.get(file.getImportTemp().getTempPath().toString(),
                    StringUtil.toSafeFileName(file.getCall().callId)).toString();

            // Stopping here on shutdown returns without cleaning up the temp directory.
            do {
                if (shutdown) {
                    return;
                }

                // Reset on each attempt, so a RuntimeException, which sets no key, ends the loop.
                errorKey = null;
                try {
                    importJob = logic.importLogic().createImportJob(targetDir,
                            null,
                            file.getCrsClient().getCrsConfig().getImportProfile(),
                            ImportManager.ImportState.INIT, null, AuditSession.SYSTEM, false);
                } catch (UiBundle.Exception e) {
                    errorKey = e.getResourceKey();
                    LOG.error(e, "Error running CRS import: %s", e.getResourceKey());
                    logic.crsLogic().addCRSWarning();
                    try {
                        // Every UiBundle.Exception waits five seconds, whether or not its key
                        // leads to another attempt.
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                } catch (RuntimeException e) {
                    LOG.error(e, "Error running CRS import: %s", e.getMessage());
                    logic.crsLogic().addCRSWarning();
                }
            } while (importTransientErrorKeys.contains(errorKey));

            // Flag 2 is set when no job was created, the job did not reach COMPLETED, or the last
            // attempt failed. Otherwise the progress record is marked imported and the flag is 1.
            // Both outcomes release the temp directory and its space.
            if (importJob == null || !importJob.getState().equals(ImportJob.ImportJobState.COMPLETED) || errorKey != null) {
                file.markAsImported(2);
            } else {
                assert crsImportProgress != null : "CRS import progress is null";
                updateImportProgress(crsImportProgress);
                file.markAsImported(1);
            }
            releaseImportTemp(Paths.get(targetDir), file.getImportTemp());
        } else {
            // A call that is already registered gets no flag update here.
            LOG.error("Error registering CRS import: Call already registered for import : %s", file.getCall().callId);
            releaseImportTemp(file.getImportTemp().getTempPath().resolve(StringUtil.toSafeFileName(file.getCall().callId)), file.getImportTemp());
        }
    }

    private boolean isImportThresholdReached() {
        return currentRunningImports.intValue() >= this.maxConcurrentImports;
    }

    private CrsImportProgress registerImportProgress(CRSPollerDownloadFile downloadFile, ImportProfile importProfile) {
        CrsImportProgress crsImportProgress = null;
        try (final PssHibernateThreadContext ctxt = logic.getContext()) {
            // If save or commit throws, the object created here is still returned even though it
            // is not stored; null comes back only when the context cannot be opened or the
            // constructor fails.
            crsImportProgress = new CrsImportProgress(downloadFile.getCall().callId, importProfile);
            ctxt.db.crsImportProgress.save(crsImportProgress);
            ctxt.commit();
        } catch (Throwable e) {
            LOG.error(e, "Error registering CRS import progress: %s", e.getMessage());
            logic.crsLogic().addCRSWarning();
        }
        return crsImportProgress;
    }

    private void updateImportProgress(CrsImportProgress crsImportProgress) {
        try (final PssHibernateThreadContext ctxt = logic.getContext()) {
            // The flag is set on the passed object before it is written, so it stays set in memory
            // even if the update fails.
            crsImportProgress.setImported(true);
            ctxt.db.crsImportProgress.update(crsImportProgress);
            ctxt.commit();
        } catch (Throwable e) {
            LOG.error(e, "Error updating CRS import progress: %s", e.getMessage());
            logic.crsLogic().addCRSWarning();
        }
    }

    boolean hasBeenImported(CRSPollerDownloadFile downloadFile) {
        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // A database error is logged, raises the CRS warning and answers false, so the call is
            // then handled as not yet imported.
            return ctxt.db.crsImportProgress.find(downloadFile.getCall().callId,
                    downloadFile.getCrsClient().getCrsConfig().getImportProfile(), true);
        } catch (Throwable e) {
            LOG.error(e, "Error checking CRS import progress: %s", e.getMessage());
            logic.crsLogic().addCRSWarning();
        }
        return false;
    }

    private boolean isRegisteredImportProgress(CRSPollerDownloadFile downloadFile, ImportProfile importProfile) {
        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The same lookup as hasBeenImported except for false as the third argument to find;
            // errors also answer false, which lets the import go ahead.
            return ctxt.db.crsImportProgress.find(downloadFile.getCall().callId,
                    importProfile, false);
        } catch (Throwable e) {
            LOG.error(e, "Error checking CRS import progress: %s", e.getMessage());
            logic.crsLogic().addCRSWarning();
        }
        return false;
    }

    /**
     * A downloaded call together with the ImportTemp holding its files, passed from download
     * through the queue to createImportJob.
     */
    public static class CRSImportFile extends CRSPollerDownloadFileImpl {
        ImportTemp importTemp;

        public CRSImportFile(Call call, CRSClient crsClient, ImportTemp importTemp) {
            super(call, crsClient);
            this.importTemp = importTemp;
        }

        public ImportTemp getImportTemp() {
            return importTemp;
        }
    }
}
