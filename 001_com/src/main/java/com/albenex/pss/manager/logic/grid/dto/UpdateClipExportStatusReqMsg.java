/*
 * Grid message carrying a new TrackedExportStatus for one clip, located by incidentId and clipId,
 * plus a sig string.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.TrackedExportStatus;

public class UpdateClipExportStatusReqMsg extends GridMsgWithId {
	public long incidentId;
	public long clipId;
	public String sig;
	public TrackedExportStatus status;
}
