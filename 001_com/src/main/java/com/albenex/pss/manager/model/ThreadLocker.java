/*
 * Hands out one lock object per device id and runs an action while holding the locks of several
 * devices at once. getLockForDeviceVideoFiles creates a lock the first time an id is asked for,
 * under the map's own monitor, so concurrent callers for the same id get the same object; nothing
 * here removes entries. withDeviceVideoFileLocks nests synchronized blocks through
 * doWithDeviceLocks, so the action runs with every lock held.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ThreadLocker {
	private static final Log LOG = Log.makeLog();

	private HashMap<Long, Object> locksForDeviceVideoFiles = new HashMap<>();
	
	public Object getLockForDeviceVideoFiles(Device device) {
		assert device!=null;
		assert device.getId()!=null;
		Long did = device.getId();
		Object lock;
		synchronized (locksForDeviceVideoFiles) {
			lock = locksForDeviceVideoFiles.get(did);
			if(lock==null) {
				lock = new Object();
				LOG.info("Creating new Lock Object for did '%s': '%s'", did, lock);
				locksForDeviceVideoFiles.put(did, lock);
			}
		}
		return lock;
	}

	public void withDeviceVideoFileLocks(List<Device> devices, Runnable action) {
		// Sort into a fixed order by id, then take the locks one after another in that order
		for (Device device : devices) {
			assert device!=null;
			assert device.getId()!=null;
		}
		// This sorts the caller's own list in place. Because every caller takes the locks in the
		// same id order, two callers cannot each hold one lock while waiting for the other's.
		Collections.sort(devices, DEVICE_COMPARATOR);
		
		doWithDeviceLocks(devices, 0, action);
	}

	
	/**
	 * Goes one device deeper for each lock it takes. An empty list fails at get(0), and a
	 * duplicate id simply re-enters a monitor the thread already holds.
	 */
	private void doWithDeviceLocks(List<Device> devices, int index, Runnable action) {
		synchronized (getLockForDeviceVideoFiles(devices.get(index))) {
			if (index == devices.size() - 1) {
				action.run();
			} else {
				doWithDeviceLocks(devices, index + 1, action);
			}
		}
	}

	private static final Comparator<Device> DEVICE_COMPARATOR = new Comparator<Device>() {
		@Override
		public int compare(Device o1, Device o2) {
			return ObjectUtil.compare(o1.getId(), o2.getId());
		}
	};
}
