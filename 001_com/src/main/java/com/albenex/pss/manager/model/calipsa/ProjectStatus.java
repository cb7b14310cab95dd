/*
 * Lifecycle states of a redaction project, with checks for whether a state is still live and
 * whether it is an export in progress.
 */
package com.albenex.pss.manager.model.calipsa;

public enum ProjectStatus {
	COMPOSING, PROCESSING, CANCELLED, READY, RENDERING, DOWNLOAD, REDACTED, DELETED, ANALYSIS_ERROR, EXPORT_ERROR, REDACTED_CLONED, CANCELLING;

	public final boolean isActiveExportState() {
		return isActiveState() && (RENDERING.equals(this) || DOWNLOAD.equals(this));
	}

	/**
	 * Only CANCELLED, DELETED, REDACTED and REDACTED_CLONED are inactive, so the error states and
	 * CANCELLING still count as active.
	 */
	public final boolean isActiveState() {
		return !CANCELLED.equals(this) && !DELETED.equals(this) && !REDACTED.equals(this) && !REDACTED_CLONED.equals(this);
	}

}
