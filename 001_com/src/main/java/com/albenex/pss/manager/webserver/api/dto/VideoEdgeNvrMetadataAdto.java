package com.albenex.pss.manager.webserver.api.dto;

import java.math.BigDecimal;

/**
 * Metadata for one recording. The start and end times are BigDecimal values, like those in the
 * media notifications.
 */
public class VideoEdgeNvrMetadataAdto
{

	public String deviceID;    // identifier of the camera/wearer that has shot the video
	public String wearerID;    // identifier for the person wearing the camera
	public BigDecimal starttime;
	public BigDecimal endtime;
	public String timezone;
	public String signature;
	public String signature_algorithm;
}
