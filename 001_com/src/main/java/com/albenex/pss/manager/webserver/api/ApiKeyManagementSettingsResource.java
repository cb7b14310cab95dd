/*
 * Manages API keys and the bearer-token settings. The resource lists, creates, updates, deletes
 * and derives passcodes for keys, and creates and updates commit their own Hibernate context.
 * Viewing needs the class-level permission, and each mutating or settings endpoint names its own
 * stricter one. Creation rejects unknown and BAS agent roles and duplicate key values, and
 * requires a stored role for USES_SYSTEM_ROLE keys. It also writes an audit entry. The update path
 * changes only the audit flag, audits the difference and fires a configuration change after
 * commit. The settings path validates and rebuilds ApiKeySettings from the DTO inside
 * SettingsResource.updateSettings, then fires a change only when bearer authentication ends up
 * enabled.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.ApiKeyAdto;
import com.albenex.pss.manager.webserver.api.dto.ApiKeyOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.ApiKeySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ApiKeyUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.model.wadl.Description;

@PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_VIEW)
public class ApiKeyManagementSettingsResource extends PssSubResource {
    private final static Log LOG = Log.makeLog();

    public ApiKeyManagementSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    @Path("/key-roles")
    public List<String> getApiKeyRoles() {
        List<String> keyRoles = new ArrayList<>();
        for (ApiKeyRole keyRole : ApiKeyRole.values()) {
            keyRoles.add(keyRole.name());
        }
        return keyRoles;
    }

    @GET
    public List<ApiKeyAdto> getApiKeyList(
            @QueryParam("text") @Description("Only find the api keys which contain the text in their name or the api key") String text,
            @QueryParam("apiKeyRole") @Description("Only find the api key with api key role matching this apiKeyRole") String apiKeyRole) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<ApiKeyAdto> apiKeys = new ArrayList<>();
            // An empty role parameter means no role filter is applied.
            ApiKeyRole apiKeyRoleTmp = StringUtil.isEmpty(apiKeyRole) ? null : ApiKeyRole.valueOf(apiKeyRole);
            for (ApiKey apiKey : ctxt.db.apiKeys.filterByTextOrApiRole(text, apiKeyRoleTmp)) {
                apiKeys.add(new ApiKeyAdto(apiKey));
            }
            return apiKeys;
        }
    }

    @GET
    @Path("/options")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public ApiKeyOptionsAdto getApiKeyRolesAndRoles() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ApiKeyOptionsAdto adto = new ApiKeyOptionsAdto();
            adto.apiKeyRoles = new ArrayList<>();
            for (ApiKeyRole apiKeyRole : ApiKeyRole.values()) {
                adto.apiKeyRoles.add(apiKeyRole.name());
            }
            adto.roles = ctxt.db.pssRoles.getPssRoles().stream().map(PssRole::getName).toList();
            return adto;
        }
    }

    @POST
    @Path("/create")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public ApiKeyAdto createApiKey(ApiKeyAdto adto) {
        if (adto == null) throw noData();
        // An empty role name is rejected before the name is parsed.
        if (StringUtil.isEmpty(adto.apiKeyRole)) throw new PssWebApplicationException("errorApiKeyRoleNotChosen");

        ApiKeyRole apiKeyRole = null;
        // The empty catch leaves apiKeyRole null for an unrecognised name, which then fails the
        // check below with the same error as the BAS roles.
        try {
            apiKeyRole = ApiKeyRole.valueOf(adto.apiKeyRole);
        } catch (Throwable t) {
        }

        // BAS_AGENT and BAS_AGENT_BOOTSTRAP keys cannot be created through this endpoint; such
        // attempts are logged at info level.
        if (apiKeyRole == null || apiKeyRole == ApiKeyRole.BAS_AGENT || apiKeyRole == ApiKeyRole.BAS_AGENT_BOOTSTRAP) {
            LOG.info("Attempt to create ApiKey with invalid api key role : %s", adto.apiKeyRole);
            throw new PssWebApplicationException("errorApiKeyRoleDoesNotExist");
        }

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The duplicate check runs only when the caller supplied a key value; an empty one
            // skips the lookup.
            ApiKey key = StringUtil.isEmpty(adto.key) ? null : ctxt.db.apiKeys.findByKey(adto.key);
            if (key != null) throw new PssWebApplicationException("errorKeyAlreadyExists");

            PssRole role = null;
            // The role name is looked up only for USES_SYSTEM_ROLE; for other key roles adto.role
            // is ignored and role stays null.
            if (StringUtil.isNotEmpty(adto.role) && apiKeyRole == ApiKeyRole.USES_SYSTEM_ROLE) {
                role = ctxt.db.pssRoles.find(adto.role);
                if (role == null) throw new PssWebApplicationException("errorRoleDoesNotExist");
            }

            // Covers a USES_SYSTEM_ROLE request that gave no role name at all.
            if (apiKeyRole == ApiKeyRole.USES_SYSTEM_ROLE && role == null) {
                throw new PssWebApplicationException("errorUsesSystemWithoutRole");
            }

            key = new ApiKey(adto.name, apiKeyRole, role, adto.key, adto.secret, adto.auditNominated);
            ctxt.db.apiKeys.save(key);

            // The audit entry is logged inside the same context, before commit.
            getLogic().log(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_ADD,
                    getAuditSession(), "Created API key", key));

            ApiKeyAdto response = new ApiKeyAdto();
            response.key = key.getKey();
            // The secret is returned only when the caller supplied none, in which case the value
            // comes from the new key.
            if (StringUtil.isEmpty(adto.secret)) {
                response.autoGeneratedSecret = key.getSecret();
            }

            ctxt.commit();
            return response;
        }
    }

    @PUT
    @Path("/update")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public void updateApiKey(ApiKeyAdto adto) {
        if (adto == null) throw noData();

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            ApiKey key = ctxt.db.apiKeys.findByKey(adto.key);
            if (key == null) throw new PssWebApplicationException("errorKeyDoesNotExist");

            // The snapshot taken before the change lets auditDifference compare the old and new
            // state; only the audit flag is changed.
            ApiKey copy = gsonClone(key);
            key.setAudit(adto.auditNominated);
            getLogic().auditLogic().auditDifference(copy, key, getAuditSession());

            final ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.apiKeyUpdated = true;
            changes.updatedApiKey = key;

            // Registered with onCommit, so listeners are notified only after the commit succeeds.
            ctxt.onCommit(() -> getLogic().fireConfigurationChanged(changes));
            ctxt.commit();
        }
    }

    @POST
    @Path("/create-passcode")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public ApiKeyUtil.ApiKeyPasscodeAdto createApiKeyPasscode(ApiKeyAdto adto) {
        // createApiKey has already committed the key by the time the passcode is derived, so a
        // failure here is logged and answered with 400 while the key remains.
        ApiKeyAdto keyAdto = createApiKey(adto);
        try {
            return ApiKeyUtil.passcodeFromApiKey(keyAdto);
        } catch (Throwable t) {
            LOG.error(t, "Error generating passcode data");
        }
        throw badRequest("Error generating passcode");
    }

    @POST
    @Path("/delete")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public void deleteApiKey(ApiKeyAdto adto) {
        if (adto == null) throw noData();
        getLogic().deviceLogic().deleteApiKey(adto.key, getAuditSession());
    }

    @GET
    @Path("/settings")
    @PssPermissionRequired(PssPermission.API_KEY_BEARER_SETTINGS_VIEW)
    public ApiKeySettingsAdto getSettings() {
        // Roles are loaded by id in their own read-only context, which is closed before the locked
        // settings read below.
        Map<Long, PssRole> roles = new HashMap<>();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ctxt.db.pssRoles.getPssRoles().forEach(g -> roles.put(g.getId(), g));
        }

        boolean readOnly = !hasPermission(PssPermission.API_KEY_BEARER_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new ApiKeySettingsAdto(s, readOnly, s.getApiKeySettings(), roles));
    }

    @PUT
    @Path("/settings")
    @PssPermissionRequired(PssPermission.API_KEY_BEARER_SETTINGS_EDIT)
    public ApiKeySettingsAdto updateSettings(ApiKeySettingsAdto adto) {
        if (adto == null) throw noData();

        // sanitizeSettingsFromDto runs inside the update lambda, so its validation errors are
        // thrown from within updateSettings.
        SettingsResource.updateSettings(this, adto,
                settings1 -> settings1.updateApiKeySettings(sanitizeSettingsFromDto(adto)));
        // The stored settings are re-read, and a configuration change is fired only when they have
        // bearer authentication enabled.
        ApiKeySettingsAdto settings = getSettings();
        if (settings.bearerAuthenticationEnabled) {
            final ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.apiKeySettingsChanged = true;
            getLogic().fireConfigurationChanged(changes);
        }
        return settings;
    }

    /**
     * Strict validation applies only when bearer authentication is enabled. Otherwise incomplete
     * mappings are silently dropped. For example, scope "read" with role ids [3, null] throws when
     * enabled, but when disabled it is stored as "read" mapped to [3].
     */
    private ApiKeySettings sanitizeSettingsFromDto(ApiKeySettingsAdto adto) {
        ApiKeySettings settings = new ApiKeySettings();
        if (adto.bearerAuthenticationEnabled) {
            if (StringUtil.isEmpty(adto.tokenIntrospectionEndpoint)) {
                throw new PssWebApplicationException("settingsApiKeyIntrospectionEndpointRequired");
            }
            try {
                new URI(adto.tokenIntrospectionEndpoint);
            } catch (URISyntaxException e) {
                throw new PssWebApplicationException("settingsApiKeyInvalidIntrospectionEndpoint");
            }
            if (adto.scopeMappings == null || adto.scopeMappings.isEmpty()) {
                throw new PssWebApplicationException("settingsApiKeyScopeMappingsRequired");
            }
            for (ApiKeySettingsAdto.ApiKeyScopeMappingAdto mapping : adto.scopeMappings) {
                if (mapping == null || StringUtil.isEmpty(mapping.scope)) {
                    throw new PssWebApplicationException("settingsApiKeyInvalidScopeMapping");
                }
                if (mapping.roles == null || mapping.roles.isEmpty()) {
                    throw new PssWebApplicationException("settingsApiKeyScopeMappingRolesMissing");
                }
                for (PssRoleSummaryAdto role : mapping.roles) {
                    if (role.id == null) {
                        throw new PssWebApplicationException("settingsApiKeyInvalidScopeMappingRole");
                    }
                }
            }
        }
        settings.bearerAuthenticationEnabled = adto.bearerAuthenticationEnabled;
        settings.tokenIntrospectionEndpoint = adto.tokenIntrospectionEndpoint;
        // Leaves scopeMappings unset when the DTO has none, and skips any mapping that ends with
        // no role ids.
        if (adto.scopeMappings != null) {
            settings.scopeMappings = new HashMap<>();
            adto.scopeMappings.forEach(mapping -> {
                if (mapping != null && StringUtil.isNotEmpty(mapping.scope)
                    && mapping.roles != null && !mapping.roles.isEmpty()) {
                    List<Long> roles = new ArrayList<>();
                    mapping.roles.forEach(role -> {
                        if (role.id != null) {
                            roles.add(role.id);
                        }
                    });
                    if (!roles.isEmpty()) {
                        settings.scopeMappings.put(mapping.scope, roles);
                    }
                }
            });
        }
        return settings;
    }

}
