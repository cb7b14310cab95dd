/*
 * Represents one authentication realm: it keeps the realm's settings and the client sessions of
 * the sites it serves. It forwards authentication requests to those sessions and parses the first
 * successful JSON reply. A site's session is added or dropped as its connection state changes.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authprocess.AuthProcessRequestDto;
import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.RealmSettings;

import java.util.concurrent.ConcurrentHashMap;

public class VdsAuthenticationRealm {
    private static final long MAX_REQUEST_TIME_MS = 10 * 1000;
    private static final String CLIENT_OFFLINE = "CLIENT_OFFLINE";

    /**
     * Sessions are keyed by the site account identifier.
     */
    private final ConcurrentHashMap<String, VdsClientSession> sitesSession = new ConcurrentHashMap<>();
    private final RealmSettings realmSettings;

    public VdsAuthenticationRealm(RealmSettings realmSettings) {
        this.realmSettings = realmSettings;
    }

    private boolean hasSite(String siteIdentifier) {
        return realmSettings.siteIdentifiers != null && realmSettings.siteIdentifiers.contains(siteIdentifier);
    }

    public boolean handleSiteSession(VdsSiteController vdsSiteController) {
        String siteIdentifier = vdsSiteController.getAccount().getIdentifier();

        // A site is handled when it is listed in the settings or is already tracked, so a tracked
        // site's session can still be cleared.
        if (sitesSession.get(siteIdentifier) == null && !hasSite(siteIdentifier)) {
            return false;
        }

        VdsClientSession vdsClientSession = vdsSiteController.getSession();
        // A null session means the site has disconnected, so its entry is removed.
        if (vdsClientSession != null) {
            sitesSession.put(siteIdentifier, vdsClientSession);
        } else {
            sitesSession.remove(siteIdentifier);
        }

        return true;
    }

    public AuthProcessResponseDto authenticate(AuthProcessRequestDto request) throws PssLoginException {
        // Sessions are tried in turn, each with a 10-second limit. A non-OK reply moves on to the
        // next session, except CLIENT_OFFLINE, which fails the login at once. If no session
        // answers OK, or there are none, the result is null.
        for (VdsClientSession session : sitesSession.values()) {
            VdsClientEventResponse authResult = session.sendAuthenticationRequest(request, MAX_REQUEST_TIME_MS);
            if (authResult.isOk()) {
                return MetadataGsonBuilder.createSimpleGson().fromJson(authResult.getResultMessage(),
                        AuthProcessResponseDto.class);
            } else if (CLIENT_OFFLINE.equals(authResult.getResultCode())) {
                throw new PssLoginException(ServerConnectionException.ConErr.AUTH_REALM_FAILED, "Connection lost from the site");
            }
        }
        return null;
    }

    public boolean isAuthRealmAvailable() {
        return !sitesSession.isEmpty();
    }

    public RealmSettings getRealmSettings() {
        return realmSettings;
    }
}
