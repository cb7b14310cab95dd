/*
 * Keeps the platform-side session for one VDS site client. Callers queue events with the post and
 * wait methods, and the site collects them through long-polled reports built by getClientReport
 * and createReport. A waiting caller blocks on the event's own monitor until respondToClientEvent
 * completes it, the session closes, or its timeout passes. Session state, lastTouched and the
 * suspended poll are guarded by the session lock, and every change the site should see is reported
 * through site.sessionStateChanged. A session moves from OPEN to SYNCED and then to EXPIRED, and
 * never goes back.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authprocess.AuthProcessRequestDto;
import com.albenex.pss.manager.logic.vds.replication.VdsSiteConfigReplicationManager;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData;
import com.albenex.pss.manager.model.vds.proxy.WebSessionSetupRequest;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class handles the pending events for a VDS site client and creates its reports.
 * The client long-polls for reports; each report carries the events queued since the last one.
 * If there are pending events the poll returns after the minimum wait, otherwise it waits
 * up to the maximum wait or until a new event arrives.
 * The session expires if it is not touched within the session timeout.
 */
public class VdsClientSession {

    private static final Log LOG = Log.makeLog();
    /**
     * Idle limits used by checkOpen: 45 s while a poll is parked and 105 s when none is. The 45 s
     * limit is twice CHECK_SESSION_STATUS_INTERVAL_MS.
     */
    private static final long SESSION_TIMEOUT_WITH_POLL = 45 * 1000;
    private static final long SESSION_TIMEOUT_NO_POLL = 105 * 1000;

    /**
     * Lifetimes of an upgrade status message, set by setUpgradeStatus. A terminal message clears
     * after 10 s and an in-progress one after 120 s, once checkOpen sees the expiry time has
     * passed.
     */
    private static final long UPGRADE_MSG_CLEAR_TIME_MS = 120 * 1000;
    private static final long UPGRADE_MSG_CLEAR_FINISHED_TIME_MS = 10 * 1000;

    /** interval for client sessions to check they are open and to update their client */
    public static final long CHECK_SESSION_STATUS_INTERVAL_MS = 22500;

    /**
     * HTTP status sent to a parked poll when a different report request replaces it.
     */
    private static final int SC_TOO_MANY_REQUESTS = 429;

    /**
     * OPEN until setSynchronized moves it to SYNCED. close moves either state to EXPIRED, which is
     * final.
     */
    public enum State { OPEN, SYNCED, EXPIRED }

    // these events are placed on the client report
    private final LinkedList<VdsClientEvent> clientEventQueue = new LinkedList<VdsClientEvent>();

    // events awaiting a response from the client, keyed by the event ids
    private final Map<Long, VdsClientEvent> blockingClientEvents = new HashMap<Long, VdsClientEvent>();

    /**
     * Key specs stored per CSR purpose. removeKeySpec hands a spec out and drops it in one step,
     * so each stored spec is taken at most once.
     */
    private final ConcurrentHashMap<VdsSiteCsrPurpose, GenerateKeySpecAdto> createKeySpecs =
        new ConcurrentHashMap<VdsSiteCsrPurpose, GenerateKeySpecAdto>();

    private final VdsSiteController site;
    private State state = State.OPEN;

    /**
     * Only setSynchronized and touch change this after construction, and touch does so only while
     * SYNCED. A session that never syncs therefore times out counting from its creation.
     */
    private long lastTouched = 0;
    private RugHandleContext suspendedReportRequest;
    /**
     * True only when a poll was parked with an empty queue, so the first new event should release
     * it early. A poll parked because events were already pending simply runs out its shorter
     * wait.
     */
    private boolean wakeSuspendedRequestOnEvent;
    private VdsSiteConfigReplicationManager.SessionReplicationState replicationState;
    private String upgradeSubmissionContext;
    private String upgradeStatus;
    private long upgradeStatusExpiryTime;
    /**
     * Last drift reported by the site, and whether its absolute value exceeds
     * site.getMaxClockDriftMs().
     */
    private long siteClockDriftMs;
    private boolean siteClockAdrift;
    /**
     * Stays OFF until enableEstateReplication. After that, each drift update in
     * updateSiteClockDrift picks a new value.
     */
    private EstateReplicationState estateReplicationState = EstateReplicationState.OFF;

    public static final String CONFIG_CHANGE_REQUEST = "vds-site-account-config";
    public static final String UPGRADE_CHANGE_REQUEST = "vds-site-account-upgrade";

    private enum EstateReplicationState { OFF, WAIT_FOR_FIRST_CLOCK_SYNC, OUT_OF_SYNC, RUNNING }

    public VdsClientSession(VdsSiteController site) {
        this.site = site;
        lastTouched = System.currentTimeMillis();
    }

    public VdsSiteController getSite() {
        return site;
    }

    public VdsSiteConfigReplicationManager.SessionReplicationState getReplicationState() {
        return replicationState;
    }

    public void setReplicationState(VdsSiteConfigReplicationManager.SessionReplicationState replicationState) {
        this.replicationState = replicationState;
    }

    public String getUpgradeStatus() {
        return upgradeStatus;
    }

    public long getClockDriftMs() {
        return siteClockDriftMs;
    }

    public boolean isClockAdrift() {
        return siteClockAdrift;
    }

    /**
     * Stores the spec for the purpose and replaces any spec already held for it.
     */
    public void setVmCaKeySpec(VdsSiteCsrPurpose purpose, GenerateKeySpecAdto createVmCaKeySpec) {
        createKeySpecs.put(purpose, createVmCaKeySpec);
    }

    public GenerateKeySpecAdto removeKeySpec(VdsSiteCsrPurpose purpose) {
        return createKeySpecs.remove(purpose);
    }

    /**
     * Returns null only while lastTouched is not positive. The constructor sets it to the current
     * time.
     */
    public Date getLastTouched() {
        return lastTouched > 0 ? new Date(lastTouched) : null;
    }

    /**
     * Refreshes the idle clock only for a SYNCED session. An OPEN session is not kept alive by
     * activity.
     */
    public synchronized void touch() {
        if (state == State.SYNCED) {
            lastTouched = System.currentTimeMillis();
        }
    }

    /**
     * Only an OPEN session can sync. Repeated calls, or calls after expiry, do nothing, so the
     * site is notified once per transition.
     */
    public synchronized void setSynchronized() {
        if (state != State.OPEN) {
            return;
        }

        state = State.SYNCED;
        lastTouched = System.currentTimeMillis();
        site.sessionStateChanged(this);
    }

    /**
     * Callers shown here invoke this while holding the session lock, from checkOpen and from the
     * finally block of waitForClientResponse. The early return makes a second close a no-op.
     */
    public void close() {
        if (state == State.EXPIRED) {
            return;
        }

        state = State.EXPIRED;
        upgradeStatus = null;
        clientEventQueue.clear(); // these are never getting processed as the client is offline.

        // ensures that all blocking threads are woken up
        for (VdsClientEvent event : blockingClientEvents.values()) {
            // Each waiter in waitForClientResponse loops on the event's monitor while state is
            // SYNCED. Waking it now lets it see EXPIRED and give up without waiting out its full
            // timeout.
            synchronized (event) {
                event.notifyAll();
            }
        }

        // Resumes a parked poll so it can answer the site. If resuming reports false, the
        // reference is dropped instead.
        if (suspendedReportRequest != null && !suspendedReportRequest.resumeContinuation()) {
            suspendedReportRequest = null;
        }

        site.sessionStateChanged(this);
    }

    /**
     * Expires the session when it has been idle too long. For example, if it was last touched at
     * t=0 with no parked poll, a check at t=106000 finds 0 < 106000 - 105000 and closes it. With a
     * parked poll the limit is 45000.
     */
    public synchronized boolean checkOpen() {
        if (state == State.EXPIRED) {
            return false;
        }

        if (lastTouched < System.currentTimeMillis()
                - (suspendedReportRequest == null ? SESSION_TIMEOUT_NO_POLL : SESSION_TIMEOUT_WITH_POLL)) {
            close();
            return false;
        }

        // Clears a stale upgrade message as a side effect of the periodic check, and tells the
        // site its visible state changed.
        if (upgradeStatus != null && System.currentTimeMillis() - upgradeStatusExpiryTime > 0) {
            upgradeStatus = null;
            site.sessionStateChanged(this);
        }

        return true;
    }

    /**
     * Runs checkOpen first, so asking whether the session is synced can also expire it.
     */
    public synchronized boolean checkSynchronised() {
        return checkOpen() && state == State.SYNCED;
    }

    /**
     * Long-poll from the site for new events.
     * @param vdsSiteTransportVersion transport version of the site
     * @param waitAtLeast minimum time to wait, if events are already pending.
     * @param waitAtMost maximum amount of time to wait for events, if none are pending.
     * @param siteClockDriftMs time diff (ms) between site clock and platform clock
     * @return report of the events according to the {@link VdsClientReportHandler.VdsClientReport} class,
     *         or null if the request has been suspended.
     */
    public synchronized VdsResponse getClientReport(
            final RugHandleContext context,
            int vdsSiteTransportVersion,
            long waitAtLeast,
            long waitAtMost,
            long siteClockDriftMs) throws IOException {
        // A resumed continuation is the same HTTP request coming back, so the drift it carried was
        // already applied when it first arrived.
        if (!context.isResumedContinuation()) {
            updateSiteClockDrift(siteClockDriftMs);
        }

        // Only one poll may be parked. A new request from the site completes the old one with 429
        // before the new one goes on.
        if (suspendedReportRequest != null && !context.isContinuationOf(suspendedReportRequest)) {
            suspendedReportRequest.completeContinuationWithStatus(SC_TOO_MANY_REQUESTS);
            suspendedReportRequest = null;
        }

        // Example: a fresh poll with an empty queue and waitAtMost=30000 parks for 30 s and
        // returns null. If addClientEvent resumes it, the request re-enters here, skips the
        // parking branch, clears suspendedReportRequest and builds the report.
        boolean synced = checkSynchronised();
        if (!context.isResumedContinuation() && synced) {
            boolean pendingEvents = !clientEventQueue.isEmpty();
            // Pending events use the shorter minimum wait, so events queued just after them can
            // join the same report. A wait of 0 answers at once.
            long waitTime = pendingEvents ? waitAtLeast : waitAtMost;
            if (waitTime > 0) {
                suspendedReportRequest = context;
                wakeSuspendedRequestOnEvent = !pendingEvents;

                context.suspendContinuation(waitTime);
                return null;
            }
        }

        // Only the re-entry of the parked request counts as site activity and refreshes
        // lastTouched.
        if (context.isContinuationOf(suspendedReportRequest)) {
            touch();
            suspendedReportRequest = null;
        }

        // An unsynced session is never parked. It gets an immediate error, whether the request is
        // new or resumed after close.
        if (!synced) {
            // force a resync of the site with the vault
            return VdsResponse.error("Resync required with vault");
        }
        return VdsResponse.success(createReport(vdsSiteTransportVersion));
    }

    /**
     * Example: with a maximum drift of 5000, a drift of -7000 gives abs 7000 > 5000, so adrift is
     * true. The site is notified only when this flag flips.
     */
    private synchronized void updateSiteClockDrift(long siteClockDriftMs) {

        this.siteClockDriftMs = siteClockDriftMs;
        boolean adrift = Math.abs(siteClockDriftMs) > site.getMaxClockDriftMs();
        if (siteClockAdrift != adrift) {
            siteClockAdrift = adrift;
            site.sessionStateChanged(this);
        }

        // newState is always OUT_OF_SYNC or RUNNING, never WAIT_FOR_FIRST_CLOCK_SYNC. So the first
        // update after enableEstateReplication always logs and posts an
        // UPDATE_SITE_ESTATE_REPLICATION event, with ENABLE set to !adrift. Later updates post
        // again only when that choice changes.
        if (estateReplicationState != EstateReplicationState.OFF) {
            boolean replicate = !adrift;
            EstateReplicationState newState = replicate
                ? EstateReplicationState.OUT_OF_SYNC
                : EstateReplicationState.RUNNING;

            if (newState != estateReplicationState) {
                if (replicate) {
                    LOG.info("Starting estate replication for %s", site);
                } else {
                    LOG.info("Disabling estate replication for %s - clock %sms adrift", site, siteClockDriftMs);
                }
                estateReplicationState = newState;
                updateSiteEstateReplication(replicate);
            }
        }
    }

    /**
     * Returns false and drops the event when the session is not synced. Callers use this to tell
     * the client is offline.
     */
    public synchronized boolean addClientEvent(VdsClientEvent event) {
        boolean doAdd = checkSynchronised();
        if (doAdd) {
            clientEventQueue.add(event);
            // Resets the flag before resuming, so a burst of events resumes the parked poll only
            // once.
            if (wakeSuspendedRequestOnEvent && suspendedReportRequest != null) {
                wakeSuspendedRequestOnEvent = false;
                if (!suspendedReportRequest.resumeContinuation()) {
                    suspendedReportRequest = null;
                }
            }
        }
        return doAdd;
    }

    /**
     * Looks up the still-waiting event by the response's job id, so its specific response class
     * can be used. Once the event has been answered, removed or timed out, this falls back to the
     * base response class.
     */
    public Class<? extends VdsClientEventResponse> getClientEventResponseClass(VdsClientEventResponse response) {
        // Try to find the original event for more detail
        final VdsClientEvent originalEvent;
        synchronized (this) {
            originalEvent = blockingClientEvents.get(response.getJobId());
        }
        return originalEvent == null ? VdsClientEventResponse.class : originalEvent.getResponseClass();
    }

    /**
     * Removing the entry under the session lock means only one response can claim the event. Later
     * responses with the same job id find nothing and are ignored.
     */
    public void respondToClientEvent(VdsClientEventResponse response) {
        final VdsClientEvent originalEvent;
        synchronized (this) {
            originalEvent = blockingClientEvents.remove(response.getJobId());
        }

        if (originalEvent != null) {
            // Completing and notifying under the event's monitor means the waiter either sees
            // hasResult before it waits or is woken by this notify. That avoids a lost wake-up.
            synchronized (originalEvent) {
                originalEvent.complete(response);
                originalEvent.notify();
            }
        }
    }


    /**
     * Returns a report containing all client events queued up.
     * Clears the events after being called.
     */
    private VdsClientReportHandler.VdsClientReport createReport(int siteTransportVersion) {
        // Events are copied, filtered and then cleared from the queue in one call, under the lock
        // held by getClientReport. If the session is no longer synced, the queued events are
        // discarded unsent.
        List<VdsClientEvent> eventList = new ArrayList<VdsClientEvent>();
        if (checkSynchronised()) {
            // Only include events if the client is still synced.
            eventList.addAll(clientEventQueue);
            killEventsIncompatibleWithSite(eventList, siteTransportVersion);
        }

        VdsClientReportHandler.VdsClientReport report =
            new VdsClientReportHandler.VdsClientReport(eventList, checkSynchronised());
        clientEventQueue.clear();
        return report;
    }

    /**
     * Filters only when the site runs an older transport than this platform. For example, with the
     * site on 3 and an event needing 5, the event is removed and answered at once with "required
     * site transport 5; actual is 3", so a blocked caller returns instead of timing out.
     */
    private void killEventsIncompatibleWithSite(List<VdsClientEvent> eventList, int siteTransportVersion) {
        if (siteTransportVersion < Transport.VERSION) {
            Iterator<VdsClientEvent> it = eventList.iterator();
            while (it.hasNext()) {
                VdsClientEvent ev = it.next();
                int requiredTransport = ev.getMinSiteTransportVersion();
                if (siteTransportVersion < requiredTransport) {
                    it.remove();
                    VdsClientEventResponse response = VdsClientEventResponse.paramError(
                            "Site not capable: required site transport " + requiredTransport + "; actual is " + siteTransportVersion);
                    response.setEvent(ev);
                    respondToClientEvent(response);
                }
            }
        }
    }

    /**
     * Queuing and registering happen together under the session lock, so the event is in
     * blockingClientEvents before any report can deliver it. If the session is not synced, nothing
     * is registered and the caller gets no result.
     */
    private void waitForClientResponse(VdsClientEvent event, long waitAtMost) {
        synchronized (this) {
            if (!addClientEvent(event)) {
                return;
            }
            blockingClientEvents.put(event.getId(), event);
        }

        try {
            // Example: with waitAtMost=5000 at now=1000, timeout is 6000. A wake-up at 3000
            // without a result waits again for 3000. Interrupts are swallowed and the loop
            // re-checks its conditions.
            synchronized (event) {
                long now = System.currentTimeMillis();
                long timeout = now + waitAtMost;
                // Destroy the session if they do not respond in the given timeout
                while (!event.hasResult() && state == State.SYNCED && now < timeout) {
                    long timeToWait = timeout - now;
                    try {
                        event.wait(timeToWait);
                    } catch (InterruptedException e) { /* ignore */ }
                    now = System.currentTimeMillis();
                }
            }
        } finally {
            // A caller left without an answer treats the client as gone and closes the whole
            // session. Removing the entry here keeps blockingClientEvents from growing even on the
            // timeout path.
            synchronized (this) {
                if (!event.hasResult()) {
                    close();
                }
                blockingClientEvents.remove(event.getId());
            }
        }
    }

    /**
     * Any call that did not produce a result, because the session was not synced, had closed, or
     * timed out, is reported as clientOffline.
     */
    private VdsClientEventResponse postEventAndWait(VdsClientEvent event, long waitAtMost) {
        waitForClientResponse(event, waitAtMost);
        if (event.hasResult()) {
            return event.getResult();
        }

        return VdsClientEventResponse.clientOffline();
    }

    /**
     * Registers the event for a later response but does not wait for it. respondToClientEvent
     * completes it whenever the site answers.
     */
    private synchronized boolean postEvent(VdsClientEvent event) {
        if (!addClientEvent(event)) {
            return false;
        }

        blockingClientEvents.put(event.getId(), event);
        return true;
    }

    /**
     * Matches the context stored by prepareUpgradeRequest, so callers can tell whether a
     * submission is this session's current upgrade.
     */
    public boolean isUpgradeSubmissionContext(String submissionContext) {
        return upgradeSubmissionContext != null && upgradeSubmissionContext.equals(submissionContext);
    }

    public boolean isUpgradeInProgress() {
        return upgradeStatus != null;
    }

    /**
     * Sets the expiry from the current time and pushes the change to the site immediately.
     * checkOpen clears the message after the expiry passes.
     */
    public void setUpgradeStatus(String msg, boolean terminalState) {
        upgradeStatus = msg;
        upgradeStatusExpiryTime = System.currentTimeMillis()
            + (terminalState ? UPGRADE_MSG_CLEAR_FINISHED_TIME_MS : UPGRADE_MSG_CLEAR_TIME_MS);
        site.sessionStateChanged(this);
    }

    /**
     * Blocks the caller until the site answers or waitAtMost passes.
     */
    public VdsClientEventResponse requestClientDeletion(VdsFootageDeletionController.VdsFootageDeletionRequest exportRequest, long waitAtMost) {
        return postEventAndWait(VdsClientEvent.requestDeletion(site, exportRequest), waitAtMost);
    }

    public VdsClientEventResponse requestClientExport(ExportRequest exportRequest, long waitAtMost) {
        return postEventAndWait(VdsClientEvent.requestExport(site, exportRequest), waitAtMost);
    }

    public VdsClientEventResponse retryClientExport(VdsSiteExport siteExport, AuditSession auditSession, long waitAtMost) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.RETRY_EXPORT, VdsClientEventResponse.class);
        event.setParam("SIGNATURE", siteExport.getSiteExportSignature());
        event.setObjectParam("AUDIT", new AuditSessionMetadata(auditSession));
        return postEventAndWait(event, waitAtMost);
    }

    public VdsClientEventResponse clientExportDeleted(VdsSiteExport siteExport, AuditSession auditSession, long waitAtMost) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.EXPORT_JOB_DELETED, VdsClientEventResponse.class);
        event.setParam("SIGNATURE", siteExport.getSiteExportSignature());
        event.setObjectParam("AUDIT", new AuditSessionMetadata(auditSession));
        return postEventAndWait(event, waitAtMost);
    }

    /**
     * Marks the upgrade "requested" first, with a 120 s lifetime. A non-ok response, including
     * clientOffline, replaces it with "failed", which clears after 10 s.
     */
    public VdsClientEventResponse initiateUpgrade(PlatformChangeRequestSubmission changeRequest, long waitAtMost) {
        prepareUpgradeRequest(changeRequest);

        VdsClientEventResponse response = applyChangeRequest(changeRequest, waitAtMost);
        if (!response.isOk()) {
            setUpgradeStatus(getChangeRequestStatusString(upgradeSubmissionContext, "failed"), true);
        }
        return response;
    }

    /**
     * Only a failure to queue marks the upgrade failed here. The later outcome arrives through the
     * event's response.
     */
    public boolean initiateUpgradeAsync(PlatformChangeRequestSubmission changeRequest, VdsClientActionable action) {
        prepareUpgradeRequest(changeRequest);

        boolean postResult = applyChangeRequestAsync(changeRequest, action);
        if (!postResult) {
            setUpgradeStatus(getChangeRequestStatusString(upgradeSubmissionContext, "failed"), true);
        }
        return postResult;
    }

    private void prepareUpgradeRequest(PlatformChangeRequestSubmission changeRequest) {
        upgradeSubmissionContext = changeRequest.submissionContext;
        setUpgradeStatus(getChangeRequestStatusString(upgradeSubmissionContext, "requested"), false);
    }

    /**
     * Waits for the site's answer, but unlike initiateUpgrade it leaves upgradeStatus unchanged.
     */
    public VdsClientEventResponse applyChangeRequest(PlatformChangeRequestSubmission changeRequest, long waitAtMost) {
        VdsClientEvent event = prepareChangeRequestEvent(changeRequest, null);
        return postEventAndWait(event, waitAtMost);
    }

    public boolean applyChangeRequestAsync(PlatformChangeRequestSubmission changeRequest, VdsClientActionable action) {
        VdsClientEvent event = prepareChangeRequestEvent(changeRequest, action);
        return postEvent(event);
    }

    /**
     * The submission travels as the CHANGEREQUEST object parameter. An action is passed only on
     * the async path.
     */
    private VdsClientEvent prepareChangeRequestEvent(PlatformChangeRequestSubmission changeRequest, VdsClientActionable action) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.CHANGE_REQUEST, VdsClientEventResponse.class, action);
        event.setObjectParam("CHANGEREQUEST", changeRequest);
        return event;
    }

    /**
     * The request is sent as JSON in the event payload, not as named parameters.
     */
    public VdsClientEventResponse sendAuthenticationRequest(AuthProcessRequestDto authProcessRequestDto, long waitAtMost) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.AUTHENTICATION_REQUEST, VdsClientEventResponse.class);
        event.setPayload(MetadataGsonBuilder.createSimpleGson().toJson(authProcessRequestDto));
        return postEventAndWait(event, waitAtMost);
    }

    /**
     * Fire-and-forget. It returns false when the session is not synced, and any answer is handled
     * through the event's response.
     */
    public boolean sendConfiguration(ConfigurationMetadata configurationMetadata, VdsClientActionable action) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.IMPORT_CONFIGURATION_METADATA, VdsClientEventResponse.class, action);
        event.setPayload(MetadataGsonBuilder.createSimpleGson().toJson(configurationMetadata));
        return postEvent(event);
    }

    /**
     * The proxied HTTP data travels as the QQQ object parameter.
     */
    public boolean sendProxyHttp(VdsProxyHttpData proxyHttpData, VdsClientActionable action) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.PROXY_HTTP, VdsClientEventResponse.class, action);
        event.setObjectParam("QQQ", proxyHttpData);
        return postEvent(event);
    }

    /**
     * Uses VdsWebSessionSetupResult as the response class, so getClientEventResponseClass picks it
     * while the caller waits.
     */
    public VdsClientEventResponse setupSiteWebSession(WebSessionSetupRequest req, long waitAtMost) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.SETUP_WEB_SESSION, VdsWebSessionSetupResult.class);
        event.setObjectParam("QQQ", req);
        return postEventAndWait(event, waitAtMost);
    }

    /**
     * Only DID is always sent. ELSEWHERE is included only when true, and the other fields only
     * when not null. The queue result is ignored, so nothing is sent while unsynced.
     */
    public void updateSiteDevice(
            String did,
            boolean elseWhere,
            String notes,
            Date notesChangedTime,
            Date forgetTime,
            Date forceUnassignTime,
            Boolean serviceRequired,
            Date serviceRequiredStatusChangedTime) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.UPDATE_SITE_DEVICE, VdsClientEventResponse.class);
        event.setParam("DID", did);
        if (elseWhere) {
            event.setParam("ELSEWHERE", true);
        }
        if (forgetTime != null) {
            event.setParam("FORGET_TIME", forgetTime);
        }
        if (forceUnassignTime != null) {
            event.setParam("FORCE_UNASSIGN_TIME", forceUnassignTime);
        }
        if (notes != null) {
            event.setParam("NOTES", notes);
        }
        if (notesChangedTime != null) {
            event.setParam("NOTES_TIME", notesChangedTime);
        }
        if (serviceRequired != null) {
            event.setParam("SERVICE_REQUIRED", serviceRequired.booleanValue());
        }
        if (serviceRequiredStatusChangedTime != null) {
            event.setParam("SERVICE_REQUIRED_TIME", serviceRequiredStatusChangedTime);
        }
        postEvent(event);
    }

    /**
     * Builds a smaller form of updateSiteDevice's event, with the same DID, ELSEWHERE and
     * FORGET_TIME rules.
     */
    public void updateSiteDockController(
            String did,
            boolean elseWhere,
            Date forgetTime) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.UPDATE_SITE_DOCK_CONTROLLER, VdsClientEventResponse.class);
        event.setParam("DID", did);
        if (elseWhere) {
            event.setParam("ELSEWHERE", true);
        }
        if (forgetTime != null) {
            event.setParam("FORGET_TIME", forgetTime);
        }

        postEvent(event);
    }

    /**
     * Called by updateSiteClockDrift when the replication choice changes. If the session is
     * unsynced at that moment, the event is dropped.
     */
    public void updateSiteEstateReplication(boolean enable) {
        VdsClientEvent event = new VdsClientEvent(site, VdsClientEvent.VdsClientTaskType.UPDATE_SITE_ESTATE_REPLICATION, VdsClientEventResponse.class);
        event.setParam("ENABLE", enable);
        postEvent(event);
    }

    /**
     * Sends the incident signature, its basestation metadata, the new control state by enum name
     * and the audit session.
     */
    public void updateSiteIncident(Incident incident, IncidentControlState state, AuditSession auditSession, VdsClientActionable action) {
        VdsClientEvent event = new VdsClientEvent(site,
                VdsClientEvent.VdsClientTaskType.UPDATE_SITE_INCIDENT,
                VdsClientEventResponse.class,
                action);

        event.setParam("INCIDENT", incident.getSignature());
        event.setObjectParam("BASESTATION", new BasestationMetadata(incident.getBasestation()));
        event.setParam("NEW_STATE", state.name());
        event.setObjectParam("AUDIT", new AuditSessionMetadata(auditSession));

        postEvent(event);
    }

    /**
     * Sends the device type mask as TYPES, unchanged.
     */
    public void setAllowedSiteAssignmentMask(int deviceTypes) {
        VdsClientEvent event = new VdsClientEvent(site,
                VdsClientEvent.VdsClientTaskType.ENABLE_SITE_DEVICE_ASSIGNMENT,
                VdsClientEventResponse.class);

        event.setParam("TYPES", deviceTypes);
        postEvent(event);
    }

    public void sendMetadataExportComplete() {
        VdsClientEvent event = new VdsClientEvent(site,
            VdsClientEvent.VdsClientTaskType.METADATA_EXPORT_COMPLETE,
            VdsClientEventResponse.class);

        postEvent(event);
    }

    /**
     * Enable the estate replication for this site; it starts once the site's clock drift is known.
     */
    public void enableEstateReplication() {
        // Only sets the state. The first drift update from a later non-resumed poll decides what
        // is sent to the site.
        estateReplicationState = EstateReplicationState.WAIT_FOR_FIRST_CLOCK_SYNC;
    }

    /**
     * Example: ("vds-site-account-upgrade", "failed") gives "Upgrade failed", while an
     * unrecognised context gives "Change Request failed".
     */
    public String getChangeRequestStatusString(String submissionContext, String status) {
        return StringUtil.areEqual(submissionContext, CONFIG_CHANGE_REQUEST)
            ? "Config change " + status
            : (StringUtil.areEqual(submissionContext, VdsClientSession.UPGRADE_CHANGE_REQUEST)?
                "Upgrade " + status
                : "Change Request " + status);
    }
}
