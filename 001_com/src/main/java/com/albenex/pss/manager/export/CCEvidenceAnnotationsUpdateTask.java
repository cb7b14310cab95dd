/*
 * Makes one attempt, with no retry, to send a recording's event annotations to CCVault.
 * maybeUpdateAnnotations asks the recording export logic whether an annotations payload is needed.
 * Only when one is needed and a vault service manager exists does it create an exporter and send
 * the payload. doRun decides which failures end the job. interrupt sets a flag that is checked
 * just before sending and shuts down any exporter already created.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.util.Log;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The CCEvidenceAnnotationsUpdateTask is concerned with updating any annotation file associated with the recording. It encapsulates logic
 * that performs no action if nothing needs to be done.
 */
public class CCEvidenceAnnotationsUpdateTask extends CCExporterTask implements InterruptibleTask {
    private static final Log LOG = Log.makeLog();

    private boolean shutdown;

    public CCEvidenceAnnotationsUpdateTask(ExportTaskHelper helper) {
        super(helper);
    }

    @Override
    protected void doRun() throws Throwable {
        try {
            maybeUpdateAnnotations();
        } catch (ExportException e) {
            helper.yield();
            if (e.getCause() instanceof TerminalException) {
                throw e;
            } else if (e.getCause() instanceof AuthException) {
                throw e;
            } else if (e.getCause() instanceof HttpException) {
                // HTTP failures are not rethrown
            } else {
                throw e;
            }
        } catch (Throwable t) {
            helper.yield();
            LOG.error(t.getMessage());
            if (t instanceof TerminalException) {
                throw t;
            }
        }
    }

    void maybeUpdateAnnotations() throws Throwable {
        if (!helper.getLogic().ccVaultLogic().isEnabled()) {
            throw new TerminalException("Recordings export is not enabled.");
        }
        Pair<ExportRecording, CCVaultUploadMetadata> result = 
                helper.getLogic().recordingExportLogic().maybeBuildEventAnnotationsMetadata(helper.getJob());
        if (result != null && result.getRight() != null) {
            CCVaultServiceManager service = helper.getLogic().ccVaultLogic().getHelper().getVaultServiceManager();
            if (service != null) {
                // The exporter is stored in the inherited field before the shutdown check, so an
                // interrupt from this point on can also shut it down.
                exporter = createExporter(LOG::info);
                if (shutdown) {
                	LOG.warn("Shutdown detected before annotations update");
                	return;
                }
                exporter.updateEventAnnotations(service, this, result.getLeft(), result.getRight());
            }
        }

    }

    @Override
    public void interrupt() {
        LOG.warn("Interrupting evidence annotations update task for job : %s", helper.getJob().getSignature());
        shutdown = true;
        if (exporter != null) {
            exporter.shutdown();
        }
    }

    /**
     * Registers one progress step weighted 2000 and returns this task so the call can be chained.
     */
    public ExportTask initialise() {
        addProgressStep("Evidence metadata update", 2000.0);
        return (this);
    }
}
