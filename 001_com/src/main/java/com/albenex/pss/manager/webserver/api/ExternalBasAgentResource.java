/*
 * Serves the /bas endpoints used by device-authenticated agents. It generates a BAS API key for a
 * dock controller, serves the hash set and data chunks held in the BAS cache, and turns uploaded
 * RTA event logs into audit log entries. Key generation needs an agent session whose dock
 * controller did matches the requested did. The hash and data endpoints first check the dcVersion,
 * dcMinRtaVersion and apiVersion query parameters with RtaDcRequestParameterValidator and answer
 * 400 when they fail. Event logs are accepted only when the body's agentId matches the dock
 * controller found by did. Each event is then checked against BasEventType and written with the
 * controller's last known location.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.dockcontroller.BasCache;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerBasConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.bas.DcHashSetAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.bas.BasEventType;
import com.albenex.pss.manager.webserver.api.dto.BasEventAdto;
import com.albenex.pss.manager.webserver.api.dto.BasEventsAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerBasConfigurationAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Controller;

@Controller
@Path("/bas")
public class ExternalBasAgentResource extends AgentResource
{
    private final static Log LOG = Log.makeLog();

    /**
     * Request body for key generation. did is required, and agentId selects the agent session
     * whose location must have that did.
     */
    public static class GenerateBasApiKeyAdto
    {
        public String agentId;
        public String did;

    }

    /**
     * Needs device authentication with the BAS_BOOTSTRAP permission, while the other endpoints
     * need BAS_AGENT_CONNECT.
     */
    @POST @Path("generate") @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_BOOTSTRAP)
    public DockControllerBasConfigurationAdto generateApiKey(GenerateBasApiKeyAdto adto)
    {
        // A missing body or an empty did is a 400, logged only at info level.
        if (adto == null || StringUtil.isEmpty(adto.did))
        {
            LOG.info("Missing request data");
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).build());
        }

        ExternalAgentDeviceManager manager = getDeviceManager();
        ExternalAgentSession agentSession = manager.getAgentSession(adto.agentId);
        // Without a session, or when the session's dock controller has a different did, control
        // falls through to the 404 below.
        if (null != agentSession)
        {
            DockControllerController dcc = agentSession.getAgentLocation();
            if (StringUtil.areEqual(dcc.getDid(), adto.did))
            {
                //build a config object
                DockControllerBasConfiguration basConfiguration = new DockControllerBasConfiguration();
                // Throwable is caught, so any failure while storing the key, including errors,
                // becomes a logged 500.
                try
                {
                    //store the api key and add it to the object
                    getLogic().dockControllerLogic().createBasApiKeyForConfiguration(dcc.getDid(), basConfiguration, getAuditSession());
                    return new DockControllerBasConfigurationAdto(basConfiguration);

                }
                catch (Throwable e)
                {
                    LOG.error(e, "Unexpected error generating RTA api key");
                    throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
                }
            }
        }
        // One shared 404 covers both a missing agent session and a did mismatch, so the caller
        // cannot tell them apart.
        LOG.info("No matching device for RTA api key request : %s", adto.did);
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
    }

    @GET @Path("hashes") @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_AGENT_CONNECT)
    public Response getHashes(@QueryParam("dcVersion") String dcVersion, @QueryParam("dcMinRtaVersion") String dcMinRtaVersion
        ,@QueryParam("apiVersion") String apiVersion)
    {
        //validate parameters
        boolean valid = new RtaDcRequestParameterValidator(getLogic().getInitSettings()).validRtaRequestParams(dcVersion, dcMinRtaVersion, apiVersion);

        // When the parameters are valid the hash set is returned as 200. A missing cache still
        // ends as 404 through the exception thrown in handleGetHashes.
        if(valid)
        {
            return Response.ok(handleGetHashes()).build();
        }
        //invalid params -> return a 400
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * Throws instead of returning a status, because the caller wraps the result directly in
     * Response.ok.
     */
    private DcHashSetAdto handleGetHashes()
    {
        BasCache basCache = getLogic().dockControllerLogic().getBasCache();
        if(basCache == null)
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return basCache.getHashes();

    }

    @GET @Path("data/{hash}") @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_AGENT_CONNECT)
    public Response userData(@PathParam("hash") String hash, @QueryParam("o") Long offset, @QueryParam("s") Integer size,
                             @QueryParam("dcVersion") String dcFirmwareVersion, @QueryParam("dcMinRtaVersion") String dcMinRtaVersion, @QueryParam("apiVersion") String apiVersion)
    {
        //validate parameters
        boolean valid = new RtaDcRequestParameterValidator(getLogic().getInitSettings()).validRtaRequestParams(dcFirmwareVersion, dcMinRtaVersion, apiVersion);

        if(valid)
        {
            return handleGetDataRequest(hash, offset, size);
        }
        //invalid params -> return a 400
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * Missing query parameters fall back to offset 0 and size Integer.MAX_VALUE, so a request
     * without o and s asks fetchChunk for everything from the start. For example, o=1024&s=4096
     * asks for 4096 bytes from offset 1024. Every failure here answers 404.
     */
    private Response handleGetDataRequest(String hash, Long offset, Integer size)
    {
        BasCache basCache = getLogic().dockControllerLogic().getBasCache();
        if(basCache == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        try
        {
            byte[] data = basCache.fetchChunk(hash,
                    offset == null? 0 : offset, size == null? Integer.MAX_VALUE : size);

            return Response.ok(data).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        }
        catch (FileNotFoundException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        catch (IOException e)
        {
            LOG.info("Error retrieving RTA data chunk: %s (%s, %s)", e.getMessage(), offset, size);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Path("eventLogs")
    @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_AGENT_CONNECT)
    public Response processEventLogs(BasEventsAdto adto)
    {
        // A missing body, a null event list or an empty event list is a 400.
        if (adto == null || (adto.events == null || adto.events.isEmpty()))
        {
            LOG.info("No RTA event logs provided");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        //locate DockController referenced in log, if present
        DockControllerController dockControllerController = getLogic().dockControllerLogic().findDockController(adto.did);
        // The dock controller is looked up by the did in the log body, and an unknown did is a
        // 404.
        if(dockControllerController == null)
        {
            //404 if there is no dock controller
            LOG.warn("RTA event logs upload failed. No DockController found for %s", adto.did);
            return Response.status((Response.Status.NOT_FOUND)).build();
        }

        //agent specified in log must match
        if(!StringUtil.areEqual(adto.agentId, dockControllerController.getAgentId()))
        {
            LOG.warn("Agent mismatch for RTA event logs upload %s", adto.did);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Reached only when the dock controller exists and the body's agentId equals the
        // controller's agent ID.
        return executeRtaLogProcessing(adto, dockControllerController);
    }

    /**
     * Always answers 200 once processing starts, even if some events were rejected. For example, 5
     * events with one bad type and one unknown user log "Received 5 ... 3 were successfully
     * recorded".
     */
    private Response executeRtaLogProcessing(BasEventsAdto adto, DockControllerController dockControllerController)
    {
        //note last known location for DockController - this is not passed via the log
        AuditLocation location = dockControllerController.getLastKnownLocation();

        // An AtomicInteger is used because the lambda below cannot reassign a local int.
        final AtomicInteger loggedEventCount = new AtomicInteger(0);
        adto.events.forEach(event ->
        {
            // forId returns an Optional that is read with get() only after valid() has accepted
            // the event.
            if(BasEventType.valid(event))
            {
                loggedEventCount.addAndGet(auditLogsForReceivedEvent(location, event, BasEventType.forId(event.type).get()));
            }
            else
            {
                LOG.error("Unexpected or malformed RTA event type : %s",
                        MetadataGsonBuilder.createSimpleGson().toJson(event));
            }
        });
        LOG.info("Received %s RTA log events; %s were successfully recorded in Audit Log",
                adto.events.size(), loggedEventCount.get());

        return Response.ok().build();
    }

    /**
     * Returns 1 when an audit entry is written and 0 when it is not, which feeds the recorded
     * count. A did in the event finds or adds its device controller.
     */
    private int auditLogsForReceivedEvent(AuditLocation location, BasEventAdto data, BasEventType eventType)
    {
        DeviceController device = (data.did != null) ? getLogic().deviceLogic().findOrAddDeviceController(data.did) : null;

        if(data.username == null)
        {
            //no user to find
             doLog(location, data, eventType, device, null);
             // Events without a username are still recorded, with no audit user.
             return 1;
        }
        else
        {
            return doLogForUserInData(location, data, eventType, device);
        }
    }

    /**
     * If the named user or group does not exist, the event is logged as an error and skipped,
     * returning 0 so it is not counted.
     */
    private int doLogForUserInData(AuditLocation location, BasEventAdto data, BasEventType eventType,
                                    DeviceController device)
    {
        PssUserOrGroup user = getPssUserOrGroup(data);
        if (user != null)
        {
            AuditUser auditUser = getLogic().getAuditEntryUser(user, null);
            doLog(location, data, eventType, device, auditUser);
            return 1;
        }
        LOG.error("RTA event user not found : %s",
                MetadataGsonBuilder.createSimpleGson().toJson(data));
        return 0;
    }

    /**
     * The read-only context is opened and closed around this single lookup by try-with-resources.
     */
    private PssUserOrGroup getPssUserOrGroup(BasEventAdto data)
    {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            return ctxt.db.pssUsersAndGroups.findByName(data.username, true);
        }
    }

    /**
     * The message is the event type's text with an "[RTA] " prefix. The device is null when the
     * event carried no did.
     */
    private void doLog(AuditLocation location, BasEventAdto details, BasEventType type, DeviceController controller, AuditUser user)
    {
        String message = "[RTA] " + type.formMessage(details);
        // The event timestamp is read as epoch milliseconds, so 0 becomes 1970-01-01T00:00:00Z.
        Date timestamp = Date.from(Instant.ofEpochMilli(details.timestamp));
        Device device = (controller != null) ? controller.getDevice() : null;
        getLogic().log(AuditLog.basEventLog(timestamp, type.auditEventType , device, user, null, message, location));
    }
}
