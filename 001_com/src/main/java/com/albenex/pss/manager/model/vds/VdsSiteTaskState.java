/*
 * States a site task can take; no transitions between them are defined here.
 */
package com.albenex.pss.manager.model.vds;

public enum VdsSiteTaskState {
	REQUESTED, QUEUED, PROCESSING, PROCESSED, UPLOADING, READY, DELETED, ERR, RETRYING, VAULT_PROCESSING
}
