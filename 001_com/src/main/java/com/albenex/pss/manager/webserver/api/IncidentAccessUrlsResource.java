/*
 * Exposes the temporary anonymous access URLs of one incident through the shared access URL
 * resource. The base class drives the flow, and this subclass supplies the incident-specific
 * parts: it lists the incident's URLs, binds each new URL to the incident, limits later operations
 * to URLs of this incident, and writes audit entries against it. The incident and the custom-link
 * flag are fixed when the resource is built.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Lists the owned, shared, supervised and all-incidents anonymous share permissions that gate this
 * resource.
 */
@PssPermissionRequired({
    PssPermission.INCIDENT_ANON_SHARE_ALL,
    PssPermission.INCIDENT_ANON_SHARE_OWNED,
    PssPermission.INCIDENT_ANON_SHARE_SHARED,
    PssPermission.INCIDENT_ANON_SHARE_SUPERVISED,
})
public class IncidentAccessUrlsResource extends AccessUrlsResource {
    private Incident incident;
    // Whether the caller may create custom links; when false, custom URLs are refused in
    // setupNewAccessUrl.
    private boolean allowCustomLink;

    public IncidentAccessUrlsResource(PssResourceContext ctxt, Incident incident, boolean allowCustom) {
        super(ctxt);
        this.incident = incident;
        this.allowCustomLink = allowCustom;
    }

    @Override
    protected List<TemporaryAccessUrl> getEntities() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ctxt.db.temporaryAccessUrls.find(incident);
        }
    }

    @Override
    protected void setupNewAccessUrl(TemporaryAccessUrl accessUrl) {
        // Refuses a custom URL with 403 before it is bound to the incident, so no custom link is
        // set up without permission.
        if (accessUrl.isCustom() && !allowCustomLink) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("No permission to create custom links").build());
        }
        accessUrl.setIncident(incident);
    }

    @Override
    protected boolean isInScope(TemporaryAccessUrl accessUrl) {
        // URLs with no incident are out of scope, and the null check avoids calling equals on a
        // missing incident.
        return accessUrl.getIncident() != null && accessUrl.getIncident().equals(incident);
    }

    @Override
    protected void audit(String message, AuditUser affectedUser) {
        // Records the event as an anonymous-share incident event, naming the user the change
        // affects.
        AuditEntry entry = AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_ANON_SHARE, getAuditSession(), incident, message);
        entry.setAffectedUser(affectedUser);
        getLogic().log(entry);
    }

    @Override
    protected TemporaryAccessUrl.AccessUrlType getTemplateUrlType() {
        return TemporaryAccessUrl.AccessUrlType.INCIDENT;
    }
}
