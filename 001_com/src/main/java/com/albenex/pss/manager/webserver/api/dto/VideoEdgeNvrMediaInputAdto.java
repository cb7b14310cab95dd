/*
 * Holds a nullable start, a nullable end and a list of device strings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class VideoEdgeNvrMediaInputAdto
{
	public Long start;
	public Long end;
	public List<String> devices;
}
