/*
 * Decides which import jobs to show, either through matches or as a collection filter that returns
 * null to drop a job. The criteria are public fields, and a job must pass all of them. They are an
 * exact id, a bitmask of job states, a LIKE pattern on the signature, and an ownership visibility
 * rule that setVisibility builds from permissions.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;

import java.time.Instant;

public class ImportJobFilter implements CollectionUtil.Filter<ImportJob>{
	/**
	 * Powers of two, so several states combine in one mask; ALL_STATES is their sum, 31.
	 */
	public static final int PENDING = 1;
	public static final int RUNNING = 2;
	public static final int SUCCEEDED = 4;
	public static final int FAILED = 8;
	public static final int ENDED = 16;
	public static final int ALL_STATES = 31;

	public String signatureLike;
	public boolean includeAutomatic;
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
	public int states = ALL_STATES;
	public Long id;
	public Instant startDateTime;
	public Instant endDateTime;
	public boolean includeMedia;

	public boolean matches(ImportJob job) {
		if (id != null && !id.equals(job.getId())) {
			return false;
		}
		// With states 12 (SUCCEEDED|FAILED), a completed job maps to 4 and passes, while a running
		// one maps to 2 and fails. With ALL_STATES the check is skipped, so even unmapped jobs
		// pass.
		if (states != ALL_STATES && ((getState(job) & states) == 0)) {
			return false;
		}
		if (signatureLike != null && !SqlUtil.sqlLike(job.getSignature().toString(), signatureLike)) {
			return false;
		}
		if ((visibility != null)
				&& !visibility.isItemVisible(job, job.isDeleted(), false)) {
			return false;
		}
		return true;
	}

	/**
	 * Queued and processing jobs split on isRunning into RUNNING or PENDING. Other states return
	 * 0, which fails every mask, although the check is skipped for ALL_STATES.
	 */
	private int getState(ImportJob job) {
		switch (job.getState()) {
		case QUEUED:
		case PROCESSING:
			if (job.isRunning()) {
				return RUNNING;
			} else {
				return PENDING;
			}
		case COMPLETED:
			return SUCCEEDED;
		case FAILED:
			return FAILED;
		case DELETED:
		case CANCELLED:
			return ENDED;
		default:
			return 0;
		}
	}

	@Override
	public ImportJob filter(ImportJob job) {
		return matches(job) ? job : null;
	}

	/**
	 * The state constants serve here as plain bit flags. Deleted-job visibility keeps only the
	 * manage-permission flags, captured before ASSET_IMPORT adds PENDING. The owned and supervised
	 * switches then narrow both masks. For example, MANAGE_ALL with only supervised set leaves 8
	 * for both live and deleted.
	 */
	public void setVisibility(boolean includeLive, boolean owned, boolean supervised,
			UserPermissionProvider permissions) {	
		int visibility = 0;
		if (permissions.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_ALL)) {
			visibility |= ALL_STATES;
		}
		if (permissions.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_OWN)) {
			visibility |= PENDING;
		}
		if (permissions.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED)) {
			visibility |= FAILED;
		}
		int deletedVisibility = visibility;
		if (permissions.hasPermission(PssPermission.ASSET_IMPORT)) {
			visibility |= PENDING;
		}
		int liveVisibility = includeLive ? visibility : 0;
		if (owned || supervised) {
			int filter = 0;
			if (owned) {
				filter |= PENDING;
			}
			if (supervised) {
				filter |= FAILED;
			}
			liveVisibility &= filter;
			deletedVisibility &= filter;
		}
		this.visibility = new OwnedItemVisibility(
				permissions.getLoggedInUser(), liveVisibility, deletedVisibility, false);
		includeAutomatic = permissions.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_AUTOMATIC);
	}
}
