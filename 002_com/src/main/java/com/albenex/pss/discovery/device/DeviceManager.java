/*
 * Tracks device controllers by path, the PSS devices seen in discovery responses, and agent-comms
 * devices, and fans out connect, disconnect and update events to registered listeners. Controller
 * map operations synchronize on the map itself. The PSS and agent-comms lists are guarded by
 * devicesAccessLock, while devicesUpdateLock serializes whole discovery updates. updatePssDevices
 * edits the list under the access lock but notifies listeners only after releasing it, so lookups
 * are not blocked by listener callbacks. Removal of an eh05 device with a DID is delayed five
 * seconds, so a quick re-add can inherit that DID.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.discovery.Discovery;
import com.albenex.pss.discovery.util.StringUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class DeviceManager implements DiscoveryListener {
	
	private static Logger LOG = Log.makeLog();

	private ScheduledExecutorService executor;
	
	private Discovery discovery;

	private List<PssDevice> pssDevices = new ArrayList<>();
	private List<Device> dcAgentCommsDevices = new ArrayList<>();
	/**
	 * Keyed by controller path; a path holds at most one controller.
	 */
	private Map<String, DeviceController> devices = new HashMap<String, DeviceController>();
	/**
	 * Held for the whole of updatePssDevices, including notifications, so concurrent updates
	 * cannot interleave their event sequences.
	 */
	private Object devicesUpdateLock = new Object();
	private Object devicesAccessLock = new Object();
	private List<DevicesListener> listeners = new ArrayList<DevicesListener>();
		
	public DeviceManager(ScheduledExecutorService executor) {
		this.executor = executor;
	}
	
	public void shutDown() {
		if (discovery!=null)
			discovery.stop();
	}
		
	public void addListener(DevicesListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Each notification wraps the PssDevice in a fresh Device, so listeners never receive the same
	 * Device instance twice for a PSS device.
	 */
	private void notifyConnect(PssDevice pss) {
		Device device = new Device(pss);
		notifyConnect(device);
	}
	
	private void notifyConnect(Device device) {
		for (DevicesListener listener: listeners)
			listener.deviceConnected(device);
	}
	
	private void notifyDisconnect(Device device) {
		for (DevicesListener listener: listeners)
			listener.deviceDisconnected(device);
	}
	
	@Override
	public void discoveryResponseUpdated(PssDevice pss) {
		for (DevicesListener listener: listeners)
			listener.discoveryResponseUpdated(new Device(pss));
	}
	
	/**
	 * Replaces any controller already at the same path. doRemove notifies a disconnect for the old
	 * controller if it was ready, before the new one may notify a connect.
	 */
	public void addDevice(DeviceController controller) {
		synchronized (devices) {
			DeviceController existing = devices.get(controller.getPath());
			if (existing!=null) {
				// Example: an eh05 with DID d disappears, and removeDevice schedules its removal;
				// within five seconds an eh05 with an empty DID appears at that path, so the old
				// one is removed at once and d is copied to the new controller.
				if (existing.getDevice().getType()==Device.DeviceType.eh05 && 
						controller.getDevice().getType()==Device.DeviceType.eh05 &&
						!StringUtil.isEmpty(existing.getDid()) && StringUtil.isEmpty(controller.getDid())) {
					
					// The new controller has no device id; carry over the id of the existing one.
					existing.cancelTimedRemovalFuture();
					doRemove(existing.getPath());
					controller.getDevice().setDid(existing.getDid());
					
				}
				else {
					// The pending timed removal is cancelled first because it calls doRemove on
					// this path and would otherwise remove the new controller five seconds later.
					existing.cancelTimedRemovalFuture();
					doRemove(controller.getPath());	
				}
			}

			devices.put(controller.getPath(), controller);
			
			// Controllers that are not ready are stored silently and produce no connect event.
			if (controller.isReady())
				notifyConnect(controller.getDevice());
		}
	}
	
	public void removeDevice(final String path) {
		synchronized (devices) {
			
			final DeviceController device = devices.get(path);
			// Only an eh05 with a non-empty DID gets the five-second grace period; all other
			// devices, and paths with no controller, go straight to doRemove.
			if (device!=null && device.getDevice().getType()==Device.DeviceType.eh05 && !StringUtil.isEmpty(device.getDid())) {
				ScheduledFuture<?> future = executor.schedule(new Runnable() {
					
					@Override
					public void run() {
						// Runs on the scheduler thread; doRemove takes the map lock itself.
						doRemove(path);
					}
				}, 5L, TimeUnit.SECONDS);
				device.setTimedRemovalFuture(future);
			}
			else {
				doRemove(path);
			}
		}
	}
	
	/**
	 * A path with no controller is a no-op. Otherwise the controller is shut down before listeners
	 * hear of the disconnect, and only ready controllers produce that event.
	 */
	private void doRemove(String path) {
		synchronized (devices) {
			DeviceController controller = devices.remove(path);
			if (controller!=null) {
				controller.shutdown();
				if (controller.isReady())
					notifyDisconnect(controller.getDevice());
			}
		}
	}
	
	public DeviceController getDeviceByPath(String path) {
		synchronized (devices) {
			return devices.get(path);
		}
	}
	
	public DeviceController getDeviceByDid(String did) {
		synchronized (devices) {
			// Linear scan; if several controllers share a DID, the first in HashMap iteration
			// order wins.
			for (Map.Entry<String, DeviceController> entry: devices.entrySet()) {
				DeviceController device = entry.getValue();
				if (StringUtil.areEqual(did, device.getDid()))
					return device;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list of ready controllers, so callers can iterate it without holding the map
	 * lock.
	 */
	public List<DeviceController> getConnectedDevices() {
		List<DeviceController> connectedDevices;
		synchronized (devices) {
			connectedDevices = new ArrayList<DeviceController>();
			for (Map.Entry<String, DeviceController> entry: devices.entrySet()) {
				DeviceController device = entry.getValue();
				if (device.isReady())
					connectedDevices.add(device);
			}
		}
		return connectedDevices;
	}
	
	/**
	 * Updates the PSS devices being tracked in this DeviceManager to match those being seen in the discovery responses.
	 * 
	 * Listeners are called to be informed when a devices info has been updated e.g. to change the port they listen on or when a
	 * device is added e.g. when it appears on the network, and when a device is removed e.g. when it disappears from the network.
	 * 
	 * @param devices The devices that have been seen in discovery responses.
	 */
	public void updatePssDevices(List<PssDevice> devices) {
		// Example: tracked A(http 80, ssh 22) and C; incoming A(http 8080, ssh 22) and B. C is
		// removed, B is added, and the tracked A keeps its identity but takes the new ports and is
		// reported as updated.
		synchronized (devicesUpdateLock) {
			
			List<PssDevice> addedDevices;
			List<PssDevice> updatedDevices;
			List<PssDevice> removedDevices;
			
			synchronized (devicesAccessLock) {

				//pssDevices minus devices = removed
				removedDevices = new ArrayList<>(pssDevices);
				// removeAll relies on PssDevice equality, so an incoming device matching a tracked
				// one counts as the same device.
				removedDevices.removeAll(devices);
				pssDevices.removeAll(removedDevices);
				
				//devices minus pssDevices = added
				addedDevices = new ArrayList<>();
				updatedDevices = new ArrayList<>();
				for (PssDevice device : devices) {
					if (!pssDevices.contains(device)) {
						// This manager registers as the listener on each new PssDevice, so that
						// device's later response updates reach discoveryResponseUpdated.
						device.addListener(this);
						pssDevices.add(device);
						addedDevices.add(device);
					}
					else {
						// The tracked instance, not the incoming one, is kept and mutated, so
						// references held elsewhere see the new ports.
						PssDevice existingDevice = pssDevices.get(pssDevices.indexOf(device));
						if (existingDevice.getHttpPort() != device.getHttpPort() || 
								existingDevice.getSshPort() != device.getSshPort()) {
							existingDevice.setPorts(device.getSshPort(), device.getHttpPort());
							updatedDevices.add(existingDevice);
						}
					}
				}
				
			}
			
			// Notifications go out in a fixed order: removals, then additions, then port updates.
			for (PssDevice device : removedDevices) {
				LOG.info("Device removed [" + device.getDid() + "]");
				notifyDisconnect(new Device(device));
			}
			for (PssDevice device : addedDevices) {
				LOG.info("Device added [" + device.getDid() + "] -> http(" + device.getHttpPort() + "), ssh(" + device.getSshPort() + ")");
				notifyConnect(device);
			}
			for (PssDevice device : updatedDevices) {
				LOG.info("Device updated [" + device.getDid() + "] -> http(" + device.getHttpPort() + "), ssh(" + device.getSshPort() + ")");
				// Goes through this class's own callback, which wraps the device and forwards it
				// to every listener.
				discoveryResponseUpdated(device);
			}
			
		}
	}

	public PssDevice findPssDevice(InetAddress address) {
		synchronized (devicesAccessLock) {
			for (PssDevice device : pssDevices) {
				InetAddress deviceAddress = device.getIp4Address();
				// Devices with no IPv4 address never match.
				if (deviceAddress != null && deviceAddress.equals(address)) {
					return device;
				}
			}
			return null;
		}
	}
	
	public PssDevice findPssDevice(String did) {
		synchronized (devicesAccessLock) {
			for (PssDevice device : pssDevices) {
				if (device.getDid().equals(did)) {
					return device;
				}
			}
			return null;
		}
	}

	public List<PssDevice> getPssDevices() {
		synchronized (devicesAccessLock) {
			return new ArrayList<>(pssDevices);
		}
	}

	public void addDcAgentCommsDevice(Device device) {
		synchronized(devicesAccessLock) {
			dcAgentCommsDevices.add(device);
		}
	}

	public void removeDcAgentCommsDevice(Device device) {
		synchronized(devicesAccessLock) {
			// Device does not override equals, so this removes only the identical instance that
			// was added.
			dcAgentCommsDevices.remove(device);
		}
	}

	public List<Device> getDcAgentCommsDevices() {
		synchronized(devicesAccessLock) {
			return new ArrayList<>(dcAgentCommsDevices);
		}
	}

	/**
	 * Reads the list without taking devicesAccessLock.
	 */
	public boolean noPssDevices() {
		return pssDevices.isEmpty();
	}
	
}
