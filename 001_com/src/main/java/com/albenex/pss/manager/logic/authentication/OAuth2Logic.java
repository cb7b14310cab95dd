/*
 * Keeps one OAuth2Service per enabled OAuth2 realm, keyed by realm identifier, and routes login,
 * role, supervision and logout requests to the service for a given id. The map is rebuilt by
 * initialise, which runs on a realm configuration change and at the end of the one-time migration
 * in setupOauth2RealmMapping. Credentials kept between login steps sit in a cache that drops
 * entries five minutes after they are stored. A scheduled poller for disabling auto-provisioned
 * users is built in the constructor and started by initialise when the settings enable it.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.AccountResource;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapUtils;

public class OAuth2Logic extends BaseLogic implements PssServerListener.ConfigChangeListener
{
    private static final Log LOG = Log.makeLog();

    /**
     * Realm identifier to service, filled and pruned by initialise; getServiceMappings hands out
     * this same map.
     */
    private final Map<String,OAuth2Service> services = new HashMap<>();
    /**
     * Entries vanish five minutes after the put, however often they are read, so
     * getAuthCredentials(key) returns null for anything stored longer ago than that.
     */
    private final Cache<String, AuthenticateCredentials> cacheAuthCredentials = CacheBuilder.newBuilder().expireAfterWrite(5L, TimeUnit.MINUTES).build();
    private final AutoProvisioningUserDisablePoller autoProvisioningUserDisablePoller;

    public static class UnknownAuthService extends Exception {
        private static final long serialVersionUID = 6069532845963594102L;
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes)
    {
        // Other kinds of configuration change leave the registered services as they are.
        if ( changes.authRealmConfigChanged ) {
            initialise();
        }
    }

    /**
     * Fills loginVariables through the realm's service; an unknown id is logged and raised as
     * UnknownAuthService.
     */
    public void populateLoginVariables(String id, HashMap<String, Object> loginVariables) throws UnknownAuthService {
        OAuth2Service service = services.get(id);
        if (service != null) {
            service.populateLoginVariables(id,loginVariables);
        } else {
            throwUnknownAuthService(id);
        }
    }

    /**
     * Registers itself as a config listener and builds the poller, both undone by shutdown. The
     * poller's idle threshold and frequency are read once here, and the poller is not started
     * until initialise runs.
     */
    public OAuth2Logic(Logic logic, PssServerListenerSet listeners) {
        super(logic,listeners);
        listeners.addServerListener(this);
        autoProvisioningUserDisablePoller = new AutoProvisioningUserDisablePoller(logic,
                ThreadUtil.newSingleThreadScheduledExecutor("remove-elderly-auto-provisions", 1L, true, false),
                AutoProvisioningUserDisablePoller.DEFAULT_INITIAL_DELAY,
                logic.getSettings().getRealmsSettings().autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUser,
                logic.getInitSettings().getPollerFrequencyForDisablingAutoProvisionedUser());
    }

    /**
     * Holds the object lock, as do updateRoleMappings and both role builders, so those never see
     * the map mid-rebuild. Each enabled OAuth2 realm gets a fresh service, replacing any previous
     * one under the same identifier.
     */
    public synchronized void initialise()
    {
        RealmsSettings realmsSettings = getSettings().getRealmsSettings();
        realmsSettings.realmsSettings.stream().filter( rs -> rs.authType == RealmSettings.RealmAuthType.OAUTH2 && rs.enabled).forEach(rs -> {
            OAuth2Service service = new OAuth2Service(logic, rs.oAuth2Settings);
            try {
                service.initialise();
            } catch (Throwable e) {
                // a failed initialisation is ignored; the service is registered regardless
            }
            services.put(rs.identifier, service);
        });
        // realms no longer enabled are dropped only now, so the others stay usable while they initialise
        services.keySet().removeIf(id -> realmsSettings.realmsSettings.stream().noneMatch(rs -> rs.authType == RealmSettings.RealmAuthType.OAUTH2 && rs.enabled && id.equals(rs.identifier)));

        // Runs after pruning, so only services for current realms refresh their mappings.
        updateRoleMappings();

        // Reads the settings again rather than the realmsSettings local taken above.
        if ( logic.getSettings().getRealmsSettings().autoProvisioningSettings.autoProvisioningPollerEnabled )
            autoProvisioningUserDisablePoller.start();
    }

    /**
     * One-time step guarded by an installation flag: if the old single OAuth2 settings carry
     * default roles or group mappings, legacyProvisioning is switched on. The flag is set whether
     * or not anything changed, so later calls only commit.
     */
    public void setupOAuthMapping()
    {
        try ( PssHibernateThreadContext ctxt = getOuterContext(true) ) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if ( !installationFlags.isoAuth2MappingSetup() )
            {
                OAuth2Settings oAuth2Settings = getSettings().getoAuth2Settings();

                if ( oAuth2Settings != null && ( !CollectionUtil.isEmpty(oAuth2Settings.defaultRoles) || !MapUtils.isEmpty(oAuth2Settings.groupMappings)) )
                    ctxt.onCommit(() -> {
                        try ( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() ) {
                            Settings settings = lockedSettings.getNew();
                            settings.getoAuth2Settings().legacyProvisioning = true;
                            getLogic().settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
                        }
                    });

                installationFlags.setoAuth2MappingSetup(true);
            }

            ctxt.commit();
        }
    }

    /**
     * One-time move of the old single OAuth2 settings into realm settings, guarded by its own
     * installation flag. The rewrite, realm setup, removal of the old settings, initialise and
     * realm rebuild are all handed to onCommit in that order, so realms are built from the saved
     * settings.
     */
    public void setupOauth2RealmMapping()
    {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if ( !installationFlags.isoAuth2RealmMappingSetup() )
            {
                // Taken from the current settings only to decide whether there is anything to
                // convert; all edits go to the copy from the update lock.
                OAuth2Settings oAuth2Settings = getSettings().getoAuth2Settings();

                ctxt.onCommit(() -> {
                    try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                        Settings settings = lockedSettings.getNew();
                        OAuth2Settings oauthSettings = null;
                        if (oAuth2Settings != null)
                        {
                            oauthSettings = settings.getoAuth2Settings();
                            String url = oauthSettings.endpointAuthorizeUrl;
                            if ( !StringUtil.isEmpty(url) && url.contains("oauth2") )
                            {
                                String[] parts = url.split("oauth2");
                                if ( parts.length == 2 )
                                {
                                    oauthSettings.issuerUrl = parts[0] + "v2.0";
                                    oauthSettings.endpointAuthorizeUrl = null;
                                    oauthSettings.endpointKeysUrl = null;
                                    oauthSettings.endpointTokenUrl = null;
                                    oauthSettings.appIdClaim = null;
                                }
                            }

                            // Applied whether or not an issuer was extracted.
                            oauthSettings.loginPrompt = "select_account";
                            oauthSettings.responseType = "id_token token";

                            // Only logs; the migration goes ahead with whatever issuer the
                            // settings already held.
                            if ( oauthSettings.issuerUrl == null )
                            {
                                LOG.error("Unable to extract issuer url from endpointAuthorizeUrl : %s", oauthSettings.endpointAuthorizeUrl);
                            }
                        }

                        // Receives null when there were no old OAuth2 settings.
                        getLogic().getVdsAuthenticationManagerLogic().setUpRealms(settings,oauthSettings);

                        // Dropping the legacy block after realms are set up means it is gone once
                        // the settings are saved.
                        settings.setoAuth2Settings(null);

                        getLogic().settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);

                        // initialise and buildRealms read the settings just saved, so they must
                        // follow updateSettings.
                        initialise();

                        getLogic().getVdsAuthenticationManagerLogic().buildRealms(getSettings().getRealmsSettings().realmsSettings);
                    }
                });

                installationFlags.setoAuth2RealmMappingSetup(true);
            }
            ctxt.commit();
        }
    }

    /**
     * Asks each registered service to refresh its role mappings, under the same lock as
     * initialise.
     */
    public synchronized void updateRoleMappings() {
        for (OAuth2Service service : services.values()) {
            service.updateRoleMappings();
        }
    }

    /**
     * Leaves the services map and the credential cache as they are.
     */
    public void shutdown()
    {
        autoProvisioningUserDisablePoller.stop();
        listeners.removeServerListener(this);
    }

    /**
     * Token-based login for a realm; unlike the UnknownAuthService paths, a missing realm is not
     * logged and comes back as a PssLoginException with INVALID_REALM.
     */
    public AuthenticateCredentials getAuthCredentials(String id, AuthTokens authTokens, boolean userAgreementConfirmed ) throws PssLoginException {
        OAuth2Service service = services.get(id);
        if ( service != null ) {
            return service.getAuthCredentials(authTokens, userAgreementConfirmed );
        } else {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * Same as the token overload, but passes an OAuth code to the service.
     */
    public AuthenticateCredentials getAuthCredentials(String id, String oauthCode, boolean userAgreementConfirmed) throws PssLoginException {
        OAuth2Service service = services.get(id);
        if ( service != null ) {
            return service.getAuthCredentials(oauthCode, userAgreementConfirmed);
        } else {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * Builds a subject from the roles the realm maps from groupRoles and checks one permission.
     * Any Throwable, whether UnknownAuthService or a failure inside the check, surfaces as
     * INVALID_REALM with the same message.
     */
    public boolean hasLoginPermission(String id, Map<String, GroupRole> groupRoles, PssPermission permission) throws PssLoginException {
        try {
            PssSubject subject = PssSubject.fromRoles( buildRoles(id, groupRoles) );
            return havePermission(subject,permission);
        } catch (Throwable e) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * Same check for auto-provisioned users, with roles derived from their groups.
     */
    public boolean hasLoginPermission(String id, Set<PssUserOrGroup> groups, PssPermission permission) throws PssLoginException {
        try {
            PssSubject subject = PssSubject.fromRoles(buildRolesFromAutoProvisioning(id, groups));
            return havePermission(subject, permission);
        } catch (Throwable e) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * The null return is never reached, since throwUnknownAuthService always throws; Java still
     * requires a return on that path.
     */
    public synchronized Set<PssRole> buildRolesFromAutoProvisioning(String id, Set<PssUserOrGroup> groups) throws UnknownAuthService {
        OAuth2Service service = services.get(id);
        if ( service != null ) {
            return service.buildRolesFromAutoProvisioning(groups);
        } else {
            throwUnknownAuthService(id);
            return null;
        }
    }


    public synchronized Set<PssRole> buildRoles(String id, Map<String, GroupRole> groupRoles) throws UnknownAuthService {
        OAuth2Service service = services.get(id);
        if ( service != null ) {
            return service.buildRoles(groupRoles);
        } else {
            throwUnknownAuthService(id);
            return null;
        }
    }

    /**
     * Not synchronized, unlike the role builders; an unknown id is logged and thrown.
     */
    public Set<PssUserOrGroup> buildSupervisions(String id, AuthenticateCredentials credentials) throws UnknownAuthService {
        OAuth2Service service = services.get(id);
        if ( service != null ) {
            return service.buildSupervisions(credentials);
        } else {
            throwUnknownAuthService(id);
            return null;
        }
    }

    private void throwUnknownAuthService(String id) throws UnknownAuthService {
        LOG.error("Unknown realm id : %s ",id);
        throw new UnknownAuthService();
    }

    /**
     * True as soon as one registered service has a client secret; false when no realm is
     * registered.
     */
    public boolean isAnyClientSecretUsed() {
        for (OAuth2Service service : services.values() ) {
            if ( service.hasClientSecret() )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Validates settings with a throwaway service that is never registered. Invalid settings raise
     * an Error carrying a message key; failures from initialise and keyCheck propagate, unlike in
     * initialise(), where they are ignored.
     */
    public void checkConfiguration(OAuth2Settings settings) throws Throwable {
        OAuth2Service testService = new OAuth2Service(logic,settings);
        if ( !testService.isValid() )
        {
            throw new Error("errorCheckOAuth2Config");
        }

        testService.initialise();

        testService.keyCheck();
    }

    /**
     * Overwrites any entry under key and restarts its five-minute lifetime.
     */
    public void storeAuthCredentials(String key,AuthenticateCredentials authCreds) {
        cacheAuthCredentials.put(key,authCreds);
    }

    public void removeAuthCredentials(String key) {
        cacheAuthCredentials.invalidate(key);
    }

    public AuthenticateCredentials getAuthCredentials(String key) {
        return cacheAuthCredentials.getIfPresent(key);
    }

    /**
     * Package-private; returns the live map, not a copy.
     */
    Map<String, OAuth2Service> getServiceMappings() {
        return services;
    }

    /**
     * Returns null without a visit or user token, so callers must handle a null result.
     */
    public AccountResource.OAuth2LogoutAdto logout(PssVisit visit) {
        if ( visit != null && visit.getUserToken() != null ) {
            return logout(visit.getRealmId(), visit.getUserToken());
        } else {
            return null;
        }
    }

    /**
     * An unknown realm gives null; userToken is dereferenced, so it must not be null, and only its
     * id token reaches the service.
     */
    public AccountResource.OAuth2LogoutAdto logout(String realmId, OAuth2UserToken userToken) {
        OAuth2Service service = services.get(realmId);
        if ( service != null ) {
            return service.logout(userToken.idToken);
        } else {
            return null;
        }
    }
}
