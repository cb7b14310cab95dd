/*
 * Builds the information object for one user or group: operator identity, Wi-Fi networks, BLE
 * pairing profiles, pairing info for each device profile and three touch-assign permission flags.
 * forUser copies user fields into a DeviceOperatorCdto and converts Wi-Fi and pairing profiles
 * through DeviceConfigUtil. It then asks the Bluetooth pairing logic for mutex and peer-assisted
 * info for each device profile. Last, it checks permissions against the subject that belongs to
 * the user. Fields are written by Gson under short keys.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.config.BleProfileCdto;
import com.albenex.pss.manager.config.CompanionAppDeviceInfoCdto;
import com.albenex.pss.manager.config.DeviceOperatorCdto;
import com.albenex.pss.manager.config.UserProfilePairingInfoCtdo;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DeviceConfigUtil;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class UserInfoAdto {
    @SerializedName("o")
    public DeviceOperatorCdto operator;

    @SerializedName("w")
    public List<WifiNetworkWithStaticIpCdto> wifi;

    @SerializedName("b")
    public List<BleProfileCdto> bleProfiles;

    @SerializedName("ca")
    public CompanionAppDeviceInfoCdto compAppInfo;

    @SerializedName("dp")
    public List<UserProfilePairingInfoCtdo> deviceProfiles;

    @SerializedName("cfa")
    public boolean canFindAllocatedDevices;

    @SerializedName("ctm")
    public boolean canTouchAssignMultipleDevices;

    @SerializedName("cta")
    public boolean canTouchAssignDevices;

    /**
     * logic, user and deviceProfiles must be non-null, because each is dereferenced without a
     * check; wifi and btProfiles may be null or empty. The rfid comes from the caller, not from
     * the user object.
     */
    public static UserInfoAdto forUser(Logic logic, PssUserOrGroup user, List<WifiNetworkWithStaticIp> wifi,
            List<UserPairingProfile> btProfiles, List<DeviceProfile> deviceProfiles, String rfid) {
        DeviceOperatorCdto operator = new DeviceOperatorCdto();
        operator.username = user.getUsername();
        operator.displayName = user.getDisplayName();
        operator.rfid = rfid;
        operator.externalAppUsername = user.getExternalAppUsername();
        operator.externalAppPassword = user.getExternalAppPassword();


        UserInfoAdto info = new UserInfoAdto();
        info.operator = operator;
        // Null or empty Wi-Fi input gives null rather than an empty list, so the w key is absent
        // from default Gson output.
        info.wifi = wifi != null && !wifi.isEmpty() ? DeviceConfigUtil.wifiNetworksToConfig(wifi) : null;
        // The same null-for-empty rule applies to BLE profiles; each pairing profile becomes
        // exactly one config entry.
        info.bleProfiles = btProfiles != null && !btProfiles.isEmpty()
                ? btProfiles.stream()
                        .map(DeviceConfigUtil::userPairingProfileToConfig)
                        .collect(Collectors.toList())
                : null;

        // Null profiles are skipped; unlike wifi and bleProfiles, an empty input gives an empty
        // list here, not null.
        info.deviceProfiles = deviceProfiles.stream().filter(Objects::nonNull).map(profile -> {
            final UserProfilePairingInfoCtdo userProfilePairingInfo = new UserProfilePairingInfoCtdo();
            userProfilePairingInfo.deviceProfile = profile.getUuid();
            userProfilePairingInfo.family = profile.getFamily();
            // Mutex and peer-assisted pairing info are fetched only when a Pssx configuration
            // comes back non-null; otherwise both fields stay unset on that entry.
            final PssxDeviceProfileConfiguration pssxConfig = profile.getPssxConfigOrDefault();
            if (pssxConfig != null) {
                userProfilePairingInfo.pairingMutexInfo = logic.deviceLogic().btPairingDbLogic().getPairingMutexPairingInfo(user,
                        pssxConfig, true, true, true, false);
                userProfilePairingInfo.peerAssistedInfo = logic.deviceLogic().btPairingDbLogic().getPeerAssistedPairingInfo(user,
                        pssxConfig, true, false);
            }

            return userProfilePairingInfo;
        }).collect(Collectors.toList());

        // Each of the three flags needs RECORDER_OPERATE as well as its own permission. For
        // example, a subject with RECORDER_TOUCH_ASSIGN but without RECORDER_OPERATE gets
        // canTouchAssignDevices false.
        final PssSubject subject = logic.userAndGroupLogic().getSubject(user);
        final boolean canOperateDevice = logic.havePermission(subject, PssPermission.RECORDER_OPERATE);
        info.canFindAllocatedDevices =
                canOperateDevice && logic.havePermission(subject, PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED);
        info.canTouchAssignMultipleDevices =
                canOperateDevice && logic.havePermission(subject, PssPermission.RECORDER_TOUCH_ASSIGN_MULTI);
        info.canTouchAssignDevices = canOperateDevice && logic.havePermission(subject, PssPermission.RECORDER_TOUCH_ASSIGN);

        return info;
    }
}
