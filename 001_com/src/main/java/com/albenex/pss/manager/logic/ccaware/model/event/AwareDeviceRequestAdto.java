/*
 * Top-level report from a device: identifying fields, a message type, and sections for location,
 * presence, battery and signal, cameras and microphones. Nothing here ties messageType to which
 * sections are filled; any section may be null.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

import com.albenex.pss.manager.logic.evidence.dto.Device;

import java.util.Date;
import java.util.List;

public class AwareDeviceRequestAdto {
    public String customerId;
    public Device.DeviceType clientId;
    public Date deviceReportingTime;
    public String serialNumber;
    public String deviceGuid;
    public String deviceAlias;
    public MessageType messageType;
    public AwareLocationTelemetryAdto locationTelemetry;
    public AwarePresenceEventAdto presenceEvent;
    public AwareTelemetryExtensionAdto telemetryDataExtension;
    public List<AwareCameraAdto> cameras;
    public List<AwareMicrophoneAdto> mics;
}
