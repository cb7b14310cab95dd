/*
 * Host, port, credentials and multicast flag for a discovery command.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class DiscoveryCommandDataAdto {
	public String host;
	public boolean multicast;
	public String password;
	public int port;
	public String username;
}
