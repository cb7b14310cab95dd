/*
 * Five committal states, of which only SITE_NOT_COMMITTED, CENTRE_COMMITTED and CENTRE_NATIVE
 * report being editable from this location.
 */
package com.albenex.pss.manager.model;

public enum IncidentCommittalStatus {
	
	SITE_COMMITTED, SITE_NOT_COMMITTED, CENTRE_COMMITTED, CENTRE_NOT_COMMITTED, CENTRE_NATIVE;

	public boolean isEditableFromThisLocation() {
		return equals(SITE_NOT_COMMITTED) || equals(CENTRE_COMMITTED) || equals(CENTRE_NATIVE);
	}
	
}
