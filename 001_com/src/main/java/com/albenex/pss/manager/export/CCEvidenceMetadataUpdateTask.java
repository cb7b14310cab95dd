/*
 * Makes one attempt, with no retry, to patch a recording's properties in CCVault.
 * maybeUpdateMetadata asks the recording export logic for a patch. Only when a patch is produced
 * and a vault service manager exists does it create an exporter and apply the patch. doRun sorts
 * any failures into those that end the job and those that are ignored. interrupt sets a flag that
 * is checked just before sending and shuts down any exporter already created.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.util.Log;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The CCEvidenceMetadataUpdateTask is concerned with updating properties associated with the recording (title, labels, etc). It 
 * encapsulates logic that performs no action if nothing needs to be done.
 */
public class CCEvidenceMetadataUpdateTask extends CCExporterTask implements InterruptibleTask {
    private static final Log LOG = Log.makeLog();

    private boolean shutdown;

    public CCEvidenceMetadataUpdateTask(ExportTaskHelper helper) {
        super(helper);
    }

    @Override
    protected void doRun() throws Throwable {
        try {
            maybeUpdateMetadata();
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
            // Other throwables are logged, using toString when they have no message, and then
            // ignored. The exception is TerminalException, raised here when export is disabled,
            // which is wrapped in an ExportException and rethrown.
            helper.yield();
            if (t instanceof TerminalException) {
                throw new ExportException(t);
            }
            if (t.getMessage() == null) {
                LOG.error(t, t.toString());
            } else {
                LOG.error(t.getMessage());
            }
        }
    }

    void maybeUpdateMetadata() throws Throwable {
        if (!helper.getLogic().ccVaultLogic().isEnabled()) {
            throw new TerminalException("Recordings export is not enabled.");
        }
        Pair<ExportRecording, PatchAssetAdto> result = 
                helper.getLogic().recordingExportLogic().maybeCalculateEventMetadataPatch(helper.getJob());
        if (result != null && result.getRight() != null) {
            CCVaultServiceManager service = helper.getLogic().ccVaultLogic().getHelper().getVaultServiceManager();
            if (service != null) {
                // The exporter is created before the shutdown check, so an interrupt from this
                // point on can reach it through the inherited field.
                exporter = createExporter(LOG::info);
                if (shutdown) {
                	LOG.warn("Shutdown detected before metadata update");
                	return;
                }
                exporter.updateEventMetadata(service, this, result.getLeft(), result.getRight());
            }
        }

    }

    @Override
    public void interrupt() {
        // Unlike the other export tasks, this interrupt does not log before setting the flag.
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
