/*
 * Incoming command envelope: it identifies the customer, appliance and device, gives the request
 * type, and carries stream request data plus one data field each for PTZ, preset, discovery,
 * traffic capture and user snapshot commands.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

import com.albenex.pss.manager.logic.ccaware.model.CCAwareDeviceType;

public class StreamCommandAdto {
	public String customerId;
	public String applianceId;
	public String deviceId;
	public CCAwareDeviceType deviceType;
	public CommandRequestType requestType; 
	public StreamingRequestDataAdto requestData; 
	public String vmsId;
	public PtzCommandDataAdto ptzCommandData;
	public PresetCommandDataAdto presetCommandData;
	public DiscoveryCommandDataAdto discoveryCommandData;
	public TrafficCaptureCommandDataAdto trafficCaptureCommandData;
	public UserSnapshotCommandDataAdto userSnapshotCommandData;
}
