/*
 * Wraps a list of device info entries in a single devices field.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class VideoEdgeNvrDeviceWrapperAdto
{
	public List<VideoEdgeNvrDeviceInfoAdto> devices;
}
