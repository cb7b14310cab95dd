package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Settings for the load test; validate must pass before a run.
 */
public class LoacConfig implements Serializable {
	private static final long serialVersionUID = -4043884803564782478L;

	// === SERVER ===
	public String url = "http://localhost:9080";
	public String key, secret;

	// === NUMBER OF THREADS ===
	public boolean streamInSeparateProcess;
	
	// === DEVICES ===
	public LoacDeviceConfig device;
	public static class LoacDeviceConfig {
		public int count;
		public LowOrbitAgentCannon.TestDevice.DeviceType type = LowOrbitAgentCannon.TestDevice.DeviceType.VB400;
		public int devicesPerDock = 10; // Number of devices to connect per dock
		/**
		 * 20_000_000 bits per second is 20 Mbit/s per device.
		 */
		public long bandwidthPerDevice = 20_000_000; // Bits per second

		public String baseDid = "loac-";
		
		// How devices behave
		public boolean doWork;
		public int videos; // Number of videos to capture per stream
		public int streamCount; // Number of separate streams to upload
		public RfidWorkConfig rfidWork;
		public static class RfidWorkConfig {
			public long initialDelaySeconds;
			public long frequencyMs;
			public int simultaneousScans;
			public String idPrefix;
			public int users;
		}
	}

	// === VIDEOS ===
	public LoacVideoConfig video;
	public static class LoacVideoConfig {
		public String path;
		public String streamPath;

		public int length; // Duration of video
		public int streamLength = 60; // Duration of each video segment in the stream
		public int timeBetweenVideos = 300; // Number of seconds to wait before triggering camera again
	}	

	// === BACK STREAM AUDIO ===
	public LoacBackStreamAudioConfig backStreamAudio;
	public static class LoacBackStreamAudioConfig {
		public List<AlbenexStreamRxMessageDto.AudioBackStream> backStreams;
		public String filePathPattern;
	}

	// === FEATHERING ===
	public LoacFeatheringConfig feathering;
	public static class LoacFeatheringConfig {
		public int time; // Number of seconds between disconnecting a randomly selected device
		public int count; // Number of devices to select for disconnection
	}

	// === LOGGING ===
	public LoacLogConfig logs;
	public static class LoacLogConfig {
		public int perDevice; // Number of straightforward logs to send from each device
		public boolean createVideoEvents;
	}
	public int logStateTimeSeconds = 10;


	// === GPS ===
	public boolean gps;
	
	public boolean validate() {
		if (StringUtil.isEmpty(url)) {
			System.err.println("No target URL defined");
			return false;
		} else if (StringUtil.isEmpty(key)) {
			System.err.println("No key defined");
			return false;
		} else if (StringUtil.isEmpty(secret)) {
			System.err.println("No secret defined");
			return false;
		} else if (device == null) {
			System.err.println("Device configuration is required");
			return false;
		} else if (device.count == 0) {
			System.err.println("Device count must be greater than 0");
			return false;
		} else if (device.videos > 0 && video == null) {
			System.err.println("Video configuration is required to upload videos");
			return false;
		} else if (device.streamCount > 0 && (video == null || StringUtil.isEmpty(video.streamPath))) {
			System.err.println("Video streamPath is required to enable streaming");
			return false;
		}
		// No validation of backstream audio 
		return true;
	}
}
