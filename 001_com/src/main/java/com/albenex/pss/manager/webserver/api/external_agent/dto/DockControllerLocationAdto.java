/*
 * Identifies a dock controller by three ids copied from a DockControllerController; equality and
 * hashing use all three fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.util.ObjectUtil;

public class DockControllerLocationAdto {
	// the long Id
	public String did;
	
	// the dc number
	public String serial;

	// the short id
	public String shortId;

	public DockControllerLocationAdto() {
		super();
	}

	/**
	 * dc must not be null; the values are read once, so later changes to the controller do not
	 * show up here.
	 */
	public DockControllerLocationAdto(DockControllerController dc) {
		super();
		this.did = dc.getDid();
		this.serial = dc.getSerial();
		this.shortId = dc.getShortId();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Uses instanceof, so an instance of a subclass can equal this one when its three ids
		// match.
		if (!(obj instanceof DockControllerLocationAdto))
			return false;
		DockControllerLocationAdto other = (DockControllerLocationAdto) obj;
		return ObjectUtil.areEqual(this.did,other.did) 
				&& ObjectUtil.areEqual(this.serial,other.serial)
				&& ObjectUtil.areEqual(this.shortId,other.shortId);
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(did,serial,shortId);
	}

}
