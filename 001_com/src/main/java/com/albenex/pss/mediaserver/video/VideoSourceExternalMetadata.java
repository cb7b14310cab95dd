/*
 * Immutable details supplied from outside the media file: device info, start time and file size.
 * The with methods return altered copies.
 */
package com.albenex.pss.mediaserver.video;

public class VideoSourceExternalMetadata {
	public final String externalDeviceInfo;
	public final long startTime;
	public final long fileSize;
	
	protected VideoSourceExternalMetadata(){
		this(null, 0, 0);
	}
	
	public VideoSourceExternalMetadata(long startTime, long fileSize){
		this(null, startTime, fileSize);
	}
	
	private VideoSourceExternalMetadata(String externalDeviceInfo, long startTime, long fileSize){
		this.startTime = startTime;
		this.externalDeviceInfo = externalDeviceInfo;
		this.fileSize = fileSize;
	}
	
	/**
	 * Adds offsetMs to startTime. VideoSourceMetadata passes seconds multiplied by 1000, negative
	 * to move the start earlier.
	 */
	public VideoSourceExternalMetadata withOffset(long offsetMs){
		return new VideoSourceExternalMetadata(this.externalDeviceInfo, this.startTime + offsetMs, this.fileSize);
	}

	public VideoSourceExternalMetadata withExternalDeviceInfo(String externalDeviceInfo){
		return new VideoSourceExternalMetadata(externalDeviceInfo, this.startTime, this.fileSize);
	}

}
