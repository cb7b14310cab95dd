/*
 * Converts server-side model objects and API DTOs into configuration transfer objects (the Cdto
 * types), plus one APN model into an ApnAdto. Every method is static and keeps no state, so they
 * can be called in any order from any thread. Most follow a null-in, null-out rule, but a few
 * return defaults or expect non-null input. Larger converters are built from smaller ones: a Wi-Fi
 * profile goes through the per-network and signal-threshold converters, and companion app info
 * goes through the security, SSL, BLE and certificate converters. List fields are copied into new
 * lists rather than shared.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.BleCompanionAppAdvertisementPolicyCdto;
import com.albenex.pss.manager.config.BleCompanionAppServiceSettingsCdto;
import com.albenex.pss.manager.config.BleProfileCdto;
import com.albenex.pss.manager.config.CompanionAppDeviceInfoCdto;
import com.albenex.pss.manager.config.CompanionAppMediaPropertyTemplateCdto;
import com.albenex.pss.manager.config.CompanionAppSecurityConfigCdto;
import com.albenex.pss.manager.config.CompanionAppSslConfigCdto;
import com.albenex.pss.manager.config.CompanionAppWifiConfigHolderCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;
import com.albenex.pss.manager.config.DeviceAssignmentStateCdto;
import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.config.DeviceOperatorCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.PendingOperatorAssignmentCdto;
import com.albenex.pss.manager.config.PssFirmwareCdto;
import com.albenex.pss.manager.config.PssHardwareCdto;
import com.albenex.pss.manager.config.SignalThresholdCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.WifiNetworkBehaviourCdto;
import com.albenex.pss.manager.config.WifiNetworkCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.config.X509CertificateCdto;
import com.albenex.pss.manager.config.X509TrustAnchorCdto;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.logic.device.CompanionAppDeviceInfo;
import com.albenex.pss.manager.logic.device.CompanionAppWifiConfigHolder;
import com.albenex.pss.manager.logic.device.PendingOperatorAssignment;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppSecurityConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppAdvertisementPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppServiceSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppMediaPropertyTemplate;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppSslConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.util.Arrays;

/**
 * Stateless holder of static converters; each method builds a fresh target object and fills it
 * field by field from its source.
 */
public class DeviceConfigUtil {

    /**
     * A null device maps to null. Otherwise only the source flag, serial number and short and long
     * ids are carried over.
     */
    public static DeviceCdto deviceToConfig(Device device) {
        if (device == null) {
            return null;
        }
        return new DeviceCdto(device.isSource(), device.getSerialNumber(), device.getShortId(), device.getLongId());
    }

    /**
     * Copies the key and its secret into the config object; null input gives null.
     */
    public static ApiKeyCdto apiKeyToConfig(ApiKey apiKey) {
        if (apiKey == null) {
            return null;
        }
        return new ApiKeyCdto(apiKey.getKey(), apiKey.getSecret());
    }

    /**
     * Copies the firmware's UI capabilities, UI FSM schema support and config capabilities, in
     * that constructor order.
     */
    public static PssFirmwareCdto firmwareToConfig(PssFirmwareAdto firmware) {
        if (firmware == null) {
            return null;
        }
        return new PssFirmwareCdto(firmware.uiCaps, firmware.uiFsmSchemaSupport, firmware.cfgCaps);
    }

    /**
     * Only the UI layout of the hardware is carried into the config object.
     */
    public static PssHardwareCdto hardwareToConfig(PssHardwareAdto hardware) {
        if (hardware == null) {
            return null;
        }
        return new PssHardwareCdto(hardware.uiLayout);
    }

    /**
     * Copies the identity fields, including the external app username, the external app password
     * and the RFID id, so the result carries credentials. It is also used for the operator of a
     * pending assignment.
     */
    public static DeviceOperatorCdto userToConfig(PssUserOrGroup user) {
        if (user == null) {
            return null;
        }
        DeviceOperatorCdto op = new DeviceOperatorCdto();
        op.username = user.getUsername();
        op.displayName = user.getDisplayName();
        op.externalAppUsername = user.getExternalAppUsername();
        op.externalAppPassword = user.getExternalAppPassword();
        op.rfid = user.getRfidId();
        return op;
    }

    /**
     * Copies the profile's identity (name, family, uuid), its global version, its configuration
     * and its transient flag.
     */
    public static DeviceProfileCdto deviceProfileToConfig(DeviceProfile profile) {
        if (profile == null) {
            return null;
        }
        DeviceProfileCdto dp = new DeviceProfileCdto();
        dp.name = profile.getName();
        dp.family = profile.getFamily();
        dp.uuid = profile.getUuid();
        dp.globalVersion = profile.getGlobalVersion();
        dp.configuration = profile.getConfiguration();
        dp.isTransient = profile.isTransient();
        return dp;
    }


    /**
     * Passes IP, mask, gateway and both DNS servers to the constructor in that order. Swapping
     * arguments would quietly mix up addresses.
     */
    public static StaticIpAddressConfigCdto staticIpToConfig(StaticIpAddressConfig staticIpConfig) {
        if (staticIpConfig == null) {
            return null;
        }
        return new StaticIpAddressConfigCdto(staticIpConfig.getIp(), staticIpConfig.getMask(),
                staticIpConfig.getGateway(), staticIpConfig.getDnsServer1(), staticIpConfig.getDnsServer2());
    }

    /**
     * Converts the operator and the assignment state with the helper converters and copies the
     * pre-assigned flag and the action as they are. A null operator or state gives a null field
     * rather than a failure.
     */
    public static PendingOperatorAssignmentCdto pendingAssignmentToConfig(PendingOperatorAssignment assignment) {
        if (assignment == null) {
            return null;
        }

        PendingOperatorAssignmentCdto pa = new PendingOperatorAssignmentCdto();
        pa.operator = userToConfig(assignment.operator);
        pa.assignmentState = assignmentStateToConfig(assignment.assignmentState);
        pa.preAssigned = assignment.preAssigned;
        pa.assignmentAction = assignment.assignmentAction;
        return pa;
    }

    /**
     * Maps between the two enums by constant name. If the config enum has no constant with the
     * same name, Enum.valueOf throws IllegalArgumentException, so both enums must keep matching
     * names.
     */
    private static DeviceAssignmentStateCdto assignmentStateToConfig(DeviceAssignmentState assignmentState) {
        if (assignmentState == null) {
            return null;
        }
        return DeviceAssignmentStateCdto.valueOf(assignmentState.name());
    }

    /**
     * Never returns null: a missing profile is swapped for WifiProfile.createDisabled(), so
     * callers always get a complete, disabled configuration instead.
     */
    public static WifiProfileCdto wifiProfileToConfig(WifiProfile profile) {
        if (profile == null) {
            profile = WifiProfile.createDisabled();
        }
        WifiProfileCdto wp = new WifiProfileCdto();
        wp.name = profile.getName();
        wp.globalVersion = profile.getGlobalVersion();
        wp.uuid = profile.getUuid();
        wp.enableLiveStreaming = profile.getEnableLiveStreaming();
        wp.enableWifiDownload = profile.getEnableWifiDownload();
        wp.settingOverrides = profile.getSettingOverrides();
        // The profile-level user network behaviour goes through wifiNetworkBehaviourToConfig,
        // which yields a default object rather than null when none is set.
        wp.userNetworkBehaviour = wifiNetworkBehaviourToConfig(profile.getUserNetworkBehaviour());
        wp.streamingServerEnabled = profile.getStreamingServerEnabled();
        wp.isTransient = profile.isTransient();
        wp.lteEnabled = profile.isLteEnabled();

        // Networks are converted in the profile's order. Order matters because the user network
        // placeholder is inserted by index afterwards.
        wp.networks = new ArrayList<>();
        for (WifiNetworkWithBehaviour network : profile.getNetworks()) {
            wp.networks.add(wifiNetworkToConfig(network.getNetwork(),
                    network.getBehaviour()));
        }

        // still have to add placeholder for user networks, if specified
        if (profile.getUserNetworkPosition() != null) {
            // The placeholder is an otherwise empty network entry marked only by
            // isUserNetworksPlaceholder.
            WifiNetworkCdto userNetworkPlaceholder = new WifiNetworkCdto();
            userNetworkPlaceholder.isUserNetworksPlaceholder = true;
            // Inserts at the given index and shifts later entries right: with networks [A, B] and
            // position 1 the list becomes [A, placeholder, B]. List.add throws
            // IndexOutOfBoundsException if the position is negative or greater than the number of
            // networks, so position 2 is the largest allowed here.
            wp.networks.add(profile.getUserNetworkPosition().intValue(), userNetworkPlaceholder);
        }

        return wp;
    }

    /**
     * Unlike most converters here, null input yields a default-constructed behaviour, not null.
     * The six flags are passed in the order streaming, upload, docking, then the three PSS4
     * variants.
     */
    public static WifiNetworkBehaviourCdto wifiNetworkBehaviourToConfig(WifiNetworkBehaviour behaviour) {
        if (behaviour == null) {
            return new WifiNetworkBehaviourCdto();
        }
        return new WifiNetworkBehaviourCdto(
                behaviour.isStreamingEnabled(),
                behaviour.isUploadEnabled(), behaviour.isDockingAllowed(),
                behaviour.isPss4StreamingEnabled(), behaviour.isPss4UploadEnabled(),
                behaviour.isPss4DockingAllowed()
        );
    }


    /**
     * The behaviour argument may be null; then the behaviour field is left unset rather than
     * filled with a default, which is how networks paired with a static IP are converted.
     */
    private static WifiNetworkCdto wifiNetworkToConfig(WifiNetwork network, WifiNetworkBehaviour behaviour) {
        if (network == null) {
            return null;
        }

        WifiNetworkCdto wn = new WifiNetworkCdto();
        // The SSID is held as raw bytes and is decoded as UTF-8 for the readable ssid field.
        wn.ssid = new String(network.getSsid(), StandardCharsets.UTF_8);
        // Keeps the raw bytes in ssidBytes only when they differ from what getSsidBytes reports
        // for the decoded string, for example when the bytes are not valid UTF-8 and decoding
        // replaced them. When they match, ssidBytes is left unset and the string alone carries the
        // SSID.
        if (!Arrays.areEqual(network.getSsid(), wn.getSsidBytes())) {
            wn.ssidBytes = network.getSsid();
        }
        wn.security = network.getSecurity();
        // The identity field is filled only for WPA2 PEAP MSCHAPv2 networks. The authIdentity
        // field further down is copied for every security type.
        if (wn.security == WifiSecurity.wpa2_peap_mschapv2) {
            wn.identity = network.getAuthIdentity();
        }

        wn.signalThreshold = signalThresholdToConfig(network.getSignalThreshold());
        wn.isHidden = network.isHidden();
        wn.ignore24xxMhz = network.getIgnore24xxMhz();
        wn.ignore5xxxMhz = network.getIgnore5xxxMhz();
        // Builds the behaviour object inline with the same argument order as
        // wifiNetworkBehaviourToConfig, but only when a behaviour was supplied.
        if (behaviour != null) {
            wn.behaviour = new WifiNetworkBehaviourCdto(
                    behaviour.isStreamingEnabled(),
                    behaviour.isUploadEnabled(),
                    behaviour.isDockingAllowed(),
                    behaviour.isPss4StreamingEnabled(),
                    behaviour.isPss4UploadEnabled(),
                    behaviour.isPss4DockingAllowed());
        }
        // Key text, key type and auth identity are copied as they are, whatever the security type.
        wn.keyText = network.getKeyText();
        wn.keyType = network.getKeyType();
        wn.authIdentity = network.getAuthIdentity();
        return wn;
    }

    /**
     * Carries the enabled flag, the signal level in percent and the time in seconds; null gives
     * null, so the network then has no threshold.
     */
    private static SignalThresholdCdto signalThresholdToConfig(SignalThreshold signalThreshold) {
        if (signalThreshold == null) {
            return null;
        }
        return new SignalThresholdCdto(
                signalThreshold.isEnabled(),
                signalThreshold.getSignal_percent(),
                signalThreshold.getTime_s()
        );
    }


    /**
     * Always returns a new list: null or empty input gives an empty list. Null elements in the
     * input become null entries because the element converter returns null for them.
     */
    public static List<WifiNetworkWithStaticIpCdto> wifiNetworksToConfig(List<WifiNetworkWithStaticIp> networks) {
        List<WifiNetworkWithStaticIpCdto> adtos = new ArrayList<>();
        if (networks != null && !networks.isEmpty()) {
            for (WifiNetworkWithStaticIp network : networks) {
                adtos.add(wifiNetworkWithStaticIpToConfig(network));
            }
        }
        return adtos;
    }

    /**
     * Converts the network with a null behaviour, so the result never carries behaviour flags, and
     * pairs it with the converted static IP settings, which may be null.
     */
    public static WifiNetworkWithStaticIpCdto wifiNetworkWithStaticIpToConfig(WifiNetworkWithStaticIp network) {
        if (network == null) {
            return null;
        }
        return new WifiNetworkWithStaticIpCdto(
                wifiNetworkToConfig(network.getWifiNetwork(), null),
                staticIpToConfig(network.getStaticIpAddressConfig())
        );
    }


    /**
     * Copies connection settings, including the API key and secret, into a new config object; null
     * input gives null.
     */
    public static DevagentConfigurationCdto devAgentConfigToConfig(DevagentConfigurationAdto adto) {
        if (adto == null) {
            return null;
        }
        DevagentConfigurationCdto config = new DevagentConfigurationCdto();
        config.hostname = adto.hostname;
        config.basestationId = adto.basestationId;
        config.port = adto.port;
        config.useSsl = adto.useSsl;
        config.apiKey = adto.apiKey;
        config.apiSecret = adto.apiSecret;
        return config;
    }


    /**
     * Only the type, the host MAC address and the peripherals JSON are carried into the BLE
     * profile config.
     */
    public static BleProfileCdto userPairingProfileToConfig(UserPairingProfile profile) {
        if (profile == null) {
            return null;
        }

        BleProfileCdto bp = new BleProfileCdto();
        bp.type = profile.getType();
        bp.hostMacAddress = profile.getHostMacAddress();
        bp.peripheralsConfigJson = profile.getPeripheralsConfigJson();
        return bp;
    }

    /**
     * The logic must not be null; its settings, VDS settings and web server config are read
     * directly. The public address is optional, while the device listen address is read without a
     * null check.
     */
    public static DevAgentNetworkConfigCdto devAgentNetworkToConfig(Logic logic) {
        DevAgentNetworkConfigCdto config = new DevAgentNetworkConfigCdto();

        PublicAddressConfig publicAddress =
                logic.getSettings().vdsSettings().getWebServerConfig().getDevicePublicAddress();
        ListenAddressConfig listenAddress =
                logic.getSettings().vdsSettings().getWebServerConfig().getDefaultListenAddressForFunction(
                        WebServerConfig.AddressFunction.DEVICE);

        // The public host, port and SSL fields are filled only when a device public address is
        // configured, by parsing it into a ServerAddress; otherwise they stay at their defaults.
        if (publicAddress != null) {
            ServerAddress publicBits = publicAddress.parse();
            config.webserverPublicHost = publicBits.host;
            config.webserverPublicPort = publicBits.port;
            config.webserverPublicSsl = publicBits.useSsl;
        }

        config.webserverListenPort = listenAddress.port;
        config.webserverListenSsl = listenAddress.useSsl;

        // False whenever no public address is configured; otherwise it reports the address's own
        // isNetworkReachable result.
        config.hasNetworkReachablePublicAddress =
                publicAddress != null && publicAddress.isNetworkReachable();
        // The streaming server config is converted with devAgentConfigToConfig, so a missing one
        // gives a null field.
        config.streamingServerConfig =
                devAgentConfigToConfig(logic.getSettings().get().getStreamingServerConfig());
        // The local basestation's random id is added in hex form.
        config.basestationRandomIdAsHex = Basestation.LOCAL.getRandomIdAsHex();
        return config;
    }


    /**
     * Only the peripherals JSON of each profile is kept; a null profile gives a null JSON entry,
     * and the mutex flag is passed through.
     */
    public static AssignDevicePairingInfoCdto assignDevicePairingToConfig(UserPairingProfile ble, UserPairingProfile bluetooth, boolean hasOperatorPairingMutex) {
        return new AssignDevicePairingInfoCdto(
                ble != null ? ble.getPeripheralsConfigJson() : null,
                bluetooth != null ? bluetooth.getPeripheralsConfigJson() : null,
                hasOperatorPairingMutex);
    }

    /**
     * Null gives null. The certificate list is copied into a new ArrayList, so later changes to
     * the source list do not reach the config object; the private key, its algorithm and the
     * thumbprint are copied by reference.
     */
    public static X509CertificateCdto x509CertificateToConfig(X509CertificateAdto cert) {
        X509CertificateCdto cdto = null;
        if (cert != null) {
            cdto = new X509CertificateCdto();
            cdto.certificates = (cert.certificates == null) ? null : new ArrayList<>(cert.certificates);
            cdto.privateKey = cert.privateKey;
            cdto.privateKeyAlgorithm = cert.privateKeyAlgorithm;
            cdto.thumbprint = cert.thumbprint;
        }
        return cdto;
    }

    /**
     * Copies just the anchor certificate; null gives null.
     */
    public static X509TrustAnchorCdto estateTrustAnchorToConfig(X509TrustAnchorAdto anchor) {
        X509TrustAnchorCdto cdto = null;
        if (anchor != null) {
            cdto = new X509TrustAnchorCdto();
            cdto.certificate = anchor.certificate;
        }
        return cdto;
    }

    /**
     * The server certificate goes through x509CertificateToConfig. A null anchors list stays null,
     * and each anchor is mapped one by one, so a null anchor becomes a null entry in the new list.
     */
    public static CompanionAppSecurityConfigCdto companionAppSecurityConfigToConfig(CompanionAppSecurityConfigAdto security) {
        CompanionAppSecurityConfigCdto cdto = null;
        if (security != null) {
            cdto = new CompanionAppSecurityConfigCdto();
            cdto.estateAuthServerCertificate = x509CertificateToConfig(security.estateAuthServerCertificate);
            cdto.estateTrustAnchors = (security.estateTrustAnchors == null) ? null
                    : security.estateTrustAnchors.stream()
                    .map(DeviceConfigUtil::estateTrustAnchorToConfig)
                    .collect(Collectors.toList());
        }

        return cdto;
    }

    /**
     * Copies every template field. The three valid-value lists are each copied into a new
     * ArrayList, or left null when the source list is null, so their lengths match the source
     * lists.
     */
    public static CompanionAppMediaPropertyTemplateCdto companionAppMediaPropertyTemplateToConfig(CompanionAppMediaPropertyTemplate template) {
        CompanionAppMediaPropertyTemplateCdto cdto = null;
        if (template != null) {
            cdto = new CompanionAppMediaPropertyTemplateCdto();
            cdto.isText = template.isText;
            cdto.isEnumeration = template.isEnumeration;
            cdto.isCheckbox = template.isCheckbox;
            cdto.isTagList = template.isTagList;
            cdto.name = template.name;
            cdto.displayName = template.displayName;
            cdto.mandatory = template.mandatory;
            cdto.timeout = template.timeout;
            cdto.numTextLines = template.numTextLines;
            cdto.validValues = (template.validValues == null) ? null : new ArrayList<>(template.validValues);
            cdto.validValueLabels = (template.validValueLabels == null) ? null : new ArrayList<>(template.validValueLabels);
            cdto.validValueCriticalities = (template.validValueCriticalities == null) ? null : new ArrayList<>(template.validValueCriticalities);
            cdto.validatorName = template.validatorName;
            cdto.validatorPattern = template.validatorPattern;
            cdto.validatorDescription = template.validatorDescription;
        }

        return cdto;
    }

    /**
     * Only the SSL signing key is carried over, converted as an X.509 certificate.
     */
    public static CompanionAppSslConfigCdto companionAppSslConfigToConfig(CompanionAppSslConfigAdto config) {
        CompanionAppSslConfigCdto cdto = null;
        if (config != null) {
            cdto = new CompanionAppSslConfigCdto();
            cdto.sslSigningKey = x509CertificateToConfig(config.sslSigningKey);
        }

        return cdto;
    }

    /**
     * Copies the advertisement mode and the advertising time in milliseconds; null gives null.
     */
    public static BleCompanionAppAdvertisementPolicyCdto bleCompanionAppAdvertisementPolicyToConfig(BleCompanionAppAdvertisementPolicy policy) {
        BleCompanionAppAdvertisementPolicyCdto cdto = null;
        if (policy != null) {
            cdto = new BleCompanionAppAdvertisementPolicyCdto();
            cdto.mode = policy.mode;
            cdto.advertiseMs = policy.advertiseMs;
        }
        return cdto;
    }

    /**
     * Copies the enable flag, user id, secret, report rate and net value, and converts the nested
     * advertisement policy, which stays null if the source has none.
     */
    public static BleCompanionAppServiceSettingsCdto bleCompanionAppServiceSettingsToConfig(BleCompanionAppServiceSettingsAdto ble) {
        BleCompanionAppServiceSettingsCdto cdto = null;
        if (ble != null) {
            cdto = new BleCompanionAppServiceSettingsCdto();
            cdto.enable = ble.enable;
            cdto.uniqueUserId = ble.uniqueUserId;
            cdto.secret = ble.secret;
            cdto.informationReportRate = ble.informationReportRate;
            cdto.net = ble.net;
            cdto.advertisementPolicy = bleCompanionAppAdvertisementPolicyToConfig(ble.advertisementPolicy);
        }
        return cdto;
    }

    /**
     * Copies the enabled flag, method, SSID and passphrase; null gives null.
     */
    public static CompanionAppWifiConfigHolderCdto companionAppWifiConfigHolderToConfig(CompanionAppWifiConfigHolder holder) {
        CompanionAppWifiConfigHolderCdto cdto = null;
        if (holder != null) {
            cdto = new CompanionAppWifiConfigHolderCdto();
            cdto.enabled = holder.enabled;
            cdto.method = holder.method;
            cdto.ssid = holder.ssid;
            cdto.passphrase = holder.passphrase;
        }
        return cdto;
    }

    /**
     * Expects a non-null ca, since its fields are read directly with no guard. Nested parts are
     * handed to their own converters, each of which maps null to null.
     */
    public static CompanionAppDeviceInfoCdto compAppInfoToConfig(CompanionAppDeviceInfo ca) {
        CompanionAppDeviceInfoCdto cdto = new CompanionAppDeviceInfoCdto();
        cdto.enabled = ca.enabled;
        cdto.permissions = ca.permissions;
        // A null property list stays null; otherwise each template is converted in order, and null
        // templates become null entries.
        cdto.properties = (ca.properties == null) ? null
                : ca.properties.stream()
                .map(DeviceConfigUtil::companionAppMediaPropertyTemplateToConfig)
                .collect(Collectors.toList());
        cdto.security = companionAppSecurityConfigToConfig(ca.security);
        cdto.ssl = companionAppSslConfigToConfig(ca.ssl);
        cdto.ble = bleCompanionAppServiceSettingsToConfig(ca.ble);
        cdto.iframesOnly = ca.iframesOnly;
        cdto.devAgentConfiguration = devAgentConfigToConfig(ca.devAgentConfiguration);
        cdto.publicKeyOpaque = ca.publicKeyOpaque;
        cdto.configHash = ca.configHash;
        cdto.configUpdateTime = ca.configUpdateTime;
        cdto.estateKeyEntityId = ca.estateKeyEntityId;
        cdto.enableAgentLocation = ca.enableAgentLocation;
        cdto.enableAgentLiveStream = ca.enableAgentLiveStream;
        cdto.permissionToAllowStreaming = ca.permissionToAllowStreaming;
        cdto.caWifiConfig = companionAppWifiConfigHolderToConfig(ca.caWifiConfig);
        cdto.verifyClientCertificates = ca.verifyClientCertificates;
        return cdto;
    }

    /**
     * Returns an API DTO instead of a config DTO. The apn must not be null; country code, network
     * code and APN name are always copied.
     */
    public static ApnAdto apnToConfig(Apn apn) {
        ApnAdto apnAdto = new ApnAdto();
        apnAdto.mcc = apn.getMobileCountryCode();
        apnAdto.mnc = apn.getMobileNetworkCode();
        apnAdto.apn = apn.getApn();

        // User name and password are copied only when StringUtil.isNotEmpty accepts them, so empty
        // values leave those fields unset.
        if (StringUtil.isNotEmpty(apn.getUserName())) {
            apnAdto.user = apn.getUserName();
        }
        if (StringUtil.isNotEmpty(apn.getPassword())) {
            apnAdto.password = apn.getPassword();
        }
        return apnAdto;
    }
}
