/*
 * Serves one dashboard message by id: reading it, editing it, hiding it for the current user and
 * deleting it. Each handler opens its own PssHibernateThreadContext and loads the message through
 * findMessage, which answers 404 for an unknown id. Audit entries are written only when something
 * actually changes, and the commit follows. The static name and updateMessageFromDto helpers are
 * shared with the collection resource, so create and update label and copy messages the same way.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.DashboardMessageAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

@PssPermissionRequired(PssPermission.MESSAGES_SETTINGS_VIEW)
public class DashboardMessageResource extends PssSubResource {
    /**
     * Id passed in by the parent resource's locator; every handler looks it up again in its own
     * context.
     */
    private long id;

    public DashboardMessageResource(PssResourceContext ctxt, long id) {
        super(ctxt);
        this.id = id;
    }

    @GET
    public DashboardMessageAdto getDashboardMessage() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            DashboardMessage message = findMessage(ctxt);
            return new DashboardMessageAdto(message);
        }
    }

    @PUT
    @PssPermissionRequired(PssPermission.MESSAGES_SETTINGS_EDIT)
    public DashboardMessageAdto updateMessage(DashboardMessageAdto messageAdto) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            DashboardMessage message = findMessage(ctxt);

            Changes changes = updateMessageFromDto(message, messageAdto);

            // Audit and write happen only when update reported a changed field, so a PUT with
            // identical values leaves no audit entry; the commit still runs either way.
            if (changes.hasChanged()) {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                        AuditTemplateType.DASHBOARD_MESSAGES_UPDATED, name(message), changes.changedFieldString());

                ctxt.db.dashboardMessages.update(message);
            }

            ctxt.commit();

            return new DashboardMessageAdto(message);
        }
    }

    /**
     * Declares an empty permission list instead of MESSAGES_SETTINGS_EDIT, unlike the edit and
     * delete handlers.
     */
    @POST
    @PssPermissionRequired({})
    @Path("hide")
    public void hideMessage() {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            DashboardMessage message = findMessage(ctxt);

            // A message with canHide false is refused with 400 rather than added to the user's
            // hidden set.
            if (!message.getCanHide()) {
                throw new WebApplicationException(
                        Response.status(Status.BAD_REQUEST).entity("Message cannot be hidden").build());
            }

            PssUserOrGroup user = ctxt.db.pssUsers.get(getLoggedInPssUser());

            // add returns false when the message is already in the set, so a repeated hide skips
            // both the audit entry and the user update.
            if (user.getHiddenDashboardMessages().add(message)) {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                        AuditTemplateType.DASHBOARD_MESSAGES_HIDE, name(message));

                ctxt.db.pssUsers.update(user);
            }

            ctxt.commit();
        }
    }

    @DELETE
    @PssPermissionRequired(PssPermission.MESSAGES_SETTINGS_EDIT)
    public void deleteMessage() {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            DashboardMessage message = findMessage(ctxt);

            // Deleting an already deleted message writes no second audit entry; it only commits.
            if (message.isDeleted()) {
                ctxt.commit();
                return;
            }
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                    AuditTemplateType.DASHBOARD_MESSAGES_DELETE, name(message));

            // The message is marked deleted and saved with update rather than removed, so
            // findMessage still finds it and the check above catches a repeat call.
            message.delete();
            ctxt.db.dashboardMessages.update(message);

            ctxt.commit();
        }
    }

    private DashboardMessage findMessage(PssHibernateThreadContext ctxt) {
        DashboardMessage message = ctxt.db.dashboardMessages.getById(id);
        if (message == null) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return message;
    }

    public static String name(DashboardMessage dm) {
        // Label used in audit entries: the title passed through StringUtil.shorten with limit 30,
        // wrapped in single quotes.
        return "DashMessage '" + StringUtil.shorten(dm.getTitle(), 30) + "'";
    }

    public static Changes updateMessageFromDto(DashboardMessage message, DashboardMessageAdto adto) {
        // The returned Changes decides whether updateMessage audits and saves; create in
        // DashboardMessagesResource ignores it.
        return message.update(adto.type, adto.title, adto.text, adto.link, adto.canHide);
    }
}
