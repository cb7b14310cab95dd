/*
 * Manages authentication realms, built from realm settings, and runs Windows-style HTTP
 * authentication through them. A realm either resolves the identity locally through the
 * AuthProcessManager or forwards the request to a connected site session. Realms are rebuilt when
 * the settings change, and live site sessions are then re-attached to them. Logins are mapped to
 * users through an optional per-realm regex rewrite before a database lookup. Two one-time
 * migrations, each guarded by an installation flag, patch stored realm settings and rebuild the
 * realms once the transaction commits. initialise must run before any method that uses the
 * AuthProcessManager.
 */
package com.albenex.pss.manager.logic.vds;

import static com.albenex.pss.manager.model.AuditSession.SYSTEM;
import static com.albenex.pss.util.StringUtil.isEmpty;
import static com.google.common.collect.Lists.newArrayList;

import com.albenex.pss.authprocess.AuthProcessManager;
import com.albenex.pss.authprocess.AuthProcessRequestDto;
import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmSettings.RealmAuthType;
import com.albenex.pss.manager.model.RealmSettings.RealmVisibilityType;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController.SettingsUpdateLock;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class VdsAuthenticationManagerLogic extends BaseLogic {
    /**
     * The 5000 ms threshold is used only when dumping is off, so that slow exchanges are still
     * logged.
     */
    private static final Log LOG = Log.makeLog();
    private static final int LOG_TIME_THRESHOLD_MS = 5000;

    /**
     * Realms are keyed by the realm settings identifier and replaced as a whole by each
     * buildRealms call.
     */
    private final Map<String, VdsAuthenticationRealm> realms = new HashMap<>();
    /**
     * Compiled passthrough patterns are cached per realm identifier. The map is concurrent because
     * findUserForRealm is not synchronized, and it is cleared on rebuild so that edited patterns
     * get recompiled.
     */
    private final Map<String,Pattern> passthroughMatchers = new ConcurrentHashMap<>();

    private AuthProcessManager authProcessManager;
    /**
     * Set from the SPNEGO dump level: below 1 only slow exchanges are logged, 1 logs each
     * exchange, and 2 or more also hex-dumps the Negotiate tokens.
     */
    private int dumpLevel;

    public VdsAuthenticationManagerLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);

        // When a config change flags the auth realms, the realms are rebuilt and the current
        // sites' sessions are re-attached.
        PssServerListener.ConfigChangeListener listener = changes -> {
            if (changes.authRealmConfigChanged) {
                rebuildAuthRealms(logic.vdsLogic().getSiteManager().getSites());
            }
        };
        listeners.addServerListener(listener);
    }

    public void initialise(InitSettings initSettings, List<RealmSettings> realmSettings) {
        // authProcessManager is assigned only here, so shutdown, preConnect, localAuthentication
        // and authenticate fail with a null reference if this has not run.
        authProcessManager = new AuthProcessManager(initSettings);
        buildRealms(realmSettings);
        dumpLevel = initSettings.getSpnegoDumpLevel();
    }

    public synchronized void rebuildAuthRealms(List<VdsSiteController> sites) {
        LOG.info("Rebuilding authentication realms");
        RealmsSettings settings = logic.getSettings().getRealmsSettings();
        // With no realms settings the existing realms are kept unchanged.
        if (settings != null) {
            buildRealms(settings.realmsSettings);
            // New realm objects start with no site sessions, so live sessions have to be
            // re-attached after every rebuild.
            buildSiteSession(sites);
        }
    }

    public void shutdown() {
        authProcessManager.shutdown();
    }

    public void preConnect() {
        authProcessManager.preConnect();
    }

    public synchronized void buildRealms(List<RealmSettings> realmSettings) {
        realms.clear();
        passthroughMatchers.clear();
        realmSettings.forEach(realmSetting -> {
            VdsAuthenticationRealm authRealm = new VdsAuthenticationRealm(realmSetting);
            realms.put(realmSetting.identifier, authRealm);
        });
    }

    public void buildSiteSession(List<VdsSiteController> sites) {
        // Sites without a session are skipped, because a freshly built realm holds no session that
        // would need removing.
        sites.stream()
                .filter(s -> s.getSession() != null)
                .forEach(this::handleSession);
    }

    private AuthProcessRequestDto buildAuthProcessRequestDto(HttpServletRequest request) {
        AuthProcessRequestDto processRequestDto = new AuthProcessRequestDto();
        processRequestDto.method = request.getMethod();
        processRequestDto.authHeader = request.getHeader("Authorization");
        processRequestDto.remoteHost = request.getRemoteHost();
        processRequestDto.remotePort = request.getRemotePort();
        processRequestDto.contentLength = request.getContentLength();

        return processRequestDto;
    }

    public AuthProcessResponseDto authenticate(String realmId, HttpServletRequest httpRequest,
                                               HttpServletResponse httpResponse) throws PssLoginException {

        // A null or unknown realmId leaves realm null, which is only usable by nothing: the
        // non-local branch below rejects it.
        VdsAuthenticationRealm realm = realmId == null ? null : getRealms().get(realmId);

        // Only Windows-auth realms may use this handshake; other realm types are refused before
        // any exchange starts.
        if (realm != null && realm.getRealmSettings().authType != RealmAuthType.WINDOWS_AUTH) {
            throw new PssLoginException(ConErr.INVALID_REALM, "Unexpected realm auth type");
        }

        AuthProcessResponseDto response;
        // The request is rebuilt and sent again each round, and the loop ends only when a response
        // carries an fqn, meaning the identity has been resolved.
        do {
            AuthProcessRequestDto authProcessRequest = buildAuthProcessRequestDto(httpRequest);

            long sendTime = System.nanoTime();
            if (realm != null && realm.getRealmSettings().useLocalAuth) {
                response = localAuthentication(authProcessRequest);
            } else {
                if (realm == null || !realm.isAuthRealmAvailable()) {
                    throw new PssLoginException(ConErr.AUTH_REALM_FAILED, "Realms are not available");
                }
                response = realm.authenticate(authProcessRequest);
            }
            // Nanoseconds are converted to milliseconds, e.g. 2,500,000,000 ns elapsed gives 2500
            // ms.
            long timeTaken = (System.nanoTime() - sendTime) / 1000000;

            dumpExchange(authProcessRequest, response, timeTaken);

            // Each round's response is handed to the AuthProcessManager together with the HTTP
            // response, so intermediate challenges are applied as well as the final one.
            authProcessManager.updateAuthCredentialsResponse(response, httpResponse);

        } while (response == null || response.fqn == null);

        return response;
    }

    public void handleSession(VdsSiteController site) {
        // Every realm is offered the site, and each realm decides for itself whether it tracks
        // that site.
        getRealms().values().forEach(realm -> {
            if (realm.handleSiteSession(site)) return;
        });
    }

    public synchronized void setUpRealms(Settings settings, OAuth2Settings oauthSettings) {
        UiBundle.Accessor uiBundle = getLogic().getServerBundle();
        RealmsSettings realmsSettings = settings.getRealmsSettings();
        // An empty realm list is replaced by the defaults, which are also stored back into
        // settings.
        if (realmsSettings.realmsSettings.isEmpty()) {
            realmsSettings = RealmsSettings.getDefault(logic);
            settings.setRealmsSettings(realmsSettings);
        }
        realmsSettings.realmsSettings.forEach(rs -> {
            // Missing names are filled in only for local Windows realms and video-manager realms;
            // local Windows realms also take their passthrough pattern and username template from
            // the init settings.
            if (rs.name == null) {
                if (rs.authType == RealmAuthType.WINDOWS_AUTH && rs.useLocalAuth) {
                    rs.name = uiBundle.getString(Key.LoginAuthRealmDefaultLocalButtonLabel);
                    rs.passthroughLoginMatcher = logic.getInitSettings().getPassthroughLoginMatcher();
                    rs.passthroughLoginUsername = logic.getInitSettings().getPassthroughLoginUsername();
                }
                if (rs.authType == RealmAuthType.VIDEO_MANAGER){
                    rs.name = uiBundle.getString(Key.LoginAuthRealmDefaultUsernamePasswordButtonLabel);
                }
            }

            // Every OAuth2 realm gets the supplied OAuth2 settings, whether or not it already had
            // a name.
            if (rs.authType == RealmAuthType.OAUTH2) {
                rs.oAuth2Settings = oauthSettings;
            }
        });
    }

    public AuthProcessResponseDto localAuthentication(AuthProcessRequestDto authProcessRequest) {
        return authProcessManager.getWindowsIdentity(authProcessRequest);
    }

    public synchronized Map<String, VdsAuthenticationRealm> getRealms() {
        // This returns the live map rather than a copy, so its contents change on the next
        // buildRealms.
        return realms;
    }

    private void dumpExchange(AuthProcessRequestDto req, AuthProcessResponseDto result, long timeTakenMs) {
        if (dumpLevel < 1) {
            if (timeTakenMs > LOG_TIME_THRESHOLD_MS) {
                LOG.info("%s:%s auth took %sms", req.remoteHost, req.remotePort, timeTakenMs);
            }
            return;
        }

        // Only the first WWW-Authenticate header value is logged and dumped.
        List<String> authResponses = result != null && result.responseHeaders != null ? result.responseHeaders.get("WWW-Authenticate") : null;
        String authResponse = authResponses != null && !authResponses.isEmpty() ? authResponses.get(0) : null;
        LOG.info("%s:%s %s -> %s,%s in %sms", req.remoteHost, req.remotePort, req.authHeader, authResponse == null ? "null" : authResponse, result == null ? "n/a" : result.fqn, timeTakenMs);

        if (dumpLevel < 2) {
            return;
        }

        // Tokens are dumped only for Negotiate headers; a decode failure is logged and never stops
        // the login.
        if (req.authHeader != null && req.authHeader.startsWith("Negotiate ")) {
            try {
                byte[] bytes = Base64.decode(req.authHeader.substring("Negotiate ".length()));
                dumpToken(" Request", bytes);
            } catch (Throwable t) {
                LOG.error(t, "Failed to decode request Auth header");
            }
        }

        if (authResponse != null && authResponse.startsWith("Negotiate ")) {
            try {
                byte[] bytes = Base64.decode(authResponse.substring("Negotiate ".length()));
                dumpToken(" Response", bytes);
            } catch (Throwable t) {
                LOG.error(t, "Failed to decode response Auth header");
            }
        }
    }

    private void dumpToken(String part, byte[] tokenBytes) {
        // The hex and character forms have matching lengths, because each byte is mapped through
        // StringUtil.toAscii in turn.
        String hex = new String(Hex.encode(tokenBytes), StandardCharsets.US_ASCII);
        char[] chars = new char[tokenBytes.length];
        for (int i = 0 ; i < tokenBytes.length ; i++) {
            chars[i] = StringUtil.toAscii(tokenBytes[i]);
        }
        String ascii = new String(chars);
        LOG.info(" %s token: %s %s", part, hex, ascii);
    }

    public PssUserOrGroup findUserForRealm(PssHibernateThreadContext ctxt, String originalName, RealmSettings realmSettings,
                                           boolean nameMapsToAuthenticationId, AtomicReference<String> usedName) throws PssLoginException {
        return findUserForRealm(ctxt, originalName, realmSettings, nameMapsToAuthenticationId,usedName, false, false);
    }

    public PssUserOrGroup findUserForRealm(PssHibernateThreadContext ctxt, String originalName, RealmSettings realmSettings,
                                           boolean nameMapsToAuthenticationId,
                                           AtomicReference<String> usedName,
                                           boolean includeDeleted, boolean includeDisabled) throws PssLoginException {

        // With the passthrough matcher on, the name must fully match the realm's pattern,
        // case-insensitively, and is then rewritten with the username template. For example,
        // pattern CORP\\(.+) with template $1 turns corp\bob into bob.
        if (realmSettings.usePassthroughLoginMatcher) {
            String passthroughLoginMatcher = realmSettings.passthroughLoginMatcher;
            String passthroughLoginUsername = realmSettings.passthroughLoginUsername;
            if (StringUtil.isEmpty(originalName)) {
                LOG.info("SSO login: no user fqn");
                throw new PssLoginException(ConErr.ACCOUNT_NO_PERMISSIONS,
                        "Cannot determine username from auth api");
            }
            // The pattern is compiled once per realm identifier and reused until the realms are
            // rebuilt.
            Pattern passthroughMatcher = passthroughMatchers.computeIfAbsent(realmSettings.identifier, v-> Pattern.compile(passthroughLoginMatcher, Pattern.CASE_INSENSITIVE));
            Matcher matcher = passthroughMatcher.matcher(originalName);
            if (!matcher.matches()) {
                LOG.info("SSO login: user %s doesn't match regex %s", originalName, passthroughMatcher.pattern());
                throw new PssLoginException(ConErr.ACCOUNT_NO_PERMISSIONS,
                        "User cannot access the system "+passthroughLoginMatcher);
            }

            StringBuilder pssUsernameBuilder = new StringBuilder();
            // Because matches() covered the whole input, appendReplacement emits only the template
            // with its group references filled in, and no tail is needed.
            matcher.appendReplacement(pssUsernameBuilder, passthroughLoginUsername);
            usedName.set(pssUsernameBuilder.toString());
            // if a match, continue and associate using replaced name
        } else {
            usedName.set(originalName);
        }

        return fetchedUser(ctxt, nameMapsToAuthenticationId, usedName, includeDeleted, includeDisabled);
    }

    private PssUserOrGroup fetchedUser(PssHibernateThreadContext ctxt, boolean nameMapsToAuthenticationId,
                                       AtomicReference<String> usedName, boolean includeDeleted, boolean includeDisabled) {
        PssUserOrGroup user = null;
        // The authentication id lookup honours both include flags, and the user is then re-fetched
        // by username with a lock. The direct path locks by name and does not apply
        // includeDisabled.
        if (nameMapsToAuthenticationId) {
            PssUserOrGroup userAuth = ctxt.db.pssUsers.findUserByAuthenticationId(usedName.get(), includeDeleted, includeDisabled);
            if (userAuth != null) {
                user = ctxt.db.pssUsers.findUserByNameLocked(userAuth.getUsername(), includeDeleted);
            }
        } else {
            user = ctxt.db.pssUsers.findUserByNameLocked(usedName.get(), includeDeleted);
        }
        return user;
    }

    public RealmSettings getRealmSettings(String realmId) {
        VdsAuthenticationRealm authRealm = getRealms().get(realmId);
        if (authRealm != null) {
            return authRealm.getRealmSettings();
        }
        return null;
    }

    public List<RealmSettings> getRealmSettings(RealmAuthType authType, boolean includeDisabled) {
        return getRealms().values().stream()
                .map(VdsAuthenticationRealm::getRealmSettings)
                .filter(r -> r.authType == authType && (includeDisabled || r.enabled))
                .collect(Collectors.toList());
    }

    public boolean hasAuthRealm(RealmAuthType authType, boolean includeDisabled) {
        return getRealms().values().stream()
                .anyMatch(r -> r.getRealmSettings().authType == authType && (includeDisabled || r.getRealmSettings().enabled));
    }

    public RealmAuthType getPreferredRealmAuthType() {
        // The preference order among enabled realms is video manager, then Windows, then OAuth2.
        // If none is enabled, it falls back to video manager.
        if(hasAuthRealm(RealmAuthType.VIDEO_MANAGER, false)){
            return RealmAuthType.VIDEO_MANAGER;
        }
        if(hasAuthRealm(RealmAuthType.WINDOWS_AUTH, false)){
            return RealmAuthType.WINDOWS_AUTH;
        }
        if(hasAuthRealm(RealmAuthType.OAUTH2, false)){
            return RealmAuthType.OAUTH2;
        }
        return RealmAuthType.VIDEO_MANAGER;
    }

    public void fixRealmsSettingsConfiguration() {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            // This migration runs only once: the flag is set even when nothing needed changing,
            // and it is committed with the transaction.
            if (!installationFlags.isFixRealmsSettingsConfig()) {
                AtomicBoolean updateRealmsSettings = new AtomicBoolean();
                RealmsSettings realmsSettings = getSettings().getRealmsSettings() == null ? RealmsSettings.getEmpty()
                        : getSettings().getRealmsSettings();
                realmsSettings.realmsSettings.forEach(rs -> {
                    // Realms stored without an auth type are treated as Windows-auth realms that
                    // use the passthrough matcher.
                    if (rs.authType == null) {
                        rs.authType = RealmAuthType.WINDOWS_AUTH;
                        rs.visibilityType = RealmVisibilityType.STANDARD;
                        rs.usePassthroughLoginMatcher = true;
                        updateRealmsSettings.set(true);
                    }
                });
                // A standard local video-manager realm is added when none exists.
                boolean addVideoManagerRealm = realmsSettings.realmsSettings.stream().noneMatch(rs -> rs.authType == RealmAuthType.VIDEO_MANAGER);
                if (addVideoManagerRealm) {
                    realmsSettings.realmsSettings
                            .add(RealmSettings.create(RealmAuthType.VIDEO_MANAGER, RealmVisibilityType.STANDARD,
                                    "vm-local", null, null, null, false, true, null, null, null, true, false));
                    updateRealmsSettings.set(true);
                }

                if (updateRealmsSettings.get()) {
                    // Settings are saved and the realms rebuilt only after the database commit
                    // succeeds, so a rolled-back flag leaves the settings untouched.
                    ctxt.onCommit(() -> {
                        try (SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                            Settings settings = lockedSettings.getNew();
                            settings.setRealmsSettings(realmsSettings);
                            logic.settingsLogic().updateSettings(lockedSettings, SYSTEM);
                            buildRealms(getSettings().getRealmsSettings().realmsSettings);
                        }
                    });
                }

                installationFlags.setFixRealmsSettingsConfig(true);
            }
            ctxt.commit();
        }
    }

    public void addMultiCertificateInRealms() {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.isAddedMultiCertificateInRealms()) {
                AtomicBoolean updateRealmsSettings = new AtomicBoolean();
                RealmsSettings realmsSettings = getSettings().getRealmsSettings() == null ? RealmsSettings.getEmpty()
                        : getSettings().getRealmsSettings();
                realmsSettings.realmsSettings.forEach(rs -> {
                    // A single stored CA certificate is moved into a one-element list, and the old
                    // field is cleared so the migration is not applied twice.
                    if (!isEmpty(rs.caCertificate)) {
                        rs.caCertificates = newArrayList(rs.caCertificate);
                        rs.caCertificate = null;
                        updateRealmsSettings.set(true);
                    }
                });
                if (updateRealmsSettings.get()) {
                    ctxt.onCommit(() -> {
                        try (SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                            Settings settings = lockedSettings.getNew();
                            settings.setRealmsSettings(realmsSettings);
                            logic.settingsLogic().updateSettings(lockedSettings, SYSTEM);
                            buildRealms(getSettings().getRealmsSettings().realmsSettings);
                        }
                    });
                }
                installationFlags.setAddedMultiCertificateInRealms(true);
            }
            ctxt.commit();
        }
    }
}
