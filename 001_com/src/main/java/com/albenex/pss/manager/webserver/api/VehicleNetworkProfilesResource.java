package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleWifiNetwork;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleWifiNetworkAdto;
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

/**
 * The vehicle network profiles of the settings pages: the network set-up (wireless radio, LAN,
 * IP cameras and Wi-Fi networks) that vehicles are given. Reached from SettingsResource, like the
 * Wi-Fi profiles it follows.
 */
@PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW)
public class VehicleNetworkProfilesResource extends PssSubResource {

    private static final Gson gson = MetadataGsonBuilder.createSimpleGson();

    /** Sent in place of a stored password or key; receiving it back keeps the stored value. */
    private static final String NO_CHANGE = "-(noChange)-";

    public VehicleNetworkProfilesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<VehicleNetworkProfileAdto> getProfileList() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VehicleNetworkProfile defaultProfile = getLogic().getDefaultVehicleNetworkProfile();
            List<VehicleNetworkProfileAdto> result = new ArrayList<>();
            for (VehicleNetworkProfile profile : ctxt.db.vehicleNetworkProfiles.getProfiles()) {
                result.add(new VehicleNetworkProfileAdto(profile, defaultProfile, getAllowedActions(), false));
            }
            return result;
        }
    }

    @Path("/{profileId:\\d+}")
    @GET
    public VehicleNetworkProfileAdto getProfile(@PathParam("profileId") long profileId) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VehicleNetworkProfile profile = getProfileIfExists(profileId, ctxt);
            return new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), false);
        }
    }

    @Path("/template")
    @GET
    public VehicleNetworkProfileAdto getTemplateProfile() {
        return new VehicleNetworkProfileAdto(VehicleNetworkProfile.create(), null, getAllowedActions(), false);
    }

    @POST
    @PssPermissionRequired({PssPermission.VEHICLE_NETWORK_PROFILES_EDIT, PssPermission.VEHICLE_NETWORK_PROFILE_IMPORT})
    public VehicleNetworkProfileAdto createProfile(VehicleNetworkProfileAdto adto) {
        validateProfile(adto);
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            checkForDuplicateName(null, adto.name, ctxt);
            VehicleNetworkProfile source = adto.copyFromId != null ? getProfileIfExists(adto.copyFromId, ctxt) : null;
            VehicleNetworkProfile profile = VehicleNetworkProfile.create();
            updateProfileFromAdto(profile, source, adto);
            getLogic().auditLogic().auditDifference(null, profile, getAuditSession(),
                    AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_CREATED);
            // Saved first so that a default profile refers to a persisted profile.
            ctxt.db.vehicleNetworkProfiles.save(profile);
            setDefaultProfileIfRequired(profile, adto);
            ctxt.onCommit(() -> fireConfigurationChanged(profile));
            ctxt.commit();
            return new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), false);
        }
    }

    @Path("/{profileId:\\d+}")
    @PUT
    @PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT)
    public VehicleNetworkProfileAdto updateProfile(@PathParam("profileId") long profileId, VehicleNetworkProfileAdto adto) {
        validateProfile(adto);
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            VehicleNetworkProfile profile = getProfileIfExists(profileId, ctxt);
            // A copy taken before the change, for the audit of what changed.
            VehicleNetworkProfile before = gson.fromJson(gson.toJson(profile), VehicleNetworkProfile.class);
            checkForDuplicateName(profileId, adto.name, ctxt);
            updateProfileFromAdto(profile, profile, adto);
            setDefaultProfileIfRequired(profile, adto);
            getLogic().auditLogic().auditDifference(before, profile, getAuditSession(),
                    AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_UPDATED);
            ctxt.onCommit(() -> fireConfigurationChanged(profile));
            ctxt.commit();
            return new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), false);
        }
    }

    @Path("/{profileId:\\d+}")
    @DELETE
    @PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT)
    public void deleteProfile(@PathParam("profileId") long profileId) {
        Logic logic = getLogic();
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            VehicleNetworkProfile profile = getProfileIfExists(profileId, ctxt);
            // The default profile can't be deleted; another must be made default first.
            if (ObjectUtil.areEqual(profile, logic.getDefaultVehicleNetworkProfile())) {
                throw new PssWebApplicationException("settingsGroupNetworkProfileCantDeleteDefaultError");
            }
            // Kept as a soft-deleted row, so vehicles that still name it can be told it's gone.
            profile.setDeletionTimeStamp(new Date());
            logic.log(AuditLog.event(getAuditSession(), AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_DELETED,
                    String.format("Deleted vehicle network profile \"%s\"", profile.getName())));
            ctxt.onCommit(() -> fireConfigurationChanged(profile));
            ctxt.commit();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("export")
    @PssPermissionRequired({PssPermission.VEHICLE_NETWORK_PROFILE_EXPORT})
    public Response export(@FormParam("name") String name, @FormParam("id") Long id) {
        if (id == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        VehicleNetworkProfileAdto adto;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VehicleNetworkProfile profile = ctxt.db.vehicleNetworkProfiles.get(id.longValue());
            if (profile == null) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            adto = new VehicleNetworkProfileAdto(profile, null, getAllowedActions(), true);
        }
        // An imported file always creates a new profile and carries no rights of this session.
        adto.id = null;
        adto.allowedActions = null;
        adto.isDefault = false;
        adto._import_purpose = VehicleNetworkProfileAdto.IMPORT_PURPOSE_TYPE;
        String fileName = "vehicle-network-profile-" + StringUtil.toSafeFileName(name) + "-"
                + dateFormat.format(new Date()) + ".json";
        return createFileDownloadResponseWithAuditTemplateAndParams(
                StringUtil.toUtf8(gson.toJson(adto)), fileName, AuditTemplateType.VEHICLE_NETWORK_PROFILE_EXPORTED, name, fileName);
    }

    private VehicleNetworkProfile getProfileIfExists(long profileId, PssHibernateThreadContext ctxt) {
        VehicleNetworkProfile profile = ctxt.db.vehicleNetworkProfiles.get(profileId);
        if (profile == null || profile.isDeleted()) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return profile;
    }

    private void validateProfile(VehicleNetworkProfileAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (StringUtil.trimToNull(adto.name) == null) {
            throw badRequest("Vehicle network profile name is empty");
        }
        if (adto.wirelessRadioType == null) {
            throw badRequest("Vehicle network profile wireless radio type is missing");
        }
    }

    private void checkForDuplicateName(Long id, String name, PssHibernateThreadContext ctxt) {
        VehicleNetworkProfile existing = ctxt.db.vehicleNetworkProfiles.findByName(name.trim());
        if (existing != null && (id == null || !id.equals(existing.getId()))) {
            throw new PssWebApplicationException("networkProfileErrorDuplicateName");
        }
    }

    /**
     * Passwords and keys sent back masked keep the values of current (the profile itself, or the
     * one a new profile is copied from).
     */
    private void updateProfileFromAdto(VehicleNetworkProfile profile, VehicleNetworkProfile current, VehicleNetworkProfileAdto adto) {
        profile.setName(adto.name.trim());
        profile.setWirelessRadioType(adto.wirelessRadioType);
        profile.setWirelessRadioIPAddress(adto.wirelessRadioIPAddress);
        profile.setWirelessRadioUsername(adto.wirelessRadioUsername);
        profile.setWirelessRadioPassword(keep(adto.wirelessRadioPassword, current == null ? null : current.getWirelessRadioPassword()));
        profile.setLanDhcpEnabled(adto.lanDhcpEnabled);
        profile.setLanIPAddress(adto.lanIPAddress);
        profile.setLanGateway(adto.lanGateway);
        profile.setLanNetworkMask(adto.lanNetworkMask);
        profile.setIpCamera1Enabled(adto.ipCamera1Enabled);
        profile.setIpCamera1IpAddress(StringUtil.trimToEmpty(adto.ipCamera1Address));
        profile.setIpCamera1Username(StringUtil.trimToEmpty(adto.ipCamera1UserName));
        profile.setIpCamera1Password(StringUtil.trimToEmpty(keep(adto.ipCamera1Password, current == null ? null : current.getIpCamera1Password())));
        if (adto.ipCamera1StreamPort != null) {
            profile.setIpCamera1StreamPort(adto.ipCamera1StreamPort);
        }
        profile.setIpCamera1StreamUri(StringUtil.trimToEmpty(adto.ipCamera1StreamUri));
        profile.setIpCamera2Enabled(adto.ipCamera2Enabled);
        profile.setIpCamera2IpAddress(StringUtil.trimToEmpty(adto.ipCamera2Address));
        profile.setIpCamera2Username(StringUtil.trimToEmpty(adto.ipCamera2UserName));
        profile.setIpCamera2Password(StringUtil.trimToEmpty(keep(adto.ipCamera2Password, current == null ? null : current.getIpCamera2Password())));
        if (adto.ipCamera2StreamPort != null) {
            profile.setIpCamera2StreamPort(adto.ipCamera2StreamPort);
        }
        profile.setIpCamera2StreamUri(StringUtil.trimToEmpty(adto.ipCamera2StreamUri));
        profile.setNetworks(getNetworks(adto.networks, current == null ? List.of() : current.getNetworks()));
    }

    private static String keep(String sent, String stored) {
        return StringUtil.areEqual(sent, NO_CHANGE) ? stored : sent;
    }

    /**
     * The networks as sent: SSIDs 1 to 32 bytes and not repeated; a masked or missing key of a
     * network that isn't new keeps the key stored for the same SSID; a key must be a WPA
     * passphrase (8 to 63 printable ASCII characters), no key means an open network.
     */
    private static List<VehicleWifiNetwork> getNetworks(List<VehicleWifiNetworkAdto> adtos, List<VehicleWifiNetwork> currentNetworks) {
        List<VehicleWifiNetwork> networks = new ArrayList<>();
        if (adtos == null) {
            return networks;
        }
        Set<ByteBuffer> ssids = new HashSet<>();
        for (VehicleWifiNetworkAdto adto : adtos) {
            byte[] ssid = adto.getSsidBytes();
            if (ssid == null || ssid.length == 0) {
                throw badRequest("Empty network SSID not valid");
            }
            if (ssid.length > 32) {
                throw new PssWebApplicationException("networkProfileErrorLongSSID");
            }
            if (!ssids.add(ByteBuffer.wrap(ssid))) {
                throw badRequest("Duplicate ssid " + adto.ssid);
            }
            String keyText = adto.keyText;
            if (StringUtil.isEmpty(keyText) || StringUtil.areEqual(keyText, NO_CHANGE)) {
                keyText = null;
                if (!adto.isNew) {
                    for (VehicleWifiNetwork n : currentNetworks) {
                        if (java.util.Arrays.equals(n.getSsid(), ssid)) {
                            keyText = n.getKeyText();
                            break;
                        }
                    }
                }
            }
            VehicleWifiNetwork network = new VehicleWifiNetwork();
            network.setSsid(ssid);
            network.setHidden(adto.isHidden);
            if (keyText != null) {
                if (keyText.length() < 8 || keyText.length() > 63 || !StringUtil.isPrintableAscii(keyText)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                network.setKeyText(keyText);
                network.setKeyType(WifiKeyType.passphrase);
            } else {
                network.setKeyText(null);
                network.setKeyType(WifiKeyType.none);
            }
            networks.add(network);
        }
        return networks;
    }

    private void setDefaultProfileIfRequired(VehicleNetworkProfile profile, VehicleNetworkProfileAdto adto) {
        // Also re-applied when the profile already is the default, so the stored default refers to
        // the edited instance.
        if (adto.isDefault || ObjectUtil.areEqual(profile, getLogic().getDefaultVehicleNetworkProfile())) {
            getLogic().setDefaultVehicleNetworkProfile(profile, getAuditSession());
        }
    }

    private void fireConfigurationChanged(VehicleNetworkProfile profile) {
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.vehicleNetworkProfilesUpdated = true;
        changes.updatedVehicleNetworkProfiles = Map.of(profile.getId(), profile);
        getLogic().fireConfigurationChanged(changes);
    }

    private VehicleNetworkProfileAllowedActions getAllowedActions() {
        return new VehicleNetworkProfileAllowedActions(getVisit());
    }
}
