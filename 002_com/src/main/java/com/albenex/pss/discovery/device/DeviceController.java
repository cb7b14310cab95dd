/*
 * Operations the rest of the program performs on one connected device, keyed by path and DID. Most
 * operations are asynchronous and report back through the small single-method callback interfaces
 * declared here. The battery status call is the one exception, returning its result directly.
 * Controllers also carry an optional timed removal future that DeviceManager uses to delay
 * dropping a device.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

public interface DeviceController {

	public interface OnMetadata {
		void onMetadata(ExternalAgentDeviceMetadataAdto metadata);
	}

	public interface OnFiles {
		void onFiles(List<ExternalAgentFileAdto> files);
	}

	public interface OnComplete {
		void onComplete();
	}

	public interface OnError {
		void onError();
	}

	public interface OnUploadStarted {
		abstract void onUploadStarted(CancellableContentProvider uploader);
	}

	public Device getDevice();
	public void updateDevice(Device device);

	public String getDid();
	public String getPath();
	public boolean isReady();

	public void readMetadata(OnMetadata onMetadata);
	public void listFiles(boolean recursive, OnFiles onFiles);
	public void assign(ExternalAgentDeviceMetadataAdto metadata, boolean league, OnComplete onComplete, OnError error);
	public void unassign(OnComplete onComplete, OnError error);
	/**
	 * length is a boxed Long, so callers may pass null.
	 */
	public void getFile(String path, long offset, Long length, OnUploadStarted onUploadStarted, OnError onError);
	public void deleteFile(String path, OnComplete onComplete, OnError error);
	public BatteryStatus getBatteryStatus();
	public void idle(OnComplete callback);
	public void shutdown();

	/**
	 * DeviceManager sets this when it schedules a delayed removal and cancels it when a controller
	 * for the same path is added.
	 */
	void setTimedRemovalFuture(ScheduledFuture<?> future);
	void cancelTimedRemovalFuture();

}
