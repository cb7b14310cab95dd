/*
 * Serves the agent-facing REST endpoints under /external. Agents authenticated as devices
 * register, send status updates, subscribe to a command feed, answer key challenges, download
 * firmware, get certificate signing requests signed, and report scans, BAS state and officer
 * preferences. Most endpoints validate the agent ID and then fetch that agent's
 * ExternalAgentSession from the ExternalAgentDeviceManager, which holds the per-agent state shared
 * between calls: known devices, the last accepted status sequence number, pending commands and the
 * feed subscription. Status updates follow a sequence protocol: a full update must be accepted
 * before incremental updates can chain onto it. The heavier work for status and BAS updates is
 * handed to manager.execute.
 */
package com.albenex.pss.manager.webserver.api;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.ChargerStatus;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.device.ChallengeAuth;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.logic.filestore.FileStoreReadableWithProgress;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.usbtransfer.http.EcmsClientException;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.OpenApiGroup;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.api.dto.RegisterResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentChallengeAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentChallengeResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCsrAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentMobileReportAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentOfficerPreferencesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UsbLocationAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedSubscription;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.albenex.pss.util.http.HttpUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi(group = OpenApiGroup.AGENT)
@Path("/external")
@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class ExternalAgentResource extends AgentResource
{
    private static final Log LOG = Log.makeLog();

    /**
     * Key fingerprints that have already caused an "unknown key" warning in respondToChallenge. A
     * scheduled task removes each entry after 5 minutes, so a fingerprint is warned about at most
     * once per 5-minute window. The set is synchronized because concurrent requests add to it
     * while scheduled tasks remove from it.
     */
    private static final Set<String> repeatedLogMessages = Collections.synchronizedSet(new HashSet<>());

    /**
     * 30 seconds in milliseconds, added to a subscription's feed timeout by extendForRenumeration.
     */
    public static final long REENUMERATION_FEED_EXTENSION_TIME_MS = 30 * 1000L;

    /**
     * Agent calls this to register with the server
     */
    @POST
    @Path("register")
    @Operation(summary = "Register",
            description = "Register an agent with the server",
            requestBody = @RequestBody(
                    description = "Agent registration details",
                    required = true,
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ExternalAgentAdto.class))),
            responses = {
            @ApiResponse(responseCode = "200", description = "Agent registration successful",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RegisterResponseAdto.class))),
            @ApiResponse(responseCode = "400", description = "Incomplete request, missing body or agent ID"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header")
    })
    public RegisterResponseAdto register(final ExternalAgentAdto agent)
    {
        // A missing body and a missing or empty agentId are both rejected with 400 before any
        // session state is touched.
        if (agent == null)
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No request body").build());
        }
        if (agent.agentId == null || agent.agentId.isEmpty())
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No agentId").build());
        }

        try
        {
            // If the address cannot be resolved, the error is only logged and registration
            // continues without remoteIpAddr being set.
            agent.remoteIpAddr = InetAddress.getByName(request.getRemoteAddr());
        }
        catch (UnknownHostException e)
        {
            LOG.error("Could not parse request IP: %s", request.getRemoteAddr());
        }
        agent.remoteClientName = AuditSession.getClientName(request);
        // The silo comes from the API key used by this visit, so the agent is registered under
        // that key's silo.
        agent.silo = getVisit().getApiKeySilo();
        // Stores the agent ID on the HTTP session under "agentid". The single-image getFirmware
        // later finds its agent session through getAgentIDFromSession.
        getHttpRequest().getSession().setAttribute("agentid", agent.agentId);

        try
        {
            ExternalAgentDeviceManager manager = getDeviceManager();
            manager.register(agent);
            LOG.info("Registered agent %s", JsonElementUtil.toString(MetadataGsonBuilder.createSimpleGson(), agent));
        }
        catch (Throwable t)
        {
            // Any failure, including an Error, is logged and ends in a null return, so the agent
            // gets no RegisterResponseAdto body rather than an exception response.
            LOG.error(t, "Rejected agent %s: %s", agent.agentId, t.getMessage());

            // Reject the agent if there are trouble with registering the agent
            return null;
        }

        return new RegisterResponseAdto();
    }

    @GET
    @Path("healthCheck")
    @PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
    @Operation(summary = "Health check",
            description = "Returns 200 if the server is healthy",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Server is healthy"),
                    @ApiResponse(responseCode = "503", description = "Server is not healthy")
            })
    public void healthCheck()
    {
        // A frozen server answers 503. Otherwise the void method completes normally and no body is
        // returned.
        throwIfServerFrozen();
    }

    private void throwIfServerFrozen()
    {
        if (getLogic().isServerFrozen())
        {
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        }
    }

    @POST
    @Path("status")
    @Operation(summary = "Status update",
            description = "Send a status update from an agent",
            requestBody = @RequestBody(
                    description = "Agent registration details",
                    required = true,
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ExternalAgentStatusAdto.class))),
            responses = {
            @ApiResponse(responseCode = "200", description = "Status update accepted")
    })
    public void updateStatus(final ExternalAgentStatusAdto status)
    {
        // The arrival time is captured here, on the request thread, so doStatus stamps device
        // changes with the time the status arrived rather than the time the deferred task runs.
        final long now = System.currentTimeMillis();
        if (status == null)
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No request body").build());
        }
        validateAgentId(status.agentId);

        status.fixupLegacyHwRevs();

        final ExternalAgentDeviceManager manager = getDeviceManager();
        final DockControllerLogic dockControllerLogic = getLogic().dockControllerLogic();

        final ExternalAgentSession agentSession = manager.getAgentSession(status.agentId);
        // The sequence check runs on the request thread. Out-of-order incremental updates
        // therefore fail with 400 immediately, and the session's last sequence number advances
        // before doStatus has processed the status.
        if (!checkStatusSequenceNumber(agentSession, status))
        {
            LOG.info("rejected status: %s esn=%s", status, agentSession.getLastStatusSequenceNumber());
            // sequence number has been accepted before.
            // Ignore the status but do not return error to avoid having the agent to resend
            return;
        }

        manager.getStatusLogger().logStatus(status);

        final ClientCertificateValidateResult clientCertificateResult = getVisit().getClientCertificateVerificationResult();
        // The request-derived security details are built here so that the deferred task only
        // captures plain values and never touches the request objects.
        final ClientSecurityInfo clientSecurityInfo = new ClientSecurityInfo(HttpUtil.isPrivate(getHttpRequest()), clientCertificateResult);
        // A status is incremental only when lastSequenceNumber is present and nonzero. Null or 0
        // marks a full snapshot of the agent's devices.
        final boolean incremental = status.lastSequenceNumber != null && status.lastSequenceNumber != 0;
        // All inputs are captured in the lambda. Any failure inside doStatus happens on whatever
        // thread manager.execute uses, not in this response.
        manager.execute("status-update", () -> doStatus(agentSession, status, incremental, manager, dockControllerLogic, now, clientSecurityInfo));
    }

    private void doStatus(final ExternalAgentSession agentSession, final ExternalAgentStatusAdto status,
            final boolean incremental, final ExternalAgentDeviceManager manager,
            final DockControllerLogic dockControllerLogic, final long now, final ClientSecurityInfo clientSecurityInfo)
    {

        // Marks the session as having received a status before any of its content is applied.
        agentSession.setHaveInitialStatus();
        if (status.commandResponses != null)
        {
            // Each command response in the status completes the matching pending command in the
            // session.
            for (ExternalAgentCommandResponseAdto response : status.commandResponses)
            {
                agentSession.commandComplete(response, true);
            }
        }

        if (status.deviceStatuses != null)
        {
            // For a full status, this starts with every device ID the session knows, and each
            // device listed in the status is struck off. For example, if the session knows {A, B,
            // C} and the status lists A and C, B is removed afterwards. Incremental statuses leave
            // this null, so unmentioned devices are kept.
            final HashSet<String> missingDeviceIds = !incremental
                    ? new HashSet<>(agentSession.getDeviceIds())
                    : null;

            for (ExternalAgentDeviceAdto device : status.deviceStatuses)
            {
                // Entries without a DID are skipped entirely. A warning is logged only if the
                // device claims to be CONNECTED.
                if (StringUtil.isEmpty(device.did))
                {
                    if (device.status == ExternalAgentDeviceStatus.CONNECTED)
                    {
                        LOG.warn("Ignoring device %s with no DID at %s", device.type, device.location);
                    }
                    continue;
                }

                boolean incrementalDevice;
                if (device.status == ExternalAgentDeviceStatus.DISCONNECTED)
                {
                    // A disconnected device is dropped from the session and always passed on as an
                    // incremental change.
                    agentSession.removeDevice(device.did);
                    incrementalDevice = true;
                } else {
                    // When addDevice returns true, the device is sent as a full update even inside
                    // an incremental status. Otherwise it inherits the status's incremental flag.
                    incrementalDevice = agentSession.addDevice(device.did)
                            ? false
                            : incremental;

                    // A dock controller carrying the sentinel DID "usb-acs-not-a-dc" is rewritten
                    // as a plain USB location with an empty UsbLocationAdto.
                    if (device.location != null && device.location.dockController != null
                            && "usb-acs-not-a-dc".equals(device.location.dockController.did))
                    {
                        device.location.dockController = null;
                        device.location.usb = new UsbLocationAdto();
                    }

                    // VT50 units with a limited charger detection circuit can wrongly report "charged";
                    // report them as charging instead.
                    if (device.batteryStatus != null && device.batteryStatus.isCharged() && isVt50WithDodgyChargerDetectionCircuit(device))
                    {
                        // The replacement applies only to devices reporting charged whose DID
                        // matches isVt50WithDodgyChargerDetectionCircuit.
                        device.batteryStatus = new BatteryStatus(ChargerStatus.charge);
                    }
                }

                // Every entry with a DID reaches updateDeviceStatus, disconnected ones included,
                // before being struck off the missing set.
                manager.updateDeviceStatus(agentSession, device, incrementalDevice, now, clientSecurityInfo);
                if (missingDeviceIds != null)
                {
                    missingDeviceIds.remove(device.did);
                }
            }

            if (missingDeviceIds != null && !missingDeviceIds.isEmpty())
            {
                // Runs only for full statuses that left some previously known devices unmentioned.
                manager.removeDeviceStatuses(agentSession, missingDeviceIds, now);
            }

            // Called whenever the status carried a device list, even an empty one.
            manager.updateDockControllerDeviceListIfRequired(agentSession);
        }

        if (status.dockStatuses != null)
        {
            for (ExternalAgentDockAdto dockStatus : status.dockStatuses)
            {
                // Dock statuses without a DID are silently ignored.
                if (!StringUtil.isEmpty(dockStatus.did)) {
                    dockControllerLogic.updateDockStatus(dockStatus);
                }
            }
        }
    }


    /**
     * Matches 17-character DIDs with the case-sensitive prefix "00:c0:d4:10:2". It then checks the
     * character after the prefix (index 13): 1–4 match, and 0 matches only if index 15 is a digit
     * 5–9. For example, "00:c0:d4:10:23:4f" matches, "00:c0:d4:10:20:7a" matches and
     * "00:c0:d4:10:20:4f" does not. The DID must be non-null; doStatus calls this only for devices
     * with a non-empty DID.
     */
    static boolean isVt50WithDodgyChargerDetectionCircuit(ExternalAgentDeviceAdto device)
    {
        final String did = device.did;
        if (did.length() == 17 && did.startsWith("00:c0:d4:10:2")) {
            switch (did.charAt(13)) {
            case '1':
            case '2':
            case '3':
            case '4':
                return true;
            case '0':
                final char c = did.charAt(15);
                return c >= '5' && c <= '9';
            }
        }
        return false;
    }


    /**
     * @return true if the status was accepted, false if it already has been processed and should be ignored
     */
    private boolean checkStatusSequenceNumber(ExternalAgentSession agentSession, ExternalAgentStatusAdto status)
    {
        // Only incremental statuses are checked against the session. A full status is always
        // accepted and restarts the chain from its own sequenceNumber.
        if (status.lastSequenceNumber != null && status.lastSequenceNumber != 0) {
            Integer lastReceivedStatusSequenceNumber = agentSession.getLastStatusSequenceNumber();
            if (lastReceivedStatusSequenceNumber == null) {
                // We can't process this update because we're expecting an initial non-incremental update.
                throw new WebApplicationException(Response.status(BAD_REQUEST)
                        .entity("Can't accept incremental update - no previous update").build());
            }
            // Example: the last accepted number is 5. A status with sequenceNumber 6 and
            // lastSequenceNumber 5 is accepted and the stored number becomes 6. Resending that
            // same status returns false and is ignored. A status with lastSequenceNumber 7 is
            // rejected with 400.
            if (lastReceivedStatusSequenceNumber.intValue() == status.sequenceNumber) {
                // We already processed this one, so quietly ignore it.
                return false;
            }
            else if (lastReceivedStatusSequenceNumber.intValue() != status.lastSequenceNumber.intValue()) {
                throw new WebApplicationException(Response.status(BAD_REQUEST)
                        .entity("Expected lastSequenceNumber " + lastReceivedStatusSequenceNumber
                                 + ", got " + status.lastSequenceNumber).build());
            }
        }
        // The number is recorded before the status is processed, so a later resend is treated as a
        // duplicate even if processing has not finished.
        agentSession.setLastStatusSequenceNumber(status.sequenceNumber);
        return true;
    }

    /**
     * The feed subscription request plus the agentId that links the subscription to an agent
     * session.
     */
    public static class ExternalAgentSubscriptionAdto extends CreateSubscriptionRequestAdto
    {
        /** The agent ID */
        public String agentId;
    }

    @POST
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(final ExternalAgentSubscriptionAdto data)
    {
        if (data == null)
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No request body").build());
        }
        if (data.feedId == null || data.feedId.isEmpty())
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No feedId").build());
        }

        validateAgentId(data.agentId);

        // The feed controller is resolved before the agent session. The subscription then ties the
        // two together and is registered with the feed.
        final FeedController controller = getFeedController(data.feedId);

        final ExternalAgentDeviceManager manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);

        final ExternalAgentSubscription subscription = new ExternalAgentSubscription(controller, agentSession);
        controller.addSubscription(subscription);

        // The returned ID is whatever setId stored when the subscription was added; before setId
        // is called it is 0.
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Connects one agent session to one feed. commandsAdded triggers a feed event, and
     * addToEventSet then pulls the session's new commands into the event set under this
     * subscription's ID.
     */
    public static class ExternalAgentSubscription implements FeedSubscription
    {
        private final ExternalAgentSession agentSession;
        private final FeedController feed;
        private int subscriptionId;
        /**
         * False until the first event is emitted. The first addToEventSet call therefore always
         * produces an event, even with no commands; later calls add one only when new commands
         * exist.
         */
        private boolean sentEvent;

        protected ExternalAgentSubscription(FeedController feed, ExternalAgentSession agentSession)
        {
            this.feed = feed;
            this.agentSession = agentSession;
            // The constructor registers the subscription with the session, so constructing one is
            // enough to attach it.
            agentSession.setSubscription(this);
        }

        public void commandsAdded()
        {
            feed.triggerEvent();
        }

        @Override
        public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet)
        {
            // getNewCommands may return null. Only on the first event can a null or empty command
            // list be sent.
            List<ExternalAgentCommandAdto> commands = agentSession.getNewCommands(this);
            if (!sentEvent || (commands != null && !commands.isEmpty()))
            {
                eventSet.data.put(subscriptionId, new FeedEventAdto.AgentCommands(commands));
                sentEvent = true;
            }
        }

        @Override
        public void setId(int id)
        {
            subscriptionId = id;
        }

        @Override
        public int getId()
        {
            return subscriptionId;
        }

        @Override
        public void close()
        {
            // Detaches from the session only; the feed itself is closed by tearDown.
            agentSession.removeSubscription(this);
        }

        public void tearDown()
        {
            // Closes the feed with status 410 and a message saying the agent session ended.
            feed.close("external agent session closed", 410);
        }

        /**
         * Extend timeout when warning DC of imminent re-numeration
         */
        public void extendForRenumeration()
        {
            // Adds REENUMERATION_FEED_EXTENSION_TIME_MS (30 s) to the feed's timeout.
            feed.extend(REENUMERATION_FEED_EXTENSION_TIME_MS);
        }
    }

    @Path("keys")
    public KeysResource getKeys() {
        // A new KeysResource is created for each request routed under /external/keys.
        return new KeysResource(getResourceContext());
    }

    private static class CreateFieldTripAdto {
        public int fieldTripIdentifier;
        public int deviceIdentifier;
        public int basestationIdentifier;
        public String uuid;

        public CreateFieldTripAdto(int fieldTripIdentifier, int deviceIdentifier,
                int basestationIdentifier, String uuid) {
            this.fieldTripIdentifier = fieldTripIdentifier;
            this.deviceIdentifier = deviceIdentifier;
            this.basestationIdentifier = basestationIdentifier;
            this.uuid = uuid;
        }
    }

    @GET
    @Path("timezone")
    public String getTimeZone() {
        // Returns the server's current UTC offset in milliseconds as plain text, for example
        // "3600000" for an offset of one hour.
        return Integer.toString(TimeZoneUtil.getCurrentUTCOffsetMillisUncached());
    }

    public static class TouchAssignDataAdto
    {
        /** The agent ID */
        public String agentId;
        public String input;

        /**
         * The no-argument constructor lets a deserialiser create the object before filling its
         * fields.
         */
        protected TouchAssignDataAdto()
        {
        }

        public TouchAssignDataAdto(String agentId, String input)
        {
            this.agentId = agentId;
            this.input = input;
        }
    }

    @POST
    @Path("touchAssignScan")
    public void touchAssignScan(final TouchAssignDataAdto data)
    {
        if (data == null)
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No request body").build());
        }
        validateAgentId(data.agentId);

        // A missing or empty scan input is rejected with 400 after the agent ID has been
        // validated.
        if (data.input == null || data.input.isEmpty())
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No input").build());
        }

        final ExternalAgentDeviceManager manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);

        final Executor touchAssignExecutor = getLogic().deviceLogic().getTouchAssignExecutor();
        // The scan is handed to the touch-assign executor and the request returns without waiting.
        // Failures are only logged and never reach the agent.
        touchAssignExecutor.execute(() -> {
            try {
                agentSession.touchAssignScan(data.input);
            }
            catch (Throwable t)
            {
                LOG.error(t, "Error processing RFID scan %s", data.input);
            }
        });
    }

    @POST
    @Path("serverauth")
    public ExternalAgentChallengeResponseAdto respondToChallenge(ExternalAgentChallengeAdto challenge)
    {
        // For an unknown key this response is returned with no response value set, and the request
        // still succeeds.
        final ExternalAgentChallengeResponseAdto response = new ExternalAgentChallengeResponseAdto();
        Key key = Key.reset(getLogic().getInitSettings());
        // The primary key is tried first. Only when its fingerprint differs from the requested one
        // is the shareable key with that fingerprint looked up. If Key.reset returns null, no
        // lookup happens and the key stays unknown.
        if (key != null && !StringUtil.areEqual(challenge.keyFingerprint, key.getFingerprint())) {
            key = getLogic().shareableKeyLogic().getShareableKey(challenge.keyFingerprint);
        }
        if (key == null)
        {
            // add returns true only the first time a fingerprint appears in the window. That case
            // schedules its removal after 5 minutes and logs a single warning.
            if (repeatedLogMessages.add(challenge.keyFingerprint))
            {
                getLogic().scheduleLongTask(() -> {
                    repeatedLogMessages.remove(challenge.keyFingerprint);
                }, 5L, TimeUnit.MINUTES);
                LOG.warn("Challenge for unknown key \"%s\", fingerprint=%s", challenge.keyDesc, challenge.keyFingerprint);
            }
            return response;
        }
        // The challenge is answered with the selected key through ChallengeAuth.
        response.response = ChallengeAuth.generateResponse(challenge.challenge, key);
        return response;
    }

    /**
     * Allows agents to download a firmware upgrade image.
     */
    @GET
    @Path("firmware/{imageId}")
    @Produces("application/octet-stream")
    public FileStoreReadable getFirmware(@PathParam("imageId") String imageId)
    {
        // An unknown image ID gives 404.
        final DeviceImageFile.DeviceImageFileSlice upgradeImage = getLogic().dockControllerLogic().getUpgradeImage(imageId);
        if (upgradeImage == null) throw new WebApplicationException(NOT_FOUND);

        FileStoreReadable readableImage;
        try
        {
            // Any failure opening the image becomes a badRequest response.
            readableImage = getLogic().deviceLogic().imageAccess().read(upgradeImage);
        }
        catch (Throwable t)
        {
            LOG.error(t, "Cannot read image %s", imageId);
            throw badRequest("Cannot read image " + imageId);
        }

        // The agent is identified through the ID that register stored on the HTTP session. With no
        // session, or no known agent location, the image is returned without progress tracking.
        final ExternalAgentSession agentSession = getDeviceManager().getAgentSession(getAgentIDFromSession());
        if (agentSession != null) {
            final DockControllerController dcc = agentSession.getAgentLocation();
            final long fileSize = upgradeImage.length;
            // Progress is reported to the dock controller only when the image has a positive
            // length, so the downloaded bytes can be measured against a total.
            if (dcc != null && fileSize > 0L) {
                final Progress progress = new Progress(fileSize, null, dcc::firmwareDownloadProgressChange);
                readableImage = new FileStoreReadableWithProgress(readableImage, progress);
            }
        }
        return readableImage;
    }

    /**
     * Allows agents to download a firmware sub-image, auditing the upgrade for the given device id.
     */
    @GET
    @Path("firmware/{imageId}/{subimgId}")
    @Produces("application/octet-stream")
    public FileStoreReadable getFirmwareWithDid(@PathParam("imageId") String imageId,
            @PathParam("subimgId") String subimgId,
            @QueryParam("deviceId") String deviceId,
            @HeaderParam("Range") RangeHeader range,
            @Context HttpServletResponse response
            )
    {
        // Passes the deviceId as the DID to audit and no tag.
        return getFirmware(imageId, subimgId, null, deviceId, range, response);
    }

    /**
     * Allows agents to download a firmware sub-image selected by tag.
     */
    @GET
    @Path("firmware/{imageId}/{subimgId}/{tag}")
    @Produces("application/octet-stream")
    public FileStoreReadable getFirmware(@PathParam("imageId") String imageId,
            @PathParam("subimgId") String subimgId,
            @PathParam("tag") String tag,
            @HeaderParam("Range") RangeHeader range,
            @Context HttpServletResponse response
            )
    {
        // Passes the tag and no DID, so nothing is audited.
        return getFirmware(imageId, subimgId, tag, null, range, response);
    }

    private FileStoreReadable getFirmware(String imageId, String subimgId, String tag, String did, RangeHeader range,
            HttpServletResponse response)
    {
        try
        {
            // Only the start of the Range header is used. The image is always served from that
            // offset to its end.
            final Long offset = range == null ? null : range.getFrom();
            final FileStoreReadable upgradeImage = getLogic().deviceLogic().imageAccess().read(imageId, subimgId, tag, offset);
            if (upgradeImage != null) {
                // Auditing happens only once the image is found, and it throws 400 for an unknown
                // DID before any data is returned.
                auditDeviceUpgradeIfRequired(did);
                if (offset != null) {
                    // getLength is the number of bytes remaining after the offset. For example,
                    // offset 1000 with 4000 remaining gives total 5000 and the header "bytes
                    // 1000-4999/5000" with status 206.
                    final long len = offset + upgradeImage.getLength();
                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    response.addHeader("Content-Range", "bytes " + offset + "-" + (len - 1) + "/" + len);
                }
                return upgradeImage;
            }
        }
        catch (DeviceImageAccessLogic.ImageNotFoundException e)
        {
            // Do nothing here, throw NOT_FOUND after the catch
        }
        catch (DeviceImageAccessLogic.InvalidOffsetException e) {
            LOG.error("Unsatisfiable sub-image range request %s/%s/%s: %s", imageId, subimgId, tag, e.getMessage());
            // An offset past the image gives 416, with a Content-Range reporting the image's full
            // length.
            throw new WebApplicationException(Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE)
                    .header("Content-Range", "bytes */" + e.length)
                    .build());
        }
        catch (FileStoreLockException | DeviceImageAccessLogic.RemoteImageException | DeviceImageAccessLogic.CannotReadImageException | InvalidImageException | FileStoreUnavailableException | FileNotFoundException e)
        {
            LOG.error("Cannot access image %s/%s/%s: %s", imageId, subimgId, tag, e.getMessage());
            throw badRequest("Cannot access image " + imageId + "/" + subimgId + "/" + tag);
        }

        // Reached when the image was not found, either by exception or by a null result.
        throw new WebApplicationException(NOT_FOUND);
    }

    /**
     * Audit that this DID has requested an upgrade
     */
    private void auditDeviceUpgradeIfRequired(String did)
    {
        // A null or empty DID skips auditing. A non-empty DID must belong to a known device, or
        // the request fails with 400.
        if (!StringUtil.isEmpty(did))
        {
            final DeviceController dc = getLogic().deviceLogic().findDeviceController(did);
            if (dc == null)
            {
                throw badRequest("Unknown Device with DID " + did + " trying to upgrade");
            }
            // The audit entry records the visit's session and user, the affected device, and the
            // DID.
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withUser(getAuditUser()).withSafeAffectedDevice(dc.getDevice()),
                    AuditTemplateType.DEVICE_UPGRADE_WITH_DID, did);
        }
    }

    /**
     * Handles a report sent by a mobile agent for a device.
     */
    @POST
    @Path("mobileReport")
    public void mobileReport(final ExternalAgentMobileReportAdto report)
    {
        // Requires a body and a non-empty deviceId before passing the report to the mobile-report
        // logic.
        if (report == null) throw noData();
        if (StringUtil.isEmpty(report.deviceId)) throw badRequest("deviceId missing");
        deviceLogic().mobileReports().handleMobileReport(report);
    }

    @POST
    @Path("sign-certificate")
    public X509CertificateAdto signPublicKeyCertificate(ExternalAgentDeviceCsrAdto request)
    {
        if (request == null) throw noData();

        validateAgentId(request.agentId);

        LOG.info("sign-certificate: did %s purpose %s", request.did, request.purpose);

        final ExternalAgentDeviceManager manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(request.agentId);

        // The session returns the key spec it expects for this request. If it returns null, there
        // is no matching pending key request and the call gives 404.
        final GenerateKeySpecAdto keySpec = agentSession.getExpectedKeySpec(request);
        if (keySpec == null) {
            throw new WebApplicationException(NOT_FOUND);
        }
        try
        {
            final CertificateLogic certificateLogic = getLogic().certificateLogic();
            // Only the signing purpose produces a footage-signing certificate. Any other purpose,
            // including null, is signed as a device client certificate.
            if (request.purpose == GenerateCertificatePurpose.signing) {
                return certificateLogic.mkCertAdto(certificateLogic.footageSigningCertLogic().signDeviceFootageCertRequest(request.did, request.csr, keySpec));
            }
            else {
                return certificateLogic.mkCertAdto(certificateLogic.vmaCertLogic().signDeviceClientCertRequest(request.did, request.csr, keySpec));
            }
        }
        catch(CertificateLogic.CertificateSigningException e)
        {
            LOG.error(e, "Failed to sign CSR for agent %s", request.agentId);
            throw new WebApplicationException("Failed to sign CSR", e, BAD_REQUEST);
        }
        catch(Throwable t)
        {
            LOG.error(t, "Failed to sign certificate");
            throw new WebApplicationException("Error signing certificate", t, 500);
        }
    }

    @Path("push")
    public ExternalAgentFilePushResource getEventResource() {
        // Passes this resource to the push sub-resource, which is created anew for each request.
        return new ExternalAgentFilePushResource(this);
    }

    public static class DcBasStatusAdto
    {
        /** The agent ID */
        public String agentId;
        public DockControllerBasState state;

        protected DcBasStatusAdto()
        {
        }

        public DcBasStatusAdto(String agentId, DockControllerBasState state)
        {
            this.agentId = agentId;
            this.state = state;
        }
    }

    @POST
    @Path("dcBasStatus")
    public void basStatus(final DcBasStatusAdto data)
    {
        if (data == null)
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No request body").build());
        }
        validateAgentId(data.agentId);

        if (data.state == null)
        {
            throw new WebApplicationException(Response.status(BAD_REQUEST).entity("No input").build());
        }

        final ExternalAgentDeviceManager manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);
        final Logic logic = getLogic();
        // The audit session is taken on the request thread so the deferred task can use it.
        final AuditSession session = getAuditSession();

        manager.execute("bas-status", () -> {
            // The agent's dock controller is looked up when the task runs. If there is none, the
            // BAS state is dropped without error.
            final DockControllerController dc = agentSession.getAgentLocation();
            if (dc != null) {
                logic.dockControllerLogic().updateBasState(dc, data.state, session);
            }
        });
    }

    /**
     * Updates a user's officer preferences for a device type and subtype.
     */
    @POST
    @Path("officerpreferences")
    public void updateOfficerPreferences(final ExternalAgentOfficerPreferencesAdto adto)
    {
        if (adto == null) throw noData();

        // The user ID, device type, subtype and data are all required, and each missing field gets
        // its own 400 message.
        if (adto.userId == null) throw badRequest("Missing user ID");
        if (adto.deviceType == null) throw badRequest("Missing device type");
        if (adto.deviceSubType == null) throw badRequest("Missing device subtype");
        if (adto.data == null) throw badRequest("Missing officer preferences data");

        final Logic logic = getLogic();

        final PssUserOrGroup user = logic.userAndGroupLogic().getPssUser(adto.userId);
        // An unknown user ID gives 400 rather than 404.
        if (user == null) throw badRequest("User with ID " + adto.userId + " not found");

        logic.userAndGroupLogic().updateOfficerPreferences(user, adto.deviceType, adto.deviceSubType, adto.data);
    }

    @GET
    @Path("ecmsPublicKey")
    public EcmPublicKeyAdto getEcmsPublicKey()
    {
        try {
            return getLogic().usbTransferLogic().getPublicKey();
        } catch (EcmsClientException e) {
            LOG.error(e, "Failed to get ECMS public key");
            // A failure of the ECMS client is logged and returned as 500.
            throw new WebApplicationException("Failed to get ECMS key", 500);
        }
    }
}
