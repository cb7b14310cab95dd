/*
 * Manages the platform signing keys and runs signed platform change requests one at a time on a
 * background daemon thread. The estate key is read from the data store (or created and saved) on
 * first use and cached. Signing uses the bootstrap key file plus that estate key.
 * submitChangeRequest starts a PlatformChangeTask, which applies the envelope through a
 * PlatformChangeDispatcher, fills in a live report as status callbacks arrive, gathers any output
 * files in a temporary directory and zips them when the run completes. Callers read progress
 * through getPlatformChangeReport, which returns a new report object built from the live one.
 */
package com.albenex.pss.manager.logic.platform;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeDispatcher;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.platform.PlatformChangeStatus;
import com.albenex.pss.platform.PlatformChangeUtil;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.platform.PlatformKeyUtil;
import com.albenex.pss.platform.PlatformOutputProcessor;
import com.albenex.pss.platform.PlatformResourceAccessor;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Code to do platform management.
 */
public class PlatformLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Filled lazily by getEstatePrivateKey and then reused; reads and writes happen under the
     * monitor of this object.
     */
    private PlatformKey estatePrivateKey;
    /**
     * Derived from the cached private key on first request, under the same monitor as the private
     * key.
     */
    private PlatformKey estatePublicKey;
    /**
     * Protects the variable {@link #platformChangeTask}
     */
    private Object platformChangeLock = new Object();
    /**
     * Keeps a reference to the most recently submitted {@link PlatformChangeTask}. There can only be at most
     * one running at any given time. Access to this reference and any of its internal state is guarded
     * by {@link #platformChangeLock}
     */
    private PlatformChangeTask platformChangeTask = null;

    /**
     * The mock platform info is installed only when the init settings ask for it; otherwise the
     * constructor just passes its arguments to BaseLogic.
     */
    public PlatformLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);

        if (logic.getInitSettings().getMockPlatform()) {
            setupMockPlatform();
        }
    }

    /**
     * Gets the estate key from the data store, creating it if necessary.
     */
    private PlatformPrivateKey findOrCreateEstateKey() {
        // The context is closed by try-with-resources on every path, including when creating or
        // saving the key throws.
        try (PssHibernateThreadContext ctxt = getContext()) {
            PlatformPrivateKey key = ctxt.db.platformPrivateKeys.find("estate");
            if (key == null) {
                LOG.info("Creating platform estate key");
                // A new estate key carries exactly two capabilities: modify_platform and
                // configure_manager.
                key = new PlatformPrivateKey(PlatformKeyUtil.createKey("estate",
                        CollectionUtil.set(PlatformCapability.modify_platform, PlatformCapability.configure_manager)));
                ctxt.db.platformPrivateKeys.save(key);
            }
            // Commit runs on both paths, so a newly created key is saved before it is returned and
            // cached.
            ctxt.commit();
            return key;
        }
    }

    private PlatformKey getEstatePrivateKey() {
        // This is the same monitor used by getEstatePublicKey, which calls this method while
        // holding it; Java monitors are reentrant, so this nesting does not deadlock.
        synchronized (this) {
            if (estatePrivateKey == null) {
                estatePrivateKey = findOrCreateEstateKey().getKey();
            }
            return estatePrivateKey;
        }
    }

    public PlatformKey getEstatePublicKey() {
        synchronized (this) {
            if (estatePublicKey == null) {
                estatePublicKey = getEstatePrivateKey().toPublicKey();
            }
            return estatePublicKey;
        }
    }

    /**
     * Builds the signing key list in order: the bootstrap key read from the configured file, then
     * the estate key. If the file yields no key, an error is logged and the request is signed by
     * the estate key alone.
     */
    public PlatformChangeRequestEnvelope createSignedPlatformChangeRequest(PlatformChangeRequest req) {

        List<PlatformKey> keys = new ArrayList<>();

        //  The boot keys and estate key are both valid for issuing signed platform change requests

        try {

            File f = new File(logic.getInitSettings().getEcBootstrapPrivateKeyFile());
            PlatformKey k = PlatformKeyUtil.readKey(f);
            if (k == null) {
                LOG.error("Could not load bootstrap key: %s", f);
            } else {
                keys.add(k);
            }

        } catch (JsonSyntaxException | IOException e) {
            // A malformed or unreadable key file is rethrown as an unchecked Error, so the caller
            // gets no envelope at all.
            throw new Error(e);
        }

        // Added whether or not the bootstrap key loaded, so every envelope carries at least the
        // estate signature.
        keys.add(getEstatePrivateKey());

        return PlatformChangeUtil.sign(req, keys);
    }

    /**
     * Signs the request and serializes the envelope into an in-memory string using
     * PlatformChangeUtil.write.
     */
    public String createSignedPlatformChangeRequestString(PlatformChangeRequest req) {
        PlatformChangeRequestEnvelope envelope = createSignedPlatformChangeRequest(req);
        StringWriter sw = new StringWriter();
        PlatformChangeUtil.write(envelope, sw);
        return sw.toString();
    }

    /**
     * Produces text of the form "<system user full name> on <machine name>".
     */
    public String getSystemIssuer() {
        return AuditUser.SYSTEM_USER.getFullUsername(true) + " on " + OsUtil.getMachineName();
    }

    private void setupMockPlatform() {
        PlatformInfo.setMockPlatformInfo();
    }

    /**
     * Submit a {@link PlatformChangeRequestEnvelope} for execution. If this manager is already running
     * a request, this new request will be rejected.
     *
     * @return a {@link PlatformChangeReportAdto} if the given request could not be run. {@code null} otherwise
     */
    public PlatformChangeReportAdto submitChangeRequest(PlatformChangeRequestEnvelope crEnv, AuditSession auditSession) {
        // The busy check and the start of the new task happen under one lock, so two concurrent
        // submits cannot both pass the check and start runners.
        synchronized (platformChangeLock) {
            // If we're already busy running something, then reject this new request
            if (platformChangeTask != null && platformChangeTask.isBusy()) {
                return PlatformChangeReportAdto.forFail("PlatformChangeRequest already in process");
            }

            // Replacing the reference drops the previous finished task, so its report can no
            // longer be read through getPlatformChangeReport.
            platformChangeTask = new PlatformChangeTask(crEnv, auditSession);
            Thread t = new Thread(platformChangeTask, "PlatformChangeRunner");
            // As a daemon thread, the runner does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            t.start();
            // If we got here, we're going to run.
            return null;
        }
    }

    /**
     * While a PlatformChangeRequest is being process, a report that gets filled out is maintained
     * internally. This returns the current state of that report. If no request has been processed, then
     * this currently returns {@code null}
     */
    public PlatformChangeReportAdto getPlatformChangeReport() {
        // Read under the same lock as submitChangeRequest, so the reference cannot change during
        // the read; returns null until the first submit.
        synchronized (platformChangeLock) {
            return (platformChangeTask != null) ? platformChangeTask.getReportSnapshot() : null;
        }
    }

    /**
     * Runs one envelope. isRunning starts true, so the task counts as busy from construction,
     * before its thread has even started, and a second submit in that gap is rejected. The
     * callbacks and the helper methods below share the report through this task's monitor.
     */
    public class PlatformChangeTask implements Runnable {

        private final PlatformChangeRequestEnvelope crEnvelope;
        private AuditSession auditSession;
        private OffsetDateTime startTime;
        private AtomicBoolean isRunning = new AtomicBoolean(true);
        /**
         * The live report, changed as the run progresses; outside callers only ever receive
         * snapshots from getReportSnapshot.
         */
        private final PlatformChangeReportAdto report = new PlatformChangeReportAdto();

        private PlatformChangeTask(PlatformChangeRequestEnvelope crEnv, AuditSession auditSession) {
            this.crEnvelope = crEnv;
            this.auditSession = auditSession;
        }

        @Override
        public void run() {

            // Any Throwable from the steps below is logged and turned into a FAIL report. The
            // finally block clears the busy flag on every path.
            try {

                // Record the start time. We'll use this in naming the output zip file.
                startTime = OffsetDateTime.now(ZoneOffset.UTC);

                // If we are unsigned, bail now.
                if (crEnvelope.isUnsigned()) {
                    // An unsigned envelope fails before the state ever moves to RUNNING; startTime
                    // is still set, though no file name is built from it.
                    fail("Change request is unsigned");
                    return;
                }

                // We're going to run.
                updateStatus(PlatformChangeReportAdto.PlatformChangeState.RUNNING, "Running...", null);

                // Only requests that carry all their resources themselves are supported.
                PlatformResourceAccessor resourceAccessor = new PlatformResourceAccessor() {
                    // Every method of this accessor throws, so a request that needs images or
                    // files from outside the envelope cannot succeed. If such an exception reaches
                    // run, the outer catch reports failure.
                    @Override
                    public void getUpgradeSubImage(OutputStream os, DeviceImage.DeviceImageType imgType,
                                                   String imgId, ImageType subimgType, String subimgTag) {
                        throw new UnsupportedOperationException("Cannot handle change requests with non-integral resources");
                    }

                    @Override
                    public void getUpgradeImageHeader(OutputStream os, DeviceImage.DeviceImageType imgType, String imgId) {
                        throw new UnsupportedOperationException("Cannot handle change requests with non-integral resources");
                    }

                    @Override
                    public File getFile(String name) {
                        throw new UnsupportedOperationException("Cannot handle change requests with non-integral resources");
                    }
                };

                // Our output processor just collects the status and output files reported by the dispatcher.
                PlatformOutputProcessor outputProcessor = new PlatformOutputProcessor() {
                    @Override
                    public void reportStatus(PlatformChangeStatus status) {
                        // Maps dispatcher status to report state: applied becomes COMPLETE, failed
                        // becomes FAIL, upgrade_progress becomes RUNNING. Any other type is logged
                        // and only updates the message, leaving the state as it was.
                        switch (status.type) {
                            case applied:
                                updateStatus(PlatformChangeReportAdto.PlatformChangeState.COMPLETE, status.desc, null);
                                break;
                            case failed:
                                updateStatus(PlatformChangeReportAdto.PlatformChangeState.FAIL, status.desc, null);
                                break;
                            case upgrade_progress:
                                updateStatus(PlatformChangeReportAdto.PlatformChangeState.RUNNING, status.desc, null);
                                break;
                            default:
                                LOG.info("%s: %s", status.type, status.desc);
                                updateStatus(null, status.desc, null);
                                break;
                        }
                    }

                    @Override
                    public void processOutputFile(Path file) {
                        // Synchronizing on the task keeps the directory creation and copy from
                        // running alongside updateOutput, updateStatus and snapshot calls.
                        synchronized (PlatformChangeTask.this) {
                            try {
                                // The temporary directory is created only when the first file
                                // arrives; a run with no output files leaves outputDirectory null,
                                // and no zip is made.
                                if (report.outputDirectory == null) {
                                    updateOutput(Files.createTempDirectory("ec-command-results-"), null, null);
                                }
                            } catch (IOException x) {
                                throw new Error("Unable to create temporary directory for change results", x);
                            }
                            try {
                                // Only the bare file name is kept. Files.copy without options
                                // throws when the target exists, so two output files with the same
                                // name end in an Error.
                                Path copyTo = report.outputDirectory.resolve(file.getFileName().toString());
                                Files.copy(file, copyTo);
                            } catch (IOException x) {
                                throw new Error("Unable to copy output file to temporary location.", x);
                            }
                        }
                    }
                };

                PlatformChangeDispatcher dispatcher = new PlatformChangeDispatcher(
                        false, null, resourceAccessor, outputProcessor, logic, auditSession);
                // apply runs on this thread; the status and output callbacks above fire during
                // this call, before the checks below.
                dispatcher.apply(crEnvelope, LOG.getName());

                // At this point, we are theoretically done, but let's run our own checks.
                if (report.resultMessage == null) {
                    fail("No result!");
                } else if (report.isComplete() && report.outputDirectory != null) {
                    // Saved because the "Preparing result files" message overwrites it; it is
                    // restored after the zip is written.
                    String currentMessage = report.resultMessage;
                    updateStatus(null, "Preparing result files", true);
                    try {
                        // The zip path and download name go into the report before any bytes are
                        // written, so snapshots taken during zipping already show them.
                        updateOutput(null, Files.createTempFile("ec-command-results-", ".zip"), calculateDownloadFileName());
                        LOG.info("Zipping results up into %s (%s)", report.outputZip, report.downloadFileName);
                        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(report.outputZip.toFile()));
                             DirectoryStream<Path> directoryStream = java.nio.file.Files.newDirectoryStream(report.outputDirectory)) {
                            for (Path path : directoryStream) {

                                // Entries are flat, named by file name only, and are taken from
                                // the top level of the temporary directory.
                                zos.putNextEntry(new ZipEntry(path.getFileName().toString()));

                                try (FileInputStream fis = new FileInputStream(path.toFile())) {
                                    IoUtil.copyInputStreamToOutputStream(fis, zos, 1024);
                                }
                                zos.closeEntry();
                            }
                        }
                        // Restores the dispatcher's final message and sets hasFiles to true. The
                        // state is not passed, so it stays COMPLETE.
                        updateStatus(null, currentMessage, true);
                        LOG.info("Results zipped.");
                    } catch (Throwable t) {
                        LOG.error(t, "Error packaging output files");
                        // fail sets the state to FAIL and hasFiles to false, but the zip path and
                        // download name stay in the report.
                        fail("Error packaging output files.");
                    } finally {
                        try {
                            // Runs whether zipping succeeded or not, and outputDirectory is then
                            // set to null, so the report never points at the deleted directory.
                            FileUtils.deleteDirectory(report.outputDirectory.toFile());
                        } catch (IOException iox) {
                            LOG.error(iox, "Error deleting Platform Change temporary directory at %s", report.outputDirectory);
                        }
                        report.outputDirectory = null;
                    }
                }

            } catch (Throwable t) {
                LOG.error(t, "Error running PlatformChangeRequest");
                fail("Error processing request.");
            } finally {
                // Cleared last, so a new submit is accepted only once this report has its final
                // values.
                isRunning.set(false);
            }
        }

        /**
         * Builds the name as the sanitized description, then "-" and the target serial if that is
         * not empty, then "-" and the start time as uuuuMMdd-HHmmss with a literal UTC suffix,
         * then ".zip". Without a serial, the result is "<desc>-<timestamp>UTC.zip".
         */
        private String calculateDownloadFileName() {
            String fileName = FileUtil.sanitizeFilename(crEnvelope.desc);
            if (StringUtil.isNotEmpty(crEnvelope.targetDeviceSerialNumber)) {
                fileName += "-" + crEnvelope.targetDeviceSerialNumber;
            }
            fileName += "-" + startTime.format(DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss'UTC'"));
            return fileName + ".zip";
        }

        /**
         * @return {@code true} if {@link #run} has not finished yet. This flag is set when the task is created
         * and cleared when {@code run()} ends.
         */
        public synchronized boolean isBusy() {
            return isRunning.get();
        }

        /**
         * @return {@code true} if {@link #run} has finished and the status report is complete.
         */
        public synchronized boolean isComplete() {
            // True only after run has ended and the report itself says it is complete; a run that
            // ended in FAIL gives false.
            return !isBusy() && report.isComplete();
        }

        /**
         * Null arguments leave their fields unchanged. A listener event fires only when at least
         * one field really changes, so calling updateStatus(null, "Running...", null) twice fires
         * one event.
         */
        private synchronized void updateStatus(PlatformChangeReportAdto.PlatformChangeState newStatus, String newMessage, Boolean newHasFiles) {
            boolean changed = false;
            if (newStatus != null) {
                changed |= report.status != newStatus;
                report.status = newStatus;
            }
            if (newMessage != null) {
                changed |= !newMessage.equals(report.resultMessage);
                report.resultMessage = newMessage;
            }
            if (newHasFiles != null) {
                changed |= !newHasFiles.equals(report.hasFiles);
                report.hasFiles = newHasFiles;
            }
            if (changed) {
                // The listener gets a snapshot, and it is called while this task's monitor is
                // still held.
                logic.firePlatformChangeStatusUpdated(getReportSnapshot());
            }
        }

        /**
         * Null arguments leave their fields unchanged; unlike updateStatus, this fires no listener
         * event.
         */
        private synchronized void updateOutput(Path newOutputDirectory, Path newOutputZip, String downloadFileName) {
            if (newOutputDirectory != null) {
                report.outputDirectory = newOutputDirectory;
            }
            if (newOutputZip != null) {
                report.outputZip = newOutputZip;
            }
            if (downloadFileName != null) {
                report.downloadFileName = downloadFileName;
            }
        }

        private synchronized void fail(String message) {
            // Marks the run as FAIL with the given message and records that there are no files to
            // download.
            updateStatus(PlatformChangeReportAdto.PlatformChangeState.FAIL, message, false);
        }

        private synchronized PlatformChangeReportAdto getReportSnapshot() {
            // Built under the task's monitor, so a snapshot never mixes fields from partly applied
            // updates made by the synchronized methods.
            return new PlatformChangeReportAdto(report);
        }
    }

}
