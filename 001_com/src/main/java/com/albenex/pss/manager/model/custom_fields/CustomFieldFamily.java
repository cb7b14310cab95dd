/*
 * Names sets of CustomFieldPurpose values so callers can filter fields by a group of purposes
 * through matches; ALL takes every purpose the enum declares when it is initialised.
 */
package com.albenex.pss.manager.model.custom_fields;

import java.util.Arrays;
import java.util.List;

public enum CustomFieldFamily {

	MEDIA(CustomField.CustomFieldPurpose.MEDIA), INCIDENT_ALL_WITH_CLIPS(CustomField.CustomFieldPurpose.INCIDENT, CustomField.CustomFieldPurpose.INCIDENT_DELETE, CustomField.CustomFieldPurpose.INCIDENT_CLIP), INCIDENT_ALL(CustomField.CustomFieldPurpose.INCIDENT, CustomField.CustomFieldPurpose.INCIDENT_DELETE), INCIDENT_DELETE(CustomField.CustomFieldPurpose.INCIDENT_DELETE), INCIDENT_CLIP(CustomField.CustomFieldPurpose.INCIDENT_CLIP), CC_VAULT(CustomField.CustomFieldPurpose.CC_VAULT), PLAYBACK_REASON(CustomField.CustomFieldPurpose.PLAYBACK_REASON), SHARE_REASON(CustomField.CustomFieldPurpose.SHARE_REASON), ACCESS_REASON(
			CustomField.CustomFieldPurpose.ACCESS_REASON), ALL(CustomField.CustomFieldPurpose.values());

	private final List<CustomField.CustomFieldPurpose> purposes;

	CustomFieldFamily(CustomField.CustomFieldPurpose... purpose) {
		this.purposes = Arrays.asList(purpose);
	}

	/**
	 * Plain list membership, e.g. INCIDENT_ALL.matches(INCIDENT_CLIP) is false while
	 * INCIDENT_ALL_WITH_CLIPS.matches(INCIDENT_CLIP) is true.
	 */
	public boolean matches(CustomField.CustomFieldPurpose purpose) {
		return this.purposes.contains(purpose);
	}

	/**
	 * Returns the fixed-size list from Arrays.asList, so add or remove calls on it throw.
	 */
	public List<CustomField.CustomFieldPurpose> getPurposes() {
		return purposes;
	}
}
