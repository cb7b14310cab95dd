package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.util.ObjectUtil;

/**
 * Filters dock controllers. A set criterion selects by equality and a null one is not applied,
 * except that with visibleOnly unset only visible controllers match.
 */
public class DockControllerStatusFilter {

	public String did;

	public Boolean connected;
	public Boolean localOnly;
	public Boolean visibleOnly;

	public boolean matches(DockControllerController dc) {		

		if ((this.did != null) && !ObjectUtil.areEqual(dc.getDid(), this.did)) {
			return false;
		}

		if ((this.connected != null) && (dc.isConnected() != this.connected.booleanValue())) {
			return false;
		}
		if ((this.localOnly != null) && (dc.isLocal() != this.localOnly.booleanValue())) {
			return false;
		}
		if ((this.visibleOnly != null) && (dc.isVisible() != this.visibleOnly.booleanValue())) {
			return false;
		}

		// With visibleOnly unset, hidden controllers are excluded here.
		return this.visibleOnly != null || dc.isVisible();
	}

}
