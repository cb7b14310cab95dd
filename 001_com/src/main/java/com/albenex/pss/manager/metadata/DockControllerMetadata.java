/*
 * Identifies one dock controller by its did and short id, built from a DockController or raw
 * values, and compares two such identities through isSameAs.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.util.StringUtil;

public class DockControllerMetadata extends ReferenceableMetadata {
	
	private String did;
	private String shortId;
	
	protected DockControllerMetadata() {
	}
	
	public DockControllerMetadata(DockController dc) {
		this(dc.getDid(), dc.getShortId());
	}
	
	public DockControllerMetadata(String did, String shortId) {
		this.did     = did;
		this.shortId = shortId;
	}
	
	public String getDid()     { return did; }
	public String getShortId() { return shortId; }

	/**
	 * Both strings must match through StringUtil.areEqual; a null argument is never the same.
	 */
	public boolean isSameAs(DockControllerMetadata o) {
		return o != null &&
				StringUtil.areEqual(this.did,     o.did) &&
				StringUtil.areEqual(this.shortId, o.shortId);
	}

}
