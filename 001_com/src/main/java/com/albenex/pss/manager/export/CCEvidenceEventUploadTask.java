/*
 * Uploads a recording's evidence event to CCVault and retries until the upload succeeds, fails in
 * a way that cannot be retried, or is interrupted. uploadUntilFinished calls upload over and over;
 * each call builds the upload payload and hands it to a newly created exporter. Between attempts
 * it waits with a doubling delay and calls helper.yield about once a second. interrupt sets the
 * shutdown flag, which is read at the start of each attempt and again before sending, and shuts
 * down any exporter already created.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.util.Log;

import java.time.Instant;

/**
 * The CCEvidenceEventUploadTask implements the main logic to initiate and orchestrate the transfer of a recording to 
 * CCVault. Restart logic is based on successively longer retry intervals between attempts. 
 */ 
public class CCEvidenceEventUploadTask extends CCExporterTask implements InterruptibleTask {
    private static final Log LOG = Log.makeLog(); 
    
    private static final int FIRST_RETRY_SECS = 10;
    private static final int MAX_WAIT_UNTIL_RETRY_SECS = 1800;
    
    /**
     * Delay before the next retry. It starts at 10 s and doubles after each failed attempt up to a
     * cap of 1800 s, giving waits of 10, 20, 40, and so on up to 1280, then 1800 s for every later
     * retry.
     */
    private int retryDelaySecs = FIRST_RETRY_SECS;
    private boolean shutdown;

    public CCEvidenceEventUploadTask(ExportTaskHelper helper) {
        super(helper);
    }

    @Override
    protected void doRun() throws Throwable {
        uploadUntilFinished();
    }

    @Override
    public void interrupt() {
        LOG.warn("Interrupting evidence event upload task for job : %s", helper.getJob().getSignature());
        shutdown = true;
        if (exporter != null) {
            exporter.shutdown();
        }
    }
    
    void uploadUntilFinished() throws InterruptedException {
        for (;;) {
            if (shutdown) {
                LOG.warn("Shutdown detected during upload");
                return;
            }
            helper.yield();
            try {
                upload();
                // Any normal return from upload ends the loop, including when there was nothing to
                // send or no service manager.
                return;
            } catch (ExportException e) {
                helper.yield();
                // An ExportException is retried only when its cause is an HttpException; any other
                // cause ends the loop by propagating.
                if (e.getCause() instanceof TerminalException) {
                    throw e;
                } else if (e.getCause() instanceof AuthException) {
                    throw e;
                } else if (e.getCause() instanceof HttpException) {
                    if (e.getMessage() == null) {
                        LOG.error(e, e.toString());
                    } else {
                        LOG.error(e.getMessage());
                    }
                    // fall through to retry
                } else {
                    throw e;
                }
            } catch (Throwable t) {
                helper.yield();
                // A TerminalException, such as export being disabled or the payload failing to
                // build, is wrapped and ends the loop; any other throwable is logged and retried.
                if (t instanceof TerminalException) {
                    throw new ExportException(t);
                }
                if (t.getMessage() == null) {
                    LOG.error(t, t.toString());
                } else {
                    LOG.error(t.getMessage());
                }
                // fall through to retry
            }
            // This wait uses the current delay, and the doubled value is kept for the next wait;
            // progress is reset so the next attempt reports from the beginning.
            int delay = retryDelaySecs;
            LOG.info("Retrying in %s secs (job: %s )", delay, helper.getJob().getSignature());
            retryDelaySecs = Math.min(MAX_WAIT_UNTIL_RETRY_SECS, retryDelaySecs * 2);
            resetProgress();
            waitUntilRetry(delay);
        }
    }

    public void upload() throws Throwable {
        if (!helper.getLogic().ccVaultLogic().isEnabled()) {
            throw new TerminalException("Recordings export is not enabled.");
        }

        CCVaultUploadMetadata metadata;
        try {
            metadata = helper.getLogic().recordingExportLogic().buildUploadPayloadForRecording(helper.getJob());
        } catch (Throwable e) {
            LOG.error("Error building upload metadata : %s", e.getMessage());
            // A failure to build the payload becomes a TerminalException, so the retry loop stops
            // instead of trying again.
            throw new TerminalException("Encountered a problem building upload metadata : " + e.getMessage());
        }
        if (metadata == null) {
            // Nothing to do.
            return;
        }
        
        CCVaultServiceManager service = helper.getLogic().ccVaultLogic().getHelper().getVaultServiceManager();
        if (service != null) {
            exporter = createExporter(LOG::info);
            if (shutdown) {
                LOG.warn("Shutdown detected before upload");
                return;
            }
            exporter.exportEvidenceEvent(service, this, metadata);
        }
    }

    void waitUntilRetry(int delaySecs) throws InterruptedException {
        Instant now = Instant.now();
        Instant waitUntil = now.plusMillis(delaySecs * 1000L);
        // Sleeping in one-second steps lets helper.yield run during long waits; the shutdown flag
        // is not read here, only at the start of the next loop.
        while (now.isBefore(waitUntil)) {
            helper.yield();
            Thread.sleep(1000);
            now = Instant.now();
        }
    }

    /**
     * Registers one progress step weighted 2000, which resetProgress restarts before each retry,
     * and returns this task.
     */
    public ExportTask initialise() {
        addProgressStep("Uploading event", 2000.0);
        return (this);
    }
}
