/*
 * Holds in-memory criteria for selecting site exports and tests one export against them in
 * matches. The settings are made through chainable setters that return this. By default the filter
 * drops COMPLETE and CANCELLED exports but keeps FAILED ones. It also applies no site,
 * completion-time or enabled-site restriction unless one is set.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.util.DateUtil;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class VdsSiteExportFilter {

	/**
	 * CANCELLED counts as complete here, so includeCompleted governs both it and COMPLETE.
	 */
	private static EnumSet<VdsSiteExport.VdsSiteExportState> COMPLETE_STATES =
		EnumSet.of(VdsSiteExport.VdsSiteExportState.COMPLETE, VdsSiteExport.VdsSiteExportState.CANCELLED);
	private static EnumSet<VdsSiteExport.VdsSiteExportState> FAILED_STATES = EnumSet.of(VdsSiteExport.VdsSiteExportState.FAILED);

	private boolean includeCompleted = false;
	private boolean includeFailed = true;
	private Date minCompleteTime = null;

	private Long siteid = null;
	private ExportProfileType exportProfileType = null;

	private Set<Long> videoFileIds = null;
	private boolean includeOnlyEnabledSites;

	public VdsSiteExportFilter() {
	}

	/**
	 * Copies each setting through the setters. The video file id set is the same instance in both
	 * filters, so changing its contents through one filter shows in the other.
	 */
	public VdsSiteExportFilter(VdsSiteExportFilter src) {
		this();

		this.setSiteId(src.getSiteId());
		this.setIncludeCompleted(src.includeCompleted());
		this.setIncludeFailed(src.includeFailed());
		this.setMinCompleteTime(src.getMinCompleteTime());
		this.setExportProfileType(src.getExportProfileType());
		this.setVideoFileIds(src.getVideoFileIds());
		this.setIncludeOnlyEnabledSites(src.includeOnlyEnabledSites());
	}

	public Long getSiteId() {
		return siteid;
	}

	public VdsSiteExportFilter setSiteId(Long siteid) {
		this.siteid = siteid;
		return this;
	}

	public boolean includeCompleted() {
		return includeCompleted;
	}

	public VdsSiteExportFilter setIncludeCompleted(boolean include) {
		this.includeCompleted = include;
		return this;
	}

	public boolean includeFailed() {
		return includeFailed;
	}

	public VdsSiteExportFilter setIncludeFailed(boolean include) {
		this.includeFailed = include;
		return this;
	}

	public Date getMinCompleteTime() {
		return minCompleteTime;
	}

	public VdsSiteExportFilter setMinCompleteTime(Date minCompleteTime) {
		this.minCompleteTime = minCompleteTime;
		return this;
	}

	public ExportProfileType getExportProfileType() {
		return exportProfileType;
	}

	public VdsSiteExportFilter setExportProfileType(ExportProfileType profileType) {
		this.exportProfileType = profileType;
		return this;
	}

	public Set<Long> getVideoFileIds() {
		return videoFileIds;
	}

	public VdsSiteExportFilter setVideoFileIds(Set<Long> videoIds) {
		this.videoFileIds = videoIds;
		return this;
	}

	public boolean includeOnlyEnabledSites() {
		return includeOnlyEnabledSites;
	}

	public VdsSiteExportFilter setIncludeOnlyEnabledSites(boolean includeOnlyEnabledSites) {
		this.includeOnlyEnabledSites = includeOnlyEnabledSites;
		return this;
	}

	/**
	 * Applies the checks in order and rejects on the first one that fails. For example, with the
	 * defaults a COMPLETE export is rejected at once. A FAILED export passes the state checks and
	 * is accepted, because no site, enabled-site or time limit is set.
	 */
	public boolean matches(VdsSiteExport export) {
		if(!includeCompleted && isComplete(export)) {
			return false;
		}

		if(!includeFailed && isFailed(export)) {
			return false;
		}

		if(siteid != null && !siteid.equals(export.getSite().getId())) {
			return false;
		}
		// An export with no site passes this check; only a loaded site that reports itself
		// disabled is rejected.
		if(includeOnlyEnabledSites && export.getSite() != null && !export.getSite().isEnabled()) {
			return false;
		}

		// Exports without a completion time always pass, so unfinished exports are kept even when
		// a minimum is set. Finished ones are rejected when DateUtil.isAfter reports the minimum
		// as later than their completion time.
		if(minCompleteTime != null && export.getCompletionTimeStamp() != null &&
		   DateUtil.isAfter(minCompleteTime, export.getCompletionTimeStamp())) {
			return false;
		}

		return true;
	}

	private boolean isComplete(VdsSiteExport export) {
		return COMPLETE_STATES.contains(export.getState());
	}

	private boolean isFailed(VdsSiteExport export) {
		return FAILED_STATES.contains(export.getState());
	}
}
