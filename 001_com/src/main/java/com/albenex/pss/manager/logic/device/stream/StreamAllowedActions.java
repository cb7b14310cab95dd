/*
 * Works out, once at construction, what the logged-in user of a UserPermissionProvider may do with
 * a stream. It records whether the stream's silo is visible to the user, and whether the user is
 * the assigned operator or the operator's supervisor. canLiveView and canRtspView then combine
 * those facts with the provider's permissions, and live view may also be granted by a per-device
 * permission.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;

public class StreamAllowedActions {
	public static enum StreamType { LIVEVIEW, RTSP }
	
	private UserPermissionProvider visit;
	private Long deviceId;
	private boolean siloMatch;
	private boolean isAssignedOperator;
	private boolean isAssignedOperatorSuperviser;
	
	public StreamAllowedActions(AvStreamWithDeviceAndOperator stream, UserPermissionProvider visit) {
		assert visit != null;
		this.visit = visit;
		PssUserOrGroup operator = stream.getOperator();
		DeviceController dc = stream.getDevice();
		// deviceId stays null for a device not in the database, which turns off the
		// device-specific live-view grant.
		if (dc != null && dc.isInDatabase()) {
			this.deviceId = dc.getDevice().getId();
		}
		
		Silo targetSilo;
		// The operator's silo takes precedence over the device's; with neither, a null silo goes
		// to isSiloVisible.
		if (operator != null) {
			targetSilo = operator.getSilo();
		} else if (dc != null) {
			targetSilo = dc.getSilo();
		} else {
			targetSilo = null;
		}
		this.siloMatch = visit == null || Silo.isSiloVisible(targetSilo, visit.getSilo());
		int userRelationship = OwnedItemVisibility.getRelationshipToUser(visit.getLoggedInUser(), operator);
		// bit 1: assigned operator, bit 8: supervisor of the assigned operator
		this.isAssignedOperator = (userRelationship & 1) != 0;
		this.isAssignedOperatorSuperviser = (userRelationship & 8) != 0;
	}
	
	/**
	 * Dispatches to the matching check for the stream type.
	 */
	public boolean canView(StreamType type) {
		switch (type) {
		case LIVEVIEW:
			return canLiveView();
		case RTSP:
			return canRtspView();
		default:
			return false;
		}
	}
	
	public boolean canRtspView() {
		// A silo mismatch denies everything; otherwise ALL suffices alone, OWNED needs the
		// operator bit and SUPERVISED the supervisor bit, since && binds tighter than ||.
		return siloMatch
			&& (visit.hasPermission(PssPermission.RECORDER_VIEW_RTSP_ALL)
			  || isAssignedOperator
			     && visit.hasPermission(PssPermission.RECORDER_VIEW_RTSP_OWNED)
			  || isAssignedOperatorSuperviser
			     && visit.hasPermission(PssPermission.RECORDER_VIEW_RTSP_SUPERVISED));	
	}
	
	/**
	 * Same rule as RTSP with the live permissions, plus a specific LIVE_VIEW grant on the stored
	 * device id.
	 */
	public boolean canLiveView() {
		return siloMatch
			&& (visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_ALL)
			  || isAssignedOperator
			     && visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_OWNED)
			  || isAssignedOperatorSuperviser
			     && visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_SUPERVISED)
			  || deviceId != null
			  && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.DEVICE,
					  deviceId, SpecificActionPermission.ActionType.LIVE_VIEW));
	}	
}
