/*
 * Holds the name, username, password and server of an external application as public fields, all
 * set by the four-argument constructor; the protected no-argument constructor leaves every field
 * null.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * This class represents PSS External Application configuration
 * 
 */
public class ExternalAppConfiguration implements Serializable
{
	private static final long serialVersionUID = 2295722779017749996L;

	public String appName;
	public String username;
	public String password;
	public String server;

	protected ExternalAppConfiguration()
	{
	}

	public ExternalAppConfiguration(String appName, String username, String password, String server)
	{
		this.appName = appName;
		this.username = username;
		this.password = password;
		this.server = server;
	}
}
