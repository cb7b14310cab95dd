/*
 * Encodes the actions a user may take on a certificate as a string of letters. "d" (delete)
 * appears only when the visit holds the certificate-authorities edit permission and the
 * certificate is INACTIVE; otherwise the string is empty.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.webserver.auth.PssVisit;

public class VmCertAllowedActions {
	
	UserPermissionProvider visit;
	CertActiveState activeState;

	public VmCertAllowedActions(PssVisit visit, CertActiveState activeState) {
		this.visit = visit;
		this.activeState = activeState;
	}

	private boolean canDelete() {
		return this.visit.hasPermission(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT) &&
				this.activeState == CertActiveState.INACTIVE;
	}
	
	public String asString() {
		
		StringBuilder sb = new StringBuilder();

        if (this.canDelete()) {
            sb.append("d");
        }

		return sb.toString();
	}
}
