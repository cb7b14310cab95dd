/*
 * Collects pending status changes for the agent between posts and hands them out as one batch.
 * Device updates merge into one entry per did, so several changes before a post become one entry,
 * while file lists are appended. Command results are added to a list. getAvailableUpdates drains
 * both collections into a status DTO and advances a sequence number that cycles through 1 to 99;
 * reset() empties everything and restarts numbering.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;
import com.albenex.pss.discovery.external_agent.dto.DiscoveryAdto;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExternalAgentStatusManager
{
	private static final Logger LOG = Log.makeLog();
	/**
	 * 0 means no batch has been built since reset; otherwise it is the sequence number of the last
	 * batch, from 1 to 99.
	 */
	private int lastStatusSequenceNumber;
	
	private ExternalAgentLogic logic;
	/**
	 * Pending device entries by did, removed only when drained or reset.
	 */
	private Map<String, ExternalAgentDeviceAdto> devices = new HashMap<String, ExternalAgentDeviceAdto>();
	private List<ExternalAgentCommandResponseAdto> commands = new ArrayList<ExternalAgentCommandResponseAdto>();
	
	public ExternalAgentStatusManager(ExternalAgentLogic logic)
	{
		this.logic = logic;
	}
	
	public synchronized void reset()
	{
		lastStatusSequenceNumber = 0;

		devices.clear();
		commands.clear();
	}

	private void setErrorStatus(ExternalAgentDeviceAdto adto)
	{
		// For now, we report this as an ERROR
		adto.discovery.mode = PssDeviceMode.agent;
		// Also overwrites the discovery mode with agent.
		adto.status = ExternalAgentDeviceStatus.ERROR;		
	}
	
	/**
	 * Returns the pending entry for the did or builds a new one, which the caller must put into
	 * the map itself. New pss, hipss and dcAgentComms entries get a DiscoveryAdto, and
	 * dcAgentComms always reports dev_agent.
	 */
	private ExternalAgentDeviceAdto getOrCreateDevice(Device device)
	{
		ExternalAgentDeviceAdto dadto = devices.get(device.getDid());
		if (dadto == null)
		{
			dadto = new ExternalAgentDeviceAdto();
			dadto.did = device.getDid();
			dadto.type = device.getType();
			
			switch (device.getType())
			{
				case pss:
					dadto.discovery = new DiscoveryAdto();
					PssDevice pss = device.getPssDevice();
					switch (pss.getMode())
					{
						case discovered: 
							break;
							
						case dev_agent:
							break;
							
						case legacy:
							// A legacy device that is not forwarding and whose new entry already
							// reads CONNECTED is flagged as an error and returned early; otherwise
							// mode legacy is recorded below.
							if (pss.isForwarding() || dadto.status != ExternalAgentDeviceStatus.CONNECTED) 
								break;
							
							// For now, we report this as an ERROR
							setErrorStatus(dadto);
							return dadto;
							
						default:
							// Any other mode returns with discovery.mode left unset.
							LOG.info("unexpected state");
							return dadto;
					}
					dadto.discovery.mode = pss.getMode();
					break;
					
				case hipss:
					dadto.discovery = new DiscoveryAdto();
					dadto.discovery.mode = device.getPssDevice().getMode();
					break;
					
				case dcAgentComms:
					dadto.discovery = new DiscoveryAdto();
					dadto.discovery.mode = PssDeviceMode.dev_agent;
					break;
			}
		}
		
		return dadto;
	}

	public void updateDeviceStatus(Device device, ExternalAgentDeviceStatus status)
	{
		updateDeviceStatus(device, status, null, null, null, null);
	}
	
	/**
	 * Null arguments leave the matching fields as they are, so each caller changes only what it
	 * knows. Files are appended, so two file reports of 3 and then 2 files before a post go out as
	 * 5.
	 */
	public void updateDeviceStatus(Device device, ExternalAgentDeviceStatus status, ExternalAgentDeviceMetadataAdto metadata, List<ExternalAgentFileAdto> discoveredFiles, List<String> deletedFiles, BatteryStatus batteryStatus)
	{
		synchronized (devices)
		{
			ExternalAgentDeviceAdto dadto = getOrCreateDevice(device);
			if (status != null)
				dadto.status = status;
			if (metadata != null)
				dadto.metadata = metadata;
			if (discoveredFiles != null)
				dadto.discoveredFiles.addAll(discoveredFiles);
			if (deletedFiles != null)
				dadto.deletedFiles.addAll(deletedFiles);
				
			if (batteryStatus != null)
				dadto.batteryStatus = batteryStatus;
	
			if (dadto.type == Device.DeviceType.pss || dadto.type == Device.DeviceType.hipss)
				dadto.discovery.response = device.getPssDevice().getDiscoveryResponse();
			
			// Short id, location, hardware and capabilities are refreshed only for connected
			// devices. docked is always true here, and the dock controller location is added when
			// there is a dock controller.
			if (dadto.status == ExternalAgentDeviceStatus.CONNECTED)
			{
				dadto.shortId = device.getShortId();
				
				ExternalAgentDeviceLocationAdto loc = new ExternalAgentDeviceLocationAdto();
				loc.docked = true;
				IntelligentChargerBase dc = this.logic.getDockController();
				if (dc != null)
					 loc.dockController = DockControllerLocationAdto.create(dc);
				
				dadto.location = loc;
				
				if (dadto.type == Device.DeviceType.pss || dadto.type == Device.DeviceType.hipss)
				{
					PssHardwareAdto hardware = new PssHardwareAdto();
					hardware.did = device.getDid();
					hardware.hardwareRevision = device.getHardwareRevision();
					dadto.hardware = hardware;
				}
				
				if (dadto.type == Device.DeviceType.pss)
					dadto.deviceCapabilities = device.getCapabilities();			
			}
			
			devices.put(dadto.did, dadto);
		}
	}
	
	void commandComplete(int id, boolean success)
	{
		synchronized (commands)
		{
			commands.add(new ExternalAgentCommandResponseAdto(id, success));
		}
	}

	public boolean updatesQueued()
	{
		// True while any device entry or command result is waiting for getAvailableUpdates.
		return !devices.isEmpty() || !commands.isEmpty();
	}
	
	public synchronized ExternalAgentStatusAdto getAvailableUpdates()
	{
		ExternalAgentStatusAdto status = new ExternalAgentStatusAdto();
		status.agentId = logic.getAgentId();
		
		synchronized (devices)
		{
			status.deviceStatuses = new ArrayList<ExternalAgentDeviceAdto>(devices.values());
			devices.clear();
		}

		synchronized (commands)
		{	
			status.commandResponses = new ArrayList<ExternalAgentCommandResponseAdto>(commands);
			commands.clear();
		}
		
		// After reset the first batch carries lastSequenceNumber null and sequenceNumber 1, and
		// the next carries 1 and 2. After 99 the count wraps, since 99 % 99 + 1 gives 1.
		status.lastSequenceNumber = this.lastStatusSequenceNumber == 0 ? null : lastStatusSequenceNumber;
		
		this.lastStatusSequenceNumber = lastStatusSequenceNumber%99 + 1;
		status.sequenceNumber = lastStatusSequenceNumber;
		return status;
	}
}
