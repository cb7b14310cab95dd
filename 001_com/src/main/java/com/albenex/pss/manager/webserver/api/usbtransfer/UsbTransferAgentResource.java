/*
 * Exposes the three-step registration of a USB transfer agent, open only to the USB transfer agent
 * auth type. POST creates the agent, POST sign issues a certificate for a signing request, and
 * POST complete confirms it by serial number. Each endpoint delegates to TransferAgentManager,
 * maps the result into a DTO that echoes the request's identifiers, and logs failures before
 * mapping them to a status. A bad installedOn gives 400, an unknown agent gives 404, and other
 * manager errors or malformed serial numbers give 409.
 */
package com.albenex.pss.manager.webserver.api.usbtransfer;

import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentException;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManager;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentNotFoundException;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgent;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.manager.webserver.api.PssRootResource;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.AddAgentRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.AddAgentResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.CompleteAgentRegistrationRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.CompleteAgentRegistrationResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.SignAgentRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.SignAgentResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(type = ApiAuthType.USB_TRANSFER_AGENT)
@Path("/agent-management/agent")
public class UsbTransferAgentResource extends PssRootResource {

    private static final Log LOG = Log.makeLog();

    private final TransferAgentManager agentManager;

    public UsbTransferAgentResource(TransferAgentManager agentManager) {
        this.agentManager = agentManager;
    }

    @POST
    public Response addAgent(AddAgentRequestAdto request) {
        // installedOn is optional, and when it is absent the manager receives null.
        Instant installedOn = null;
        if (request.installedOn != null) {
            try {
                installedOn = UsbTransferAgentHelper.parseInstant(request.installedOn);
            } catch (DateTimeParseException e) {
                // A malformed timestamp is rejected before the manager is called, so no agent is
                // created.
                throw badRequest("Invalid 'installedOn' value");
            }
        }

        try {
            UsbTransferAgent agent = agentManager.createAgent(request.friendlyName,
                request.agentType, request.machineName, installedOn);
            AddAgentResponseAdto response = UsbTransferAgentHelper.map(agent);
            // The response echoes the client's original installedOn string rather than a
            // reformatted one.
            response.installedOn = request.installedOn;
            // A new agent is answered with 201 Created and a JSON body.
            return Response.status(Response.Status.CREATED)
                .entity(response)
                .type(MediaType.APPLICATION_JSON)
                .build();
        } catch (DateTimeParseException | TransferAgentException e) {
            // Creation failures are logged with their cause and reported only as 409 Conflict.
            LOG.error("Failed to add USB Transfer Agent", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }

    @POST
    @Path("sign")
    public SignAgentResponseAdto signAgent(SignAgentRequestAdto request) {
        try {
            UsbTransferAgentCertificate certificate = agentManager.signAgent(
                request.id, request.machineId, request.csr);
            SignAgentResponseAdto response = UsbTransferAgentHelper.map(certificate);
            // The mapper fills the certificate fields, and the identifiers are copied back from
            // the request.
            response.id        = request.id;
            response.machineId = request.machineId;
            return response;
        } catch (TransferAgentNotFoundException e) {
            LOG.error("Failed to sign USB Transfer Agent", e);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } catch (IllegalArgumentException | TransferAgentException e) {
            LOG.error("Failed to sign USB Transfer Agent", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }

    @POST
    @Path("complete")
    public CompleteAgentRegistrationResponseAdto completeAgentRegistration(
        CompleteAgentRegistrationRequestAdto request) {
        try {
            // The hex serial is parsed before the manager is called, so malformed text throws
            // NumberFormatException and ends as 409.
            agentManager.completeAgentRegistration(request.id, request.machineId,
                UsbTransferAgentHelper.parseCertificateSerialNumber(request.certificateSerialNumber));
            CompleteAgentRegistrationResponseAdto response = 
                new CompleteAgentRegistrationResponseAdto();
            // Every response field is echoed from the request, because the manager call returns
            // nothing used here.
            response.id                          = request.id;
            response.machineId                   = request.machineId;
            response.certificateSerialNumber     = request.certificateSerialNumber;
            return response;
        } catch (TransferAgentNotFoundException e) {
            LOG.error("Failed to complete registration of USB Transfer Agent", e);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } catch (NumberFormatException | TransferAgentException e) {
            LOG.error("Failed to complete registration of USB Transfer Agent", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }
}
