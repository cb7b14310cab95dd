/*
 * Wraps a call and its CRSClient. Downloads and flag updates are submitted to the client's
 * executor and return a Future, so callers such as CRSPollerControllerImpl decide how long to
 * wait.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.Call;

import java.nio.file.Path;
import java.util.concurrent.Future;

public class CRSPollerDownloadFileImpl implements CRSPollerDownloadFile {

    private Call metadata;
    private CRSClient crsClient;

    public CRSPollerDownloadFileImpl(Call crsMetadata, CRSClient crsClient) {
        this.metadata = crsMetadata;
        this.crsClient = crsClient;
    }

    @Override
    public Call getCall() {
        return metadata;
    }

    @Override
    public Future<Boolean> download(Path storageLocation) {
        // The Future's value is whatever downloadRecordings returns; the controller queues the
        // call only when it is true.
        return crsClient.getExecutor().submit(() -> crsClient.downloadRecordings(metadata, storageLocation));
    }

    @Override
    public Future<Boolean> markAsImported(int flagValue) {
        return crsClient.getExecutor().submit(() -> crsClient.updateThirdPartyFlag(metadata, flagValue));
    }

    @Override
    public CRSClient getCrsClient() {
        return crsClient;
    }
}
