/*
 * Completes an OAuth2 single sign-on login, first provisioning, undeleting or re-enabling the
 * local account when the realm allows it. loginUser opens an outer Hibernate context that all
 * helpers share. Under legacy or auto provisioning it looks up the user, resolves a missing or
 * deleted account according to the configured login option, and then maps roles and groups. It
 * checks login permission, enables the user and saves it. Login itself is handed to
 * logic.loginSingleSignonUser, and the context is committed only after that succeeds. A permission
 * failure rolls back, commits a LOGIN_FAILED_NO_PERMISSION audit entry on its own and throws
 * PssLoginException.
 */
package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;

public class OAuth2LoginDelegate {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final PssServerListenerSet listeners;

    public OAuth2LoginDelegate(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
    }
    /**
     * Carries one login request's credentials, realm, client details and UI bundle through all the
     * helper methods.
     */
    public record LoginParams(
        AuthenticateCredentials credentials,
        RealmSettings realmSettings,
        String machineName,
        PssPermission permission,
        String originUrl,
        boolean hasCustomUrlPrefix,
        UiBundle.Accessor uiBundle) {

        /**
         * Only fqn is filled in, and it is taken from the authenticated username.
         */
        AuthProcessResponseDto formSsoCredentials() {
            AuthProcessResponseDto ssoCredentials = new AuthProcessResponseDto();
            ssoCredentials.fqn = credentials().getCredentials().getUsername();
            return ssoCredentials;
        }
    }

    public AuthenticateResult loginUser(LoginParams params) throws PssLoginException {
        // try-with-resources closes the context on every path, but commit is reached only when no
        // exception was thrown.
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            // This becomes true only when the account was created or undeleted in this login, and
            // it is passed on to loginSingleSignonUser.
            boolean created = false;
            OAuth2Settings oAuth2Settings = params.realmSettings().oAuth2Settings;
            // Without either provisioning mode, no local user is looked up or changed before the
            // SSO login.
            if (oAuth2Settings.legacyProvisioning || oAuth2Settings.autoProvisioningEnabled) {
                AtomicReference<String> usedName = new AtomicReference<>();
                PssUserOrGroup user = logic.getVdsAuthenticationManagerLogic()
                    .findUserForRealm(ctxt, params.credentials().getCredentials().getUsername(), params.realmSettings(),
                                      nameMapsToAuthenticationId(oAuth2Settings),
                                      usedName, true, true);
                // A deleted account is handled like a missing one, so it can be brought back under
                // the create option.
                if (user == null || user.isDeleted()) {
                    var result = handleDeletedOrMissingUser(params, ctxt, user);
                    user = result.getLeft();
                    created = result.getRight();
                }
                // Under USER_MUST_EXIST a missing user stays null, so the update steps are skipped
                // and login is left to loginSingleSignonUser.
                if (user != null) {
                    doUserUpdates(params, ctxt, user);
                    // Pending relation updates are flushed only after the account was created or
                    // undeleted in this login.
                    if (created) {
                        logic.userRelationsLogic().flushUpdates();
                    }
                }
            }
            AuthenticateResult result = logic.loginSingleSignonUser(
                params.formSsoCredentials(), params.machineName(), params.permission(), params.credentials().isUserAgreementConfirmed(),
                created, params.realmSettings(), params.credentials().getRequestedUrl(),
                params.credentials().getLoginUrlCode(),
                nameMapsToAuthenticationId(oAuth2Settings), params.originUrl(), params.hasCustomUrlPrefix(), params.uiBundle());
            ctxt.commit();
            return result;
        }
    }

    private Pair<PssUserOrGroup, Boolean> handleDeletedOrMissingUser(LoginParams params, PssHibernateThreadContext ctxt, PssUserOrGroup user) throws PssLoginException {
        InitSettings.OAuth2UserLoginOption loginOption = logic.getInitSettings().getOAuth2UserLoginOption();
        // Options other than the two handled ones roll back the context and throw an unchecked
        // UnsupportedOperationException, not a PssLoginException.
        switch (loginOption) {
            case USER_MUST_EXIST:
                return Pair.of(user, false);
            case CREATE_WITH_DEFAULT_ROLE:
                PssUserOrGroup newUser = createOrUndeleteUserForSuccessfulSsoLogin(params, ctxt, user);
                return Pair.of(newUser, true);
            default:
                ctxt.rollback();
                throw new UnsupportedOperationException("Login mode " + loginOption + " is currently not supported.");
        }
    }

    private PssUserOrGroup createOrUndeleteUserForSuccessfulSsoLogin(LoginParams params, PssHibernateThreadContext ctxt, PssUserOrGroup user) throws PssLoginException {
        // In legacy mode the token's group roles must grant the permission before an account is
        // created or undeleted. With auto provisioning this check is skipped here, and
        // doUserUpdates checks permission after the groups are mapped.
        if (!params.realmSettings.oAuth2Settings.autoProvisioningEnabled &&
            !logic.oAuth2Logic().hasLoginPermission(params.realmSettings().identifier, params.credentials().getGroupRoles(), params.permission())) {
            // Rolling back first discards the login's pending changes. doLog then writes and
            // commits only the audit entry.
            ctxt.rollback();
            // The audit session has no user, only the machine name.
            AuditEntry event = logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(new AuditSession(null, params.machineName())),
                                                                             AuditTemplateType.LOGIN_FAILED_NO_PERMISSION,
                                                                             params.permission().getDescription(),
                                                                             params.credentials());
            doLog(event, ctxt);
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                                        "User cannot access the system "+params.credentials().getCredentials().getUsername());
        }
        // An existing deleted user is reused and gets undeleted later in setUserEnabled. Otherwise
        // a new, not yet saved user is returned.
        return Optional.ofNullable(user).orElse(createANewUser(params));
    }

    private PssUserOrGroup createANewUser(LoginParams params) {
        PssUserOrGroup newUser = PssUserOrGroup.user(params.credentials().getCredentials(), "");
        // The auto_provisioned flag marks the account as created by SSO; it is saved later through
        // updatePssUserOrGroup.
        newUser.addOriginFlag(PssUserOrGroup.OriginFlag.auto_provisioned);
        return newUser;
    }


    /**
     * Order matters: groups and roles are set before the permission check, because that check also
     * reads the user's groups. The user is enabled and saved only after it passes.
     */
    private void doUserUpdates(LoginParams params, PssHibernateThreadContext ctxt, PssUserOrGroup user) throws PssLoginException {
        configureGroupAndRoles(params, user);
        throwExceptionIfMissingPermissions(params, user, ctxt);
        // Only users already in the database are detached from the Hibernate session; a newly
        // built user is not part of the session.
        if (!user.isTransient()) {
            ctxt.db.pssUsersAndGroups.evict(user);
        }
        setUserEnabled(user);
        // The display name is overwritten only when the provider supplied a name.
        if (params.credentials().getoAuthName() != null) {
            user.setDisplayName(params.credentials().getoAuthName());
        }
        logic.userAndGroupLogic().updatePssUserOrGroup(user, null, null, true);
    }

    private void throwExceptionIfMissingPermissions(LoginParams params, PssUserOrGroup user, PssHibernateThreadContext ctxt) throws PssLoginException {
        if (!hasLoginPermission(params, user)) {
            ctxt.rollback();
            AuditEntry event = logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(new AuditSession(null, params.machineName)),
                                                                             AuditTemplateType.LOGIN_FAILED_NO_PERMISSION,
                                                                             params.permission.getDescription(),
                                                                             params.credentials());
            doLog(event, ctxt);
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                                        "User cannot access the system "+params.credentials().getCredentials().getUsername());
        }
    }

    /**
     * Permission is granted if either the token's group roles or the user's local groups allow it,
     * including any groups just added by auto provisioning.
     */
    private boolean hasLoginPermission(LoginParams params, PssUserOrGroup user) throws PssLoginException {
        RealmSettings realmSettings = params.realmSettings();
        AuthenticateCredentials credentials = params.credentials();
        PssPermission permissions = params.permission();
        return logic.oAuth2Logic().hasLoginPermission(realmSettings.identifier, credentials.getGroupRoles(), permissions)
               || logic.oAuth2Logic().hasLoginPermission(realmSettings.identifier, user.getUserGroups(), permissions);
    }

    private void setUserEnabled(PssUserOrGroup user) {
        // Both flags can be added in the same login. The state is then set to ENABLED in every
        // case.
        if (user.isDeleted()) {
            LOG.info("Undelete user %s", user.getUsername());
            user.addOriginFlag(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso);
        }
        if (!user.isEnabled()) {
            LOG.info("Re-enable user %s", user.getUsername());
            user.addOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
        }
        user.updateState(PssUserOrGroup.PssUserState.ENABLED);
    }
    private void configureGroupAndRoles(LoginParams params, PssUserOrGroup user) throws PssLoginException {
        try {
            OAuth2Settings oAuth2Settings = params.realmSettings().oAuth2Settings;
            // Legacy provisioning takes precedence. Auto provisioning applies only with a
            // non-empty mapping table and at least one group in the token; otherwise roles and
            // groups are left as they are.
            if (oAuth2Settings.legacyProvisioning) {
                configureForLegacyCase(params, user);
            } else if (oAuth2Settings.autoProvisioningEnabled &&
                       oAuth2Settings.autoProvisioningGroupMappings != null && !oAuth2Settings.autoProvisioningGroupMappings.isEmpty() &&
                       !params.credentials.getAutoProvisioningOAuthGroups().isEmpty()) {
                configureForAutoProvisioningCase(params, user, params.realmSettings);
            }
        } catch (OAuth2Logic.UnknownAuthService e) {
            // An unknown auth service is reported to the client as an invalid realm.
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    private void configureForLegacyCase(LoginParams params, PssUserOrGroup user) throws OAuth2Logic.UnknownAuthService {
        // The user's roles are rebuilt entirely from the group roles in the token.
        user.updateRoles(logic.oAuth2Logic().buildRoles(params.realmSettings().identifier, params.credentials().getGroupRoles()));
        Set<PssUserOrGroup> newSupervisedUsers = logic.oAuth2Logic().buildSupervisions(params.realmSettings().identifier, params.credentials());
        // The supervised users are replaced only when the set built from the token differs; a
        // matching set is left untouched.
        if (!CollectionUtil.matches(user.getSupervisedUsers(), newSupervisedUsers)) {
            user.getSupervisedUsers().clear();
            user.getSupervisedUsers().addAll(newSupervisedUsers);
        }
    }

    /**
     * Groups are only added here; groups the user already has are never removed.
     */
    private void configureForAutoProvisioningCase(LoginParams params, PssUserOrGroup user, RealmSettings realm) {
        params.credentials.getAutoProvisioningOAuthGroups()
            .forEach(oAuthGroup -> tryAndAddAutoProvisionGroupsToUser(realm, user, oAuthGroup));
    }

    private void tryAndAddAutoProvisionGroupsToUser(RealmSettings realm, PssUserOrGroup user, String oAuthGroup) {
        // Example: if the token group "staff" maps to ["A", "B"] and only A exists locally, A is
        // added and B is logged as not found. A token group with no mapping at all is only logged.
        List<String> vmexGroups = realm.oAuth2Settings.autoProvisioningGroupMappings.get(oAuthGroup);
        if (vmexGroups != null) {
            vmexGroups.forEach(vmexGroup -> {
                PssUserOrGroup autoProvisionGroup = logic.userAndGroupLogic().findPssGroup(vmexGroup, false);
                if (autoProvisionGroup != null) {
                    user.getUserGroups().add(autoProvisionGroup);
                } else {
                    LOG.warn("Group '%s' not found for auto provisioning", vmexGroup);
                }
            });
        } else {
            LOG.warn("No group mappings found for OAuth group '%s'", oAuthGroup);
        }
    }

    /**
     * True when users are identified by the authentication id claim; the same flag drives both the
     * user lookup and the login call.
     */
    private boolean nameMapsToAuthenticationId(OAuth2Settings oAuth2Settings) {
        return oAuth2Settings.userClaimMapping == OAuth2Settings.UserClaimMapping.AUTHENTICATION_ID;
    }

    /**
     * Uses the context's own DAOs and commits right away, so the audit entry is stored even though
     * the caller throws straight after.
     */
    private void doLog(AuditEntry entry, PssHibernateThreadContext ctxt) {
        LogicLoggerDelegate.LoggerDelegateParams params = new LogicLoggerDelegate.LoggerDelegateParams(ctxt.db.auditEntries, ctxt.db.auditLogTranslations, logic.replicationLogic(), listeners);
        new LogicLoggerDelegate().doLog(entry, entry.getAuditLogTranslations(), true, params);
        ctxt.commit();
    }



}
