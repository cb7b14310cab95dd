/*
 * Serves REST endpoints to read, list, create, update, soft-delete and export WiFi profiles, along
 * with a template for new ones. Write endpoints validate the request body first, then open a
 * writable outer context. There they convert the DTO onto the entity through updateProfileFromAdto
 * and getNetworkListFromNetworkAdtoList, write the audit entry, and register
 * fireConfigurationChanged with onCommit so listeners hear only about committed changes. Read
 * endpoints use short read-only contexts. Every response DTO carries the current default profile
 * and the caller's allowed actions.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.logic.device.WiFiProfileUtility;
import com.albenex.pss.manager.logic.device.WifiProfileAllowedActions;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBase;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.webserver.api.dto.WifiNetworkAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiProfileAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The class-level permission covers the read endpoints; the write, import and export endpoints
 * carry their own annotations.
 */
@PssPermissionRequired(PssPermission.WIFI_PROFILES_VIEW)
public class WifiProfilesResource extends PssSubResource {

    /**
     * Shared by updateProfile, for the JSON round-trip copy used in auditing, and by export, to
     * serialize the file body.
     */
    private static final Gson gson = MetadataGsonBuilder.createSimpleGson();

    public WifiProfilesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    /**
     * The digits-only pattern keeps this route from matching "/template", which goes to
     * getTemplateProfile instead.
     */
    @Path("/{profileId:\\d+}")
    @GET
    public WifiProfileAdto getProfile(@PathParam("profileId") long profileId) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            WifiProfile profile = getWifiProfileIfExists(profileId, ctxt);
            return new WifiProfileAdto(profile, getLogic().getDefaultWifiProfile(), getAllowedActions(), false);
        }
    }

    /**
     * Used by get, update and delete, and for copyFromId lookups. A soft-deleted profile counts as
     * absent, so all of these answer 404 for it just as for an unknown id.
     */
    private WifiProfile getWifiProfileIfExists(long profileId, PssHibernateThreadContext ctxt) {
        WifiProfile profile = ctxt.db.wifiProfiles.get(profileId);
        if (profile == null || profile.isDeleted())
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        return profile;

    }

    /**
     * Builds an unsaved default profile. It passes null in place of the current default profile,
     * so no database context is opened.
     */
    @Path("/template")
    @GET
    public WifiProfileAdto getTemplateProfile() {
        WifiProfile profile = WifiProfile.createDefault();
        return new WifiProfileAdto(profile, null, getAllowedActions(), false);
    }

    @Path("/{profileId:\\d+}")
    @PUT
    @PssPermissionRequired(PssPermission.WIFI_PROFILES_EDIT)
    public WifiProfileAdto updateProfile(@PathParam("profileId") long profileId, WifiProfileAdto profileAdto) {
        validateWifiProfile(profileAdto);
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            WifiProfile profile = getWifiProfileIfExists(profileId, ctxt);
            // A deep copy taken through a JSON round trip before any change. auditDifference
            // compares it with the mutated entity, so it must be taken before
            // updateProfileFromAdto runs.
            WifiProfile copyProfile = gson.fromJson(gson.toJson(profile), WifiProfile.class);
            // Passing profileId lets a profile keep its own name. This check opens its own
            // read-only context, separate from ctxt.
            checkForDuplicateName(profileId, profileAdto.name);
            // Each network is checked before the entity is touched, so an SSID error stops the
            // request before any field changes.
            profileAdto.networks.forEach((n) -> validateWifiNetwork(n));
            updateProfileFromAdto(profile, profileAdto);
            setDefaultProfileIfRequired(profile, profileAdto);
            getLogic().auditLogic().auditDifference(copyProfile, profile, getAuditSession(),
                    AuditEntry.EventType.WIFI_PROFILE_UPDATED);
            ctxt.onCommit(() -> {
                fireConfigurationChanged(profile);
            });
            ctxt.commit();
            return new WifiProfileAdto(profile, getLogic().getDefaultWifiProfile(), getAllowedActions(), false);
        }
    }

    /**
     * A null id means a new profile, so any name match rejects it. Otherwise a match is allowed
     * only on the same id: if profile 6 is named "Lab", renaming profile 5 to "Lab" fails, while
     * saving profile 6 as "Lab" passes. The comparison is exact and case-sensitive.
     */
    private void checkForDuplicateName(Long id, String name) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            for (WifiProfile p : ctxt.db.wifiProfiles.findAll()) {
                if (p.getName().equals(name)) {
                    if (id == null || !id.equals(p.getId())) {
                        throw new PssWebApplicationException("networkProfileErrorDuplicateName");
                    }
                }
            }
        }
    }

    /**
     * The user-networks placeholder entry carries no SSID, so it is skipped. For other entries the
     * SSID must be 1 to 32 bytes, the 802.11 limit: an empty SSID gets a plain bad request, and a
     * 33-byte SSID gets the localized long-SSID error.
     */
    static void validateWifiNetwork(WifiNetworkAdto network) throws PssWebApplicationException {
        if (!network.isUserNetworksPlaceholder) {
            if (network.getSsidBytes() == null || network.getSsidBytes().length == 0) {
                throw badRequest("Empty network SSID not valid");
            }
            if (network.getSsidBytes().length > 32) {
                throw new PssWebApplicationException("networkProfileErrorLongSSID");
            }
        }
    }

    @Path("/{profileId:\\d+}")
    @DELETE
    @PssPermissionRequired(PssPermission.WIFI_PROFILES_EDIT)
    public void deleteProfile(@PathParam("profileId") long profileId) {
        Logic logic = getLogic();
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            WifiProfile profile = getWifiProfileIfExists(profileId, ctxt);
            // The current default profile cannot be deleted; another profile must become the
            // default first.
            if (ObjectUtil.areEqual(profile, logic.getDefaultWifiProfile())) {
                throw new PssWebApplicationException("settingsGroupNetworkProfileCantDeleteDefaultError");
            }
            if (!profile.isDeleted()) {
                // This is a soft delete: the row stays and gets a deletion timestamp. From then on
                // getWifiProfileIfExists treats it as missing.
                profile.setDeletionTimeStamp(new Date());
                // The version is bumped here just as an update bumps it in updateProfileFromAdto.
                profile.incrementGlobalVersion();
            }
            logic.log(AuditLog.event(getAuditSession(), AuditEntry.EventType.WIFI_PROFILE_DELETED,
                    String.format("Deleted WiFi profile \"%s\"", profile.getName())));
            ctxt.onCommit(() -> {
                fireConfigurationChanged(profile);
            });
            ctxt.commit();
        }
    }

    @POST
    @PssPermissionRequired({PssPermission.WIFI_PROFILES_EDIT, PssPermission.WIFI_PROFILE_IMPORT})
    public WifiProfileAdto createProfile(WifiProfileAdto profileAdto) {
        validateWifiProfile(profileAdto);
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            // A null id makes any existing profile with the same name a conflict.
            checkForDuplicateName(null, profileAdto.name);
            profileAdto.networks.forEach((n) -> validateWifiNetwork(n));
            WifiProfile profile = new WifiProfile();
            updateProfileFromAdto(profile, profileAdto);
            // The audit records the creation as a difference from null, so every field of the new
            // profile is compared against nothing.
            getLogic().auditLogic().auditDifference(null, profile, getAuditSession(),
                    AuditEntry.EventType.WIFI_PROFILE_CREATED);
            ctxt.db.wifiProfiles.save(profile);
            // This runs only after the profile has been saved. If isDefault is set, the new
            // profile becomes the default within the same transaction.
            setDefaultProfileIfRequired(profile, profileAdto);
            ctxt.onCommit(() -> {
                // The profile id used in the change notification is read after commit, when the
                // saved entity holds it.
                fireConfigurationChanged(profile);
            });
            ctxt.commit();
            return new WifiProfileAdto(profile, getLogic().getDefaultWifiProfile(), getAllowedActions(), false);
        }
    }

    /**
     * A missing body gives a bare 400. A name that trims to nothing, such as "   ", gives a 400
     * with a message.
     */
    private void validateWifiProfile(WifiProfileAdto profileAdto) {
        if (profileAdto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (StringUtil.trimToNull(profileAdto.name) == null) {
            throw badRequest("Wifi-profile name is empty");
        }
    }

    @GET
    public List<WifiProfileAdto> getProfileList() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The default profile is read once and shared by every DTO in the list.
            WifiProfile defaultProfile = getLogic().getDefaultWifiProfile();
            List<WifiProfileAdto> result = new ArrayList<WifiProfileAdto>();
            // Soft-deleted profiles are already left out by WifiProfileDao's findAll.
            for (WifiProfile profile : ctxt.db.wifiProfiles.findAll()) {
                result.add(new WifiProfileAdto(profile, defaultProfile, getAllowedActions(), false));
            }
            return result;
        }

    }

    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("export")
    @PssPermissionRequired({PssPermission.WIFI_PROFILE_EXPORT})
    public Response export(@FormParam("name") String name, @FormParam("id") Long id) {
        // The pattern puts hours, minutes and seconds first, then day, month and year, so a
        // 14:05:09 export gets a "140509-" prefix before the date digits.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        WifiProfile copyProfile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Unlike getWifiProfileIfExists, this lookup has no deletion check; it only rejects an
            // id with no row, and with a 400 rather than a 404.
            copyProfile = ctxt.db.wifiProfiles.get(id.longValue());
            if (copyProfile == null)
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        WifiProfileAdto adto = new WifiProfileAdto(copyProfile, null, getAllowedActions(), true);
        // The database id and per-user actions are cleared so they are not carried in the exported
        // file, and the purpose marker tags the JSON as an import file.
        adto.id = null;
        adto.allowedActions = null;
        adto._import_purpose = WifiProfileAdto.IMPORT_PURPOSE_TYPE;
        String fileName = "network-profile-" + StringUtil.toSafeFileName(name) + "-"
                + dateFormat.format(date) + ".json";
        // The body is the DTO as UTF-8 JSON. The audit template receives both the profile name and
        // the generated file name.
        return createFileDownloadResponseWithAuditTemplateAndParams(
                StringUtil.toUtf8(gson.toJson(adto)), fileName, AuditTemplateType.WIFI_PROFILE_EXPORTED, name, fileName);
    }

    /**
     * SSIDs are wrapped in ByteBuffer because its equals and hashCode compare content, which byte
     * arrays do not. Two entries whose SSID bytes both spell "abc" make the second add return
     * false and the request fail. Placeholders are skipped here, as in validateWifiNetwork, which
     * has already ensured non-null SSIDs.
     */
    private void updateProfileFromAdto(WifiProfile profile, WifiProfileAdto adto) {
        //reject duplicate SSIDs
        Set<ByteBuffer> occurringSsids = new HashSet<ByteBuffer>();
        for (WifiNetworkAdto networkAdto : adto.networks) {
            if (!networkAdto.isUserNetworksPlaceholder) {
                if (!occurringSsids.add(ByteBuffer.wrap(networkAdto.getSsidBytes()))) {
                    throw badRequest("Duplicate ssid " + networkAdto.ssid);
                }
            }
        }
        profile.setName(adto.name.trim());
        profile.setEnableLiveStreaming(adto.enableLiveStreaming);
        profile.setEnableWifiDownload(adto.enableWifiDownload);
        profile.setStreamingServerEnabled(adto.streamingServerEnabled);
        profile.setLteEnabled(adto.lteEnabled);
        // The overrides are parsed only to prove they are valid JSON; the result is discarded and
        // the raw string is stored. Any parse failure becomes a localized error carrying the
        // parser's message.
        if (adto.settingOverrides != null) {
            try {
                MetadataGsonBuilder.createWebApiGson(false).fromJson(adto.settingOverrides, Object.class);
            } catch (Throwable t) {
                throw new PssWebApplicationException("errorInvalidSettingsOverrides", t.getMessage());
            }
        }
        // An absent override is stored as an empty string, never null.
        profile.setSettingOverrides(adto.settingOverrides == null ? "" : adto.settingOverrides);
        if (adto.copyFromId != null) {
            // The source profile must exist and not be deleted, or the request fails with 404. A
            // new ArrayList holding the same element objects as adto.networks is passed together
            // with the source profile's plain networks.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                List<WifiNetworkBase> wifiNetworksCopy = getWifiProfileIfExists(adto.copyFromId, ctxt).getNetworks().stream()
                        .map(WifiNetworkWithBehaviour::getNetwork).collect(Collectors.toList());
                WiFiProfileUtility.copyWiFiNetworks(new ArrayList<>(adto.networks), wifiNetworksCopy);
            }
        }
        // The current networks are passed before setNetworks replaces them, so unchanged keys can
        // be carried over by SSID.
        List<WifiNetworkWithBehaviour> wifiNetworks = getNetworkListFromNetworkAdtoList(adto.networks, profile.getNetworks());
        profile.setNetworks(wifiNetworks);
        // The position is cleared first, so a request without a placeholder leaves none. Otherwise
        // it is set to the placeholder's index in the request list, which counts placeholders
        // while the stored list does not. For the request [A, placeholder, B], the stored networks
        // are [A, B] and the position is 1. Only the first placeholder is used, because of the
        // break.
        profile.setUserNetworkPosition(null);
        for (WifiNetworkAdto networkAdto : adto.networks) {
            if (!networkAdto.isUserNetworksPlaceholder) {
                continue;
            }
            profile.setUserNetworkPosition(adto.networks.indexOf(networkAdto));
            profile.getUserNetworkBehaviour().setStreamingEnabled(adto.userNetworkStreamingEnabled);
            profile.getUserNetworkBehaviour().setUploadEnabled(adto.userNetworkUploadEnabled);
            profile.getUserNetworkBehaviour().setDockingAllowed(adto.userNetworkDockingAllowed);
            profile.getUserNetworkBehaviour().setPss4StreamingEnabled(adto.userNetworkPss4StreamingEnabled);
            profile.getUserNetworkBehaviour().setPss4UploadEnabled(adto.userNetworkPss4UploadEnabled);
            profile.getUserNetworkBehaviour().setPss4DockingAllowed(adto.userNetworkPss4DockingAllowed);
            break;
        }
        // Every call bumps the version, even when no field changed.
        profile.incrementGlobalVersion();
    }

    /**
     * Returns a new list; a null input gives an empty list. Placeholders produce no entry. This
     * method may overwrite keyText on the DTOs it is given.
     */
    static List<WifiNetworkWithBehaviour> getNetworkListFromNetworkAdtoList(List<? extends WifiNetworkAdto> networkAdtoList, List<WifiNetworkWithBehaviour> currentNetworks) {
        List<WifiNetworkWithBehaviour> networkList = new ArrayList<WifiNetworkWithBehaviour>();
        if (networkAdtoList == null) {
            return networkList;
        }
        for (WifiNetworkAdto networkAdto : networkAdtoList) {
            if (networkAdto.isUserNetworksPlaceholder) {
                continue;
            }
            // The request is rejected when the SSID is missing, when security is null, or when a
            // new network with non-open security has no key. Existing networks may omit the key so
            // it can be carried over below.
            if (networkAdto.getSsidBytes() == null
                    || (networkAdto.security != WifiSecurity.open && networkAdto.keyText == null
                    && networkAdto.isNew)
                    || networkAdto.security == null) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            WifiNetworkWithBehaviour network = new WifiNetworkWithBehaviour(new WifiNetwork(),
                    new WifiNetworkBehaviour());
            network.getNetwork().setSsid(networkAdto.getSsidBytes());
            // The marker text, like an empty key, means "keep the current key". It is replaced by
            // the key of the existing network with the same SSID bytes. If none matches, the marker
            // is dropped and validation below rejects the missing key.
            if (StringUtil.isEmpty(networkAdto.keyText) || StringUtil.areEqual(networkAdto.keyText, "-(noChange)-")) {
                // Keys are carried over only for existing networks whose SSID bytes match exactly
                // under Arrays.equals; the first match wins.
                if (!networkAdto.isNew) {
                    //try to carry over existing key if not changed.
                    for (WifiNetworkWithBehaviour n : currentNetworks) {
                        if (java.util.Arrays.equals(n.getNetwork().getSsid(), network.getNetwork().getSsid())) {
                            networkAdto.keyText = n.getNetwork().getKeyText();
                            break;
                        }
                    }
                }
                if (StringUtil.areEqual(networkAdto.keyText, "-(noChange)-")) {
                    networkAdto.keyText = null;
                }
            }
            network.getNetwork().setSecurity(networkAdto.security);
            // WEP keys must be 10 or 26 hex characters, for 40-bit or 104-bit keys. For example,
            // "0123456789" has 10 hex characters and gives wep_40.
            if (networkAdto.security.equals(WifiSecurity.wep)) {
                if (networkAdto.keyText == null || (networkAdto.keyText.length() != 10 && networkAdto.keyText.length() != 26) || !StringUtil.isHex(networkAdto.keyText)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                network.getNetwork().setKeyText(networkAdto.keyText);
                if (networkAdto.keyText.length() == 10) {
                    network.getNetwork().setKeyType(WifiKeyType.wep_40);
                } else {
                    network.getNetwork().setKeyType(WifiKeyType.wep_104);
                }
            } else if (networkAdto.security.equals(WifiSecurity.wpa_psk) || networkAdto.security.equals(WifiSecurity.wpa2_psk)) {
                // WPA and WPA2 pre-shared keys are passphrases of 8 to 63 printable ASCII
                // characters, so a 7-character key gets a 400.
                if (networkAdto.keyText == null || networkAdto.keyText.length() < 8 || networkAdto.keyText.length() > 63 || !StringUtil.isPrintableAscii(networkAdto.keyText)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                network.getNetwork().setKeyText(networkAdto.keyText);
                network.getNetwork().setKeyType(WifiKeyType.passphrase);
            } else if (networkAdto.security == WifiSecurity.wpa2_peap_mschapv2) {
                // Both values are trimmed before WifiKey validates them. The password is stored as
                // keyText with key type none, and the identity is stored separately.
                String identity = StringUtil.trimToEmpty(networkAdto.identity);
                String keyText = StringUtil.trimToEmpty(networkAdto.keyText);
                if (!WifiKey.validateIdentity(identity) || !WifiKey.validatePassword(keyText)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                network.getNetwork().setAuthIdentity(identity);
                network.getNetwork().setKeyText(keyText);
                network.getNetwork().setKeyType(WifiKeyType.none);
            } else {
                // Open networks, and any other security value, keep no key.
                network.getNetwork().setKeyText(null);
                network.getNetwork().setKeyType(WifiKeyType.none);
            }
            // Without a threshold in the request, a fresh SignalThreshold is stored. Percent and
            // time are copied only when enabled, so a disabled threshold keeps the defaults of a
            // fresh object.
            SignalThreshold signalThreshold = new SignalThreshold();
            if (networkAdto.signalThreshold != null) {
                signalThreshold.setEnabled(networkAdto.signalThreshold.enabled);
                if (networkAdto.signalThreshold.enabled) {
                    signalThreshold.setSignal_percent(networkAdto.signalThreshold.signalPercent);
                    signalThreshold.setTime_s(networkAdto.signalThreshold.timeS);
                }
            }
            network.getNetwork().setSignalThreshold(signalThreshold);
            network.getNetwork().setHidden(networkAdto.isHidden);
            // Ignoring both the 2.4 GHz and 5 GHz bands would leave the network with no usable
            // band, so that combination is rejected.
            if (networkAdto.ignore24xxMhz && networkAdto.ignore5xxxMhz) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            network.getNetwork().setIgnore24xxMhz(networkAdto.ignore24xxMhz);
            network.getNetwork().setIgnore5xxxMhz(networkAdto.ignore5xxxMhz);
            network.getBehaviour().setStreamingEnabled(networkAdto.streamingEnabled);
            network.getBehaviour().setUploadEnabled(networkAdto.uploadEnabled);
            network.getBehaviour().setDockingAllowed(networkAdto.dockingAllowed);
            network.getBehaviour().setPss4DockingAllowed(networkAdto.pss4DockingAllowed);
            network.getBehaviour().setPss4StreamingEnabled(networkAdto.pss4StreamingEnabled);
            network.getBehaviour().setPss4UploadEnabled(networkAdto.pss4UploadEnabled);
            networkList.add(network);
        }
        return networkList;
    }

    private void setDefaultProfileIfRequired(WifiProfile profile, WifiProfileAdto profileAdto) {
        // The profile becomes the default if the request asks for it. If it is already the
        // default, the setter runs again with it. Clearing isDefault on the current default does
        // not unset it.
        if (profileAdto.isDefault || ObjectUtil.areEqual(profile, getLogic().getDefaultWifiProfile())) {
            getLogic().setDefaultWifiProfile(profile, getAuditSession());
        }
    }

    private void fireConfigurationChanged(WifiProfile profile) {
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.wifiProfilesUpdated = true;
        // Map.of rejects a null key, so this needs the profile's id. That is why callers invoke it
        // only from onCommit, after save.
        changes.updatedWifiProfiles = Map.of(profile.getId(), profile);
        getLogic().fireConfigurationChanged(changes);
    }

    private WifiProfileAllowedActions getAllowedActions() {
        // A new object is built from the current visit on each call, so getProfileList builds one
        // per profile.
        return new WifiProfileAllowedActions(getVisit());
    }

}
