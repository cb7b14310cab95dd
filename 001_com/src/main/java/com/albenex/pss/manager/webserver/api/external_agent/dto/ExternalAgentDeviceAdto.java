/*
 * Describes one agent device as a flat set of public fields. These cover its identity (did,
 * shortId, type), hardware and firmware details, configuration, status and error, and many
 * optional state blocks such as location, battery, recording and streaming state, cameras,
 * microphones, GPIO, Bluetooth pairings, self-test, FIPS and GSM status. The class has no
 * behaviour. Wrapper types and object fields stay null when not supplied, so readers must tell an
 * absent value apart from false or empty.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class ExternalAgentDeviceAdto
{
    @Schema(description = "The unique identifier for this device")
    public String did;
    @Schema(description = "Agent device type")
    public AgentDeviceType type;
    @Schema(description = "Details of the hardware the agent is running on")
    public PssHardwareAdto hardware;
    @Schema(description = "Details of the firmware the agent is running")
    public PssFirmwareAdto firmware;
    @Schema(description = "Discovery information")
    public DiscoveryAdto discovery;
    @Schema(description = "The customisable identifier for this device")
    public String shortId;
    @Schema(description = "Metadata about how the device was assigned")
    public ExternalAgentDeviceMetadataAdto metadata;
    @Schema(description = "The current device configuration")
    public DeviceConfigurationAdto configuration;
    @Schema(description = "The current device status")
    public ExternalAgentDeviceStatus status;
    /**
     * Read together with status. USB_RESET is the only reason the enum defines.
     */
    @Schema(description = "The reason for the device status change")
    public ExternalAgentDeviceStatusChangeReason statusChangeReason;
    @Schema(description = "Error details, if the device is in error state")
    public ErrorAdto error;
    /**
     * A Boolean rather than a boolean, so null means not reported. Check for null before unboxing.
     */
    @Schema(description = "Is the device currently 'touch assigning'")
    public Boolean touchAssigning;
    /**
     * Carries full file records, while deletedFiles below carries only plain strings.
     */
    @Schema(description = "List of files available on the device")
    public List<ExternalAgentFileAdto> discoveredFiles;
    @Schema(description = "List of files deleted by the device")
    public List<String> deletedFiles;
    /**
     * A nullable Boolean. Unboxing it without a null check throws when the device did not send it.
     */
    @Schema(description = "Whether to suppress sending the idle agent command")
    public Boolean suppressIdle;
    @Schema(description = "Current location of the device")
    public ExternalAgentDeviceLocationAdto location;
    public BatteryStatus batteryStatus;
    /**
     * Held as an array rather than a List, unlike the other collections in this class.
     */
    public DeviceCapability[] deviceCapabilities;
    public UpgradeStatus upgradeStatus;
    public DeviceRecordingState recording;
    /**
     * wsStream and webRtcStream are two separate values of the same DeviceStreamState type, one
     * for each stream kind named by the field.
     */
    public DeviceStreamState wsStream;
    public DeviceStreamState webRtcStream;
    public List<ExternalAgentDeviceCameraAdto> cameras;
    public List<ExternalAgentDeviceMicrophoneAdto> mics;
    public ExternalAgentGeoFixAdto geoLocation;
    public List<ExternalAgentGpioStatus> gpioStatus;
    /**
     * blePairings and bluetoothPairings are kept as raw Gson JsonObject trees, so their content is
     * not checked against any typed structure here.
     */
    public JsonObject blePairings;
    public BlePeripheralStatus bleStatus;
    public JsonObject bluetoothPairings;
    public SelfTestErrorsAdto selfTest;
    public FipsStatusAdto fipsStatus;
    public PushUploadStatusAdto pushUploadStatus;
    public RoamingInfoAdto roamingInfo;
    public ExternalAgentGsmStatusAdto gsmStatus;
    public List<ExternalAgentEventAdto> events;
    public ExternalAgentSecurityAdto security;
}
