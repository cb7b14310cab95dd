/*
 * Describes an access-control key, choosing which details and actions to expose.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Key;

public class AccessControlKeyAdto {
	public Long id;
	public String description;
	public String keyText;
	public String fingerprint;
	public boolean isDefault;
	public String allowedActions;
	
	public AccessControlKeyAdto() {
		
	}
	public AccessControlKeyAdto(Key key, boolean allowExport, boolean allowDelete, boolean sendKeyText) {
		this.id = key.getId();
		this.fingerprint = key.getFingerprint();
		this.description = key.getDescription();
		// The key text is only filled in when the caller asks for it; otherwise it stays null.
		this.keyText = sendKeyText ? key.getKeyText() : null;
		
		// Both flags true give "ed", and neither gives an empty string.
		this.allowedActions = "";
		if(allowExport) { allowedActions += "e"; }
		if(allowDelete) { allowedActions += "d"; }
	}
}
