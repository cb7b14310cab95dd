/*
 * Lists the kinds of export job. Each kind has an optional display name and three flags: title
 * pages, user selectable and downloadable. Constants without arguments get a null name and all
 * flags false. Overlay, watermark and warning support all return the userSelectable flag, and
 * transient-by-default returns its inverse. The static helpers filter values() in declaration
 * order.
 */
package com.albenex.pss.manager.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public enum ExportProfileType {

	/**
	 * The arguments are display name, hasTitlePages, userSelectable and canDownload; DVD sets all
	 * three flags.
	 */
	VIDEO_DVD("DVD", true, true, true),

	WEB_STREAM,

	FILE("Recontained MP4 File", false, false, false),

	LOG_UPLOAD,

	HANDLE_UPLOADED_LOGS,

	REPORT,

	PSS,

	VIDEO_MP4("MP4", true, true, true),

	META_DATA_UPLOAD("Meta Data Upload", false, false, false),

	FOOTAGE_UPLOAD("Footage Upload", false, false, false),

	/**
	 * Selectable and downloadable, but with no title pages.
	 */
	EVIDENCE_EXPORT("Evidence Export", false, true, true),

	XMP("XMP", false, true, false),

	FOOTAGE_DELETE("Delete Footage", false, false, false),

	GENETEC_CLEARANCE("Genetec Clearance", false, true, false),

	CLEARANCE_FILE("Genetec Clearance File", false, false, false),
	
 	MIDDLEWARE_FILE("Middleware File", false, false, false),

	CC_VAULT_FILE("CommandCentral Vault File", false, false, false),

	CC_VAULT_INCIDENT("CommandCentral Vault Incident", false, false, false),

	CC_EVIDENCE_EVENT("CommandCentral Evidence Event", false, false, false),

	CC_EVIDENCE_FILE("CommandCentral Evidence File", false, false, false),

	CC_EVIDENCE_METADATA_UPDATE("CommandCentral Evidence Metadata Update", false, false, false),

	CC_EVIDENCE_ANNOTATIONS_UPDATE("CommandCentral Evidence Annotations Update", false, false, false),

	REDACTION_COMPOSITION("Redaction Composition", false, false, false);

	/**
	 * A private field, so Enum.name() still returns the constant identifier while toString returns
	 * this display name.
	 */
	private final String name;
	private final boolean hasTitlePages;
	private final boolean userSelectable;
	private final boolean canDownload;

	/**
	 * Used by the five constants declared without arguments.
	 */
	private ExportProfileType() {
		this(null, false, false, false);
	}

	private ExportProfileType(String name, boolean hasTitlePages, boolean userSelectable, boolean canDownload) {
		this.name = name;
		this.hasTitlePages = hasTitlePages;
		this.userSelectable = userSelectable;
		this.canDownload = canDownload;
	}

	/**
	 * Matches exactly the five constants declared without arguments.
	 */
	public boolean isUnused() {
		return this == WEB_STREAM || this == LOG_UPLOAD || this == HANDLE_UPLOADED_LOGS
				|| this == REPORT || this == PSS;
	}

	public boolean isUserSelectable() {
		return userSelectable;
	}

	public boolean getRequiresUpload() {
		return this == META_DATA_UPLOAD || this == FOOTAGE_UPLOAD;
	}
	
	@Override
	public String toString() {
		// For example, REPORT prints "REPORT" and VIDEO_MP4 prints "MP4".
		return name == null ? super.toString() : name;
	}

	public boolean getHasTitlePages() {
		return hasTitlePages;
	}

	public boolean getCanAddOverlay() {
		return userSelectable;
	}

	public boolean getCanAddWatermark() {
		return userSelectable;
	}

	/**
	 * FILE is therefore transient by default, while XMP is not.
	 */
	public boolean isTransientByDefault() {
		return !userSelectable;
	}

	public boolean canDownload() {
		return canDownload;
	}

	/**
	 * FOOTAGE_UPLOAD is the only type that returns false.
	 */
	public boolean shouldAuditFootage() {
		return this != FOOTAGE_UPLOAD;
	}

	public boolean isMetaData() {
		return this == META_DATA_UPLOAD;
	}

	public boolean isAutoClearanceExport() {
		return this == CLEARANCE_FILE;
	}

	/**
	 * Builds a new list on each call: META_DATA_UPLOAD, then FOOTAGE_UPLOAD.
	 */
	public static Collection<ExportProfileType> getUploadingProfileTypes() {
		ArrayList<ExportProfileType> uploadingProfiles = new ArrayList<>();
		for (ExportProfileType profile : values()) {
			if (profile.getRequiresUpload()) {
				uploadingProfiles.add(profile);
			}
		}
		return uploadingProfiles;
	}

	/**
	 * With the current flags the result is VIDEO_DVD, VIDEO_MP4, EVIDENCE_EXPORT, XMP and
	 * GENETEC_CLEARANCE.
	 */
	public static List<ExportProfileType> getWarningProducingJobTypes() {
		return Arrays.stream(values()).filter(et -> et.isWarningProducingType()).collect(Collectors.toList());
	}
	public boolean isWarningProducingType() {
		return userSelectable;
	}
}
