/*
 * Copies a GridCore's id, name, primary flag and two addresses into an API object, together with
 * the online and readonly flags that the caller computes.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCore;

public class GridCoreAdto {
	public long id;
	public String name;
	public boolean primary;
	public String wsAddress;
	public String webAddress;
	
	public boolean online;
	public boolean readonly;
	
	public GridCoreAdto(GridCore core, boolean online, boolean readonly)
	{
		id = core.getId();
		name = core.getName();
		primary = core.isPrimaryNode();
		wsAddress = core.getWsAddress();
		webAddress = core.getWebAddress();
		
		this.online = online;
		this.readonly = readonly;
	}
}
