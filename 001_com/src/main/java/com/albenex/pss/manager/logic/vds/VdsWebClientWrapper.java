package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.EstateStateMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteTaskState;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.platform.PlatformChangeStatus;
import com.albenex.pss.util.Progress;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.eclipse.jetty.client.api.Request;

/**
 * The VDS web client maintains a persistent web socket connection to a remote agent, and it is used
 * to interact with the remote site in various ways.
 */
public class VdsWebClientWrapper
{
    /**
     * The maximum duration of an event report request.
     */
    private static final int EVENT_WAIT_MAX_MS = 30000;

    /**
     * The web client itself.
     */
    private volatile VdsWebClient webClient;

    /**
     * Tracks if site is logged on.
     *
     * For sites that are connected over-the-web, they have a longer-lived web socket connection that needs
     * to be set up, and they log on over this.
     */
    private volatile boolean loggedIn;

    /**
     * Tracks if site is synched.
     *
     * For sites that are connected over-the-web, they have a longer-lived web socket connection that needs
     * to be set up, and they do a post-log-on resync over this.
     */
    private volatile boolean synched;

    public VdsWebClientWrapper()
    {
    }

    /**
     * Swaps in a new client and closes the old one, so at most one connection stays live per
     * wrapper. Both flags reset because the new connection has to log on and resync again before
     * web requests go through.
     */
    public synchronized void updateVdsWebClient(VdsWebClient client)
    {
        // The old reference is read and replaced under the lock, so two concurrent updates can't
        // both close the same client or leave a stale one open.
        VdsWebClient oldClient = webClient;
        webClient = client;
        if (oldClient != null)
        {
            // cause the connection currently being made to close
            oldClient.close();
        }

        // Cleared after the swap, so doWebRequest reports offline until the new client calls
        // setLoggedIn.
        loggedIn = false;
        synched = false;
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public boolean isSynched()
    {
        return synched;
    }

    public void setLoggedIn()
    {
        loggedIn = true;
    }

    /**
     * Synchronized so that notifyAll can wake threads blocked in awaitVaultConnectedSynched on
     * this same monitor.
     */
    public synchronized void setSynched()
    {
        synched = true;
        notifyAll();
    }

    /**
     * Blocks until setSynched is called. A later updateVdsWebClient clears synched but doesn't
     * wake waiters, so a thread that already returned won't see the reset.
     */
    public synchronized void awaitVaultConnectedSynched() throws InterruptedException
    {
        // The loop guards against spurious wakeups and against a notify that arrives while synched
        // is still false.
        while (!synched)
        {
            wait();
        }
    }

    public VdsResponse sendSyncClockRequest()
    {
        // Blocks the caller until the response arrives. When offline, get() on the OFFLINE future
        // is returned instead.
        return doWebRequest(VdsWebClient::getSyncClock).get();
    }

    public VdsWebClient.FutureVdsResponse sendUploadManifest(ExportJob job, String[] relativePaths,
                                                             long totalFileSize)
    {
        return doWebRequest(client -> client.sendUploadManifest(job, relativePaths, totalFileSize));
    }

    public VdsWebClient.FutureVdsResponse uploadExportFile(ExportJob job, String relativePath, long offset,
                                                           long length, Digest digestSoFar, InputStream data,
                                                           Progress dataReadProgress)
    {
        return doWebRequest(client -> client.uploadExportFile(job, relativePath, offset, length, digestSoFar,
                data, dataReadProgress));
    }

    public VdsResponse changeUserPassword(String username, String passwordHash, boolean tempPassword,
                                          AuditSession auditSession)
    {
        return doWebRequest(client -> client.changeUserPassword(username, passwordHash, tempPassword, auditSession))
                .get();
    }

    public VdsResponse fetchImage(DeviceImage.DeviceImageType imgType, String imgId, ImageType subimgType,
                                  String subimgTag, long offset, OutputStream result)
    {
        // Passing false requests the full image, optionally narrowed by subimage type and tag,
        // starting at offset.
        return doWebRequest(client -> client.fetchImage(imgType, imgId, false, subimgType, subimgTag, offset, result))
                .get();
    }

    public VdsResponse fetchImageHeader(DeviceImage.DeviceImageType imgType, String imgId, long offset,
                                        OutputStream result)
    {
        // Passing true requests only the header, so the subimage type and tag are unused and
        // passed as null.
        return doWebRequest(client -> client.fetchImage(imgType, imgId, true, null, null, offset, result)).get();
    }

    public VdsWebClient.FutureVdsResponse sendEstateState(EstateStateMetadata esMetadata)
    {
        return doWebRequest(client -> client.sendEstateState(esMetadata));
    }

    public VdsResponse sendCsr(VdsSiteCsrAdto csr) throws InterruptedException
    {
        // Unlike get(), this wait can be cut short by interrupting the calling thread.
        return doWebRequest(client -> client.sendCsr(csr)).getInterruptable();
    }

    public VdsWebClient.FutureVdsResponse reportPlatformChangeStatus(PlatformChangeStatus status, String submissionContext)
    {
        return doWebRequest(client -> client.reportPlatformChangeStatus(submissionContext, status));
    }

    public VdsWebClient.FutureVdsResponse exportJobProgress(ExportJob job, int percent)
    {
        return doWebRequest(client ->
        {
            // Every state other than UPLOADING is reported to the site as PROCESSING.
            VdsSiteTaskState state = job.getState() == ExportJob.ExportJobState.UPLOADING
                    ? VdsSiteTaskState.UPLOADING : VdsSiteTaskState.PROCESSING;
            return client.exportJobUpdated(job, state, percent);
        });
    }

    public VdsWebClient.FutureVdsResponse uploadExportJobComplete(ExportJob job)
    {
        return doWebRequest(client -> client.exportJobCompleted(job));
    }

    public VdsWebClient.FutureVdsResponse exportJobFailed(ExportJob job, ExportFailReason failureCode,
                                                          String errorMessage)
    {
        return doWebRequest(client -> client.exportJobFailed(job, failureCode, errorMessage));
    }

    public VdsWebClient.FutureVdsResponse exportJobRetried(ExportJob job)
    {
        return doWebRequest(client -> client.exportJobRetried(job));
    }

    public VdsWebClient.FutureVdsResponse sendHttpProxyResponseData(Request.Content contentProvider)
    {
        return doWebRequest(client -> client.sendHttpProxyResponseData(contentProvider));
    }

    public VdsWebClient.FutureVdsResponse getJobRunning()
    {
        return doWebRequest(VdsWebClient::getJobRunning);
    }

    public VdsWebClient.FutureVdsResponse notifyMetadataChange()
    {
        return doWebRequest(VdsWebClient::notifyMetadataChange);
    }

    /*
     * ==================================================================
     * Non-webrequest operations that do not require an established
     * over-the-web link.
     * ==================================================================
     */

    /**
     * Preform a logon request on the currently configured websocket client.
     *
     * @param basestationRandomId the basestation random id
     * @param basestationUuid     the basestation UUID
     * @param identifier          the basestation identifier
     * @param password            the basestation password
     * @param webserverExternalUri the URI to be honoured for cookies
     * @param currentConfiguration metadata for the current site configuration
     * @param centralManager true if this manager has central modules for this site
     */
    public VdsResponse logon(int basestationRandomId, String basestationUuid, String identifier, String password,
                             String webserverExternalUri, ConfigurationVersionMetadata currentConfiguration,
                             boolean centralManager)
    {
        // Reads the volatile field once, so a concurrent updateVdsWebClient can't null it between
        // the check and the call.
        VdsWebClient client = webClient;
        // Logon needs a client but not a prior logon, so it bypasses doWebRequest and its loggedIn
        // check.
        if (client == null)
        {
            return VdsResponse.offline();
        }

        return client.logon(basestationRandomId, basestationUuid, identifier, password, webserverExternalUri,
                currentConfiguration, centralManager);
    }

    /**
     * Preform a site sync events of status export job request on the currently configured websocket client.
     *
     * @param exportJobStatuses export job statuses to sync
     * @return the response
     */
    public VdsResponse syncExportJobs(ArrayList<VdsSyncHandler.VdsExportSyncJobStatus> exportJobStatuses)
    {
        return doWebRequest(client -> client.syncExportJobs(exportJobStatuses)).get();
    }

    public VdsResponse getEventReport()
    {
        // Asks for event reports starting at 0 and waits at most EVENT_WAIT_MAX_MS, which is 30
        // seconds.
        return doWebRequest(client -> client.getEventReport(0, EVENT_WAIT_MAX_MS)).get();
    }

    public boolean respondToEvent(VdsClientEventResponse response)
    {
        // Any non-OK response, offline included, is returned as false.
        return doWebRequest(client -> client.respondToEvent(response)).get().isOk();
    }

    public void logout()
    {
        // Logout skips the loggedIn check and only needs a client to be present.
        VdsWebClient client = webClient;
        if (client != null)
        {
            client.logout();
        }
    }

    /*
     * ==================================================================
     * Support for the invocation of operations that require an
     * established over-the-web link.
     * ==================================================================
     */

    private VdsWebClient.FutureVdsResponse doWebRequest(VdsWebRequest request)
    {
        // Reads the volatile field once so the null check and the request both use the same
        // client.
        VdsWebClient client = webClient;
        // Without a client or a completed logon, the request is never sent and callers get the
        // shared OFFLINE future.
        if (client == null || !loggedIn)
        {
            return VdsWebClient.FutureVdsResponse.OFFLINE;
        }

        return request.doRequest(client);
    }

    public interface VdsWebRequest
    {
        VdsWebClient.FutureVdsResponse doRequest(VdsWebClient client);
    }
}
