/*
 * Builds a flat, JSON-ready snapshot of one device from a DeviceController for the web API, with
 * each public field described by a Swagger schema entry. create reads the controller once, filling
 * the fields every fetch gets first. It then adds hardware, network, site and affinity details
 * only when detailed is true, the silo only when showSilo is also true, and the FIPS status only
 * when that optional feature is licensed. forWrongSilo returns a placeholder that carries only the
 * device ID and serial number. equals and hashCode compare two snapshots over a fixed set of
 * fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BatteryStatus.SimpleWebChargeStatus;
import com.albenex.pss.manager.json.ChargedStatus;
import com.albenex.pss.manager.logic.device.ChassisTypeUtil;
import com.albenex.pss.manager.logic.device.DeviceAlertLevel;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceProfileSummary;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController.SimStatus;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatus.AutoUpgradeStatus;
import com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter.DeviceFilterGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class DeviceAdto {

    @Schema(description = "Device ID (DID)")
    public String id;
    @Schema(description = "Device name (Short ID)")
    public String name;
    @Schema(description = "Device status")
    public DeviceStatus.SimpleWebStatus status;
    @Schema(description = "Device full status")
    public String fullStatus;
    @Schema(description = "Device custom status")
    public String customStatus;
    @Schema(description = "Device charge status")
    public BatteryStatus.SimpleWebChargeStatus chargeStatus;
    @Schema(description = "Device charge percentage")
    public Integer chargePercentage;
    @Schema(description = "Device percentage source")
    public String percentageSource;
    @Schema(implementation = UserNameAdto.class, description = "Device operator")
    public UserNameAdto operator;
    @Schema(description = "Device current location. This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.")
    public String location;
    @Schema(description = "Device current location is wireless - WiFI")
    public Boolean wirelesslyConnected;
    @Schema(description = "Device last known location. This can be the connected Dock Controller name,"
            + " a WiFI SSID, a basestation name, or USB.  This is not set if location is set.")
    public String lastLocation;
    @Schema(description = "Device footage download percentage")
    public Integer percentDownloaded;
    @Schema(description = "Device error state")
    public String error;
    /**
     * Stored exactly as create's caller passes it, and forWrongSilo sets it to an empty string. It
     * is hidden from the published schema but still compared in equals.
     */
    @Hidden
    public String allowedActions;
    @Schema(description = "Is device recording")
    public Boolean recording;
    /**
     * Primitive, so it stays false unless create sees the WS stream availability, and forWrongSilo
     * never sets it.
     */
    @Schema(description = "The device has a live stream available to view.")
    public boolean liveStreamAvailable;
    @Schema(description = "The device operator has triggered an escalation")
    public boolean escalated;
    @Schema(description = "Device serial number")
    public String serialNumber;
    @Schema(description = "Device type")
    public AuditDeviceType deviceType;
    @Schema(description = "Device group")
    public DeviceFilterGroup deviceGroup;
    @Schema(description = "Device firmware version")
    public String firmware;
    @ArraySchema(schema = @Schema(implementation = AdditionalFirmwareAdto.class,
            description = "Additional firmware versions used by the device"))
    public List<AdditionalFirmwareAdto> additionalFirmware;
    @Schema(description = "Is touch (RFID) assign enabled for this device")
    public Boolean touchAssign;
    @Schema(description = "Is auto upgrade enabled for this device")
    public Boolean autoUpgrade;
    @Schema(description = "Target firmware image for auto upgrade")
    public Long autoUpgradeTarget;
    @Schema(description = "Target firmware image name for auto upgrade")
    public String autoUpgradeTargetName;
    @Schema(description = "Is this device running the VideoManager default firmware version")
    public Boolean isRunningDefaultFirmware;
    @Schema(implementation = GeoFixEntryAdto.class, description = "The current geo location of the device.")
    public GeoFixEntryAdto locationEntry;
    @Schema(implementation = GeoFixEntryAdto.class, description = "The last known geo location of the device. This is not set if locationEntry is set.")
    public GeoFixEntryAdto lastLocationEntry;
    /**
     * Copied from the controller by create and hidden from the schema. It is compared in equals
     * but not included in the hash.
     */
    @Hidden
    public DeviceAlertLevel alertLevel;
    @Schema(description = "If the device is communicating via the VB Companion app, then this is the ID of the device running the VB companion.")
    public String externalId;
    @Schema(description = "Timestamp for current device live stream start. Null if not streaming.")
    public Date streamingSince;
    /**
     * Filled by create only while the device is streaming, measured from streamingSince to the
     * moment create runs. equals ignores it, so this growing value alone never makes two snapshots
     * unequal.
     */
    @Hidden
    public Long streamingDuration;
    @Schema(description = "ICCID of the device's sim card.")
    public String iccid;
    @Schema(description = "Device IMEI 1.")
    public String imei1;
    @Schema(description = "Device IMEI 2.")
    public String imei2;
    @Schema(description = "Device eSIM EID.")
    public String eSimEid;
    @Schema(description = "Device Sim Status.")
    public SimStatus simStatus;

    @Schema(implementation = UserNameAdto.class, description = "Device pre-assigned operator")
    public UserNameAdto preAssignedOperator;
    @Schema(description = "Device hardware revision. Only included in detailed fetch")
    public String revision;
    @Schema(description = "Device chassis type. Only included in detailed fetch")
    public String chassis;
    @Schema(description = "Device battery ID. Only included in detailed fetch")
    public String batteryId;
    @Schema(description = "Device storage description. Only included in detailed fetch")
    public String storage;
    @Schema(description = "Device access control key description. Only included in detailed fetch")
    public String accessControlKey;
    @Schema(description = "Is the device configured to use a static IP address. Only included in detailed fetch")
    public Boolean hasStaticIp;
    @Schema(implementation = StaticIpAddressConfigAdto.class, description = "Device static IP address configuration. Only included in detailed fetch")
    public StaticIpAddressConfigAdto staticIpConfig;
    /**
     * Set only in a detailed build with showSilo true, through SiloAdto.of.
     */
    @Hidden
    public SiloAdto silo;
    @Schema(description = "Timestamp for time device was last connected to VideoManager. Only included in detailed fetch")
    public Date lastSeenTime;
    @Hidden
    public DeviceProfileSummary profiles;
    @Schema(description = "Database ID for remote site this device belongs to. Only included in detailed fetch")
    public Long remoteSiteId;
    @Schema(description = "Device auto upgrade status")
    public AutoUpgradeStatus autoUpgradeStatus;
    @Hidden
    public List<DeviceGpioAdto> gpios;
    @Schema(implementation = UserNameAdto.class, description = "Operator this device has affinity with. Only included in detailed fetch")
    public UserNameAdto userAffinity;
    @Schema(description = "Anonymous live stream URL")
    public String anonLink;
    @Schema(description = "Does this device require service")
    public Boolean serviceRequired;
    @Hidden
    public Boolean clearAssignedOperator;
    /**
     * create and forWrongSilo both leave this non-null, though possibly empty. equals relies on
     * that because it calls equals on the list directly.
     */
    @ArraySchema(schema = @Schema(description = "Battery or selfTest error codes"))
    public List<String> selfDiagnosedErrors;
    public FipsStatusAdto fipsStatus;
    @Schema(description = "Does this device require maintenance")
    public Boolean maintenanceRequired;
    @Schema(description = "Certificate security verification result")
    public CertificateSecurityResultAdto security;
    @Schema(description = "Wifi mac address")
    public String wifiMacAddress;
    @Schema(description = "Device is docked")
    public Boolean docked;

    /**
     * Copies the controller's current state into a new DTO. uiResources localises the location and
     * full-status text, allowedActionsString is stored as given, and anonLink is copied only when
     * it is non-null.
     */
    public static DeviceAdto create(DeviceController device, boolean detailed, boolean showSilo,
            Accessor uiResources, String allowedActionsString, String anonLink) {
        DeviceAdto dto = new DeviceAdto();

        dto.id = device.getDid();
        dto.name = device.getDisplayId();
        // Default that keeps dto.status non-null, because the charge-status branch below calls
        // canHaveChargeStatus on it even when the controller reports no status.
        dto.status = SimpleWebStatus.Unknown;
        dto.customStatus = device.getNotes();
        dto.locationEntry = device.getCurrentGeoFix();
        // Current and last geo fix are mutually exclusive, because the last one is looked up only
        // when there is no current fix.
        if (dto.locationEntry == null) {
            dto.lastLocationEntry = device.getMostRecentGeoFix();
        }
        dto.alertLevel = device.getAlertLevel();
        dto.serviceRequired = device.isServiceRequired();
        dto.externalId = device.getExternalId();
        dto.maintenanceRequired = device.isMaintenanceRequired();
        
        // Same rule for the text location: location is used while the device is placed now,
        // otherwise lastLocation comes from the last known place, so this branch sets at most one
        // of the two.
        AuditLocation dloc = device.getCurrentDeviceLocation();
        if (dloc != null) {
            dto.location = AuditLocation.toString(uiResources, dloc);
        } else {
            dloc = device.getLastKnownDeviceLocation();
            dto.lastLocation = AuditLocation.toString(uiResources, dloc);
        }

        DeviceStatus status = device.getStatus();
        if (status != null) {
            dto.status = status.getSimpleWebStatus();
            // percentDownloaded stays null unless the device is in the Downloading state.
            if (dto.status == SimpleWebStatus.Downloading) {
                dto.percentDownloaded = status.getTotalPercentDownloaded();
            }
        }
        dto.wirelesslyConnected = device.isConnectedOverWifi();
        dto.docked = device.isDocked();

        // The assigned operator feeds both the full status text, through its toString, and the
        // operator field set further down.
        PssUserOrGroup user = device.getAssignedOperator();
        // Built even when status is null, from the operator's name or null plus the
        // service-required flag.
        dto.fullStatus = DeviceStatus.toString(status, false, null, (user == null ? null : user.toString()),
                uiResources, device.isServiceRequired());

        // A status that cannot carry a charge gives NotCharging. Otherwise the controller's simple
        // charge status is used, except that Charged combined with ChargedStatus.reduced_high_temp
        // becomes ChargedReducedHighTemp. For example, Charged with reduced_high_temp yields
        // ChargedReducedHighTemp, while Charged with any other charged status stays Charged.
        if (dto.status.canHaveChargeStatus()) {
            if (device.getChargeStatus().getSimpleWebStatus() == SimpleWebChargeStatus.Charged) {
                if (device.getChargeStatus().getChargedStatus() == ChargedStatus.reduced_high_temp) {
                    dto.chargeStatus = SimpleWebChargeStatus.ChargedReducedHighTemp;
                } else {
                    dto.chargeStatus = device.getChargeStatus().getSimpleWebStatus();
                }
            } else {
                dto.chargeStatus = device.getChargeStatus().getSimpleWebStatus();
            }
        } else {
            dto.chargeStatus = SimpleWebChargeStatus.NotCharging;
        }
        dto.chargePercentage = device.getBatteryPercentage();
        dto.percentageSource = device.getBatteryPercentageSource();
        if (user != null) {
            dto.operator = new UserNameAdto(user);
        }        
        dto.allowedActions = allowedActionsString;
        dto.serialNumber = device.getSerialNumber();
        dto.deviceType = device.getAuditDeviceType();
        // Derived from the deviceType assigned on the previous line, so the two lines must keep
        // this order.
        dto.deviceGroup = DeviceFilterGroup.of(dto.deviceType);
        dto.recording = device.isRecording();
        // Only the WS availability value turns on liveStreamAvailable, and every other value
        // leaves the primitive at false.
        switch (device.getStreamAvailability()) {
        case WS:
            dto.liveStreamAvailable = true;
            break;
        default:
            break;
        }
        dto.escalated = device.isEscalated();
        dto.firmware = device.getDisplayVersion();
        dto.isRunningDefaultFirmware = device.isRunningDefaultImage();
        dto.additionalFirmware = device.getAdditionalFirmware();
        dto.touchAssign = device.getTouchAssignEnabled();
        dto.autoUpgrade = device.isFirmwareAutoUpgradeEnabled();
        // Target ID and name are set together, and both stay null when no auto-upgrade target is
        // configured.
        DeviceImage target = device.getFirmwareAutoUpgradeTarget();
        if (target != null) {
            dto.autoUpgradeTarget = target.getId();
            dto.autoUpgradeTargetName = target.getName();
        }
        // preAssignedOperator is built only for pre-assigned devices and is null otherwise.
        if (device.isPreAssigned()) {
            dto.preAssignedOperator = new UserNameAdto(device.getPreAssignedOperator());
        }
        dto.autoUpgradeStatus = device.getAutoUpgradeStatus();
        dto.iccid = device.getIccid();
        dto.imei1 = device.getImei1();
        dto.imei2 = device.getImei2();
        dto.eSimEid = device.getESimEid();
        dto.simStatus = device.getSimStatus();

        // Fields in this block are filled only for a detailed fetch and stay null in a list fetch.
        if (detailed) {
            // The revision text may carry the hardware IDs appended to it, as built by
            // getHardwareRevision.
            dto.revision = getHardwareRevision(device);
            String chassisType = device.getChassisType();
            // chassis stays null when the controller reports no chassis type.
            if (chassisType != null) {
                dto.chassis = ChassisTypeUtil.getUserReadableChassisType(chassisType);
            }
            dto.batteryId = device.getBatteryId();
            dto.storage = device.getStorageDescription();
            dto.accessControlKey = device.getAdvertisedShareableKeyDescription();
            // The silo is added only when the caller also asked for it.
            if (showSilo) {
                dto.silo = SiloAdto.of(device.getSilo());
            }
            // hasStaticIp mirrors whether a static IP config exists, so it is true or false in a
            // detailed fetch and null otherwise.
            if (device.getStaticIpAddressConfig() != null) {
                dto.hasStaticIp = true;
                dto.staticIpConfig = new StaticIpAddressConfigAdto(device.getStaticIpAddressConfig());
            } else {
                dto.hasStaticIp = false;
            }
            dto.profiles = device.getProfiles();

            dto.lastSeenTime = device.getLastSeenTime();
            // remoteSiteId stays null for a device with no remote site controller.
            VdsSiteController site = device.getRemoteSiteController();
            if (site != null) {
                dto.remoteSiteId = site.getId();
            }
            dto.gpios = device.getGpioStates();
            PssUserOrGroup affinityUser = device.getUserAffinity();
            if (affinityUser != null) {
                dto.userAffinity = new UserNameAdto(affinityUser);
            }
        }
        // getStreamingSince yields an Instant, since Date.from takes one. The duration is measured
        // against the clock when create runs, so it differs between calls for the same stream.
        if (device.getStreamingSince() != null) {
            dto.streamingSince = Date.from(device.getStreamingSince());
            dto.streamingDuration = DateUtil.secondsElapsed(dto.streamingSince, new Date());
        }

        if (anonLink != null) {
            dto.anonLink = anonLink;
        }

        // Always non-null, either the list of error keys or an empty list.
        dto.selfDiagnosedErrors = getSelfDiagnosedErrorCodes(device);

        // FIPS status needs both the licensed feature and an external agent controller, and
        // without either one it stays null.
        if (PssOptionalFeature.hasFips()) {
            ExternalAgentDeviceController eaController = device.getExternalAgentController();
            if (eaController != null) {
                dto.fipsStatus = eaController.getFipsStatus();
            }
        }

        DeviceSecurityStatusEvaluation evaluation = device.getSecurityStatusEvaluation();
        // The security result is added only when an evaluation exists and reports information for
        // a status. The pending-media flag is passed along with it.
        if (evaluation != null && evaluation.hasInformationForStatus()) {
            dto.security = new CertificateSecurityResultAdto(evaluation, device.isMediaFilesPending());
        }
        // A null or blank MAC is reported as the literal Unknown, so a value of three spaces
        // becomes "Unknown" and create never leaves wifiMacAddress null.
        if(device.getWifiMacAddress() != null && !device.getWifiMacAddress().isBlank()) {
            dto.wifiMacAddress = device.getWifiMacAddress();
        }else {
            dto.wifiMacAddress = "Unknown";
        }

        return dto;
    }

    /**
     * Maps each self-diagnosed error entry to its error key, keeping their order. Returns an empty
     * list when the controller has no error record or the record's list is null.
     */
    private static List<String> getSelfDiagnosedErrorCodes(DeviceController device) {
        DeviceSelfDiagnosedErrors errors = device.getDeviceSelfDiagnosedErrors();
        if (errors != null && errors.errors != null) {
            return errors.errors.stream().map(DeviceSelfDiagnosedErrorAdto::getErrorKey).collect(Collectors.toList());
        }
        // Collections.emptyList is immutable, unlike the ArrayList that forWrongSilo creates.
        return Collections.emptyList();
    }

    /**
     * Placeholder snapshot that reads only the DID, used for both id and name, and the serial
     * number from the controller. Status is Unavailable, charge status is NotCharging, and text
     * fields are empty strings instead of device values. detailed only adds empty hardware
     * strings.
     */
    public static DeviceAdto forWrongSilo(DeviceController device, boolean detailed) {
        DeviceAdto dto = new DeviceAdto();

        dto.id = device.getDid();
        dto.name = device.getDid();
        dto.serialNumber = device.getSerialNumber();
        dto.status = SimpleWebStatus.Unavailable;
        dto.chargeStatus = SimpleWebChargeStatus.NotCharging;
        dto.allowedActions = "";
        dto.firmware = "";
        dto.touchAssign = null;
        dto.accessControlKey = "";
        // Kept non-null like create's result, because equals calls equals on this list.
        dto.selfDiagnosedErrors = new ArrayList<String>();

        if (detailed) {
            dto.revision = "";
            dto.storage = "";
            dto.chassis = "";
            dto.batteryId = "";
        }

        return dto;
    }

    /**
     * Appends the hardware IDs in brackets when they are present, so revision "B" with IDs
     * rendering as "X1" gives "B [X1]". Without IDs the revision is returned unchanged.
     */
    private static String getHardwareRevision(DeviceController device) {

        String rev = device.getHardwareRevision();

        if (device.getHwIds() != null) {
            rev += " [" + device.getHwIds() + "]";
        }
        return rev;
    }

    /**
     * Short debug form holding only the identity, status, charge and error fields, and a null
     * chargePercentage prints as "Not available".
     */
    @Override
    public String toString() {
        return "DeviceAdto [id=" + id + ", name=" + name + ", status=" + status + ", chargeStatus=" + chargeStatus
                + ", chargePercentage=" + (chargePercentage != null ? chargePercentage : "Not available") + ", percentDownloaded="
                + percentDownloaded + ", error=" + error + ", self diagnosed errors = " + selfDiagnosedErrors + "]";
    }

    /**
     * Hashes a subset of the fields that equals compares, so fields such as silo, profiles, gpios,
     * security and the SIM identifiers affect equality but not the hash.
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(chargeStatus, chargePercentage, error, id, percentDownloaded,
                status, customStatus, fullStatus, location, serialNumber, revision, chassis, firmware,
                additionalFirmware, storage,
                touchAssign, accessControlKey, recording, liveStreamAvailable, escalated, name, operator,
                lastLocation, allowedActions, hasStaticIp, staticIpConfig, clearAssignedOperator, preAssignedOperator,
                serviceRequired, selfDiagnosedErrors, maintenanceRequired);
    }

    /**
     * Checks the fields one at a time and returns false at the first difference. Fields left out
     * of the checks, such as wirelesslyConnected, docked, wifiMacAddress, anonLink, fipsStatus,
     * streamingSince and streamingDuration, never make two snapshots unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceAdto other = (DeviceAdto) obj;
        // Enum fields such as chargeStatus and status are compared by identity.
        if (chargeStatus != other.chargeStatus) {
            return false;
        }
        if (chargePercentage != other.chargePercentage) {
            return false;
        }
        if (!ObjectUtil.areEqual(id, other.id)) {
            return false;
        }
        if (!ObjectUtil.areEqual(error, other.error)) {
            return false;
        }
        if (!ObjectUtil.areEqual(allowedActions, other.allowedActions)) {
            return false;
        }
        if (!ObjectUtil.areEqual(name, other.name)) {
            return false;
        }
        if (!ObjectUtil.areEqual(percentDownloaded, other.percentDownloaded)) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        if (!ObjectUtil.areEqual(fullStatus, other.fullStatus)) {
            return false;
        }
        if (!ObjectUtil.areEqual(location, other.location)) {
            return false;
        }
        if (!ObjectUtil.areEqual(lastLocation, other.lastLocation)) {
            return false;
        }
        if (!ObjectUtil.areEqual(serialNumber, other.serialNumber)) {
            return false;
        }
        if (!ObjectUtil.areEqual(revision, other.revision)) {
            return false;
        }
        if (!ObjectUtil.areEqual(chassis, other.chassis)) {
            return false;
        }
        if (!ObjectUtil.areEqual(firmware, other.firmware)) {
            return false;
        }
        if (!ObjectUtil.areEqual(additionalFirmware, other.additionalFirmware)) {
            return false;
        }
        if (!ObjectUtil.areEqual(storage, other.storage)) {
            return false;
        }
        if (!ObjectUtil.areEqual(touchAssign, other.touchAssign)) {
            return false;
        }
        if (!ObjectUtil.areEqual(autoUpgrade, other.autoUpgrade)) {
            return false;
        }
        if (!ObjectUtil.areEqual(autoUpgradeTarget, other.autoUpgradeTarget)) {
            return false;
        }
        if (!ObjectUtil.areEqual(autoUpgradeTargetName, other.autoUpgradeTargetName)) {
            return false;
        }
        if (!ObjectUtil.areEqual(autoUpgradeStatus, other.autoUpgradeStatus)) {
            return false;
        }
        if (!ObjectUtil.areEqual(customStatus, other.customStatus)) {
            return false;
        }
        if (!ObjectUtil.areEqual(accessControlKey, other.accessControlKey)) {
            return false;
        }
        if (!ObjectUtil.areEqual(recording, other.recording)) {
            return false;
        }
        if (!ObjectUtil.areEqual(liveStreamAvailable, other.liveStreamAvailable)) {
            return false;
        }
        if (escalated != other.escalated) {
            return false;
        }
        if (!ObjectUtil.areEqual(hasStaticIp, other.hasStaticIp)) {
            return false;
        }
        if (!ObjectUtil.areEqual(staticIpConfig, other.staticIpConfig)) {
            return false;
        }
        if (!ObjectUtil.areEqual(operator, other.operator)) {
            return false;
        }
        if (!ObjectUtil.areEqual(preAssignedOperator, other.preAssignedOperator)) {
            return false;
        }
        if (!ObjectUtil.areEqual(clearAssignedOperator, other.clearAssignedOperator)) {
            return false;
        }
        if (!ObjectUtil.areEqual(silo, other.silo)) {
            return false;
        }
        if (!ObjectUtil.areEqual(profiles, other.profiles)) {
            return false;
        }
        if (!ObjectUtil.areEqual(lastSeenTime, other.lastSeenTime)) {
            return false;
        }
        if (!ObjectUtil.areEqual(deviceType, other.deviceType)) {
            return false;
        }
        if (!ObjectUtil.areEqual(locationEntry, other.locationEntry)) {
            return false;
        }
        if (!ObjectUtil.areEqual(alertLevel, other.alertLevel)) {
            return false;
        }
        if (!ObjectUtil.areEqual(gpios, other.gpios)) {
            return false;
        }
        if (!ObjectUtil.areEqual(serviceRequired, other.serviceRequired)) {
            return false;
        }
        if (!ObjectUtil.areEqual(userAffinity, other.userAffinity)) {
            return false;
        }
        if (!ObjectUtil.areEqual(iccid, other.iccid)) {
            return false;
        }
        if (!ObjectUtil.areEqual(imei1, other.imei1)) {
            return false;
        }
        if (!ObjectUtil.areEqual(imei2, other.imei2)) {
            return false;
        }
        if (!ObjectUtil.areEqual(eSimEid, other.eSimEid)) {
            return false;
        }
        // Called directly on this object's list, so selfDiagnosedErrors must be set, as both
        // factories do.
        if (!selfDiagnosedErrors.equals(other.selfDiagnosedErrors)) {
            return false;
        }
        if (!ObjectUtil.areEqual(maintenanceRequired, other.maintenanceRequired)) {
            return false;
        }
        if (!ObjectUtil.areEqual(security, other.security)) {
            return false;
        }

        return true;
    }
}
