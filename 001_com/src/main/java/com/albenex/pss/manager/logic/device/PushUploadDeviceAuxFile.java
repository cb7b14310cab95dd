/*
 * Handles a device's push upload of one auxiliary file. create() builds a record handler from the
 * agent's file event, and the constructor initialises the download through PushUploadFile. The
 * whole file travels as one chunk. When that chunk completes, the upload counts as ready straight
 * away. Post-processing then runs on the download executor, saves a completed record with no
 * signature, marks the state PROCESSED and finishes the upload.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadSignatureRetrievalResult;
import com.albenex.pss.manager.logic.download.DownloaderDeviceAuxFileRecordHandler;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.Log;

public class PushUploadDeviceAuxFile extends PushUploadFile {
    private static final Log LOG = Log.makeLog();
    private final DownloaderDeviceAuxFileRecordHandler recordHandler;

    private PushUploadDeviceAuxFile(Logic logic, DeviceController deviceController,
                                    DownloaderDeviceAuxFileRecordHandler recordHandler, String id, long size)
            throws PushUploadSetupException {
        super(logic, deviceController, recordHandler, id, size);
        this.recordHandler = recordHandler;
        // recordHandler is assigned before initialiseDownload, so this subclass's field is already
        // set when the download starts.
        initialiseDownload();
    }

    @Override
    protected void scheduleUploadsIfRequired() {
        DownloadTaskDto downloadTask = recordHandler.getDownloadTask();
        // One chunk covers the whole file and routes its completion back to uploadComplete.
        uploads.put(identifier, new PushUploadSingleFileChunk(logic, identifier, downloadTask, this::uploadComplete));
    }

    @Override
    protected synchronized void uploadComplete(PushUploadChunk upload) {
        super.uploadComplete(upload);
        completeIfReady(null, AuditSession.SYSTEM);
        if (state != PushUploadState.POST_PROCESSING) {
            LOG.warn("Device %s aux file upload %s in unexpected state after upload complete: %s",
                deviceController.getDid(), identifier, state);
        }
    }

    @Override
    protected long getExistingProgress() {
        // No earlier progress is ever resumed, so each upload starts from zero.
        return 0;
    }

    @Override
    protected boolean readyToComplete() {
        // With a single chunk, the upload is ready as soon as that chunk finishes.
        return true;
    }

    @Override
    protected void startPostProcessing(Runnable completeCallback, AuditSession session) {
        // Post-processing runs on the download executor rather than on the thread that reported
        // completion.
        logic.getDownloadManager().getExecutor().execute(() -> {
            try {
                // The size reported for the device file is used both as the record size and in the
                // audit entry.
                long partSize = recordHandler.getDeviceFile().getSize();

                recordHandler.saveCompletedRecord(
                    null,
                    partSize,
                    DownloadSignatureRetrievalResult.noSignature(),
                    null,
                    getLogAuditComponents(partSize, session, null,
                        AuditTemplateType.DOWNLOAD_DEVICE_AUX_FILE_PUSHED),
                    deviceController.getAuditLocation()
                );

                // Inside the lambda, this is the enclosing upload, so the state change takes the
                // same lock as the synchronized uploadComplete.
                synchronized (this) {
                    state = PushUploadState.PROCESSED;
                }
                complete();
                LOG.info("Completed upload for device %s aux file %s", deviceController.getDid(), identifier);
                // The callback is optional; the path through uploadComplete supplies none.
                if (completeCallback != null) {
                    completeCallback.run();
                }
            } catch (Throwable t) {
                LOG.error(t, "Error parsing device %s aux file %s, state=%s",
                    deviceController.getDid(), identifier, state);
            }
        });
    }

    /**
     * The event's device file name becomes the upload id and its size the expected length. The
     * record handler's final two arguments are null.
     */
    public static PushUploadDeviceAuxFile create(Logic logic, DeviceController deviceController, ExternalAgentFileAdto eventAdto, PssFileType fileType) throws PushUploadSetupException {
        DownloaderDeviceAuxFileRecordHandler recordHandler = new DownloaderDeviceAuxFileRecordHandler(
            logic,
            deviceController,
            eventAdto.deviceFile,
            eventAdto.importFile,
            eventAdto.size,
            eventAdto.startTimestamp,
            fileType,
            null,
            null
        );
        return new PushUploadDeviceAuxFile(logic, deviceController, recordHandler, eventAdto.deviceFile, eventAdto.size);
    }
}
