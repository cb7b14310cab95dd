/*
 * Takes a snapshot of a dock controller's state, mostly from the DockController model and partly
 * from its controller, with identity and location metadata from a MetadataBuilder. A legacyState
 * field can also arrive under the JSON name "state"; the constructor never sets it, and
 * isConnected and getTempState consult it in different orders.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLegacyState;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerTempState;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DockControllerStateMetadata {

	public DockControllerMetadata		   dc;
	public String						   serial;
	public boolean                         deleted;
	public boolean                         connected;
	public DockControllerTempState         tempState;
	public DockControllerController.Mode           mode;
	public Date								firstSeen;
	public Date								lastSeen;
	public AuditLocationMetadata           location;
	public DockControllerController.DockType type;
	public String							hwRev;
	public String 								svnUrlTail;
	public Date								deletedTime;
	public String							timeZone;

	@SerializedName("state")
	public DockControllerLegacyState legacyState;

	public DockControllerStateMetadata() {
	}
	
	/**
	 * c.getDockController() is dereferenced at once and must be non-null.
	 */
	public DockControllerStateMetadata(DockControllerController c, MetadataBuilder builder) {
		DockController dc = c.getDockController();
		this.dc                         = builder.getDockControllerMetadata(dc);
		this.serial                     = c.getSerial();
		this.deleted                    = !c.isVisible();
		this.connected                  = c.isConnected();
		this.tempState                  = c.getTempState();
		this.mode                       = c.getMode();
		this.firstSeen                    = dc.getFirstSeenTime();
		// lastSeen comes from the controller, while firstSeen, location and the remaining
		// descriptive fields come from the model.
		this.lastSeen                     = c.getLastSeenTime();
		this.location                     = builder.getAuditLocationMetadata(dc.getLocation());
		// With no location for the dock controller, the builder's generic local location is used.
		if (location == null)            this.location = builder.getGenericLocalAuditLocation();
		this.type								= dc.getType();
		this.hwRev								= dc.getHardwareRevision();
		this.svnUrlTail 						= c.getSvnUrlTail();
		this.deletedTime						= dc.getDeletedTime();
		this.timeZone							= dc.getTimeZone();
	}
	/**
	 * A non-null legacyState decides the result and the connected field is ignored; only when it
	 * is null does connected count.
	 */
	public boolean isConnected() {
		return legacyState == null ? connected : legacyState.isConnected();
	}
	
	/**
	 * this.dc must be non-null; legacyState and the enums are compared by identity, a null
	 * location only matches a null one.
	 */
	public boolean isSameAs(DockControllerStateMetadata o) {
		return o != null &&
				this.dc.isSameAs(o.dc) &&
				this.deleted    == o.deleted &&
				this.connected  == o.connected &&
				this.tempState      == o.tempState &&
				this.legacyState    == o.legacyState &&
				this.mode           == o.mode &&
				DateUtil.areEqual(this.firstSeen, o.firstSeen) &&
				DateUtil.areEqual(this.lastSeen, o.lastSeen) &&
				(this.location == null ? o.location == null : this.location.isSameAs(o.location)) &&
				this.type			== o.type &&
				StringUtil.areEqual(this.hwRev,   o.hwRev) &&
				StringUtil.areEqual(this.svnUrlTail,   o.svnUrlTail) &&
				DateUtil.areEqual(this.deletedTime, o.deletedTime) &&
				StringUtil.areEqual(this.timeZone, o.timeZone);
	}
	
	/**
	 * tempState wins; otherwise a legacyState is converted with toTempState, and with both null
	 * the result is null.
	 */
	public DockControllerTempState getTempState() {
		return tempState != null ? tempState : (legacyState != null ? legacyState.toTempState() : null);
	}
}
