/*
 * Lets a job expose the download bandwidth manager and audit location it is constrained by.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.model.AuditLocation;

public interface BandwidthConstrainedJob {
	DownloadBandwidthManager getBandwidthManager();
	AuditLocation getAuditLocation();
}
