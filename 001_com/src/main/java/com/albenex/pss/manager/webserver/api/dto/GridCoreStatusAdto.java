/*
 * Reports a grid core's status to the API; createDisconnected is the only filling path shown, and
 * it goes through the implicit default constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridCoreState;
import com.albenex.pss.manager.model.GridCore;

public class GridCoreStatusAdto {	
	public Long id;
	public String name;
	public GridCoreState state;
	public boolean primary;
	public String wsAddress;
	public String webAddress;
	
	public boolean canViewConfig;
	public boolean canDelete;
		
	/**
	 * Always reports OFFLINE whatever the core's real state, and maps the caller's edit right onto
	 * canDelete.
	 */
	public static GridCoreStatusAdto createDisconnected(GridCore gridCore, boolean canView, boolean canEdit)
	{
		GridCoreStatusAdto adto = new GridCoreStatusAdto();
		
		adto.id = gridCore.getId();
		adto.name = gridCore.getName();
		adto.wsAddress = gridCore.getWsAddress();
		adto.webAddress = gridCore.getWebAddress();
		adto.primary = gridCore.isPrimaryNode();
		adto.state = GridCoreState.OFFLINE;
		adto.canViewConfig = canView;
		adto.canDelete = canEdit;
		
		return adto;
	}
}
