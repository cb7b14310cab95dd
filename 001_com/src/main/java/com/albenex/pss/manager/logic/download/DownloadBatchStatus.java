/*
 * Counts how downloads ended, by final state and abandon cause, and turns the counts into a
 * session error status, a log summary and a device warning. DownloadBatch records every terminated
 * download here and reads getHasErrors when starting downloads and when its queue empties.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.monitor.DeviceDownloadDiskSpaceWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailuresWarning;

/**
 * Summarises the result of one or more downloads.
 */
public class DownloadBatchStatus {
	private int cancelled;
	private int completed;
	private int strangeState;
	private int abandoned;
	private int failedNonMetadata;
	private int failedError;
	private int failedCommsError;
	private int failedOutOfSpace;
	private int failedBrokenFileSpace;

	public DownloadBatchStatus() {
	}
	
	/**
	 * True if any download failed with an error.
	 */
	public boolean getHasErrors() {
		// Every error-class abandonment counts here, including causes without a counter of their
		// own, so this covers the other failure counts.
		return failedError > 0;
	}
	
	
	public DeviceStatus.Session getSessionErrorStatus() {
		// Out of space wins over broken file space; with neither, the generic failure status is
		// returned.
		if (failedOutOfSpace > 0) {
			return DeviceStatus.Session.OutOfSpace;
		}
		else if (failedBrokenFileSpace > 0) {
			return DeviceStatus.Session.BrokenFileSpace;
		}
		else {
			return DeviceStatus.Session.DownloadsFailed;
		}
	}

	public void recordFinishedDownload(DownloadImpl download) {
		switch (download.getState()) {
		
		case sAbandoned:
		case sMothballed:
			// The first group of causes counts as plain abandonment; every other cause, including
			// ones reaching default, is an error.
			boolean isError = true;
			
			switch (download.getAbandonCause()) {
			case Deferred:
			case RestartVolatile:
			case OthersFailed:
			case ConnectionTerminated:
			case Old:
				abandoned++;
				isError = false;
				break;
				
			case NoDiskSpace:
				failedOutOfSpace++;
				break;

			case FileSpaceError:
				failedBrokenFileSpace++;
				break;

			case ConnectionFailed:
				failedCommsError++;
				break;
				
			default:
				break;
			}
			
			if (isError) {
				// Tracks whether any failure involved real files rather than metadata only.
				if (!download.isMetadata()) {
					failedNonMetadata++;
				}
				failedError++;
			}
			break;
			
		case sDone:
		case sDeletedDuplicate:
			++completed;
			break;
			
		case sCancelled:
			++cancelled;
			break;
			
		default:
			// Any other final state is counted separately so it shows in the summary.
			strangeState++;
			break;
		}
	}
	
	@Override
	public String toString() {
		// Zero counts are left out; e.g. 3 done and 2 metadata-only errors gives "done=3, error=2
		// (metadata only)".
		return "done=" + completed + 
			(cancelled > 0 ? ", cancelled=" + cancelled : "") +
			(failedError > 0 ? ", error=" + failedError +
					(failedNonMetadata == 0 ? " (metadata only)" :"") : "") +
			(failedCommsError > 0 ? ", errorComms=" + failedCommsError : "") +
			(failedOutOfSpace > 0 ? ", errorOos=" + failedOutOfSpace : "") +
			(abandoned > 0 ? ", abandoned=" + abandoned : "") +
			(strangeState > 0 ? ", strangeState=" + strangeState : "");
	}

	public DeviceDownloadFailWarning createWarning(DeviceController deviceController) {
		DeviceDownloadFailWarning result;
		
		// Disk space problems win over other errors; the flag says whether only metadata failed,
		// and null means no warning is due.
		if (failedOutOfSpace > 0 || failedBrokenFileSpace > 0) {
			result = new DeviceDownloadDiskSpaceWarning(
						DeviceShim.createFromController(deviceController),
						failedNonMetadata == 0);
		}
		else if (failedError > 0) {
			result = new DeviceDownloadFailuresWarning(
						DeviceShim.createFromController(deviceController),
						failedNonMetadata == 0);
		}
		else {
			result = null;
		}
		
		return result;
	}
}
