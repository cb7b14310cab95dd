/*
 * Describes one video file for a notification: sequence number, device id, start and end times in
 * seconds, file size, and metadata and media links built from URL prefixes plus an id.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class VideoEdgeNvrMediaInfoAdto
{
	public long seq;
	public String deviceID;
	public BigDecimal starttime; // seconds since the epoch, to millisecond precision
	public BigDecimal endtime;
	public String metadata;
	public String media;
	public long media_size;

	public VideoEdgeNvrMediaInfoAdto(long nvrVideoFileId, String metadataUrl, String mediaUrl, long sequence, VideoFile videoFile, Device device)
	{
		this.seq = sequence;
		this.deviceID = device.getLongId();
		// Milliseconds are divided by 1000 as a double and then rounded half-up to three decimal
		// places, so 1234567 ms gives 1234.567.
		this.starttime = new BigDecimal((double) videoFile.getStartTimeStamp().getTime() / 1000).setScale(3, RoundingMode.HALF_UP);
		this.endtime = new BigDecimal((double) videoFile.getEndTimeStamp().getTime() / 1000).setScale(3, RoundingMode.HALF_UP);
		// Each link is the prefix followed directly by the id, so prefix "m/" and id 42 give
		// "m/42".
		this.metadata = metadataUrl + nvrVideoFileId;
		this.media = mediaUrl + nvrVideoFileId;
		this.media_size = videoFile.getSize();
	}
}
