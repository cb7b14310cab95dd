/*
 * Builds the companion mobile app settings for a device being assigned. get checks a chain of
 * preconditions and returns null at the first one that fails: the app is enabled and known to the
 * config, an operator is named, that operator holds the pairing mutex, capabilities are known, and
 * the device supports the selected connection method. It then fetches server settings from the
 * configuration provider and fills them in through applyDeviceProfileToMobileAppSettings. Wi-Fi
 * Direct and access-point methods also get an SSID and passphrase derived from an HMAC, keyed with
 * the estate BLE key, over the SHA-1 of the lowercased operator name. The same operator and key
 * therefore always give the same credentials.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppAdvertisementMode;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.util.HmacUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class MobileAppSettingsWriter
{
    private static final Log LOG = Log.makeLog();

    /**
     * Holds static helpers only and is never instantiated.
     */
    private MobileAppSettingsWriter() {
    }

    /**
     * Does the set up for the mobile app corresponding to the device being assigned.
     * Returns null if the mobile app is not enabled, the operator holds no pairing mutex,
     * or the device does not support the configured connection method.
     *
     * @param config                 - the configuration provider.
     * @param wifiProfile            - the wifi profile of the device.
     * @param userSsids              - Ways ID details for WIFI connecting.
     * @param operator               - The user to run the mobile app as.
     * @param deviceProfile          - The config for the mobile device
     * @param pairing                - existing state details for configuring mobile device.
     * @param deviceCap              - What device supports.
     * @return                       - the DTO for mobile device to process for the pairing.
     */
    static CompanionAppDeviceInfo get(ConfigApi.ConfigurationProvider config,
                                      WifiProfileCdto wifiProfile,
                                      List<WifiNetworkWithStaticIpCdto> userSsids,
                                      String operator,
                                      PssxDeviceProfileConfiguration deviceProfile,
                                      AssignDevicePairingInfoCdto pairing,
                                      DeviceCapabilities deviceCap)
    {
        if (!deviceProfile.isMobileAppEnabled()) {
            return null;
        }

        if (!config.hasMobileAppType(deviceProfile.mobileAppEnabled)) {
            return null;
        }

        if (StringUtil.isEmpty(operator)) {
            return null;
        }

        if (pairing == null || !pairing.hasOperatorPairingMutex) {
            return null;
        }

        if (deviceCap == null) {
            return null;
        }

        {
            // A selected Bluetooth method needs BLE pairing support on the device. Any other case,
            // including a selected method the profile does not support, needs Wi-Fi hardware.
            boolean bleConnection = isConfiguredForConnection(CompanionAppConnectionMethod.BLUETOOTH, deviceProfile);
            if (bleConnection && !deviceCap.supportBluetoothPairing()) {
                return null;
            }
            if (!bleConnection && !deviceCap.hasWifi()) {
                return null;
            }
        }
        // Station-mode Wi-Fi also needs a Wi-Fi profile that is not disabled for the given user
        // SSIDs.
        if (isConfiguredForConnection(CompanionAppConnectionMethod.WIFI, deviceProfile)
            && (wifiProfile == null || wifiProfile.isWifiDisabled(userSsids))) {
            return null;
        }
        if (isConfiguredForConnection(CompanionAppConnectionMethod.WIFI_DIRECT, deviceProfile)
            && !deviceCap.hasCaLegacyWifiDirect()) {
            return null;
        }
        if (isConfiguredForConnection(CompanionAppConnectionMethod.WIFI_ACCESS_POINT, deviceProfile)
            && !deviceCap.hasWifiApMode()) {
            return null;
        }
        // The settings object returned by the config is filled in place and then returned as is.
        CompanionAppDeviceInfo createed = config.getCompanionAppServerSettings(deviceProfile.mobileAppAuthMode, operator);

        MobileAppSettingsWriter.applyDeviceProfileToMobileAppSettings(createed, deviceProfile, deviceCap, config.companionAppShowIframesOnly(), operator, config.getEstateBleKey());

        return createed;
    }

    private static boolean isConfiguredForConnection(CompanionAppConnectionMethod connectionMethod,
                                                     PssxDeviceProfileConfiguration config)
    {
        // This is true only when the profile both supports the method and has it selected, so a
        // selected but unsupported method skips that method's capability check in get.
        return PssxDeviceProfileConfiguration.supportsConnectionMethod(connectionMethod, config)
            && config.companionAppConnectionMethod == connectionMethod;
    }

    public static void applyDeviceProfileToMobileAppSettings(CompanionAppDeviceInfo createed,
        PssxDeviceProfileConfiguration deviceProfile,
        DeviceCapabilities deviceCap,
        boolean showIframesOnly,
        String operator,
        byte[] bleKey)
    {
        // The config flag is the baseline. The OR below can only turn it on, never off.
        createed.iframesOnly = showIframesOnly;
        // With a null profile only iframesOnly is set. With a non-null profile, deviceCap must be
        // non-null because it is dereferenced right away.
        if (deviceProfile != null) {
            // iframesOnly is forced on for Bluetooth connections on devices that lack dual-record
            // low bitrate.
            createed.iframesOnly |= !deviceCap.supportDualRecordLowBitrate()
                && deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH;

            createed.enableAgentLocation = deviceProfile.companionAppEnableAgentLocation;
            createed.enableAgentLiveStream = deviceProfile.companionAppEnableAgentLiveStream;

            // The BLE, network and Wi-Fi fields are touched only when the server settings come
            // back enabled.
            if (createed.enabled) {
                boolean hasConnectPeripheralGesture = deviceProfile.hasGestureIntent(GestureIntent.CONNECT_PERIPHERAL);
                // A connect-peripheral gesture switches BLE advertising to proximity-security
                // mode; otherwise the device advertises all the time.
                createed.ble.advertisementPolicy.mode = hasConnectPeripheralGesture
                    ? BleCompanionAppAdvertisementMode.PROXIMITY_SECURITY
                    : BleCompanionAppAdvertisementMode.ALWAYS_ON;

                // WIFI and any other unlisted method both map to the "wifi" label.
                switch (deviceProfile.companionAppConnectionMethod) {
                case BLUETOOTH:
                    createed.ble.net = "bluetooth";
                    break;
                case WIFI_DIRECT:
                    createed.ble.net = "wifi_direct";
                    break;
                case WIFI_ACCESS_POINT:
                    createed.ble.net = "wifi_access_point";
                    break;
                case WIFI:
                default:
                    createed.ble.net = "wifi";
                    break;
                }
                // Only Wi-Fi Direct and access-point methods set caWifiConfig. Other methods leave
                // whatever value the config supplied.
                if (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_DIRECT) {
                    createed.caWifiConfig = getWifiDirectConfigForUser(operator, bleKey);
                } else if (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_ACCESS_POINT) {
                    createed.caWifiConfig = getAccessPointConfigForUser(operator, bleKey);
                }
            }
        }
    }

    /**
     * Gives the SSID the "DIRECT" prefix, for example "DIRECT-" followed by six characters.
     */
    public static CompanionAppWifiConfigHolder getWifiDirectConfigForUser(String operator, byte[] bleKey) {
        return getWifiConfigForUser(operator, "DIRECT", CompanionAppConnectionMethod.WIFI_DIRECT, bleKey);
    }

    /**
     * Gives the SSID the "VBAP" prefix, for example "VBAP-" followed by six characters.
     */
    public static CompanionAppWifiConfigHolder getAccessPointConfigForUser(String operator, byte[] bleKey) {
        return getWifiConfigForUser(operator, "VBAP", CompanionAppConnectionMethod.WIFI_ACCESS_POINT, bleKey);
    }

    public static CompanionAppWifiConfigHolder getWifiConfigForUser(String operator, String ssidPrefix, CompanionAppConnectionMethod companionAppConnectionMethod, byte[] bleKey) {
        if (!StringUtil.isEmpty(operator)) {
            // Lowercasing makes the credentials ignore the case of the operator name, so "Alice"
            // and "alice" get the same SSID.
            operator = operator.toLowerCase(Locale.ROOT);

            try {
                byte[] uniqueUserId = getOperatorNameHash(operator);
                // The key is the BLE key and the message is the 20-byte SHA-1 of the name, so only
                // holders of the same key can derive the same credentials.
                byte[] hmac = HmacUtil.hmac(bleKey, uniqueUserId);
                String encodedHmac = Base64.getEncoder().encodeToString(hmac);
                encodedHmac = encodedHmac.toUpperCase(Locale.ROOT).replace("=", "").replace('+', 'A').replace('/', 'B').replace('I', '1').replace('O', '0');

                CompanionAppWifiConfigHolder result = new CompanionAppWifiConfigHolder();
                result.enabled = true;
                result.method = companionAppConnectionMethod;
                // The SSID uses characters 0-5 and the passphrase characters 6-17, so they never
                // overlap. This needs at least 18 characters; shorter text throws and ends in the
                // catch below.
                result.ssid = String.format("%s-%s", ssidPrefix, encodedHmac.substring(0, 6)).getBytes(StandardCharsets.UTF_8);
                result.passphrase = encodedHmac.substring(6, 18);
                return result;
            } catch(Throwable t) {
                LOG.error("Error encoding wifi direct SSID", t);
            }
        }

        return null;
    }

    public static byte[] getOperatorNameHash(String operator) {
        try {
            if (StringUtil.isEmpty(operator)) {
                // The catch below wraps this exception in an Error, the same as an unavailable
                // SHA-1 algorithm, so callers see an Error rather than a checked exception.
                throw new IllegalArgumentException("Missing username");
            }

            operator = operator.toLowerCase(Locale.ROOT);

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(operator.getBytes());
            return md.digest();
        } catch(Throwable t) {
            throw new Error(t);
        }
    }
}
