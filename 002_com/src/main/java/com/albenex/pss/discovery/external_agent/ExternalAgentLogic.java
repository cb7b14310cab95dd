/*
 * Bridges local device and RFID reader events to a remote agent service through a polling client.
 * Device manager callbacks record each change in the status manager and then call
 * sendStatusUpdate, which keeps at most one status post in flight. statusReceived clears the
 * in-flight flag and sends again if more changes built up meanwhile. connected() rebuilds the
 * reported state from every known device, starts a periodic clock sync and enables the RFID
 * reader, and disconnected() stops the sync and disables the reader. Incoming commands go to the
 * command processor, and key lookups go through a cache keyed by fingerprint.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.agentComms.AgentCommsManager;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;
import com.albenex.pss.discovery.discovery.Discovery;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.rfid.RfidReaderController;
import com.albenex.pss.discovery.external_agent.rfid.RfidReaderControllerListener;
import com.albenex.pss.discovery.external_agent.rfid.UsbDeviceServer;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;

public class ExternalAgentLogic implements DevicesListener, RfidReaderControllerListener
{
	private static final Logger LOG = Log.makeLog();
	/**
	 * Seconds between clock and time zone refreshes, paired with TimeUnit.SECONDS in connected().
	 */
	private static final long TIME_SYNC_INTERVAL = 120; // 2 min
	private static final boolean SPEED_TEST = false;

	private String agentId;
	private AgentConfiguration configuration;
	private IntelligentChargerBase dockController;
	private DeviceManager deviceManager;
	private HttpClient httpClient;
	private ExternalAgentStatusManager statusManager;
	protected ExternalAgentPollingClient client;
	protected ExternalAgentCommandProcessor commandProcessor;
	/**
	 * Set while a status post awaits its reply, so sendStatusUpdate sends one batch at a time. It
	 * is cleared by statusReceived and by connected, which starts a fresh session.
	 */
	private boolean updateInProgress = false;
	private Discovery discoveryRequester;
	private ScheduledExecutorService executor;
	/**
	 * Keys already fetched, by fingerprint. It is filled only from successful requestKey callbacks
	 * and never cleared, so a repeated fingerprint is answered without asking the server.
	 */
	private Map<String,KeyAdto> keyCache = new HashMap<>();
	/**
	 * Handle of the periodic time sync, or null when none runs, which keeps connected() from
	 * scheduling a second one after a reconnect.
	 */
	private ScheduledFuture<?> clockSyncTask;
	private UsbDeviceServer usbDeviceServer;
	/**
	 * The single active RFID reader, or null; it is read and replaced only inside synchronized
	 * blocks or methods on this object.
	 */
	private RfidReaderController rfidController;
	private List<AgentListener> listeners = new ArrayList<>();
	private AgentCommsManager agentCommsManager;

	/**
	 * Registers with the device manager, then builds the collaborators, each of which holds a
	 * reference back to this object. The AgentCommsManager exists only when the flag is set, which
	 * is why stop() checks it for null.
	 */
	public ExternalAgentLogic(String agentId, AgentConfiguration configuration, IntelligentChargerBase dockController, DeviceManager deviceManager, HttpClient httpClient, ContextHttpClient bulkHttpClient, ScheduledExecutorService executor, Watchdog watchdog, boolean agentCommsManagerEnabled)
	{
					
		this.agentId = agentId;
		this.configuration = configuration;
		this.dockController = dockController;
		this.deviceManager = deviceManager;
		this.deviceManager.addListener(this);
		this.httpClient = httpClient;
		this.statusManager = new ExternalAgentStatusManager(this);
		
		this.client = new ExternalAgentPollingClient(this, httpClient, bulkHttpClient, executor, watchdog, configuration.getApiUrl());
		this.commandProcessor = new ExternalAgentCommandProcessor(this, executor, dockController, deviceManager, client);
		this.executor = executor;
		this.usbDeviceServer = new UsbDeviceServer(executor, this);
		if (agentCommsManagerEnabled)
			this.agentCommsManager = new AgentCommsManager(this, bulkHttpClient, executor, configuration);
	}
	
	public void stop()
	{
		if (agentCommsManager != null)
			agentCommsManager.stop();
		this.usbDeviceServer.shutdown();
	}

	public KeyAdto getBasestationKey()
	{
		return configuration.getBasestationKey();
	}
	
	public String getAgentId()
	{
		return agentId;
	}
	
	public IntelligentChargerBase getDockController()
	{
		return dockController;
	}
	
	/**
	 * Asks the controller for its file list and then its metadata. Only after both callbacks does
	 * it report the device as CONNECTED, with files, metadata and battery status in one update;
	 * rescan is passed through to listFiles.
	 */
	private void getInitialDeviceState(final DeviceController controller, boolean rescan)
	{
		controller.listFiles(rescan, new DeviceController.OnFiles()
		{
			@Override
			public void onFiles(final List<ExternalAgentFileAdto> files)
			{
				controller.readMetadata(new DeviceController.OnMetadata()
				{
					@Override
					public void onMetadata(ExternalAgentDeviceMetadataAdto metadata)
					{
						statusManager.updateDeviceStatus(controller.getDevice(), ExternalAgentDeviceStatus.CONNECTED, metadata, files, null, controller.getBatteryStatus());

						sendStatusUpdate();
					}
				});
			}
		});
	}
	
	/**
	 * Drops all pending state and rebuilds it from the device manager, so the server gets a full
	 * picture after each connection. Devices with controllers are queried asynchronously, while
	 * PSS and dcAgentComms devices are marked CONNECTED at once.
	 */
	private void resetStatusManager()
	{
		statusManager.reset();
		
		for (DeviceController controller : deviceManager.getConnectedDevices())
			getInitialDeviceState(controller, false);
	
		for (PssDevice device : deviceManager.getPssDevices())
		{
			statusManager.updateDeviceStatus(new Device(device), ExternalAgentDeviceStatus.CONNECTED);
		}
		
		for (Device device : deviceManager.getDcAgentCommsDevices())
		{
			statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.CONNECTED);
		}
		
		sendStatusUpdate();
	}
	
	@Override
	public void deviceConnected(final Device device)
	{
		// dcAgentComms devices are registered with the device manager so a later
		// resetStatusManager lists them.
		if (device.getType() == Device.DeviceType.dcAgentComms)
			deviceManager.addDcAgentCommsDevice(device);
		
		// Devices without a device manager are reported at once; the others are looked up by did
		// and go through the file and metadata queries first.
		if (!device.hasDeviceManager())
		{
			statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.CONNECTED);
			sendStatusUpdate();
		}
		else
			getInitialDeviceState(deviceManager.getDeviceByDid(device.getDid()), true);
	}
	
	@Override
	public void chargeStatusUpdated(Device device, BatteryStatus status)
	{
		statusManager.updateDeviceStatus(device, null, null, null, null, status);
		
		sendStatusUpdate();		
	}
	
	@Override
	public void deviceDisconnected(Device device)
	{
		if (device.getType() == Device.DeviceType.dcAgentComms)
			deviceManager.removeDcAgentCommsDevice(device);
		
		// The dock controller is told when the last PSS device is gone; the device is reported
		// DISCONNECTED in every case.
		if (dockController != null)
			if (deviceManager.noPssDevices())
				dockController.lastPssDeviceDisconnected();
			
		statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.DISCONNECTED);
		sendStatusUpdate();
	}

	@Override
	public void discoveryResponseUpdated(Device device)
	{
		// A legacy-mode PSS device triggers legacyDeviceDetected on the dock controller.
		if (dockController != null)
			if (device.getType() == Device.DeviceType.pss)
				if (device.getPssDevice().getMode() == PssDeviceMode.legacy)
				{
					dockController.legacyDeviceDetected();					
				}
		// A null status keeps the recorded status and only refreshes the entry, including the
		// discovery response for PSS types.
		statusManager.updateDeviceStatus(device, null);
		sendStatusUpdate();
	}

	public void filesDeleted(DeviceController device, List<String> deletedFiles)
	{
		statusManager.updateDeviceStatus(device.getDevice(), null, null, null, deletedFiles, null);
		sendStatusUpdate();
	}

	public void commandComplete(int id, boolean success)
	{
		statusManager.commandComplete(id, success);		
		sendStatusUpdate();
	}
	
	public void testConnection()
	{
		
	}

	public void login()
	{
		client.login();
	}
	
	public void startRfid() throws IOException
	{
		this.usbDeviceServer.start();
	}

	public void sendStatusUpdate()
	{
		// Posts only when no post is pending, the client is connected and something is queued.
		// Otherwise the changes stay in the status manager and go out on a later call, such as the
		// one in statusReceived. getAvailableUpdates drains the queue, so each change is sent
		// once.
		if (!updateInProgress && client.isConnected() && statusManager.updatesQueued())
		{
			updateInProgress = true;

			ExternalAgentStatusAdto updates = null;
			try
			{
				updates = statusManager.getAvailableUpdates();
			}
			catch (Throwable t)
			{
				LOG.error("Error getting available updates", t);
			}
			client.postStatus(updates);
		}		
	}
	
	public void addListener(AgentListener listener)
	{
		this.listeners.add(listener);
	}

	private void fireConnected()
	{
		for (AgentListener listener : this.listeners)
			listener.agentConnected();
	}

	private void fireConnectionFailed()
	{
		for (AgentListener listener : this.listeners)
			listener.agentConnectionFailed();
	}
	
	private void fireDisconnected()
	{
		for (AgentListener listener : this.listeners)
			listener.agentDisconnected();
	}

	public void connected()
	{
		client.getCommands();
		// The flag is cleared before resetStatusManager so that its sendStatusUpdate is not
		// blocked by a post left over from the previous session.
		updateInProgress = false;

		resetStatusManager();

		if (clockSyncTask == null)
			clockSyncTask = executor.scheduleWithFixedDelay(new Runnable()
			{
				@Override
				public void run()
				{
					client.syncTime();
					client.getTimeZone();
				}
			}, 0, TIME_SYNC_INTERVAL, TimeUnit.SECONDS);
		
		synchronized(this)
		{
			if (rfidController != null)
			{
				LOG.info("Enabling rfid reader");
				rfidController.enableDevice(true);
			}
		}
		fireConnected();
	}
	
	public void connectionFailed()
	{
		fireConnectionFailed();
	}

	public void disconnected()
	{
		if (clockSyncTask != null)
		{
			// cancel(true) may interrupt a sync in progress; clearing the field lets the next
			// connected() start a new task.
			clockSyncTask.cancel(true);
			clockSyncTask = null;
		}
		
		synchronized(this)
		{
			if (rfidController != null)
			{
				LOG.info("Disabling rfid reader");
				rfidController.enableDevice(false);
			}
		}
		
		fireDisconnected();
	}
	
	public void statusReceived()
	{
		// Clearing the flag first lets the sendStatusUpdate below actually post.
		updateInProgress = false;
		
		// Are we queued up with more updates in the meantime?
		if (statusManager.updatesQueued())
		{
			sendStatusUpdate();
		}		
	}

	public void commandsReceived(FeedEventAdto event)
	{
		commandProcessor.commandsReceived(event.agentCommands);
	}

	public Discovery getDiscoveryRequester()
	{
		return discoveryRequester;
	}
	
	public DeviceManager getDeviceManager()
	{
		return deviceManager;
	}

	public void requestKey(final String fingerprint, final ExternalAgentPollingClient.RequestKeyCallback callback, final String did)
	{
		// On a cache hit the callback runs at once on the caller's thread. On a miss the client is
		// asked, and the key is stored before it is forwarded.
		KeyAdto key = keyCache.get(fingerprint);
		if (key == null)
			client.requestKey(fingerprint, new ExternalAgentPollingClient.RequestKeyCallback()
			{
				@Override
				public void onKeyRetrieved(KeyAdto key)
				{
					keyCache.put(fingerprint, key);
					callback.onKeyRetrieved(key);
				}
			}, did);
		else
			callback.onKeyRetrieved(key);
	}
	
	public void requestDefaultKey(final ExternalAgentPollingClient.RequestKeyCallback callback, final String did)
	{
		client.requestDefaultKey(callback, did);
	}

	public void createFieldTrip(String did, ExternalAgentPollingClient.CreateFieldTripCallback callback)
	{
		client.createFieldTrip(did, callback);
	}

	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	public synchronized boolean rfidCommand(ExternalAgentCommandAdto.RfidState state)
	{
		LOG.info("received RFID command " + state.toString());
		
		// FAIL maps to failure, REMOVED and RETURNED to awaitTag, and SUCCESS to success. With no
		// reader attached nothing happens, yet true is still returned.
		if (rfidController != null)
			switch (state)
			{
				case FAIL:
					rfidController.failure();
					break;
	
				case REMOVED:
				case RETURNED:
					rfidController.awaitTag();
					break;
					
				case SUCCESS:
					rfidController.success();
					break;
			}

		return true; // we always acknowledge
	}

	@Override
	public synchronized void rfidDeviceConnected(RfidReaderController controller)
	{
		// Only one reader stays active: a new one disables the previous one, and it is itself
		// enabled only if the client is logged in.
		if (this.rfidController != null)
		{
			LOG.warn("Second RFID controller connected, disabling first controller.");
			this.rfidController.enableDevice(false);
		}
		this.rfidController = controller;
		this.rfidController.enableDevice(client.isLoggedIn());
	}

	@Override
	public void rfidDeviceTagDiscovered(String input)
	{
		client.touchAssignScan(input);
	}
	
	@Override
	public synchronized void rfidDeviceDisconnected(RfidReaderController controller)
	{
		// A disconnect from a reader that was already replaced leaves the current one in place.
		if (controller == this.rfidController)
			this.rfidController = null;
		else
			LOG.warn("Old RFID controller disconnected.");
	}

	public boolean wasLoginAttempted()
	{
		return client.wasLoginAttempted();
	}
}
