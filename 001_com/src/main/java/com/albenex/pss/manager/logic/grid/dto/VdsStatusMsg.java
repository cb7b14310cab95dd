/*
 * Message pairing a VdsStatus with an isolation flag; toString renders both fields on one
 * bracketed line.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.vds.VdsStatus;

public class VdsStatusMsg {
	public VdsStatus vdsStatus;
	public boolean isIsolated;

	@Override
	public String toString() {
		return "VdsStatusMsg [vdsStatus=" + vdsStatus + ", isIsolated=" + isIsolated + "]";
	}
}
