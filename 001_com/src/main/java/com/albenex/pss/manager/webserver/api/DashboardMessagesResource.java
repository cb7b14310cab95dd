/*
 * Handles the /messages collection: it lists messages, creates new ones and hands numeric ids to
 * DashboardMessageResource for per-message requests. Listing runs in a read-only context, and for
 * /mine it drops the messages the logged-in user has hidden. Creation builds a message with
 * defaults, fills it from the posted DTO, then audits and saves it in one context.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.DashboardMessageAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.MESSAGES_SETTINGS_VIEW)
@Path("/messages")
public class DashboardMessagesResource extends PssRootResource {

    /**
     * The pattern accepts only digits, so non-numeric ids never reach this method; id 0 returns
     * null, which JAX-RS answers with 404.
     */
    @Path("/{messageId:\\d+}")
    public DashboardMessageResource getDashboardMessageResource(@PathParam("messageId") long messageId) {
        if (messageId == 0) {
            return null;
        }

        return new DashboardMessageResource(getResourceContext(), messageId);
    }

    @POST
    @PssPermissionRequired(PssPermission.MESSAGES_SETTINGS_EDIT)
    public DashboardMessageAdto create(DashboardMessageAdto messageAdto) {
        // These are the starting values that updateMessageFromDto then updates from the posted
        // DTO.
        DashboardMessage message = new DashboardMessage(DashboardMessage.DashboardMessageType.GENERAL, "New message",
                "", null, true);
        message.setCreationTimeStamp(DateUtil.getNow());

        DashboardMessageResource.updateMessageFromDto(message, messageAdto);

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The audit entry is written before the save, and its label already uses the title
            // copied from the DTO.
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                    AuditTemplateType.DASHBOARD_MESSAGES_CREATE, DashboardMessageResource.name(message));

            ctxt.db.dashboardMessages.save(message);

            ctxt.commit();
        }

        return new DashboardMessageAdto(message);
    }

    @GET
    public List<DashboardMessageAdto> getDefinitions() {
        // Passing no user keeps messages that individual users have hidden, giving the full list
        // for settings.
        return findDashboardMessages(false, null);
    }

    @GET
    @Path("/mine")
    @PssPermissionRequired({})
    public List<DashboardMessageAdto> getMyMessages() {
        return findDashboardMessages(true, getLoggedInPssUser());
    }

    private List<DashboardMessageAdto> findDashboardMessages(boolean excludeHidden, PssUserOrGroup user) {
        List<DashboardMessageAdto> messageAdtos = new ArrayList<>();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Both listing endpoints start from findMessages(false); per-user filtering happens
            // below.
            List<DashboardMessage> messages = ctxt.db.dashboardMessages.findMessages(false);

            if (user != null) {
                // The user's hidden set is reloaded in this context and removed from the result by
                // equality, so each user sees only what they have not hidden.
                messages.removeAll(ctxt.db.pssUsers.get(user).getHiddenDashboardMessages());
            }

            for (DashboardMessage message : messages) {
                messageAdtos.add(new DashboardMessageAdto(message));
            }
        }

        return messageAdtos;
    }
}
