/*
 * Enumerates notification kinds for shared or changed videos and incidents, downloads, imports,
 * exports and redaction outcomes.
 */
package com.albenex.pss.manager.logic.notification;

public enum NotificationType {
	SHARED_VIDEO,
	OWNER_VIDEO_CHANGED,
	SHARED_INCIDENT,
	OWNER_INCIDENT_CHANGED,
	RECORDED_VIDEO_DOWNLOADED,
	COMPLETED_EXPORTS,
	COMPLETED_IMPORTS,
	REDACT_READY,
	COMPLETED_REDACTION,
	ERROR_REDACTION,
	FAILED_EXPORTS;
}
