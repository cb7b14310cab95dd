/*
 * Host and port, IPv6 flag, duration and file-logging flag for a traffic capture.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class TrafficCaptureCommandDataAdto {
	public String host;
	public int port;
	public boolean ipv6;
	public int duration;
	public boolean logToFile;
}
