/*
 * Serves reading and updating of two password complexity rule sets, a primary and an alternate,
 * which are always loaded from the database as a pair. The GET reads both while a read-only
 * context is open and wraps them in one transfer object. The PUT reloads both in a committable
 * context and snapshots each one through an audit Gson round trip. It then applies the request
 * fields, records audit differences against the snapshots, saves both and commits. Each set passes
 * a version check and validation before any field is copied onto it, and a failure throws before
 * the save and commit are reached.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexitySetAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.google.gson.Gson;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.PASSWORD_COMPLEXITY_VIEW)
public class PasswordComplexitySettingsResource extends PssSubResource {
    
    public PasswordComplexitySettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public PasswordComplexityAdto getPasswordComplexity() {
        // Both reads run while the read-only context is open, and try-with-resources closes it
        // when the method returns.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The flag selects the set: false is paired with the primary audit key and true with
            // the alternate one in the update method below.
            PasswordComplexity primarySettings = getLogic().passwordComplexityLogic().readComplexityFromDb(false);
            PasswordComplexity alternateSettings = getLogic().passwordComplexityLogic().readComplexityFromDb(true);
            return new PasswordComplexityAdto(primarySettings, alternateSettings);
        }
    }

    @PUT
    @PssPermissionRequired(PssPermission.PASSWORD_COMPLEXITY_EDIT)
    public PasswordComplexityAdto updatePasswordComplexity(PasswordComplexityAdto adto) {
        // An absent body is rejected with 400 before any context is opened.
        if (adto == null) throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).entity("Settings data not sent").build());
        
        // Unlike the GET, this context is committed at the end, but only if every step before
        // ctxt.commit() completes without throwing.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            PasswordComplexity primarySettings = getLogic().passwordComplexityLogic().readComplexityFromDb(false);
            PasswordComplexity alternateSettings = getLogic().passwordComplexityLogic().readComplexityFromDb(true);
            
            // Serialising each entity to JSON and back gives separate objects that hold the
            // pre-update values, as far as the audit Gson writes them, so auditDifference can
            // compare old with new; this must happen before updateFromAdto changes the loaded
            // entities.
            Gson gson = MetadataGsonBuilder.createAuditGson();
            PasswordComplexity primaryClone = gson.fromJson(gson.toJson(primarySettings), PasswordComplexity.class);
            PasswordComplexity altClone = gson.fromJson(gson.toJson(alternateSettings), PasswordComplexity.class);
            // The primary set is changed first; if the alternate then fails its version or
            // validation check, the exception leaves this method before the save and the commit.
            updateFromAdto(primarySettings, adto.primaryPasswordComplexity, false);
            updateFromAdto(alternateSettings, adto.alternatePasswordComplexity, true);
            
            // Differences are audited before the save, each snapshot against its updated entity,
            // and each is labelled with its own UI key.
            getLogic().auditLogic().auditDifference(primaryClone, primarySettings, getAuditSession(),
                    AuditEntry.EventType.PASSWORD_COMPLEXITY_SETTINGS_UPDATED, UiBundle.Key.PasswordComplexityPrimary);
            getLogic().auditLogic().auditDifference(altClone, alternateSettings, getAuditSession(),
                    AuditEntry.EventType.PASSWORD_COMPLEXITY_SETTINGS_UPDATED, UiBundle.Key.PasswordComplexityAlternate);
            
            getLogic().passwordComplexityLogic().updatePasswordComplexity(primarySettings, alternateSettings);
            ctxt.commit();
            // The response is built from the updated entities, so the client sees the values just
            // stored.
            return new PasswordComplexityAdto(primarySettings, alternateSettings);
        }
    }

    /**
     * Requires a non-stale version and valid values before it copies the request onto the loaded
     * entity.
     */
    private void updateFromAdto(
            PasswordComplexity complexity, PasswordComplexitySetAdto adto, boolean isAlternate) {
        // Optimistic locking: the client must echo the version it last read, so a stored 5 against
        // a sent 4 raises the stale-settings error before validation runs.
        if (complexity.getVersion() != adto.version) {
            throw new PssWebApplicationException(
                    ErrorAdto.Code.OPTIMISTIC_LOCK_VIOLATION, "errorSettingsStale");
        }
        
        String validationFailure = validatePasswordComplexity(adto, isAlternate);
        if (validationFailure != null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(validationFailure).build());
        }
        
        // Only the alternate set takes its enabled flag from the request; validation has already
        // refused a disabled primary.
        if (isAlternate) complexity.setEnabled(adto.enabled);
        
        // This reads the entity's flag after the assignment above, so disabling the alternate
        // leaves its other fields as stored, while enabling it copies them in the same request.
        if (complexity.isEnabled()) {
            complexity.setMinLen(adto.minLen);
            complexity.setConsiderLowers(adto.requireLowers);
            complexity.setConsiderUppers(adto.requireUppers);
            complexity.setConsiderDigits(adto.requireDigits);
            complexity.setConsiderSpecials(adto.requireSpecials);
            complexity.setNotUsername(adto.isNotUsername);
            complexity.setMaxRepeatedChars(adto.maxRepeatedChars);
            complexity.setCheckPreviousPasswords(adto.checkPreviousPasswords);
            complexity.setMinPasswordChangeInterval(adto.minPasswordChangeInterval);
            complexity.setMaxPasswordChangeInterval(adto.maxPasswordChangeInterval);
            complexity.setMaxSequentialFailedLogins(adto.maxSequentialFailedLogins);
            // Validation demands a positive timeout only when failed-login locking is on, so with
            // it off a sent 0 or negative value still passes and is stored as 1.
            complexity.setLoginAutolockTimeout(Math.max(adto.loginAutolockTimeout, 1));
            complexity.setTemporaryPasswordLife(adto.temporaryPasswordLife);
            complexity.setDisableAdminPasswordExpiry(adto.disableAdminPasswordExpiry);
        }
    }

    /**
     * Returns the message of the first failed rule, or null when every rule passes; the range
     * rules apply only to an enabled set.
     */
    private String validatePasswordComplexity(PasswordComplexitySetAdto adto, boolean isAlternate) {
        // A disabled primary is refused, and a disabled alternate skips every range check.
        if (!adto.enabled && !isAlternate) {
            return "Primary password complexity cannot be disabled";
        }
        
        if (adto.enabled) {
            if (adto.minLen < 0) {
                return "minLen must not be less than zero";
            }
            if (adto.minPasswordChangeInterval < 0) {
                return "minPasswordChangeInterval must not be less than zero";
            }
            // 0 is accepted as a separate value; 1 and any negative number are refused.
            if (adto.maxRepeatedChars < 2 && adto.maxRepeatedChars != 0) {
                return "maxRepeatedChars must not be less than 2";
            }
            // Accepts 0 or 1 through 10, so 11 or -1 is refused.
            if ((adto.checkPreviousPasswords < 1 || adto.checkPreviousPasswords > 10)
                    && adto.checkPreviousPasswords != 0) {
                return "checkPreviousPasswords must not be outside the range 1-10";
            }
            if (adto.maxPasswordChangeInterval < 1 && adto.maxPasswordChangeInterval != 0) {
                return "maxPasswordChangeInterval must not be less than 1";
            }
            // A max of 0 skips this check; otherwise min 7 with max 7 is refused, and min 7 with
            // max 8 passes.
            if ((adto.maxPasswordChangeInterval <= adto.minPasswordChangeInterval)
                    && adto.maxPasswordChangeInterval != 0) {
                return "maxPasswordChangeInterval must not be less than "
                        + "or equal to minPasswordChangeInterval";
            }
            if (adto.maxSequentialFailedLogins < 0 && adto.maxSequentialFailedLogins != 0) {
                return "maxSequentialFailedLogins must not be less than zero";
            }
            // Locking after failed logins needs a positive timeout, so max 5 with timeout 0 is
            // refused.
            if (adto.maxSequentialFailedLogins > 0 && adto.loginAutolockTimeout <= 0) {
                return "loginAutolockTimeout must be greater than zero";
            }
            if (adto.temporaryPasswordLife < 0 && adto.temporaryPasswordLife != 0) {
                return "temporaryPasswordLife must not be less than zero";
            }
            
        }
        
        return null;
    }
}
