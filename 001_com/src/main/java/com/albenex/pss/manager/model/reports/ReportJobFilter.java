/*
 * Builder-style filter that decides in memory whether a report job matches. Each setter returns
 * the filter for chaining, and matches requires every criterion to pass. An empty signature is
 * ignored, deleted jobs are excluded unless showDeleted is set, and jobs tied to a schedule are
 * excluded unless a schedule id was given.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.util.StringUtil;

public class ReportJobFilter {

	private String signature;
	private boolean showDeleted = false;

	private Long scheduledReportId;
	private boolean includeScheduledReports = false;

	public ReportJobFilter setSignature(String signature) {
		this.signature = signature;
		return this;
	}

	public ReportJobFilter setShowDeleted(boolean showDeleted) {
		this.showDeleted = showDeleted;
		return this;
	}

	public ReportJobFilter setScheduledReportId(Long scheduledReportId) {
		this.scheduledReportId = scheduledReportId;
		if (scheduledReportId != null) {
			// Once set, inclusion stays on; a later null id does not turn it off.
			includeScheduledReports = true;
		}
		return this;
	}

	public boolean matches(ReportJob report) {
		if (StringUtil.isNotEmpty(signature) && !signature.equals(report.getSignature())) {
			return false;
		}
		if (!showDeleted && report.isDeleted()) {
			return false;
		}
		if (scheduledReportId != null && !scheduledReportId.equals(report.getScheduledReportId())) {
			return false;
		}
		if (!includeScheduledReports && report.getScheduledReport() != null) {
			return false;
		}
		return true;
	}
}
