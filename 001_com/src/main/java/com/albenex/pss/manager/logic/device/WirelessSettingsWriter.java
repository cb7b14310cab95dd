/*
 * Builds the wireless settings sent to a device. populateSettings fills a
 * WirelessConfigurationAdto with Wi-Fi networks, IP, ping and behaviour entries, plus the agent,
 * RTSP, WebSocket streaming, power, VTUN and GSM sections, or with disabled sections when there is
 * no usable profile. The agent section is taken from a DevagentConfigurationHolder, such as the
 * one createDevAgentConfiguration returns with its API key and per-network entries already set.
 * Network lists come from buildWifiNetworkList, which merges a companion-app network, the
 * profile's fixed networks and the user networks into a NetworkList. That list drops repeated
 * SSIDs and gives earlier entries higher priority.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;
import com.albenex.pss.manager.config.PerNetworkAgentCdto;
import com.albenex.pss.manager.config.SignalThresholdCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.WifiNetworkBehaviourCdto;
import com.albenex.pss.manager.config.WifiNetworkCdto;
import com.albenex.pss.manager.config.WifiNetworkWithBehaviourAndStaticIpCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.config.WirelessDockingLastActiveConnectionCdto;
import com.albenex.pss.manager.json.BehaviourConfiguration;
import com.albenex.pss.manager.json.ConnectionHandle;
import com.albenex.pss.manager.json.DevagentClockSyncPowerPolicy;
import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.json.DevagentPerNetworkConfiguration;
import com.albenex.pss.manager.json.DevagentUploadPowerPolicy;
import com.albenex.pss.manager.json.DiscoveryConfiguration;
import com.albenex.pss.manager.json.DiscoveryPowerPolicy;
import com.albenex.pss.manager.json.GesturePowerPolicy;
import com.albenex.pss.manager.json.IfType;
import com.albenex.pss.manager.json.IpConfiguration;
import com.albenex.pss.manager.json.Ipv4Configuration;
import com.albenex.pss.manager.json.Ipv4Mode;
import com.albenex.pss.manager.json.Ipv4Settings;
import com.albenex.pss.manager.json.PingConfiguration;
import com.albenex.pss.manager.json.RtspAuthMode;
import com.albenex.pss.manager.json.RtspConfiguration;
import com.albenex.pss.manager.json.RtspServer;
import com.albenex.pss.manager.json.VtunConfiguration;
import com.albenex.pss.manager.json.WebSocketStreaming;
import com.albenex.pss.manager.json.WifiConfiguration;
import com.albenex.pss.manager.json.WifiESS;
import com.albenex.pss.manager.json.WifiInterfaceEnable;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiMode;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.json.WifiSignalThreshold;
import com.albenex.pss.manager.json.WirelessPowerConfiguration;
import com.albenex.pss.manager.json.WirelessPowerPolicies;
import com.albenex.pss.manager.json.WirelessPowerPolicy;
import com.albenex.pss.manager.logic.device.ConfigApi.ConfigurationProvider;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GsmConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiDownloadPolicyMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WirelessConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WssConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WssPerNetworkConfiguration;
import com.albenex.pss.util.ConversionUtil;
import com.albenex.pss.util.NetworkUtils;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import static com.albenex.pss.manager.config.WirelessDockingUsageScenario.NETWORK_DELETED;
import static com.albenex.pss.manager.config.WirelessDockingUsageScenario.UNASSIGNMENT;

/**
 * Methods responsible for filling a {@link WirelessConfigurationAdto} with actual data
 *
 */
public class WirelessSettingsWriter {
    /**
     * Entry point that assembles the whole wireless configuration for one device. It chooses
     * between two branches. The disabled branch is used when there is no companion-app config and
     * either no profile, or a profile that is disabled for these user networks with no last active
     * docking connection to keep. Otherwise the full configuration is built from the profile, the
     * caller's user networks and the static IP config. Discovery and setting overrides are applied
     * in both branches.
     */
    public static WirelessConfigurationAdto populateSettings(
            final ConfigurationProvider configurationProvider, final WifiProfileCdto wifiProfile,
            final List<WifiNetworkWithStaticIpCdto> userNetworks, final StaticIpAddressConfigCdto staticIpConfig,
            final WifiDownloadPolicyMetadata downloadPolicy,
            final DevagentConfigurationHolder devAgentConfig, final boolean manualWirelessControl,
            final GsmPowerBehaviour gsmPowerBehaviour, final boolean canWsStream, final boolean autoDeleteFootage,
            final CompanionAppWifiConfigHolder caWifiConfig, final boolean canUseLte,
            final boolean twoWayAudioEnabled, final boolean deviceSupportsPerNetworkWss,
            final boolean isPss4, final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        final WirelessConfigurationAdto adto = new WirelessConfigurationAdto();

        // Discovery is switched off whichever branch is taken below.
        adto.discovery = DiscoveryConfiguration.disabled();
        // Also stored in a static field for callers of createWifiIpPingConfig that do not pass it.
        // This call builds its network lists with its own copy of the setting.
        final boolean substituteApostrophes = configurationProvider.useSsidApostropheSubstitution();
        useSsidApostropheSubstitution = substituteApostrophes;

        // Decides only which disabled agent form is used when Wi-Fi is off, so that a device
        // already set up for per-network agent entries gets the per-network disabled variant.
        final boolean isPerNetworkAgent =
                devAgentConfig != null && devAgentConfig.config != null
                        && devAgentConfig.config.getPerNetwork() != null;
        // A last active docking connection keeps the configuration enabled even when the profile
        // itself is disabled, so the device can still reach that network.
        if (caWifiConfig == null
                && (wifiProfile == null ||
                    (wifiProfile.isDisabledProfile(userNetworks) && lastActiveWirelessDockingConnection == null))) {
            // Power, behaviour and GSM sections are left unset in this branch; only the listed
            // sections get explicit disabled values.
            adto.wifi = WifiConfiguration.disabled();
            adto.ip = Collections.emptyList();
            adto.ping = Collections.emptyList();

            adto.agent = isPerNetworkAgent ? DevagentConfiguration.disabledPerNetwork() :
                    DevagentConfiguration.disabled();

            adto.rtsp = RtspConfiguration.disabled();

            // Uses the per-network disabled form when the device understands per-network WSS
            // entries, matching the shape createWssConfig produces in the enabled case.
            adto.wss = deviceSupportsPerNetworkWss ?
                             WssConfiguration.disabledPerNetwork() : WssConfiguration.disabled();

            adto.vtun = VtunConfiguration.disabled();
        } else {
            // Access-point mode is needed for the Wi-Fi power policy: streaming and always-on
            // Wi-Fi are both turned off when the device runs its own access point.
            boolean accessPointEnabled = CompanionAppWifiConfigHolder.isAccessPointModeEnabled(caWifiConfig);

            // Fills adto.wifi, ip, ping and behaviour from the merged network list, using the
            // apostrophe setting read above rather than the static field.
            createWifiIpPingConfig(adto, wifiProfile, userNetworks, staticIpConfig, autoDeleteFootage, caWifiConfig,
                                   lastActiveWirelessDockingConnection, substituteApostrophes);

            // The devagent API key has already been added by createDevAgentConfiguration(), if required
            adto.agent = devAgentConfig.config;

            // The RTSP server is enabled only when canWsStream is false, while createWssConfig
            // sets wss.enabled only when it is true, so the two streaming paths are never both
            // switched on by this code.
            adto.rtsp = createRtspConfig(wifiProfile, canWsStream, isPss4, canUseLte);
            adto.wss = createWssConfig(wifiProfile, canWsStream, twoWayAudioEnabled, deviceSupportsPerNetworkWss,
                    configurationProvider, autoDeleteFootage, caWifiConfig, isPss4, canUseLte,
                    lastActiveWirelessDockingConnection);

            // Wi-Fi and GSM get separate policy sets. Both are built from the same download
            // policy, which only the charger-not-present state uses.
            WirelessPowerPolicies wifi =
                    createWifiPowerPolicy(wifiProfile, downloadPolicy, userNetworks, manualWirelessControl,
                                          accessPointEnabled, canUseLte, lastActiveWirelessDockingConnection);
            adto.power = new WirelessPowerConfiguration(wifi);
            adto.power.wifi = wifi;
            adto.power.gsm = createGsmPowerPolicy(wifiProfile, downloadPolicy, gsmPowerBehaviour);

            adto.vtun = createVtunConfig(wifiProfile);
            // The GSM section is added only for devices that can use LTE. Even then it stays null
            // when no APNs are configured.
            if (canUseLte) {
                adto.gsm = createGsmConfig(configurationProvider);
            }
        }

        // Overrides are copied in both branches, so a disabled profile can still carry them,
        // provided the profile is not null.
        if (wifiProfile != null && !StringUtil.isEmpty(wifiProfile.settingOverrides)) {
            adto.overrides = wifiProfile.settingOverrides;
        }

        return adto;
    }

    /**
     * The RTSP server always uses open authentication, the default port and the path "live". The
     * users list starts empty, with room for one entry.
     */
    private static RtspConfiguration createRtspConfig(WifiProfileCdto wifiProfile, boolean canWsStream,
            boolean isPss4, boolean hasLte) {
        RtspConfiguration rtsp = new RtspConfiguration();
        rtsp.server = new RtspServer(isStreamingEnabled(wifiProfile, isPss4, hasLte) && !canWsStream, RtspAuthMode.open,
                                     RtspServer.DEFAULT_PSS_RTSP_PORT, "live");
        rtsp.users = new ArrayList<>(1);
        return rtsp;
    }

    /**
     * Returns a default WssConfiguration when the device cannot stream over WebSocket. Otherwise
     * it sets the global enable and backstream flags and, for capable devices, one entry per
     * network. The per-network list is rebuilt from the user networks and static IP config that
     * configurationProvider supplies, not from the lists passed to populateSettings.
     */
    private static WssConfiguration createWssConfig(WifiProfileCdto wifiProfile, boolean canWsStream,
                                                    boolean twoWayAudioEnabled, boolean deviceSupportsPerNetworkWss,
                                                    ConfigurationProvider configurationProvider,
                                                    boolean autoDeleteFootage,
                                                    CompanionAppWifiConfigHolder caWifiConfig, boolean isPss4,
                                                    boolean canUseLte,
                                                    final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        WssConfiguration wss = new WssConfiguration();
        if (canWsStream) {
            wss.enabled = isStreamingEnabled(wifiProfile, isPss4, canUseLte);
            wss.backstreamsEnabled = twoWayAudioEnabled;

            if (deviceSupportsPerNetworkWss) {
                final NetworkList networks = buildWifiNetworkList(wifiProfile, configurationProvider.userNetworks(),
                                                                  configurationProvider.staticIpConfig(),
                                                                  autoDeleteFootage, caWifiConfig,
                                                                  configurationProvider.useSsidApostropheSubstitution());

                // Each entry is keyed by a Wi-Fi connection handle on the network's SSID bytes.
                // Its streaming flag comes from the network's pss4StreamingEnabled, and two-way
                // audio follows the global setting.
                final List<WssPerNetworkConfiguration> wssPerNetwork = networks.networks.stream().map(wifiNetwork -> {
                    final WifiSSID ssid = new WifiSSID(wifiNetwork.network.getSsidBytes());
                    final ConnectionHandle connectionHandle = new ConnectionHandle(IfType.wifi, null, ssid);
                    return new WssPerNetworkConfiguration(wifiNetwork.behaviour.pss4StreamingEnabled,
                                                          twoWayAudioEnabled, connectionHandle);
                }).collect(Collectors.toList());

                // When the last active docking network was deleted or unassigned, it no longer
                // appears in the profile. An extra entry keeps streaming enabled on its SSID, with
                // backstreams off, so the device keeps that connection usable.
                if (lastActiveWirelessDockingConnection != null && Sets
                        .newHashSet(NETWORK_DELETED, UNASSIGNMENT)
                        .contains(lastActiveWirelessDockingConnection.getUsageScenario())) {
                    ConnectionHandle connectionHandle =
                            new ConnectionHandle(IfType.wifi, null,
                                                 lastActiveWirelessDockingConnection.getConnectedSsid());
                    wssPerNetwork.add(new WssPerNetworkConfiguration(true, false, connectionHandle));
                }
                wss.setPerNetwork(wssPerNetwork);
            }
        }
        return wss;
    }

    /**
     * Streaming is on when LTE is present and the profile enables both LTE and live streaming.
     * Otherwise the per-network check is used, with two accessors: one reading a fixed network's
     * behaviour and one reading a behaviour object. A PSS4 device reads pss4StreamingEnabled; any
     * other device reads the older streamingEnabled flag.
     */
    private static boolean isStreamingEnabled(WifiProfileCdto wifiProfile, boolean isPss4, boolean hasLte) {
        if (hasLte && wifiProfile.lteEnabled && wifiProfile.enableLiveStreaming) {
            return true;
        }

        if (isPss4) {
            return NetworkUtils.checkPerNetworkOption(wifiProfile, network -> network.behaviour.pss4StreamingEnabled,
                                         behaviour -> behaviour.pss4StreamingEnabled);
        }

        return NetworkUtils.checkPerNetworkOption(wifiProfile, network -> network.behaviour.streamingEnabled,
                                     behaviour -> behaviour.streamingEnabled);
    }

    /**
     * Builds the agent configuration in three ordered steps. First it decides whether the agent is
     * needed at all, then it picks a base configuration and sets the current device API key on it
     * when the holder asks for one, then it adds per-network entries. The per-network step
     * receives the holder's config after any API key has been set on it. When the agent is
     * disabled, a disabled holder is returned, and it gets an empty per-network list if
     * per-network data was given.
     */
    public static DevagentConfigurationHolder createDevAgentConfiguration(
            final ConfigurationProvider configurationProvider,
            final WifiProfileCdto wifiProfile, final List<WifiNetworkWithStaticIpCdto> userNetworks,
            final DevAgentNetworkConfigCdto devAgentNetworkConfig, final boolean dockOverWifi,
            final boolean canWsStream, final boolean pss4DockingEnabled, final boolean supportsPerNetworkAgent,
            final PerNetworkAgentCdto perNetworkAgentData, final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {

        final boolean hasLte = configurationProvider.deviceCaps().hasLte();
        final boolean agentEnabled =
                isAgentNetworkEnabled(wifiProfile, userNetworks, dockOverWifi, canWsStream, supportsPerNetworkAgent,
                                      hasLte, pss4DockingEnabled, lastActiveWirelessDockingConnection);

        final DevagentConfigurationHolder devagentConfigurationHolder;
        if (!agentEnabled) {
            devagentConfigurationHolder = DevagentConfigurationHolder.disabled();
        } else {
            // The streaming-server preference comes from the profile.
            // getDevAgentConfigWithoutApiKey falls back to the network settings when no
            // streaming-server config exists.
            final boolean wantStreamingServer = wifiProfile.streamingServerEnabled;
            devagentConfigurationHolder = getDevAgentConfigWithoutApiKey(devAgentNetworkConfig, wantStreamingServer);

            if (devagentConfigurationHolder.mustAddApiKey()) {
                final ApiKeyCdto apiKey = configurationProvider.getCurrentDeviceApiKey();
                // A missing key is not an error: the configuration is then sent without one.
                if (apiKey != null) {
                    devagentConfigurationHolder.config.setApiKey(apiKey);
                }
            }
        }
        createPerNetworkConfiguration(
                devagentConfigurationHolder, configurationProvider, wifiProfile, userNetworks, perNetworkAgentData,
                agentEnabled, lastActiveWirelessDockingConnection);

        return devagentConfigurationHolder;
    }

    /**
     * The agent is needed only when some enabled feature uses it. A missing profile, or a disabled
     * profile with no last docking connection, gives false. With PSS4 docking, the tests run in
     * order: LTE with the profile's LTE on plus Wi-Fi download or WebSocket live streaming, then
     * per-network docking support with docking allowed on the user or any fixed network or a last
     * docking connection, then PSS4 streaming or upload on any network. Without PSS4 docking,
     * Wi-Fi download, WebSocket live streaming or docking over Wi-Fi is enough.
     */
    private static boolean isAgentNetworkEnabled(final WifiProfileCdto wifiProfile,
                                                 final List<WifiNetworkWithStaticIpCdto> userNetworks,
                                                 final boolean dockOverWifi, final boolean canWsStream,
                                                 final boolean supportsPerNetworkAgent, final boolean hasLte,
                                                 final boolean pss4DockingEnabled,
                                                 final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        if (wifiProfile == null ||
            (wifiProfile.isDisabledProfile(userNetworks) && lastActiveWirelessDockingConnection == null)) {
            return false;
        }

        if (pss4DockingEnabled) {
            if (hasLte && wifiProfile.lteEnabled &&
                (wifiProfile.enableWifiDownload || canWsStream && wifiProfile.enableLiveStreaming)) {
                return true;
            }

            // Example: supportsPerNetworkAgent true, no network allows docking, but a last docking
            // connection exists, so this returns true and the agent stays up for that connection.
            if (supportsPerNetworkAgent && ((wifiProfile.userNetworkBehaviour != null &&
                                             wifiProfile.userNetworkBehaviour.pss4DockingAllowed) ||
                                            (wifiProfile.networks != null &&
                                             wifiProfile.networks.stream()
                                                     .anyMatch(n -> n.behaviour.pss4DockingAllowed)) ||
                                            lastActiveWirelessDockingConnection != null)) {
                return true;
            }

            final boolean isStreamingEnabled =
                    (wifiProfile.userNetworkBehaviour != null && wifiProfile.userNetworkBehaviour.pss4StreamingEnabled)
                            ||
                    (wifiProfile.networks != null
                            && wifiProfile.networks.stream().anyMatch(n -> n.behaviour.pss4StreamingEnabled));

            final boolean isUploadEnabled =
                    (wifiProfile.userNetworkBehaviour != null && wifiProfile.userNetworkBehaviour.pss4UploadEnabled)
                            ||
                            (wifiProfile.networks != null
                                    && wifiProfile.networks.stream().anyMatch(n -> n.behaviour.pss4UploadEnabled));

            return isStreamingEnabled || isUploadEnabled;
        } else {
            return wifiProfile.enableWifiDownload || (canWsStream && wifiProfile.enableLiveStreaming) || dockOverWifi;
        }
    }

    /**
     * Adds per-network agent entries only when per-network data was supplied; with none, the
     * config is left as is. A disabled agent gets an empty list. Otherwise one entry is built per
     * merged network, keyed by its SSID, carrying that network's pss4DockingAllowed and
     * pss4UploadEnabled flags. The companion-app config is taken from the per-network data when
     * present.
     */
    private static void createPerNetworkConfiguration(final DevagentConfigurationHolder devagentConfigurationHolder,
                                                      final ConfigurationProvider configurationProvider,
                                                      final WifiProfileCdto wifiProfile,
                                                      final List<WifiNetworkWithStaticIpCdto> userNetworks,
                                                      final PerNetworkAgentCdto perNetworkAgentData,
                                                      final boolean agentEnabled,
                                                      final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        if (perNetworkAgentData == null) {
            return;
        }

        if (!agentEnabled) {
            devagentConfigurationHolder.config.setPerNetwork(Collections.emptyList());
            return;
        }

        final CompanionAppWifiConfigHolder canWifiConfig =
                perNetworkAgentData.companionAppInfo() == null ?
                        null : perNetworkAgentData.companionAppInfo().caWifiConfig;

        final NetworkList networks =
                buildWifiNetworkList(wifiProfile, userNetworks, configurationProvider.staticIpConfig(),
                                     perNetworkAgentData.autoDeleteFootage(), canWifiConfig,
                                     configurationProvider.useSsidApostropheSubstitution());

        final List<DevagentPerNetworkConfiguration> devagentPerNetworkConfigurations =
                networks.networks.stream().map((wifiNetworkWithBehaviourAndStaticIpCdto -> {
                    final WifiSSID ssid = new WifiSSID(wifiNetworkWithBehaviourAndStaticIpCdto.network.getSsidBytes());
                    final ConnectionHandle connectionHandle = new ConnectionHandle(IfType.wifi, null, ssid);
                    return DevagentPerNetworkConfiguration.build(devagentConfigurationHolder.config, connectionHandle,
                                                                 wifiNetworkWithBehaviourAndStaticIpCdto.behaviour.pss4DockingAllowed,
                                                                 wifiNetworkWithBehaviourAndStaticIpCdto.behaviour.pss4UploadEnabled);
                })).collect(Collectors.toList());

        // Same rule as in createWssConfig: a deleted or unassigned last docking network gets its
        // own entry, here with docking allowed and upload off.
        if (lastActiveWirelessDockingConnection != null &&
            Sets.newHashSet(NETWORK_DELETED, UNASSIGNMENT)
                    .contains(lastActiveWirelessDockingConnection.getUsageScenario())) {
            final DevagentPerNetworkConfiguration lastActiveConnection =
                    DevagentPerNetworkConfiguration.build(
                            devagentConfigurationHolder.config, new ConnectionHandle(
                                    IfType.wifi, null, lastActiveWirelessDockingConnection.getConnectedSsid()), true,
                            false);
            devagentPerNetworkConfigurations.add(lastActiveConnection);
        }
        devagentConfigurationHolder.config.setPerNetwork(devagentPerNetworkConfigurations);
    }

    /**
     * Picks the base agent configuration without touching the API key. When a streaming server is
     * wanted and a streaming-server config exists, the holder is built with both flags true from
     * that config. Otherwise the config comes from the public address if the network reports one
     * as reachable, or from the listen address if not. The first flag then echoes the request and
     * the second is false.
     */
    public static DevagentConfigurationHolder getDevAgentConfigWithoutApiKey(
            final DevAgentNetworkConfigCdto devAgentNetworkConfig, final boolean wantStreamingServer) {
        if (wantStreamingServer) {
            final DevagentConfigurationCdto config = devAgentNetworkConfig.streamingServerConfig;
            if (config != null) {
                return new DevagentConfigurationHolder(true, true,
                        DevagentConfiguration.fromStreamingServerSettings(config));
            }
        }

        final DevagentConfiguration cfg;
        if (devAgentNetworkConfig.hasNetworkReachablePublicAddress) {
            cfg = DevagentConfiguration.fromVdsPublicAddress(devAgentNetworkConfig);
        } else {
            cfg = DevagentConfiguration.fromVdsListenAddress(devAgentNetworkConfig);
        }

        return new DevagentConfigurationHolder(wantStreamingServer, false, cfg);
    }

    /**
     * Public form that takes the apostrophe-substitution setting from the static field, so its
     * result follows the most recent populateSettings call. The field is false before any such
     * call.
     */
    public static void createWifiIpPingConfig(final WirelessConfigurationAdto adto, final WifiProfileCdto wifiProfile,
            final List<WifiNetworkWithStaticIpCdto> userNetworks, final StaticIpAddressConfigCdto staticIpConfig,
            boolean autoDeleteFootage,
            CompanionAppWifiConfigHolder caWifiConfig,
            final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        createWifiIpPingConfig(adto, wifiProfile, userNetworks, staticIpConfig, autoDeleteFootage, caWifiConfig,
                               lastActiveWirelessDockingConnection, useSsidApostropheSubstitution);
    }

    /**
     * Enables one Wi-Fi interface, then builds the merged network list and lets it write the wifi
     * networks plus the ip, ping and behaviour entries, with the last docking connection appended.
     */
    private static void createWifiIpPingConfig(final WirelessConfigurationAdto adto, final WifiProfileCdto wifiProfile,
            final List<WifiNetworkWithStaticIpCdto> userNetworks, final StaticIpAddressConfigCdto staticIpConfig,
            boolean autoDeleteFootage,
            CompanionAppWifiConfigHolder caWifiConfig,
            final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection,
            final boolean substituteApostrophes) {
        adto.wifi = new WifiConfiguration();
        adto.wifi.interfaces = Collections.singletonList(new WifiInterfaceEnable(null, true, null));

        NetworkList networks = buildWifiNetworkList(wifiProfile, userNetworks, staticIpConfig, autoDeleteFootage,
                                                    caWifiConfig, substituteApostrophes);
        networks.populateAdto(adto, lastActiveWirelessDockingConnection);
    }

    /**
     * Written by populateSettings and read only by the public createWifiIpPingConfig overload.
     */
    private static boolean useSsidApostropheSubstitution;

    /**
     * Order matters, because NetworkList gives earlier networks higher priority. An enabled
     * companion-app access point replaces everything: only that network is returned and the
     * profile's networks are skipped. A Wi-Fi Direct network is added first, followed by the
     * profile's networks in order. A fixed network uses the shared static IP config and its own
     * behaviour. The placeholder entry expands in place into the user networks, which share
     * userNetworkBehaviour.
     */
    private static NetworkList buildWifiNetworkList(WifiProfileCdto wifiProfile,
            List<WifiNetworkWithStaticIpCdto> userNetworks, StaticIpAddressConfigCdto staticIpConfig,
            boolean autoDeleteFootage,
            CompanionAppWifiConfigHolder caWifiConfig, boolean substituteApostrophes) {

        NetworkList networkList = new NetworkList(substituteApostrophes, autoDeleteFootage);
        if (caWifiConfig != null && caWifiConfig.enabled) {
            switch (caWifiConfig.method) {
                case WIFI_ACCESS_POINT:
                    networkList.addNetwork(createWifiAccessPointNetwork(caWifiConfig));
                    return networkList;
                case WIFI_DIRECT:
                    networkList.addNetwork(createWifiDirectNetwork(caWifiConfig));
            }
        }

        for (WifiNetworkCdto network : wifiProfile.networks) {
            if (!network.isUserNetworksPlaceholder) {
                networkList.addNetwork(new WifiNetworkWithBehaviourAndStaticIpCdto(
                                               network, staticIpConfig, network.behaviour, WifiMode.infrastructure));
            } else {
                networkList.addAll(userNetworks, wifiProfile.userNetworkBehaviour);
            }
        }

        return networkList;
    }

    /**
     * Companion-app networks carry no docking, streaming or upload behaviour, use the configured
     * SSID bytes and passphrase as a passphrase key, and have no static IP. The mode alone decides
     * whether createWifiNetworkAdto gives them access-point or automatic IPv4.
     */
    private static WifiNetworkWithBehaviourAndStaticIpCdto createCaWifiNetwork(CompanionAppWifiConfigHolder wifiConfig,
            WifiMode mode) {
        WifiNetworkBehaviourCdto behaviour = new WifiNetworkBehaviourCdto();
        behaviour.dockingAllowed = false;
        behaviour.streamingEnabled = false;
        behaviour.uploadEnabled = false;

        WifiNetworkCdto network = new WifiNetworkCdto();
        network.ssidBytes = wifiConfig.ssid;

        network.keyType = WifiKeyType.passphrase;
        network.keyText = wifiConfig.passphrase;
        return new WifiNetworkWithBehaviourAndStaticIpCdto(network, null, behaviour, mode);
    }

    private static WifiNetworkWithBehaviourAndStaticIpCdto createWifiDirectNetwork(CompanionAppWifiConfigHolder wifiConfig) {
        return createCaWifiNetwork(wifiConfig, WifiMode.infrastructure);
    }

    private static WifiNetworkWithBehaviourAndStaticIpCdto createWifiAccessPointNetwork(CompanionAppWifiConfigHolder wifiConfig) {
        return createCaWifiNetwork(wifiConfig, WifiMode.access_point);
    }

    /**
     * The three mode flags are always copied, and WebSocket streaming is set from streamingPolicy
     * for both of its values. If any mode flag is true, the policy returns at that point with no
     * timing, upload, clock-sync, gesture or discovery sections. Only the automatic case (all
     * three false) gets a 30 s connect timeout and a 60 s retry delay. Upload of bookmarked and
     * non-bookmarked footage comes from the battery download policy, or is false when that is
     * null. Clock sync is off with a 10800 s (3 h) maximum age, and gesture and discovery are off.
     */
    private static WirelessPowerPolicy createPowerPolicy(boolean alwaysOn, boolean alwaysOff, boolean manual,
            WifiDownloadPolicyMetadata downloadPolicy, boolean streamingPolicy) {
        WirelessPowerPolicy policy = new WirelessPowerPolicy();

        policy.alwaysOn = alwaysOn;
        policy.alwaysOff = alwaysOff;
        policy.manual = manual;

        policy.wss = new WebSocketStreaming(streamingPolicy, streamingPolicy);

        if (alwaysOn || alwaysOff || manual) {
            return policy;
        }

        policy.connectTimeoutSecs = 30;
        policy.failedConnectDelaySecs = 60;
        policy.upload = new DevagentUploadPowerPolicy();
        policy.upload.bookmarkedFootage = downloadPolicy != null && downloadPolicy.battery.shouldDownloadMedia(true);
        policy.upload.nonBookmarkedFootage = downloadPolicy != null && downloadPolicy.battery.shouldDownloadMedia(false);
        policy.clockSync = new DevagentClockSyncPowerPolicy();
        policy.clockSync.enabled = false;
        policy.clockSync.maxAgeSecs = 10800;
        policy.gesture = new GesturePowerPolicy();
        policy.gesture.enabled = false;

        policy.discovery = new DiscoveryPowerPolicy();
        policy.discovery.enabled = false;

        return policy;
    }

    /**
     * Builds the Wi-Fi power policies for three states: charger present, charger present and
     * docked, and charger not present. With manual control, every state is manual when Wi-Fi is
     * usable. Otherwise the charger-present state is always on when the device could reach a
     * network and is not running an access point, the docked state is always off, and the
     * charger-not-present state is automatic. Only that last state receives the download policy.
     */
    static WirelessPowerPolicies createWifiPowerPolicy(final WifiProfileCdto wifiProfile,
            final WifiDownloadPolicyMetadata downloadPolicy, final List<WifiNetworkWithStaticIpCdto> userNetworks,
            boolean manualWirelessControl, boolean wirelessAccessPointEnabled, final boolean canUseLte,
            final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        final WirelessPowerPolicies policies = new WirelessPowerPolicies();
        final boolean enableStreaming =
                enableStreamingOverWifi(wifiProfile, userNetworks, wirelessAccessPointEnabled, canUseLte);

        // If Wi-Fi is unusable here, wifiEnabled is false, so all three mode flags are false and
        // createPowerPolicy fills in the automatic fields even in manual mode.
        if (manualWirelessControl) {
            boolean wifiEnabled = !wifiProfile.isWifiDisabled(userNetworks) || lastActiveWirelessDockingConnection != null;
            policies.chargerPresent = createPowerPolicy(false, false, wifiEnabled, null, enableStreaming);
            policies.chargerPresentDocked = createPowerPolicy(false, false, wifiEnabled, null, enableStreaming);
            policies.chargerNotPresent = createPowerPolicy(false, false, wifiEnabled, downloadPolicy, enableStreaming);
        } else {
            boolean couldPossiblyConnectToVmOverWifi =
                    !wirelessAccessPointEnabled &&
                    (!wifiProfile.isWifiDisabled(userNetworks) || lastActiveWirelessDockingConnection != null);

            policies.chargerPresent =
                    createPowerPolicy(couldPossiblyConnectToVmOverWifi, false, false, null, enableStreaming);
            policies.chargerPresentDocked = createPowerPolicy(false, true, false, null, enableStreaming);
            policies.chargerNotPresent = createPowerPolicy(false, false, false, downloadPolicy, enableStreaming);
        }

        return policies;
    }

    /**
     * Streaming over Wi-Fi is off when the device runs its own access point or Wi-Fi is disabled
     * for these networks. Otherwise it is on unless LTE is both available and enabled in the
     * profile. Example: canUseLte true and lteEnabled true gives false, because LTE is used for
     * streaming instead.
     */
    static boolean enableStreamingOverWifi(WifiProfileCdto wifiProfile,
            List<WifiNetworkWithStaticIpCdto> userNetworks, boolean wirelessAccessPointEnabled, boolean canUseLte) {
        if (wirelessAccessPointEnabled ||
            wifiProfile.isWifiDisabled(userNetworks)) {
            return false;
        }

        return !canUseLte || !wifiProfile.lteEnabled;
    }

    /**
     * GSM policies follow the profile's LTE switch. With LTE off, the charger-present and
     * not-present states are always off in every mode. With LTE on, MANUAL makes them manual,
     * AUTOMATIC makes charger-present always on and not-present automatic, and ALWAYS_ON makes
     * both always on. The docked state is always off with streaming off. A null behaviour throws,
     * as switching on a null enum does; a value matching no case leaves the three policies unset.
     */
    static WirelessPowerPolicies createGsmPowerPolicy(final WifiProfileCdto wifiProfile,
            final WifiDownloadPolicyMetadata downloadPolicy, GsmPowerBehaviour gsmPowerBehaviour) {
        final WirelessPowerPolicies policies = new WirelessPowerPolicies();

        switch (gsmPowerBehaviour) {
            case MANUAL:
                policies.chargerPresent = createPowerPolicy(false, !wifiProfile.lteEnabled, wifiProfile.lteEnabled,
                        null, true);
                policies.chargerPresentDocked = createPowerPolicy(false, true, false, null, false);
                policies.chargerNotPresent = createPowerPolicy(false, !wifiProfile.lteEnabled, wifiProfile.lteEnabled,
                        downloadPolicy, true);
                break;

            case AUTOMATIC:
                policies.chargerPresent = createPowerPolicy(wifiProfile.lteEnabled, !wifiProfile.lteEnabled, false,
                        null, true);
                policies.chargerPresentDocked = createPowerPolicy(false, true, false, null, false);
                policies.chargerNotPresent = createPowerPolicy(false, !wifiProfile.lteEnabled, false,
                        downloadPolicy, true);
                break;

            case ALWAYS_ON:
                policies.chargerPresent = createPowerPolicy(wifiProfile.lteEnabled, !wifiProfile.lteEnabled, false,
                        null, true);
                policies.chargerPresentDocked = createPowerPolicy(false, true, false, null, false);
                policies.chargerNotPresent = createPowerPolicy(wifiProfile.lteEnabled, !wifiProfile.lteEnabled, false,
                        downloadPolicy, true);
                break;
        }


        return policies;
    }

    /**
     * VTUN is always disabled; the profile is not read.
     */
    private static VtunConfiguration createVtunConfig(final WifiProfileCdto wifiProfile) {
        return VtunConfiguration.disabled();
    }

    /**
     * Collects the networks to send in priority order, dropping any network whose SSID bytes were
     * already added. It then turns them into the adto's wifi, ip, ping and behaviour entries. The
     * two flags are fixed at construction and apply to every network added.
     */
    static class NetworkList {
        private final boolean substituteApostrophes;
        private final boolean autoDeleteFootage;
        private final ArrayList<WifiNetworkWithBehaviourAndStaticIpCdto> networks = new ArrayList<>();
        /**
         * SSIDs are stored as wrapped ByteBuffers because a ByteBuffer's equals and hashCode
         * compare its contents, while arrays compare by identity.
         */
        private final HashSet<ByteBuffer> specifiedSsids = new HashSet<>();

        public NetworkList(boolean substituteApostrophes, boolean autoDeleteFootage) {
            this.substituteApostrophes = substituteApostrophes;
            this.autoDeleteFootage = autoDeleteFootage;
        }

        /**
         * Each network gets a priority, with the first one highest, counting down in steps of 10.
         * Example: three networks get 30, 20 and 10. With no networks, the lists are set to
         * immutable empty lists. The last docking connection is appended afterwards in either
         * case.
         */
        public void populateAdto(final WirelessConfigurationAdto adto,
                                 final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
            if (networks.isEmpty()) {
                adto.wifi.networks = Collections.emptyList();
                adto.ip = Collections.emptyList();
                adto.ping = Collections.emptyList();
                adto.behaviour = Collections.emptyList();
            } else {
                adto.wifi.networks = new ArrayList<>(networks.size());
                adto.ip = new ArrayList<>(networks.size());
                adto.ping = new ArrayList<>(networks.size());
                adto.behaviour = new ArrayList<>();
                int priority = networks.size() * 10;
                for (WifiNetworkWithBehaviourAndStaticIpCdto network : networks) {
                    createWifiNetworkAdto(adto, priority, network);
                    priority -= 10;
                }
            }

            updateNetworkBasedOnLastActiveWirelessConnection(adto, lastActiveWirelessDockingConnection);
        }

        /**
         * Appends the last active docking network to the Wi-Fi list only; no ip, ping or behaviour
         * entry is added for it. Its mode, hidden flag, security and key come from the saved
         * connection config. Its priority is the saved one only for the UNASSIGNMENT scenario, and
         * 0 otherwise. The last argument, which createWifiNetworkAdto fills with
         * pss4DockingAllowed, is true.
         */
        private void updateNetworkBasedOnLastActiveWirelessConnection(final WirelessConfigurationAdto adto,
                final WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
            if (lastActiveWirelessDockingConnection == null) {
                return;
            }

            // An empty list may be immutable, so replace it with one that can be added to.
            if (adto.wifi.networks.isEmpty()) {
                adto.wifi.networks = new ArrayList<>(1);
            }

            final WifiESS lastActiveDockingConnection =
                    new WifiESS(null, lastActiveWirelessDockingConnection.getConnectedSsid(),
                                lastActiveWirelessDockingConnection.getConnectedNetworkCfg().getMode(),
                                lastActiveWirelessDockingConnection.getConnectedNetworkCfg().isHidden(),
                                UNASSIGNMENT.equals(lastActiveWirelessDockingConnection.getUsageScenario()) ?
                                        lastActiveWirelessDockingConnection.getConnectedNetworkCfg()
                                                .getPriority().intValue() : 0,
                                lastActiveWirelessDockingConnection.getConnectedNetworkCfg().getSecurity(),
                                lastActiveWirelessDockingConnection.getConnectedNetworkCfg().getKey(), null, null,
                                false, false, true);

            adto.wifi.networks.add(lastActiveDockingConnection);
        }

        /**
         * Networks with no Wi-Fi details are ignored. Only the first network with a given SSID is
         * kept, and a later one with the same bytes is dropped.
         */
        public void addNetwork(WifiNetworkWithBehaviourAndStaticIpCdto network) {
            if (network.network == null) {
                return;
            }

            ByteBuffer ssid = ByteBuffer.wrap(network.network.getSsidBytes());
            if (specifiedSsids.add(ssid)) {
                networks.add(network);
            }

            // With substitution on, a second network is added whenever
            // tryCloneWithSubstitutedApostrophe returns a copy. The copy keeps the IP config and
            // behaviour and sits directly after the entry, so it ranks just below it. It is not
            // recorded in specifiedSsids.
            if (substituteApostrophes) {
                WifiNetworkCdto newNetwork = WifiNetworkCdto.tryCloneWithSubstitutedApostrophe(network.network);
                if (newNetwork != null) {
                    networks.add(new WifiNetworkWithBehaviourAndStaticIpCdto(
                                         newNetwork, network.ip, network.behaviour, WifiMode.infrastructure));
                }
            }
        }

        /**
         * A null collection adds nothing. Each user network keeps its own static IP config but
         * takes the shared behaviour b, and all of them go through addNetwork's SSID check.
         */
        public void addAll(Iterable<WifiNetworkWithStaticIpCdto> newNetworks, final WifiNetworkBehaviourCdto b) {
            if (newNetworks == null) {
                return;
            }

            newNetworks.forEach(n -> {addNetwork(
                    new WifiNetworkWithBehaviourAndStaticIpCdto(
                            n.wifiNetwork, n.staticIpAddressConfig, b, WifiMode.infrastructure));      // push each item
            });
        }

        /**
         * Writes four entries for one network: an ESS, an IP config, a behaviour and a ping
         * config. The last three share one connection handle built from the SSID, so the device
         * can match them to the ESS.
         */
        private void createWifiNetworkAdto(final WirelessConfigurationAdto adto, final int priority,
                final WifiNetworkWithBehaviourAndStaticIpCdto networkWithIp) {
            StaticIpAddressConfigCdto staticIpAddressConfig = networkWithIp.ip;
            WifiNetworkCdto network = networkWithIp.network;

            WifiNetworkBehaviourCdto b = networkWithIp.behaviour;

            WifiSSID ssid = new WifiSSID(network.getSsidBytes());
            final SignalThresholdCdto signalThreshold = network.signalThreshold;
            // The signal threshold is optional. When present, its percentage is converted to dBm
            // and its enabled flag and time are passed through.
            final WifiESS ess = new WifiESS(null,
                    ssid,
                    networkWithIp.mode,
                    network.isHidden,
                    priority, network.security,
                    new WifiKey(network.keyType, network.keyText),
                    network.authIdentity,
                    signalThreshold == null ? null : new WifiSignalThreshold(
                            signalThreshold.enabled,
                            ConversionUtil.signalThresholdPercentToDbm(signalThreshold.signalPercent),
                            signalThreshold.timeS),
                    network.ignore24xxMhz,
                    network.ignore5xxxMhz,
                    networkWithIp.behaviour.pss4DockingAllowed);
            adto.wifi.networks.add(ess);

            final ConnectionHandle connectionHandle = new ConnectionHandle(IfType.wifi, null, ssid);

            final Ipv4Configuration ipv4;
            // Access-point mode always uses the access-point IPv4 settings, even if a static
            // config is present. Otherwise a static config without an IP address falls back to
            // automatic addressing.
            if (networkWithIp.mode == WifiMode.access_point) {
                ipv4 = IpConfiguration.forAccessPointMode();
            } else if (staticIpAddressConfig == null || staticIpAddressConfig.ip == null) {
                ipv4 = new Ipv4Configuration(Ipv4Mode.automatic);
            } else {
                final Ipv4Settings st = Ipv4Settings.defaultSettings();
                st.setIp(staticIpAddressConfig.ip);
                st.setMask(staticIpAddressConfig.mask);
                st.setGateway(staticIpAddressConfig.gateway);
                st.setDnsServer1(staticIpAddressConfig.dnsServer1);
                st.setDnsServer2(staticIpAddressConfig.dnsServer2);

                ipv4 = new Ipv4Configuration(Ipv4Mode.static_, st, null);
            }

            final IpConfiguration ip = new IpConfiguration(connectionHandle, ipv4);
            adto.ip.add(ip);

            final BehaviourConfiguration behaviour = new BehaviourConfiguration(connectionHandle);
            behaviour.setWsStreamEnabled(b.streamingEnabled);
            behaviour.setDockingAllowed(b.dockingAllowed);
            // Upload is forced on when footage is auto-deleted, even if the network's behaviour
            // disables it.
            behaviour.setUploadEnabled(b.uploadEnabled || autoDeleteFootage);
            adto.behaviour.add(behaviour);

            PingConfiguration ping = new PingConfiguration(connectionHandle);
            adto.ping.add(ping);
        }
    }

    /**
     * Returns null when no APNs are configured, so the GSM section is left out. Otherwise the APN
     * list is used as it is.
     */
    private static GsmConfiguration createGsmConfig(final ConfigurationProvider configurationProvider) {
        final List<ApnAdto> apns = configurationProvider.getApns();
        if (apns.isEmpty()) {
            return null;
        }
        GsmConfiguration config = new GsmConfiguration();
        config.apn = apns;

        return config;
    }
}
