/*
 * Exposes device-wide settings through four endpoints. A GET builds the settings DTO under the
 * settings lock. A PUT validates the body, then writes every field in one updateSettings call. The
 * others preview a Bluetooth MAC prefix and read the current download bandwidth limit. Because the
 * PUT runs validateDevicesConfig first, a bad value is rejected before anything is stored, and the
 * PUT then returns the result of getDevicesConfig. Validation and the Bluetooth preview open
 * read-only database contexts and close them through try-with-resources.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.MacAddressRange;
import com.albenex.pss.manager.logic.device.MacAddressRangeType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.BluetoothMacPrefixAdto;
import com.albenex.pss.manager.webserver.api.dto.BluetoothPairingToBeDeleted;
import com.albenex.pss.manager.webserver.api.dto.DeviceSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_VIEW)
public class DeviceSettingsResource extends PssSubResource {
    protected DeviceSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public DeviceSettingsAdto getDevicesConfig() {
        // The read-only flag and the device CA flag are computed before the settings lock is
        // taken. The CA flag is true only when the footage signing logic has a live certificate.
        boolean readOnly = !hasPermission(PssPermission.DEVICE_SETTINGS_EDIT);
        boolean hasActiveDeviceCA = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate().get() != null;
        return SettingsResource.withLocked(this, s -> new DeviceSettingsAdto(s, readOnly, hasActiveDeviceCA));
    }

    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_SETTINGS_EDIT)
    public DeviceSettingsAdto saveDevicesConfig(DeviceSettingsAdto adto) {
        validateDevicesConfig(adto);
        // All values are passed positionally, so their order must match the parameter order of
        // updateDevicesSettings exactly.
        SettingsResource.updateSettings(this, adto, settings -> settings.updateDevicesSettings(
            adto.enableDeviceDiscovery,
            adto.fullBatteryRequired,
            adto.minChargeTime,
            adto.defaultDeviceAssignmentMode,
            adto.externalAppConfigEnabled,
            adto.showQrCodeBootstrapScreen,
            adto.downloadThrottleSize,
            adto.mothballedDownloads,
            adto.partialChargeBattery,
            adto.deviceExpectConnectivityOnCharger,
            adto.deviceConnectionLossRestartTime,
            adto.shiftLongFieldTrips,
            adto.maxShiftTimeMinutes,
            adto.bluetoothMacAddressRange,
            adto.footageSigningEnabled,
            adto.downloadOldestFirst,
            adto.defaultOwnerUsername,
            adto.deviceMaintenanceDockedEnabled,
            adto.deviceScheduledMaintenanceEnabled,
            adto.deviceScheduledMaintenanceHour,
            adto.shutdownWhenCharged,
            adto.deviceDefaultProfileFamily
            ));
        return getDevicesConfig();
    }

    /**
     * Checks run in order and throw on the first failure. For example, a minChargeTime of 1000
     * fails the first check. A deviceConnectionLossRestartTime of 2 is rejected only when
     * deviceExpectConnectivityOnCharger is true; with it false, any restart time passes. The owner
     * name must be non-empty and must resolve through findUserByName in a read-only context,
     * otherwise errorDefaultOwnerUsernameNotValidUser is thrown.
     */
    private void validateDevicesConfig(DeviceSettingsAdto adto) {
        if (adto.minChargeTime < 0 || adto.minChargeTime > 999)
            throw badRequest("minChargeTime not be outside the range 0-999");
        if (adto.downloadThrottleSize < 1)
            throw badRequest("downloadThrottleSize must not be less than 1");
        if (adto.deviceExpectConnectivityOnCharger && (adto.deviceConnectionLossRestartTime < 5 || adto.deviceConnectionLossRestartTime > 3600))
            throw badRequest("deviceConnectionLossRestartTime must be in the range of 5 seconds to 1 hour");
        if (adto.deviceDefaultProfileFamily==null)
            throw badRequest("deviceDefaultProfileFamily must not be null");
        if(StringUtil.isEmpty(adto.defaultOwnerUsername)) {
            throw badRequest("defaultOwnerUsername is required");
        }
        if(!StringUtil.isEmpty(adto.defaultOwnerUsername)) {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                if (ctxt.db.pssUsers.findUserByName(adto.defaultOwnerUsername, true) == null) {
                    throw new PssWebApplicationException("errorDefaultOwnerUsernameNotValidUser");
                }
            }
        }
    }

    @POST
    @Path("bluetooth")
    @PssPermissionRequired(PssPermission.DEVICE_SETTINGS_EDIT)
    public BluetoothPairingToBeDeleted bluetoothMacRangeChange(BluetoothMacPrefixAdto adto) {
        try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Parsing the prefix can throw MacAddressRangeParseException, which is mapped to
            // errorBluetoothMacInvalid. Nothing is changed here; the endpoint only returns the
            // count of Bluetooth pairing profiles that fall outside the proposed range.
            MacAddressRange range = new MacAddressRange(adto.macPrefix, MacAddressRangeType.BLUETOOTH);
            BluetoothPairingToBeDeleted bluetooth = new BluetoothPairingToBeDeleted();
            bluetooth.toDeleteCount = ctxt.db.bleProfileDao.countOutOfRangeBluetoothPairingProfiles(range);
            return bluetooth;
        } catch (MacAddressRange.MacAddressRangeParseException e) {
            throw new PssWebApplicationException("errorBluetoothMacInvalid");
        }
    }

    @GET
    @Path("current-download-limit")
    public CurrentDownloadLimitAdto getCurrentDownloadLimit() {
        CurrentDownloadLimitAdto adto = new CurrentDownloadLimitAdto();
        // The value comes from the download manager's current maximum bandwidth, not from the
        // stored downloadThrottleSize setting.
        adto.downloadLimit = getLogic().getDownloadManager().getMaxBandwidth();
        return adto;
    }

    public static class CurrentDownloadLimitAdto {
        public long downloadLimit;
    }
}
