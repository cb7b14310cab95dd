package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the mothballed downloads, one per device and local file name, until the device offers the
 * file again or they expire. An expired or replaced mothball is released, and so are all of them
 * when mothballing is switched off.
 */
public class MothballedDownloadManager {

	private static final Log LOG = Log.makeLog();

	/** How long a mothballed download waits for its device to come back. */
	static final long EXPIRY_MINUTES = 60;

	private final ScheduledExecutorService executor;
	private volatile boolean enabled;

	/**
	 * Both maps use the same key and change together under this object's lock: a key has an expiry
	 * exactly when it has a download.
	 */
	private final Map<String, MothballedDownload> downloads = new HashMap<>();
	private final Map<String, ScheduledFuture<?>> expiries = new HashMap<>();

	public MothballedDownloadManager(ScheduledExecutorService executor, InitSettings initSettings, boolean enabled) {
		this.executor = executor;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			// Taken out under the lock, released after it, since releaseAsync takes each
			// mothball's own lock.
			List<MothballedDownload> all;
			synchronized (this) {
				all = new ArrayList<>(downloads.values());
				downloads.clear();
				expiries.values().forEach(f -> f.cancel(false));
				expiries.clear();
			}
			all.forEach(d -> d.releaseAsync("Mothballed downloads disabled", null));
		}
	}

	private static String key(Device device, String localFilename) {
		// Device id X and file "f.mp4" give "X/f.mp4"; a null device gives "null/f.mp4".
		return (device == null ? null : device.getId()) + "/" + localFilename;
	}

	/**
	 * Keeps the download until it is taken back or expires; one kept earlier for the same file is
	 * released.
	 */
	public void mothballDownload(MothballedDownload download) {
		String key = key(download.getDevice(), download.getLocalFilename());
		MothballedDownload previous;
		synchronized (this) {
			previous = downloads.put(key, download);
			// The expiry of a replaced mothball is cancelled, and expire also checks that the key
			// still holds this download.
			ScheduledFuture<?> oldExpiry = expiries.put(key, executor.schedule(() -> expire(key, download), EXPIRY_MINUTES, TimeUnit.MINUTES));
			if (oldExpiry != null) {
				oldExpiry.cancel(false);
			}
		}
		LOG.info("Mothballed %s", download);
		// The same instance mothballed twice is kept, not released.
		if (previous != null && previous != download) {
			previous.releaseAsync("Replaced by a newer mothball", null);
		}
	}

	/**
	 * Takes back the mothballed download of that file from that device, or null when there is none.
	 */
	public synchronized MothballedDownload retrieveDownload(Device device, String localFilename) {
		String key = key(device, localFilename);
		ScheduledFuture<?> expiry = expiries.remove(key);
		if (expiry != null) {
			expiry.cancel(false);
		}
		return downloads.remove(key);
	}

	/**
	 * Releases the mothballed download of the file, if one is kept, e.g. because the file has
	 * arrived another way.
	 */
	public void releaseDownloadIfExists(DeviceFile file, String reason) {
		MothballedDownload found = null;
		synchronized (this) {
			for (Map.Entry<String, MothballedDownload> e : downloads.entrySet()) {
				if (e.getValue().isFor(file)) {
					found = e.getValue();
					// The loop ends right after the removal; stepping the iterator again would
					// throw ConcurrentModificationException.
					downloads.remove(e.getKey());
					ScheduledFuture<?> expiry = expiries.remove(e.getKey());
					if (expiry != null) {
						expiry.cancel(false);
					}
					break;
				}
			}
		}
		if (found != null) {
			found.releaseAsync(reason, null);
		}
	}

	private void expire(String key, MothballedDownload download) {
		synchronized (this) {
			// cancel(false) doesn't stop an expiry already running, so a mothball retrieved or
			// replaced meanwhile is left alone.
			if (downloads.get(key) != download) {
				return;
			}
			downloads.remove(key);
			expiries.remove(key);
		}
		download.releaseAsync("Expired", null);
	}
}
