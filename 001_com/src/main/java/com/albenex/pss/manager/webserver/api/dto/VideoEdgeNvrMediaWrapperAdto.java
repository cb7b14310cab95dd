/*
 * Wraps a list of media info entries as notifications; the constructor stores the given list
 * itself, not a copy.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class VideoEdgeNvrMediaWrapperAdto
{
	public List<VideoEdgeNvrMediaInfoAdto> notifications;

	public VideoEdgeNvrMediaWrapperAdto(List<VideoEdgeNvrMediaInfoAdto> notifications)
	{
		this.notifications = notifications;
	}
}
