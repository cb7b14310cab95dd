/*
 * Presents the settings that link this manager to a remote server over RMI: the connection flag,
 * host, port, SSL, site identifier and password, plus read-only capability flags. The constructor
 * reads most values from Settings and takes the base station id and the fetch-secret permission
 * from the caller. The middle-tier flag comes from the optional feature check. equals, hashCode
 * and toString all cover the same twelve fields declared in this class; fields inherited from the
 * base class take no part in them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

import java.util.Objects;

public class SiteManagerSettingsAdto extends BaseSettingsAdto {
    public boolean siteManagerConnectToServer;
    public boolean siteManagerDeleteServerConfiguration;
    public String siteManagerServerRmiHost;
    public int siteManagerServerRmiPort;
    public boolean siteManagerServerRmiUseSsl;
    public String siteManagerSiteIdentifier;
    public String siteManagerSitePassword;
    public String siteManagerBasestationRandomIdAsHex;
    public boolean siteManagerFetchSiteSecret;
    /**
     * These three flags are final, so they are fixed at construction and cannot be reassigned
     * afterwards.
     */
    public final boolean centralManager;
    public final boolean allowMiddleTier;
    public final boolean allowFetchSiteSecret;

    public SiteManagerSettingsAdto(Settings props, boolean canEditAll, String baseStationRandomId, boolean allowFetchSiteSecret) {
        super(props, canEditAll);

        siteManagerConnectToServer = props.getVdsConnectToServer();
        // This flag always starts false; nothing in Settings is read for it.
        siteManagerDeleteServerConfiguration = false;

        siteManagerServerRmiHost = props.getCvmHost();
        siteManagerServerRmiPort = props.cvmPort();
        siteManagerServerRmiUseSsl = props.getCvmUseSsl();
        siteManagerSiteIdentifier = props.getVdsSiteIdentifier();
        // The stored password is never copied out. When one exists, the field holds the marker
        // -(noChange)-; when it is empty, the field stays null. A client can therefore tell
        // whether a password is set without receiving it.
        if (StringUtil.isNotEmpty(props.getVdsSitePassword())) {
            siteManagerSitePassword = "-(noChange)-";
        }
        siteManagerBasestationRandomIdAsHex = baseStationRandomId;
        siteManagerFetchSiteSecret = props.getVdsFetchSiteSecret();
        centralManager = props.isVdsCentralManager();
        // Set from the licence optional feature check rather than from Settings.
        allowMiddleTier = PssOptionalFeature.hasMiddleTier();
        this.allowFetchSiteSecret = allowFetchSiteSecret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        SiteManagerSettingsAdto that = (SiteManagerSettingsAdto) o;
        return siteManagerConnectToServer == that.siteManagerConnectToServer &&
               siteManagerDeleteServerConfiguration == that.siteManagerDeleteServerConfiguration &&
               siteManagerServerRmiPort == that.siteManagerServerRmiPort &&
               siteManagerServerRmiUseSsl == that.siteManagerServerRmiUseSsl &&
               siteManagerFetchSiteSecret == that.siteManagerFetchSiteSecret &&
               centralManager == that.centralManager &&
               allowMiddleTier == that.allowMiddleTier &&
               allowFetchSiteSecret == that.allowFetchSiteSecret &&
               Objects.equals(siteManagerServerRmiHost, that.siteManagerServerRmiHost) &&
               Objects.equals(siteManagerSiteIdentifier, that.siteManagerSiteIdentifier) &&
               Objects.equals(siteManagerSitePassword, that.siteManagerSitePassword) &&
               Objects.equals(siteManagerBasestationRandomIdAsHex, that.siteManagerBasestationRandomIdAsHex);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(siteManagerConnectToServer, siteManagerDeleteServerConfiguration, siteManagerServerRmiHost, siteManagerServerRmiPort, siteManagerServerRmiUseSsl, siteManagerSiteIdentifier, siteManagerSitePassword, siteManagerBasestationRandomIdAsHex, siteManagerFetchSiteSecret, centralManager, allowMiddleTier, allowFetchSiteSecret);
    }

    @Override
    public String toString() {
        // Prints the password field as held here, which is the marker or null, not the stored
        // password.
        return "SiteManagerSettingsAdto{" +
                "siteManagerConnectToServer=" + siteManagerConnectToServer +
                ", siteManagerDeleteServerConfiguration=" + siteManagerDeleteServerConfiguration +
                ", siteManagerServerRmiHost='" + siteManagerServerRmiHost + '\'' +
                ", siteManagerServerRmiPort=" + siteManagerServerRmiPort +
                ", siteManagerServerRmiUseSsl=" + siteManagerServerRmiUseSsl +
                ", siteManagerSiteIdentifier='" + siteManagerSiteIdentifier + '\'' +
                ", siteManagerSitePassword='" + siteManagerSitePassword + '\'' +
                ", siteManagerBasestationRandomIdAsHex='" + siteManagerBasestationRandomIdAsHex + '\'' +
                ", siteManagerFetchSiteSecret=" + siteManagerFetchSiteSecret +
                ", centralManager=" + centralManager +
                ", allowMiddleTier=" + allowMiddleTier +
                ", allowFetchSiteSecret=" + allowFetchSiteSecret +
                '}';
    }
}
