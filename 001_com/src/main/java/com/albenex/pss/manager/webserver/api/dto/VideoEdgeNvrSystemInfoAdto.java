/*
 * Holds a system's serial, model and version strings, all set together by the only constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class VideoEdgeNvrSystemInfoAdto
{

	public String serial;
	public String model;
	public String version;

	public VideoEdgeNvrSystemInfoAdto(String serial, String model, String version)
	{
		this.serial = serial;
		this.model = model;
		this.version = version;
	}
}
