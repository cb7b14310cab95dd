/*
 * Holds a device's name, ID and model as three plain strings.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class VideoEdgeNvrDeviceInfoAdto
{
	public String name;
	public String ID;
	public String model;
}
