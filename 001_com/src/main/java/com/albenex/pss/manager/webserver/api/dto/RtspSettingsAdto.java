/*
 * Assembles the RTSP and ONVIF settings view for the web API. Its inputs are the stored settings,
 * the caller's output and output-IP lists, and the ONVIF port. Most fields are copied directly
 * from the settings. The password marker, server address, MAC address, SSL flag and licence
 * feature flags are derived or fixed here.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;

public class RtspSettingsAdto extends BaseSettingsAdto {
    public boolean rtspServerEnabled;
    public Settings.RtspAuthMode rtspAuthMode;
    public String rtspServerUser;
    public String rtspServerPass;
    public Settings.RtspVideoCodec rtspVideoCodec;
    public Settings.RtspAudioCodec rtspAudioCodec;
    public List<RtspOutputAdto> rtspOutputs;
    public List<RtspOutputIpAdto> rtspOutputIps;
    public Settings.RtspMultiDeviceMode rtspMultiDeviceMode;
    public int rtspServerPort;
    public boolean rtspHistoricFootage;
    public boolean rtspAutoChannelAssignmentEnabled;
    public boolean rtspBackChannelAudioEnabled;
    public Settings.RtspAudioCodec rtspBackChannelAudioCodec;
    public int rtspOutputsPerIp;
    public int maxRtspOutputs;

    public String groupRegex;

    public String macAddress;
    public int onvifPort;
    public boolean onvifSsl;
    public String serverAddress;

    public boolean allowStreaming;
    public boolean allowPssUserAuth;

    public RtspSettingsAdto(Settings settings, boolean readOnly, List<RtspOutputAdto> outputs, List<RtspOutputIpAdto> outputIps, int onvifPort) {
        super(settings, readOnly);
        WebServerConfig webServerConfig = settings.getWebServerConfig();
        // The public address config may be null; the server address below checks for that. The web
        // server config itself is used without a check.
        PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddress();

        rtspServerEnabled = settings.isRtspServerEnabled();
        rtspAuthMode = settings.getRtspAuthMode();
        rtspServerUser = settings.getRtspServerUser();
        // The password itself is never sent. A stored password that StringUtil.isEmpty reports as
        // empty gives null, and any other gives the single letter X, so the client can only tell
        // whether a password is set.
        rtspServerPass = StringUtil.isEmpty(settings.getRtspServerPass()) ? null : "X";
        rtspVideoCodec = settings.getRtspVideoCodec();
        rtspAudioCodec = settings.getRtspAudioCodec();
        // The output lists are stored as the caller passed them, not rebuilt here.
        rtspOutputs = outputs;
        rtspOutputIps = outputIps;
        rtspOutputsPerIp = settings.getRtspOutputsPerIp();
        maxRtspOutputs = settings.getMaxRtspOutputs();
        rtspMultiDeviceMode = settings.getRtspMultiDeviceMode();
        rtspServerPort = settings.getRtspServerPort();
        rtspHistoricFootage = settings.getRtspHistoricFootage();
        groupRegex = settings.getRtspGroupRegex();
        // The MAC address comes from the machine running this code, not from the settings.
        macAddress = NetworkUtil.getLocalMacAddress();
        this.onvifPort = onvifPort;
        // ONVIF SSL is always reported as off here, whatever the settings hold.
        this.onvifSsl = false;
        // With no public address config the server address is null. Otherwise only the host part
        // of the parsed address is sent.
        this.serverAddress = (publicAddressConfig == null) ? null : publicAddressConfig.parse().host;
        rtspAutoChannelAssignmentEnabled = settings.isRtspAutoChannelAssignmentEnabled();
        rtspBackChannelAudioEnabled = settings.isRtspBackChannelAudioEnabled();
        rtspBackChannelAudioCodec = settings.getRtspBackChannelAudioCodec();
        // Both flags come from the licence feature checks, not from the settings.
        allowStreaming = PssOptionalFeature.hasStreaming();
        allowPssUserAuth = PssOptionalFeature.hasOnvifPssAuth();
    }
}
