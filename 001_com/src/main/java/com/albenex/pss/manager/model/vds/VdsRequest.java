/*
 * A VdsMessage that carries a request name and reads the "STATE" object parameter as a
 * VdsSiteTaskState.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.json.Transport;

public final class VdsRequest extends VdsMessage
{
	private String name;

	/**
	 * Package-private and leaves the name null.
	 */
	VdsRequest()
	{
	}

	public VdsRequest(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public VdsSiteTaskState getTaskState() throws Transport.TransportException
	{
		return getObjectParam("STATE", VdsSiteTaskState.class);
	}
}
