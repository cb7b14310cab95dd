/*
 * Handles the device bootstrap and provisioning endpoints. The recorder QR endpoint packs WiFi
 * credentials, the device-facing server address and a newly created bootstrap API key into a
 * binary payload, which it returns Base64-encoded. Other endpoints pre-assign a device by serial
 * number to an operator with a WiFi profile, return assignment and default vehicle options using
 * disconnected capabilities for a device type, and build mobile-app provisioning QR content: JSON
 * for proximity mode, or a one-shot URI for client-certificate mode. M500 vehicles are created
 * singly or, for M500E, as a batch that is fully validated before any vehicle is created. Database
 * lookups run in short-lived contexts closed by try-with-resources, and the batch path commits
 * once after every vehicle is initialised.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.AssignDeviceIntent;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLicenceException;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DisconnectedDeviceCapabilities;
import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.AlbenexQRCodeBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceBootstrapProvisioningQrCodeResponse;
import com.albenex.pss.manager.webserver.api.dto.DeviceBootstrapQrCodeRequest;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAllowedConfigurations;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.MobileAppProvisioningSetupRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.MobileAppSupportAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileNameAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Class-level permission list of recorder view permissions; every endpoint below also declares its
 * own PssPermissionRequired annotation.
 */
@PssPermissionRequired({
        PssPermission.RECORDER_VIEW_ALL_ASSIGNED,
        PssPermission.RECORDER_VIEW_OWN,
        PssPermission.RECORDER_VIEW_SUPERVISED,
        PssPermission.RECORDER_VIEW_UNASSIGNED
})
public class DeviceBootstrapResource extends PssSubResource {
    // Used only to log the QR build failure and the estate BLE key failure.
    private static final Log LOG = Log.makeLog();

    // All logic, visit and settings access goes through the context held by the base sub-resource.
    public DeviceBootstrapResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @Path("pss3/qrcode")
    @POST
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public DeviceBootstrapProvisioningQrCodeResponse getPss3ProvisioningQrCode(
            DeviceBootstrapQrCodeRequest data) {
        // A caller without RECORDER_CONFIGURE_WITH_QR_CODE counts as anonymous on this public
        // endpoint. Anonymous callers get 403 unless the settings enable the QR code bootstrap
        // screen.
        boolean anonymous = getVisit().hasPermission(PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE) == false;
        if (anonymous == true && getLogic().getSettings().getShowQrCodeBootstrapScreen() == false) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // The SSID is handled as raw bytes so that names which are not valid text can still be
        // matched and encoded. When ssidBytes is present it wins over the text form; otherwise the
        // text is UTF-8 encoded, so "café" becomes 5 bytes.
        byte[] ssid;
        if (data == null) {
            throw noData();
        } else if (StringUtil.isEmpty(data.serial)) {
            throw badRequest("serial not specified");
        } else if (StringUtil.isEmpty(data.ssid) && data.ssidBytes == null) {
            throw badRequest("ssid not specified");
        } else {
            ssid = (data.ssidBytes != null)
                    ? data.ssidBytes
                    : data.ssid.getBytes(StandardCharsets.UTF_8);
        }

        // A profile id replaces any security, identity and key text sent in the request with
        // stored values, so the client need not know the network secret. Using it requires
        // WIFI_PROFILES_VIEW.
        if (data.wifiProfileId != null) {
            if (hasPermission(PssPermission.WIFI_PROFILES_VIEW) == false) {
                throw badRequest("no permission to use wifi profile id");
            }
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                // Any negative id (for example -1) selects the authenticated user's own WiFi
                // network list rather than a profile.
                if (data.wifiProfileId < 0) {
                    /* Use the configuration for this user from the WiFi network list */
                    PssUserOrGroup pssUser = ctxt.db.pssUsersAndGroups.getById(
                            this.getAuthenticatedUser().getId(), true);
                    if (pssUser == null) {
                        throw badRequest("invalid wifi user");
                    }
                    boolean foundUserSsid = false;
                    for (WifiNetworkWithStaticIp network : pssUser.getWifiNetworks()) {
                        // SSIDs are compared byte for byte, and the first matching network
                        // supplies the credentials.
                        if (Arrays.equals(ssid, network.getWifiNetwork().getSsid())) {
                            data.security = network.getWifiNetwork().getSecurity();
                            data.identity = network.getWifiNetwork().getAuthIdentity();
                            data.keyText = network.getWifiNetwork().getKeyText();
                            foundUserSsid = true;
                            break;
                        }
                    }
                    if (foundUserSsid == false) {
                        throw badRequest("network not found for user");
                    }
                } else {
                    // A non-negative id is looked up as a WiFi profile. The first network in it
                    // whose SSID bytes match is used, and no match gives 400.
                    WifiProfile wifiProfile = ctxt.db.wifiProfiles.get(data.wifiProfileId);
                    if (wifiProfile == null) {
                        throw badRequest("invalid wifi profile id");
                    }
                    WifiNetworkWithBehaviour network = wifiProfile.getNetworks().stream()
                            .filter(n -> Arrays.equals(n.getNetwork().getSsid(), ssid))
                            .findFirst().orElse(null);
                    if (network == null) {
                        throw badRequest("network not found in profile");
                    }
                    data.security = network.getNetwork().getSecurity();
                    data.identity = network.getNetwork().getAuthIdentity();
                    data.keyText = network.getNetwork().getKeyText();
                }
            }
        }

        // Applies both to credentials from the request and to those loaded above; null or anything
        // outside WifiSecurity.VALID is rejected.
        if (data.security == null || Arrays.asList(WifiSecurity.VALID).contains(data.security) == false) {
            throw badRequest("invalid wifi security");
        }

        try {
            // Checks that key text and identity have the form the chosen security needs. The error
            // message echoes the required format reported by the exception.
            WifiKey.validate(data.security, data.keyText, data.identity);
        } catch (WifiKey.WifiKeyParseException e) {
            throw badRequest(
                    String.format("%s security requires auth in the form of %s", data.security,
                            e.getRequiredFormat()));
        }

        // The device-facing public address, or its fallback, is parsed into the host, port and SSL
        // flag written into the code.
        final SettingsController settings = getLogic().getSettings();
        final VdsSettings vdsSettings = settings.vdsSettings();
        final WebServerConfig webServerConfig = vdsSettings.getWebServerConfig();
        final PublicAddressConfig publicAddressConfig = webServerConfig.getDevicePublicAddressOrFallback();
        final ServerAddress publicServerAddress = publicAddressConfig.parse();

        // The bootstrap key is tied to the request serial and the current silo and recorded in the
        // audit session. Its key and secret travel inside the QR code.
        ApiKey bootstrapKey = getLogic().deviceLogic()
                .createBootstrapApiKey(data.serial, getCurrentSilo(), this.getAuditSession());

        // The order of the put calls defines the payload layout: SSID, security, auth, agent
        // flags, basestation id or host, port, API key, secret, then an optional identity.
        // Reordering them changes the bytes produced.
        final AlbenexQRCodeBuilder code = new AlbenexQRCodeBuilder();
        try {
            code.putBytes(ssid);
            code.putWifiSecurity(data.security);
            code.putWifiAuth(data.security, data.keyText);
            // The second flag is true when the public address is not marked network reachable.
            code.putAgentFlags(publicServerAddress.useSsl, !publicAddressConfig.isNetworkReachable());
            // When the builder reports useBasestationId, the local basestation's random id is
            // written in place of the host string.
            if (code.useBasestationId()) {
                code.putInt(Basestation.LOCAL.getRandomId());
            } else {
                code.putString(publicServerAddress.host);
            }
            // The port is written as a 16-bit signed value. Ports above 32767 keep their low 16
            // bits but read as negative, so 50000 becomes -15536.
            code.putShort((short) publicServerAddress.port);
            code.putString(bootstrapKey.getKey());
            code.putString(bootstrapKey.getSecret());
            // Only PEAP-MSCHAPv2 carries an identity, so it is appended last for that security
            // type alone.
            if (data.security == WifiSecurity.wpa2_peap_mschapv2) {
                code.putString(data.identity);
            }
        } catch (IOException e) {
            LOG.error(e, "failed to build QR code");
            throw badRequest(e.getMessage());
        }

        DeviceBootstrapProvisioningQrCodeResponse response = new DeviceBootstrapProvisioningQrCodeResponse();
        // The response carries the raw builder bytes as standard Base64, not as readable text.
        response.qrcode = Base64.getEncoder().encodeToString(code.toBytes());

        return response;
    }

    /**
     * Pre-assigns a device.
     */
    @Path("preassign")
    @POST
    @PssPermissionRequired(PssPermission.RECORDER_PRE_ASSIGN)
    public Response preAssignDevice(DeviceResource.AssignOperatorAdto data)
            {
        // The order of checks fixes which error a client sees first: a missing serial, then a
        // missing operator name, then serial lookup problems.
        String serialNumber = data.serialNumber;
        String operatorName = data.operator == null ? null : data.operator.name;
        DeviceController dc;
        boolean newDevice = false;

        if (serialNumber == null) {
            throw new PssWebApplicationException("errorPreAssignInvalidSerial");
        }

        if (StringUtil.isEmpty(operatorName)) {
            throw new PssWebApplicationException("errorUnknownUser");
        }

        // More than one controller for a serial is an error. Exactly one is reused, and none means
        // a new controller is built from the DID derived from the serial.
        List<DeviceController> controllers = getLogic().deviceLogic().findControllersForSerial(serialNumber);
        if (controllers.size() > 1) {
            throw new PssWebApplicationException("errorPreAssignDuplicateSerial");
        } else if (controllers.size() == 1) {
            dc = controllers.get(0);
        } else {
            // A serial that yields no DID is reported with the same invalid-serial error as a null
            // serial.
            String did = SerialNumberUtil.getAlbenexDidFromSerialNumber(serialNumber);
            if (did == null) {
                throw new PssWebApplicationException("errorPreAssignInvalidSerial");
            }
            newDevice = true;

            /*
             * We will either create a new device-controller or return an active
             * device-controller, so we can allocate it to the current silo.
             */
            dc = getLogic().deviceLogic().findOrAddDeviceController(did);
            // A newly found or created controller is placed in the caller's current silo before
            // any permission checks run.
            dc.setSilo(getCurrentSilo());
        }

        dc.getDevice();

        // The licence intent is a resource closed when this block exits, whether by return or
        // exception. A null intent means no assign licence is available.
        try (AssignDeviceIntent adi = getLogic().deviceLogic().getLicenceManager().tryGetLicenceToAssignDevice(dc)) {
            if (adi == null) {
                throw new PssWebApplicationException("errorDeviceNoAssignLicence");
            }

            // newDevice tells the allowed-actions check whether the controller was just created by
            // this request.
            DeviceAllowedActions allowedActions = new DeviceAllowedActions(dc, getVisit(), newDevice);

            if (allowedActions.isVisible() == false) {
                throw new PssWebApplicationException("errorPreAssignDeviceUnavailable");
            }

            // A device that can already be assigned directly is rejected, so pre-assignment only
            // reaches devices that cannot be assigned now.
            if (dc.isAssignableIgnoringAllocation(null)) {
                throw new PssWebApplicationException("errorPreAssignDeviceAssignable");
            }

            // Clearing a forgotten device's leftover operator first keeps the already-assigned
            // check below from rejecting it.
            if (dc.isForgotten()) {
                /* Clear any assignment left on a forgotten device */
                dc.forceUnassignOperator();
            }

            if (dc.getAssignedOperator() != null) {
                throw new PssWebApplicationException("errorPreAssignDeviceAlreadyAssigned");
            }

            if (dc.isPreAssigned()) {
                throw new PssWebApplicationException("errorPreAssignDeviceAlreadyPreAssigned");
            }

            // The operator name is resolved as a USER, never a group, within what the allowed
            // actions permit.
            PssUserOrGroup operator = DeviceResource.getDeviceAssignOperator(getLogic(), this, allowedActions,
                    new UserNameAdto(null, PssUserOrGroup.PssUserType.USER, operatorName, null, null));

            if (operator == null) {
                throw new PssWebApplicationException("errorUnknownUser", operatorName);
            }

            // The WiFi profile is checked only after device and operator checks pass, and it must
            // exist in the database.
            if (data.wifiProfileId == null) {
                throw new PssWebApplicationException("errorNetworkProfileRequired");
            }

            WifiProfile wifiProfile;
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                wifiProfile = ctxt.db.wifiProfiles.get(data.wifiProfileId);

                if (wifiProfile == null) {
                    throw new PssWebApplicationException("errorNetworkProfileInvalid");
                }
            }

            // Returning a null Response makes JAX-RS answer 204 No Content.
            getLogic().deviceLogic().preAssignDevice(dc, operator, wifiProfile, data.assignmentMode, getAuditSession());
            return null;
        }
    }

    @GET
    @Path("assignOptions")
    @PssPermissionRequired({
            PssPermission.RECORDER_ASSIGN_ALL,
            PssPermission.RECORDER_ASSIGN_OWN,
            PssPermission.RECORDER_ASSIGN_SUPERVISED
    })
    public AssignDeviceOptionsAdto getPreAssignOptions() {
        // No device exists yet, so options come from disconnected capabilities for the VT_100
        // type.
        DeviceCapabilities device = new DisconnectedDeviceCapabilities(AuditDeviceType.VT_100);
        return DeviceResource.getAssignOptions(this, device, false);
    }

    @GET
    @Path("defaultVehicleConfiguration")
    @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
    public VehicleConfigurationAdto getDefaultVehicleConfiguration(@QueryParam("deviceType") AuditDeviceType deviceType) {
        // Rejects a missing type and any type whose isVehicle() is false before capabilities are
        // built.
        if (deviceType == null) {
            throw badRequest("Device type cannot be null");
        }
        if (deviceType.isVehicle() == false) {
            throw badRequest("Device type is not a vehicle");
        }
        Logic logic = getLogic();

        DeviceCapabilities capabilities = new DisconnectedDeviceCapabilities(deviceType);
        DeviceLogic.VehicleProfileOptions options = logic.deviceLogic().getVehicleProfileOptions(capabilities);
        // The default device profile is chosen without a user, using only the family of the
        // requested type.
        DeviceProfile defaultDeviceProfile = logic.deviceLogic().selectDefaultProfile(null, capabilities.getFamily(), false);
        VehicleNetworkProfile defaultVehicleNetworkProfile = logic.getDefaultVehicleNetworkProfile();

        return new VehicleConfigurationAdto(
                null,
                true,
                options.deviceProfiles,
                DeviceProfileNameAdto.fromProfile(defaultDeviceProfile),
                options.vehicleNetworkProfiles,
                VehicleNetworkProfileNameAdto.fromProfile(defaultVehicleNetworkProfile));
    }

    @Path("mobileApp/provision-options")
    @GET
    @PssPermissionRequired({
            PssPermission.MOBILE_APP_PROVISION_SELF,
            PssPermission.MOBILE_APP_PROVISION_SUPERVISED,
            PssPermission.MOBILE_APP_PROVISION_ALL
    })
    public MobileAppSupportAdto getMobileAppProvisionOptions() {
        // Also reused by the QR endpoint below to validate requested app types and auth modes and
        // to find default auth modes.
        return DeviceProfileAllowedConfigurations.createMobileAppAllowedOptions(getLogic().getSettings().getMobileAppSettings());
    }

    // Holder whose fields become the JSON QR content for proximity mode, serialised with the web
    // API Gson.
    private static class ProximityModeQrCodeProvisioningData {
        public String uniqueUserId;
        public String estateBleKey;
        public String bdAddr;
    }

    @Path("companionApp/qrcode")
    @POST
    @PssPermissionRequired({
        PssPermission.MOBILE_APP_PROVISION_SELF,
        PssPermission.MOBILE_APP_PROVISION_SUPERVISED,
        PssPermission.MOBILE_APP_PROVISION_ALL
    })
    public DeviceBootstrapProvisioningQrCodeResponse getMobileAppProvisioningQrCode(
            MobileAppProvisioningSetupRequestAdto data) {

        // With no request body or no operator, the logged-in user is the operator. A named
        // operator must resolve to a user, since groups are rejected.
        final PssUserOrGroup operator;
        if (data == null || data.operator == null) {
            operator = getLoggedInPssUser();
        } else {
            operator = sanitizeUserFromDto(data.operator, /*allowGroups*/ false, "errorOperatorIsGroup");
        }

        if (operator == null) {
            throw badRequest("operator not specified");
        }

        // A caller who may not provision an app for this operator gets 403.
        PssUserOrGroupAllowedActions allowedActions = PssUserOrGroupAllowedActions.of(getVisit(), operator,
                PssOptionalFeature.hasSilos(), PssRole.MAX_ASSIGNMENT_TIER, false, false);
        if (!allowedActions.canProvisionMobileApp()) {
            throw new ForbiddenException();
        }

        DeviceBootstrapProvisioningQrCodeResponse response = new DeviceBootstrapProvisioningQrCodeResponse();

        MobileAppSupportAdto provisionOptions = this.getMobileAppProvisionOptions();

        // From here on, conditions that are not caller errors are reported through errorCode in a
        // normal response rather than as exceptions.
        MobileAppAllowedActions mobileAppAllowedActions = createMobileAppAllowedActions(this, operator);
        if (!mobileAppAllowedActions.canUseMobileApp()) {
            response.errorCode = "mobileAppNoPermission";
            return response;
        }

        final MobileAppType mobileAppType;
        final MobileAppAuthMode mobileAppAuthMode;
        // With no app type given, the app enabled in the operator's default VB_400 profile is
        // used. NONE, or no profile at all, yields mobileAppNotEnabled.
        if (data == null || data.mobileAppType == null) {
            /*
             * If the mobile app type is not provided, default to the value of
             * mobileAppEnabled in the default device profile.
             */
            DeviceProfile defaultProfile = getLogic().deviceLogic()
                    .selectDefaultProfile(operator, DeviceProfileFamily.VB_400, false);

            /*
             * The configured app is not checked against <code>provisionOptions</code>.
             */
            if (defaultProfile == null || defaultProfile.getPssxConfigOrDefault().mobileAppEnabled == MobileAppType.NONE) {
                response.errorCode = "mobileAppNotEnabled";
                return response;
            }
            mobileAppType = defaultProfile.getPssxConfigOrDefault().mobileAppEnabled;
            // The auth mode is the default for that app in the VB_400 allowed options.
            mobileAppAuthMode = provisionOptions.get(DeviceProfileFamily.VB_400).get(mobileAppType)
                    .getDefaultAuthMode();
            // This licence check sits in the defaulting branch; an explicitly requested type is
            // checked against provisionOptions instead.
            if (mobileAppType == MobileAppType.COMPANION_APP && !mobileAppAllowedActions.canUseCompanionApp()) {
                response.errorCode = "mobileAppNotLicensed";
                return response;
            }
        } else {
            // An explicit type must be offered in provisionOptions and must come with an auth mode
            // that those options allow for that app.
            if (provisionOptions.containsApp(data.mobileAppType) == false) {
                throw badRequest("Invalid mobile app type for provisioning");
            }
            mobileAppType = data.mobileAppType;

            if (data.authMode == null) {
                throw badRequest("Missing mobile app auth mode for provisioning");
            }
            if (provisionOptions.containsAuthMode(mobileAppType, data.authMode) == false) {
                throw badRequest("Invalid app auth mode for provisioning");
            }
            mobileAppAuthMode = data.authMode;
        }

        response.mobileAppType = mobileAppType;
        response.authMode = mobileAppAuthMode;

        // Proximity content is JSON with the operator name hash and estate BLE key, both Base64,
        // plus the operator's BLE address, which is created if absent. On a key failure, qrcode
        // stays unset and errorCode is mobileAppKeyFailure.
        if (response.authMode == MobileAppAuthMode.PROXIMITY) {
            try {
                ProximityModeQrCodeProvisioningData provisioningData = new ProximityModeQrCodeProvisioningData();
                provisioningData.uniqueUserId = StringUtil.toBase64(getLogic().companionAppLogic()
                        .getOperatorNameHash(operator));
                provisioningData.estateBleKey = StringUtil.toBase64(
                        getLogic().certificateLogic().bleKeyLogic().getEstateBleKey());
                provisioningData.bdAddr = getLogic().deviceLogic()
                    .btPairingDbLogic().getOrCreateBleAddressForUser(operator);
                Gson gson = MetadataGsonBuilder.createWebApiGson(false);
                response.qrcode = gson.toJson(provisioningData);
            } catch (GeneralSecurityException | ScrambleKeyMissingException | EncryptionKeyException e) {
                LOG.error(e, "failed to retrieve estate BLE key");
                response.errorCode = "mobileAppKeyFailure";
            }
        } else if (response.authMode == MobileAppAuthMode.CLIENT_CERTIFICATE) {
            String provisioningOneShotId = getLogic().companionAppLogic()
                    .createProvisioningOneShotId(operator, getAuditSession());
            response.qrcode = getLogic().getWebServerController()
                    .getDeviceServerUri("/api/external/companion/provision/" + provisioningOneShotId);
        }
        return response;
    }

    // Static so other resources can share it; a null operator throws IllegalArgumentException
    // rather than returning a result.
    static public MobileAppAllowedActions createMobileAppAllowedActions(PssResource resource, PssUserOrGroup operator) {
        if (operator == null) {
            throw new IllegalArgumentException("Should only be called for non-null Users/Groups");
        }
        return MobileAppAllowedActions.of(resource.getLogic(), operator);
    }

    /**
     * Creates an M500
     */
    @Path("m500")
    @POST
    @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
    public DeviceAdto createM500(VehicleConfigurationAdto createRequest) {
        // Validation, a name of at most 40 characters, and name uniqueness among active devices
        // are all checked before any lookup or creation.
        DeviceResource.validateVehicleConfigurationAdto(createRequest, true);

        Logic logic = getLogic();
        validateMandatoryStringField(createRequest.vehicleName, "name", 40);
        if (logic.deviceLogic().hasActiveDeviceWithName(createRequest.vehicleName)) {
            throw new PssWebApplicationException("createVehicleDuplicateName", createRequest.vehicleName);
        }

        PssUserOrGroup operator;
        PssUserOrGroup defaultOwner;
        DeviceProfile deviceProfile;
        VehicleNetworkProfile vehicleNetworkProfile;

        // Operator, owner and profiles are resolved in a read-only context that is closed before
        // the device is initialised.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            operator = DeviceResource.getVehicleAssignOperator(logic, this, createRequest.operator);
            defaultOwner = DeviceResource.getVehicleDefaultOwner(logic, this, createRequest.defaultOwner);
            deviceProfile = getDeviceProfile(ctxt, createRequest, DeviceProfileFamily.M500);
            vehicleNetworkProfile = getVehicleNetworkProfile(ctxt, createRequest);
        }

        // Running out of licences during initialisation becomes the M500 licence error for the
        // client.
        try {
            DeviceController device = logic.deviceLogic().initialiseM500(createRequest.vehicleName, "", deviceProfile,
                    vehicleNetworkProfile, operator, defaultOwner, this.getAuditSession());

            DeviceAllowedActions allowedActions = new DeviceAllowedActions(device, getVisit(), false);

            // The third argument is true when the caller has no current silo.
            return DeviceAdto.create(device, true, getCurrentSilo() == null, getClientBundle(), allowedActions.asString(),
                    null);
        } catch (DeviceLicenceException e) {
            throw new PssWebApplicationException("errorDeviceConfigureNoMoreLicencesM500");
        }
    }
    
    /**
     * Creates a batch of M500E vehicles
     */
    @Path("m500e")
    @POST
    @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
    public List<DeviceAdto> createM500E(List<VehicleConfigurationAdto> newVehicles) {
        // A null or empty list is rejected before any validation.
        if (newVehicles == null || newVehicles.isEmpty()) {
            throw noData();
        }
        Logic logic = getLogic();
        List<DeviceAdto> deviceAdtos = new ArrayList<>();
        List<String> invalidNames = new ArrayList<>();

        // Every entry is validated first, and all duplicate names are gathered so one error can
        // list them together. For example, with [A, B] where B already exists, the error names B
        // and no vehicle is created.
        for (VehicleConfigurationAdto newVehicle : newVehicles) {
            DeviceResource.validateVehicleConfigurationAdto(newVehicle, true);
            validateMandatoryStringField(newVehicle.vehicleName, "name", 40);
            if (logic.deviceLogic().hasActiveDeviceWithName(newVehicle.vehicleName)) {
                invalidNames.add(newVehicle.vehicleName);
            }
        }

        if (invalidNames.isEmpty() == false) {
            throw new PssWebApplicationException("createVehicleDuplicateName", invalidNames.toArray());
        }

       // The licence count is checked against the whole batch size before any vehicle is
       // initialised.
       if (logic.deviceLogic().getLicenceManager().haveEnoughLicensesByDeviceType(AuditDeviceType.M500E, newVehicles.size()) == false) {
            throw new PssWebApplicationException("errorDeviceConfigureNoMoreLicencesM500");
        }
           
        // All vehicles are created in one writable context, and commit runs only after the loop
        // completes. An exception thrown inside the loop leaves the method before commit.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            for (VehicleConfigurationAdto vehicleConfigurationAdto : newVehicles) {
                PssUserOrGroup defaultOwner = DeviceResource.getVehicleDefaultOwner(logic, this, vehicleConfigurationAdto.defaultOwner);
                PssUserOrGroup operator = DeviceResource.getVehicleAssignOperator(logic, this, vehicleConfigurationAdto.operator);
                DeviceProfile deviceProfile = getDeviceProfile(ctxt, vehicleConfigurationAdto, DeviceProfileFamily.M500E);
                VehicleNetworkProfile vehicleNetworkProfile = getVehicleNetworkProfile(ctxt, vehicleConfigurationAdto);

                try {
                    DeviceController device = logic.deviceLogic().initialiseM500E(vehicleConfigurationAdto.vehicleName, "", deviceProfile, vehicleNetworkProfile,
                            operator, defaultOwner, this.getAuditSession());

                    DeviceAllowedActions allowedActions = new DeviceAllowedActions(device, getVisit(), false);
                    deviceAdtos.add(DeviceAdto.create(device, true, getCurrentSilo() == null, getClientBundle(), allowedActions.asString(),
                            null));

                } catch (DeviceLicenceException e) {
                    // Uses the same M500 licence message as single creation even though this path
                    // creates M500E vehicles.
                    throw new PssWebApplicationException("errorDeviceConfigureNoMoreLicencesM500");
                }
            }
            ctxt.commit();
        }
        return deviceAdtos;
    }

    // Missing or soft-deleted network profiles are both rejected with 400.
    private static VehicleNetworkProfile getVehicleNetworkProfile(PssHibernateThreadContext ctxt,
            VehicleConfigurationAdto vehicleConfigurationAdto) {
        VehicleNetworkProfile vehicleNetworkProfile = ctxt.db.vehicleNetworkProfiles.get(vehicleConfigurationAdto.vehicleNetworkProfileId);
        if (vehicleNetworkProfile == null || vehicleNetworkProfile.isDeleted()) {
            throw badRequest("Invalid vehicle network profile");
        }
        return vehicleNetworkProfile;
    }

    // The profile must exist, must not be deleted, and must belong to the family the caller
    // expects, so an M500 profile cannot be used for an M500E.
    private static DeviceProfile getDeviceProfile(PssHibernateThreadContext ctxt,
            VehicleConfigurationAdto vehicleConfigurationAdto, DeviceProfileFamily deviceProfileFamily) {
        DeviceProfile deviceProfile = ctxt.db.deviceProfiles.get(vehicleConfigurationAdto.deviceProfileId);
        if (deviceProfile == null || deviceProfile.isDeleted() || deviceProfile.getFamily() != deviceProfileFamily) {
            throw badRequest("Invalid device profile");
        }
        return deviceProfile;
    }
}
