/*
 * Reads, replaces and removes the default clearance service authorization referenced from the
 * settings. GET builds the DTO from the locked settings and exposes only the client id. POST
 * parses raw JSON into a ClearanceServiceAuth, validates it, saves it in its own database
 * transaction and then points the settings at it; with dryRun it only validates and echoes the
 * submitted client id. DELETE detaches the settings reference before deleting the stored row.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.clearance.ClearanceConfiguration;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.ClearanceAuthSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.IoUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;

@PssPermissionRequired(PssPermission.CLEARANCE_SETTINGS_VIEW)
public class ClearanceAuthSettingsResource extends PssSubResource
{
    public ClearanceAuthSettingsResource(PssResourceContext resourceContext)
    {
        super(resourceContext);
    }

    @GET
    public ClearanceAuthSettingsAdto getDefaultClearanceAuthSettings()
    {
        // The class annotation only guarantees view permission, so the DTO is marked read-only for
        // callers without edit permission.
        boolean readOnly = !hasPermission(PssPermission.CLEARANCE_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> {
            ClearanceServiceAuth clearanceServiceAuth = s.getDefaultClearanceServiceAuth();
            // The client id is null when no default authorization is configured.
            String clientId = clearanceServiceAuth != null ? clearanceServiceAuth.getClearanceConfiguration().getClientId() : null;
            return new ClearanceAuthSettingsAdto(s, readOnly, clientId);
        });
    }

    @POST
    @PssPermissionRequired(PssPermission.CLEARANCE_SETTINGS_EDIT)
    public ClearanceAuthSettingsAdto updateDefaultClearanceAuthSettings(InputStream inputStream, @QueryParam("dryRun") boolean dryRun) throws IOException
    {
        String clearanceJson = IoUtil.readUtf8InputStream(inputStream);

        // A licence for either streaming or clearance is enough; with neither, the request is
        // rejected as UNAUTHORIZED.
        if (!PssOptionalFeature.hasStreaming() && !PssOptionalFeature.hasClearance())
            throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.CLEARANCE + "/" + PssOptionalFeature.STREAMING);

        ClearanceConfiguration config = null;
        ClearanceServiceAuth clearanceServiceAuth = null;
        // A body of two single quotes, or a blank body, means "clear": nothing is parsed or saved,
        // and when dryRun is false the settings are pointed at null.
        if (!"''".equals(clearanceJson) && !clearanceJson.trim().isEmpty())
        {
            clearanceServiceAuth = new ClearanceServiceAuth(clearanceJson);
        }
        try
        {
            if (clearanceServiceAuth != null)
            {
                config = clearanceServiceAuth.getClearanceConfiguration();
                // Both the tenant id and the client id are required, and a client id of "@" is
                // refused; the IllegalArgumentException ends in the catch below.
                if (config.getTenantId() == null || config.getClientId() == null || "@".equals(config.getClientId()))
                    throw new IllegalArgumentException();
                if (!dryRun)
                    try (PssHibernateThreadContext ctxt = getLogic().getContext())
                    {
                        ctxt.db.clearanceServiceAuths.save(clearanceServiceAuth);
                        ctxt.commit();
                    }
            }

        }
        catch (Exception e)
        {
            // Validation failures and save failures are all reported under the same invalid-JSON
            // message key.
            throw new PssWebApplicationException("clearanceAuthErrorInvalidJson");
        }

        ClearanceServiceAuth finalClearanceServiceAuth = clearanceServiceAuth;
        // The current DTO is passed to updateSettings, and the settings are read again afterwards
        // so the response shows the new default.
        ClearanceAuthSettingsAdto responseAdto = getDefaultClearanceAuthSettings();
        if (!dryRun)
        {
            SettingsResource.updateSettings(this, responseAdto, settings -> settings.setDefaultClearanceServiceAuth(finalClearanceServiceAuth));
            responseAdto = getDefaultClearanceAuthSettings();
        }
        else if (config != null)
        {
            boolean readOnly = !hasPermission(PssPermission.CLEARANCE_SETTINGS_EDIT);
            // A dry run with a parsed config reports the submitted client id against the unchanged
            // settings; a blank dry run falls through and returns the current settings.
            return SettingsResource.withLocked(this, s -> new ClearanceAuthSettingsAdto(s, readOnly, finalClearanceServiceAuth.getClearanceConfiguration().getClientId()));
        }
        return responseAdto;
    }

    @DELETE
    @PssPermissionRequired(PssPermission.CLEARANCE_SETTINGS_EDIT)
    public ClearanceAuthSettingsAdto deleteDefaultClearanceAuthSettings()
    {
        return SettingsResource.withLocked(this, s -> {
            ClearanceServiceAuth clearanceServiceAuth = s.getDefaultClearanceServiceAuth();
            if (clearanceServiceAuth != null)
            {
                ClearanceAuthSettingsAdto responseAdto = new ClearanceAuthSettingsAdto(s, false, clearanceServiceAuth.getClearanceConfiguration().getClientId());
                // Inside the lock, the settings reference is cleared before the row is deleted;
                // the response never carries a client id, and readOnly is false because edit
                // permission is required.
                SettingsResource.updateSettings(this, responseAdto, settings -> settings.setDefaultClearanceServiceAuth(null));
                try (PssHibernateThreadContext ctxt = getLogic().getContext())
                {
                    ctxt.db.clearanceServiceAuths.delete(clearanceServiceAuth);
                    ctxt.commit();
                }
            }
            return new ClearanceAuthSettingsAdto(s, false, null);
        });
    }
}
