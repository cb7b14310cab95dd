/*
 * Reports a clip's tracked export status from a worker to the core, blocking until the core
 * answers. The request carries the export job's signature, its incident id, the clip id and the
 * status, and the response content is not used.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusRespMsg;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.TrackedExportStatus;

public class WorkerClipExportTrackingStatusUpdater
		extends BaseBlockingWorkerHelper<UpdateClipExportStatusRespMsg> {

	public WorkerClipExportTrackingStatusUpdater(GridWorkerWebSocket clientSocket) {
		super(clientSocket);
	}

	public void updateClipExportTrackingStatusOnCore(ExportJob job, long clipId,
			TrackedExportStatus trackedExportStatus) {
		var req = new UpdateClipExportStatusReqMsg();
		req.sig = job.getSignature();
		req.incidentId = job.getIncident().getId();
		req.clipId = clipId;
		req.status = trackedExportStatus;
		try {
			sendAndWaitForResponse(GridMessageType.UPDATE_CLIP_EXPORT_STATUS_REQ, req);
		} catch (BlockingRequestInterrupted e) {
			throw new Error("Unexpected interrupt while updating clip export tracking status", e);
		}
	}

}
